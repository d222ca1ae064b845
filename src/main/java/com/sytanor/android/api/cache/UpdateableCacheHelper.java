package com.sytanor.android.api.cache;

import com.sytanor.android.data.FwOrmLiteHelper;
import com.sytanor.android.data.OrmLiteTemplate;
import com.sytanor.android.data.VoidOrmLiteHelperAction;
import com.sytanor.android.data.db.cache.CacheHint;
import com.sytanor.android.data.db.cache.CachedEntity;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.DeleteBuilder;
import com.j256.ormlite.stmt.Where;

import java.sql.SQLException;
import java.util.Map;

/**
 * Cache helper for cached data where single values can be updated or removed, setting a new version.
 * 
 * @param <K> type of key
 * @param <C> type representing cache
 * @param <V> type of value stored in values table
 */
public class UpdateableCacheHelper<K, C extends CacheHint<K>, V extends CachedEntity<C>>  extends CacheHelperTwoTables<K, C, V> {
    
    public UpdateableCacheHelper(K cacheId, Class<C> cacheEntityClass, Class<V> valuesEntityClass) {
        super(cacheId, cacheEntityClass, valuesEntityClass);
    }
    
    /**
     * Override cached value, keeping the current version.
     * @param value
     * @throws SQLException 
     */
    public void update(final V value) throws SQLException {
        // With no hint row, getVersion returns -1, and that value is written to the newly created
        // hint if it differs.
        update(value, getVersion());
    }

    /**
     * Override cached value. Set new version number.
     * @param value
     * @param newVersion
     * @throws SQLException
     */
    public void update(final V value, final long newVersion) throws SQLException {
        // Version change and value write share one transaction.
        OrmLiteTemplate.doTransactionalHelperAction(new VoidOrmLiteHelperAction() {
            protected void doWithHelperInternal(FwOrmLiteHelper helper) throws SQLException {
                // Makes cacheEntity non-null before the version check. The hint is saved only when
                // the version changes, so a newly created hint with an equal version stays
                // unsaved.
                getOrCreateCacheEntity();
                
                if (cacheEntity.version != newVersion) {
                    cacheEntity.version = newVersion;
                    updateCache();
                }
                updateValue(value);
            }
        });
    }
    
    /**
     * Remove cached value, keeping the current version.
     * @param value
     * @throws SQLException 
     */
    public void remove(final V value) throws SQLException {
        remove(value, getVersion());
    }

    /**
     * Remove cached value. Set new version number.
     * @param value
     * @param newVersion
     * @throws SQLException
     */
    public void remove(final V value, final long newVersion) throws SQLException {
        OrmLiteTemplate.doTransactionalHelperAction(new VoidOrmLiteHelperAction() {
            protected void doWithHelperInternal(FwOrmLiteHelper helper) throws SQLException {
                getOrCreateCacheEntity();
                
                if (cacheEntity.version != newVersion) {
                    cacheEntity.version = newVersion;
                    updateCache();
                }
                Dao<V, ?> valuesDao = getValuesDao(helper);
                // Deletes by the value's own id.
                valuesDao.delete(value);
            }
        });
    }
    
    /**
     * Removes all rows matching given where conditions.
     * @param where
     * @throws SQLException
     */
    public void remove(Map<String, ?> where) throws SQLException {
        remove(where, getVersion());
    }
    
    /**
     * Removes all rows matching given where conditions, setting given version.
     * 
     * @param where
     * @param newVersion
     * @throws SQLException
     */
    public void remove(final Map<String, ?> where, final long newVersion) throws SQLException {
        OrmLiteTemplate.doTransactionalHelperAction(new VoidOrmLiteHelperAction() {
                protected void doWithHelperInternal(FwOrmLiteHelper helper) throws SQLException {
                    getOrCreateCacheEntity();
                    if (cacheEntity.version != newVersion) {
                        cacheEntity.version = newVersion;
                        updateCache();
                    }
                    // A null or empty map deletes nothing, though the version may still have been
                    // bumped. Rows are not limited to this cacheId unless the map names it.
                    if(where != null && where.size() > 0) {
                        final Dao<V, Long> dao = getValuesDao(helper);
                        DeleteBuilder<V, Long> db = dao.deleteBuilder();
                        Where<V, Long> cond = db.where();
                        int i = 0;
                        for (Map.Entry<String, ?> entry : where.entrySet()) {
                            // Conditions are joined with AND, so a row must match every entry.
                            // Keys are column names.
                            if(i > 0) {
                                cond.and();
                            }
                            cond.eq(entry.getKey(), entry.getValue());
                            i++;
                        }
                        
                        dao.delete(db.prepare());
                    }
                }
        });
    }

}
