package com.sytanor.android.api.cache;

import com.sytanor.android.data.db.cache.CacheHintShared;
import com.sytanor.android.data.db.cache.CachedEntity;

/**
 * Convenience for shared cache hints.
 *
 * @param <V> type of value stored in values table
 */
public class CacheHelperTwoTablesShared<V extends CachedEntity<CacheHintShared>> extends CacheHelperTwoTables<String, CacheHintShared, V> {
    
    /**
     * Fixes the key to String and the hint class to CacheHintShared.
     */
    public CacheHelperTwoTablesShared(String cacheId, Class<V> valuesEntityClass) {
        super(cacheId, CacheHintShared.class, valuesEntityClass);
    }


}
