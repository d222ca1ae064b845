/*
 * Base for GET calls whose result is a list of cached entities kept by a two-table cache helper.
 * onInit builds the helper from the call's API signature and the hint and entity classes. Checking
 * cache validity, saving parsed results and loading cached ones all go through that helper.
 * Subclasses supply the parsing through parseSuccessResponseData.
 */
package com.sytanor.android.api.methods.get;

import com.sytanor.android.api.ApiMethodCallback;
import com.sytanor.android.api.cache.CacheHelperTwoTables;
import com.sytanor.android.api.methods.CommonGetMethodCall;
import com.sytanor.android.data.db.cache.CacheHint;
import com.sytanor.android.data.db.cache.CachedEntity;

import java.lang.reflect.Array;
import java.sql.SQLException;
import java.util.List;

/**
 * Abstract superclass for methods performing cached load of
 * list<CachedEntity> items.
 */
public abstract class CachedListMethodCall<T extends CachedEntity<?>> extends
		CommonGetMethodCall<List<T>> {

	private CacheHelperTwoTables<?, ?, T> cacheHelper;
	private Class<T> cachedEntityClass;
	private Class<? extends CacheHint<?>> cacheHintClass;

	protected CachedListMethodCall(Class<T> cachedEntityClass,
			Class<? extends CacheHint<?>> cacheHintClass, String methodName,
			ApiMethodCallback... callback) {
		super(methodName, callback);
		this.cachedEntityClass = cachedEntityClass;
		this.cacheHintClass = cacheHintClass;
	}

	@Override
	protected void onInit() throws Exception {
		// Raw construction: the helper's type parameters are not checked against T here.
		cacheHelper = new CacheHelperTwoTables(
				getApiSignature(), cacheHintClass, cachedEntityClass);
	}

	@Override
	protected boolean isCachedResultValid() {
		return cacheHelper.isAllreadyReady();
	}

	@SuppressWarnings("unchecked")
	@Override
	protected void saveSuccessResponseData(List<T> values, int cacheMaxAge,
			int cacheFlag) throws SQLException, InstantiationException,
			IllegalAccessException {
		// A generic T[] cannot be created directly, so Array.newInstance builds an array of the
		// real entity class. toArray then fills it; for example, three parsed items become a T[3]
		// passed to commit.
		T[] valuesArray = (T[]) Array.newInstance(cachedEntityClass,
				values.size());
		cacheHelper.commit(values.toArray(valuesArray), cacheMaxAge, cacheFlag);
	}

	@Override
	public List<T> loadCachedResult() throws Exception {
		return cacheHelper.getCachedValues();
	}
}
