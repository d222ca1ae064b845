package com.sytanor.android.api.cache;

import com.sytanor.android.data.db.HasLimit;
import com.sytanor.android.data.db.cache.CacheHint;
import com.sytanor.android.data.db.cache.CachedEntity;

/**
 * Extension for cache hints that carry a limit.
 * @param <C> type representing cache
 * @param <V> type of value stored in values table
 */
public class CacheHelperTwoTablesWithLimit<K, C extends CacheHint<K> & HasLimit, V extends CachedEntity<C>>
        extends CacheHelperTwoTables<K, C, V> {
    
    /**
     * Special value of max limit.
     */
    public static final int MAX_LIMIT = 0;
    
    final int limit;

    /**
     * 
     * @param cacheId
     * @param limit required limit
     * @param cacheEntityClass
     * @param valuesEntityClass
     */
    public CacheHelperTwoTablesWithLimit(K cacheId, int limit, Class<C> cacheEntityClass, Class<V> valuesEntityClass) {
        super(cacheId, cacheEntityClass, valuesEntityClass);
        this.limit = limit;
    }
    
    /**
     * super returning true guarantees cacheEntity is non-null. A cached limit of 50 serves a
     * request for 20 but not one for 100.
     */
    @Override
    public boolean isAllreadyReady() {
        // data is done if super thinks so and cache limit is bigger or equals than the requested
        return super.isAllreadyReady() ? cacheEntity.getLimit() >= limit : false;
    }
    
    @Override
    public C getOrCreateCacheEntity() {
        C res = super.getOrCreateCacheEntity();
        // The requested limit is written on every call, even onto a hint read from the database,
        // so the next save records it.
        res.setLimit(limit);
        return res;
    }

}
