package com.sytanor.android.api.cache;

import com.sytanor.android.common.logging.Log;
import com.sytanor.android.data.FwOrmLiteHelper;
import com.sytanor.android.data.OrmLiteHelperAction;
import com.sytanor.android.data.OrmLiteTemplate;
import com.sytanor.android.data.VoidOrmLiteHelperAction;
import com.sytanor.android.data.db.cache.CacheHint;
import com.j256.ormlite.dao.Dao;

import java.sql.SQLException;

/**
 * Base for caches keyed by one id. The hint row is read from the database lazily and only once per
 * instance.
 */
public abstract class CacheHelper<K, C extends CacheHint<K>> {
    /**
     * Unique entity to identify values.
     */
    protected final K cacheEntityId;
    /**
     * Hinting cache entity class.
     */
    protected final Class<C> cacheEntityClass;
    
    /**
     * Whether the cache entity has not been read yet.
     */
    protected boolean notRead = true;
    
    /**
     * Cache entity instance to work on.
     * If null, use getOrCreateCacheEntity() method.
     */
    protected C cacheEntity;

    public CacheHelper(K cacheId, Class<C> cacheEntityClass) {
        this.cacheEntityId = cacheId;
        this.cacheEntityClass = cacheEntityClass;
    }

    public K getCacheEntityId() {
        return cacheEntityId;
    }
    
    /**
     * Returns the stored hint, or a new unsaved instance with the id filled in. C needs an
     * accessible no-arg constructor; reflection failures are rethrown unchecked.
     */
    public C getOrCreateCacheEntity() {
        maybeReadCache();
        if (cacheEntity == null) {
            try {
                setCacheEntity(cacheEntityClass.newInstance());
            } catch (InstantiationException e) {
                throw new RuntimeException(e);
            } catch (IllegalAccessException e) {
                throw new RuntimeException(e);
            }
        }
        return cacheEntity;
    }
    
    /**
     * Get current version.
     * @return current version, or -1 if there is no cache entity.
     */
    public long getVersion() {
        maybeReadCache();
        // Returns -1 when no hint row was found and none has been created.
        return cacheEntity == null ? -1 : cacheEntity.version;
    }
    
    /**
     * Set current version.
     */
    public void setVersion(long newVersion) throws InstantiationException, IllegalAccessException {
        C hint = getOrCreateCacheEntity();
        hint.version = newVersion;
    }

    /**
     * Checks if the cache entity exists and does not need an update.
     */
    public boolean isAllreadyReady() {
        maybeReadCache();
        // Returns false when no hint exists.
        return cacheEntity != null ? !cacheEntity.needsUpdate() : false;
    }
    
    /**
     * Deletes the cache entity from DB.
     * 
     * @throws SQLException
     */
    public void clearCache() throws SQLException {
        OrmLiteTemplate.doHelperAction(new VoidOrmLiteHelperAction() {
            @Override
            protected void doWithHelperInternal(FwOrmLiteHelper fwhelper) throws SQLException {
                Dao<C, K> cacheDao = getCacheDao(fwhelper);
                cacheDao.deleteById(cacheEntityId);
            }
        });
    }
    
    
    /**
     * Update cache entity in DB.
     * 
     * @throws SQLException
     */
    public void updateCache() throws SQLException {
        OrmLiteTemplate.doHelperAction(new VoidOrmLiteHelperAction() {
            @Override
            protected void doWithHelperInternal(FwOrmLiteHelper fwhelper) throws SQLException {
                Dao<C, K> cacheDao = getCacheDao(fwhelper);
                // Goes through getOrCreateCacheEntity, so the row is created if it was missing.
                C currentCacheInfo = getOrCreateCacheEntity();
                cacheDao.createOrUpdate(currentCacheInfo);
            }
        });
    }

    protected boolean setCacheEntity(C newCacheEntity) {
        boolean changed = false;
        // Compares by reference. Passing the current instance returns false and leaves the id
        // untouched. Passing null clears the entity.
        if (newCacheEntity != cacheEntity) {
            changed = true;
            
            // fill in the ID just in case
            if (newCacheEntity != null) {
                newCacheEntity.setId(cacheEntityId);
            }
            cacheEntity = newCacheEntity;
        }
        return changed;
    }

    /**
     * Reads cache entity if necessary.
     */
    protected void maybeReadCache() {
        // A failed read is logged and treated like a missing row. notRead is cleared anyway, so it
        // is never retried.
        if (notRead) {
            try {
                cacheEntity = OrmLiteTemplate.doHelperAction(new OrmLiteHelperAction<C>() {
                    @Override
                    public C doWithHelper(FwOrmLiteHelper helper) throws SQLException {
                        Dao<C, K> cacheDao = getCacheDao(helper);
                        return cacheDao.queryForId(cacheEntityId);
                    }
                });
            } catch (Exception e) {
                Log.e("CacheHelper", "readCache error", e);
            }
            notRead = false;
        } // else do nothing, we loaded cache already
    }

    protected Dao<C,K> getCacheDao(final FwOrmLiteHelper fwhelper) throws SQLException {
        final Dao<C, K> cacheDao = fwhelper.getDao(cacheEntityClass);
        return cacheDao;
    }

}
