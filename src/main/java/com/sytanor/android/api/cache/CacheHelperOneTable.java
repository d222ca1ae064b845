package com.sytanor.android.api.cache;

import com.sytanor.android.data.FwOrmLiteHelper;
import com.sytanor.android.data.OrmLiteTemplate;
import com.sytanor.android.data.VoidOrmLiteHelperAction;
import com.sytanor.android.data.db.cache.CacheHint;

import java.sql.SQLException;

/**
 * Similar to {@link CacheHelperTwoTables} but cached object is fully represented by one entity (cache hint) 
 * and no set of related values exists.
 * 
 * @param <K> type of key
 * @param <C> type representing cache
 */
public class CacheHelperOneTable<K, C extends CacheHint<K>> extends CacheHelper<K, C> {
    
    
    public CacheHelperOneTable(K cacheId, Class<C> cacheEntityClass) {
        super(cacheId, cacheEntityClass);
    }

    /**
     * Marks cached resource to remove on next commit.
     * To reverse action, call getOrCreateCacheEntity to mark for creation.
     */
    public void markToRemove() {
        // set current entity to null, on next commit it will no longer exist.
        cacheEntity = null;
    }

    /**
     * Save cache status.
     * If a cache entity is present, sets its flags and saves it.
     * If markToRemove has been used, removes the cache entity.
     * @param maxage
     * @param flags
     * @throws SQLException
     */
    public void commit(final int maxage, final int flags) throws SQLException {
        // Runs in one transaction, so the delete or the flag update is atomic.
        OrmLiteTemplate.doTransactionalHelperAction(new VoidOrmLiteHelperAction() {
            @Override
            protected void doWithHelperInternal(FwOrmLiteHelper helper) throws SQLException {
                // commit never reads the cache itself. If nothing was read or created beforehand,
                // cacheEntity is null and the stored row is deleted, the same as after
                // markToRemove.
                if (cacheEntity == null) {
                    clearCache();
                } else {
                    cacheEntity.setFlags(maxage, flags);
                    updateCache();
                }
            }
        });
    }
}
