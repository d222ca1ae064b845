/*
 * Caches the raw response text of a GET API call, keyed by the call's API signature, and rebuilds
 * the result by parsing that text again. onInit must run first because it creates the cache helper
 * that the other methods use. A successful response is written into a single cache row and
 * committed with its max age and flags. Loading reads that row back and parses it.
 */
package com.sytanor.android.api.cache;

import com.sytanor.android.api.methods.CommonGetMethodCall;

public abstract class CachedRawResponseMethodCall<V> extends CommonGetMethodCall<V> {
    
    protected CacheHelperOneTable<String, CachedResponse> cacheHelper;
    
    public CachedRawResponseMethodCall(String methodName) {
        super(methodName);
    }
    
    @Override
    public void onInit() throws Exception
    {
        super.onInit();
        // The key is built only after super.onInit, which runs first.
        cacheHelper = new CacheHelperOneTable<String, CachedResponse>(createApiSignature(), CachedResponse.class);
    }

    /**
     * Commit new response data. Assume changed.
     * {@inheritDoc}
     */
    @Override
    protected void saveSuccessResponseData(String response, V dataToSave, int maxage, int flags) throws Exception {
        // A null response skips saving, so the existing cache row stays as it is.
        if (response != null) {
            CachedResponse cache = cacheHelper.getOrCreateCacheEntity();
            cache.setValue(response);
            cacheHelper.commit(maxage, flags);
        }
    }

    /** 
     * Checks whether a cached response exists and does not need an update.
     */
    @Override
    public boolean isCachedResultValid() {
        return cacheHelper.isAllreadyReady();
    }

    @Override
    public V loadCachedResult() throws Exception {
        CachedResponse cache = cacheHelper.getOrCreateCacheEntity();
        String response = cache.getValue();
        // With no stored row, getOrCreateCacheEntity returns a new empty entity, and its null
        // value gives a null result instead of a parse.
        return response != null? parseSuccessResponseData(response): null;
    }
    
}
