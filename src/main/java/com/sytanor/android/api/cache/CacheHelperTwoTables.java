package com.sytanor.android.api.cache;

import com.sytanor.android.Sytanor;
import com.sytanor.android.data.FwOrmLiteHelper;
import com.sytanor.android.data.OrmLiteTemplate;
import com.sytanor.android.data.VoidOrmLiteHelperAction;
import com.sytanor.android.data.db.ListElementEntity;
import com.sytanor.android.data.db.cache.CacheHint;
import com.sytanor.android.data.db.cache.CachedEntity;
import com.j256.ormlite.android.apptools.OrmLiteSqliteOpenHelper;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.DeleteBuilder;
import com.j256.ormlite.stmt.QueryBuilder;

import java.sql.SQLException;
import java.util.List;
import java.util.concurrent.Callable;

/**
 * Helps saving cache results for Api method calls.
 * <p>
 * Every call has {@link #cacheEntityId} property. This id defines current result.
 * Current result consists of rows in values table related to this cache id row in the cache table,
 * and data in cache table.
 * <p>
 * For every specialization additional check and methods should be provided.
 * 
 * @param <V> type of value stored in values table. Cannot support primitive types.
 * @param <C> type representing cache
 * @param <K> type of key
 */
public class CacheHelperTwoTables<K, C extends CacheHint<K>, V extends CachedEntity<C>>
	extends CacheHelper<K,C>
{
    /** Values type */
	final Class<V> valuesEntityClass;
	
	public CacheHelperTwoTables(K cacheId, Class<C> cacheEntityClass, Class<V> valuesEntityClass) {
	    super(cacheId, cacheEntityClass);
		this.valuesEntityClass = valuesEntityClass;
	}

	/**
	 * Combines
	 *  {@link #save(CachedEntity[])} (when values are given) <br>
	 *  {@link #drop()} (when values are null)
	 * @param maxage
	 * @param flags
	 * @throws SQLException
	 */
    public void commit(final V[] values, final int maxage, final int flags) throws SQLException {
        // Runs in one transaction. Null values drop both the values and the hint. Otherwise flags
        // are set on the hint (created if absent) before save stores it.
        OrmLiteTemplate.doTransactionalHelperAction(new VoidOrmLiteHelperAction() {
            @Override
            protected void doWithHelperInternal(FwOrmLiteHelper helper) throws SQLException {
                if (values == null) {
                    drop();
                } else {
                    getOrCreateCacheEntity().setFlags(maxage, flags);
                    save(values);
                }
            }
        });
    }
	
	/**
	 * Saves given values and updates cache representation.
	 * Previous values are dropped if present.
	 * @param values
	 * @throws SQLException 
	 */
	public void save(V[] values) throws SQLException {
		// Old values go first, then the hint is written so that cacheEntity is set before
		// updateValues links every value to it.
		clearValues();
		updateCache();
		updateValues(values);
	}
	

	/**
	 * Removes cached values and the cache entity.
	 * @throws SQLException 
	 */
	public void drop() throws SQLException {
		// Values are deleted before their hint row.
		clearValues();
		clearCache();
	}
	
	public void clearValues() throws SQLException {
	    OrmLiteTemplate.doHelperAction(new VoidOrmLiteHelperAction() {
            public void doWithHelperInternal(FwOrmLiteHelper fwhelper) throws SQLException {
                Dao<V,?> valuesDao = getValuesDao(fwhelper);
                DeleteBuilder<V,?> deleteAll = valuesDao.deleteBuilder();
                // The values table must map its hint to a column named "cacheId".
                deleteAll.where().eq("cacheId", cacheEntityId);
                valuesDao.delete(deleteAll.prepare()); 
            }
        });
    }

	public void updateValues(final V[] values) throws SQLException {
	    OrmLiteTemplate.doHelperAction(new VoidOrmLiteHelperAction() {
            public void doWithHelperInternal(FwOrmLiteHelper helper) throws SQLException {
                final Dao<V, ?> valuesDao = getValuesDao(helper);
                try {
                    // Writes all values in one batch. Any failure surfaces as a RuntimeException
                    // rather than SQLException. An empty array writes nothing.
                    valuesDao.callBatchTasks(new Callable<Void>() {
                        public Void call() throws Exception {
                            for(V value: values) {
                                // Uses the cacheEntity field directly, so it must already be set,
                                // as save ensures. Otherwise values get a null hint.
                                value.setCacheHint(cacheEntity);
                                valuesDao.createOrUpdate(value);
                            }
                            return null;
                        }
                    });
                } catch (Exception e) {
                    throw new RuntimeException(e);
                } 
            }
        });
	}

	public void updateValue(final V value) throws SQLException {
        OrmLiteTemplate.doHelperAction(new VoidOrmLiteHelperAction() {
            public void doWithHelperInternal(FwOrmLiteHelper helper) throws SQLException {
            	// Same precondition: cacheEntity must be set beforehand, or the value is stored
            	// with a null hint.
            	value.setCacheHint(cacheEntity);
                final Dao<V, ?> valuesDao = getValuesDao(helper);
                valuesDao.createOrUpdate(value);
            }
        });
    }
	
	/**
	 * The key type is declared Long whatever the value entity's id actually is.
	 */
	public Dao<V, Long> getValuesDao(final OrmLiteSqliteOpenHelper helper) throws SQLException {
        final Dao<V, Long> valuesDao = helper.getDao(valuesEntityClass);
        return valuesDao;
    }

    /**
     * Reads the values stored for the cache id.
     * @return cached values
     * @throws SQLException 
     */
    public List<V> getCachedValues() throws SQLException {
        OrmLiteSqliteOpenHelper helper = Sytanor.getOrmLiteHelper();
        QueryBuilder<V, Long> QueryBuilder = getValuesDao(helper).queryBuilder();
        
        // if result contains position, use it to order result
        if(ListElementEntity.class.isAssignableFrom(valuesEntityClass)) {
            QueryBuilder.orderBy("position", true);
        }
        
        return QueryBuilder.where().eq("cacheId", cacheEntityId).query();
    }

	
}
