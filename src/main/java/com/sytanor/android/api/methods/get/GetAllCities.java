/*
 * Fetches the full city list and keeps it in a shared two-table cache keyed by the method name.
 * onInit builds the cache helper, which the signature, the validity check and the commit then use,
 * so it must run before them. A literal null body means nothing changed. Any other body is parsed
 * into cities: the leading version goes into the helper, and the cities are committed with the
 * flags passed in from the base class.
 */
package com.sytanor.android.api.methods.get;

import android.content.Intent;

import com.sytanor.android.api.ApiMethodCallback;
import com.sytanor.android.api.cache.CacheHelperTwoTablesShared;
import com.sytanor.android.api.methods.CommonGetMethodCall;
import com.sytanor.android.data.db.City;

import java.sql.SQLException;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * Method call metadata for getAllCities.
 */
public class GetAllCities extends CommonGetMethodCall<City[]> {

	public static final String METHOD_NAME="getAllCities";
	
	private CacheHelperTwoTablesShared<City> cacheHelper;
	
	public GetAllCities(ApiMethodCallback... callbacks) {
		super(METHOD_NAME, callbacks);
	}

	@Override
	protected void onInit() throws Exception {
		cacheHelper = new CacheHelperTwoTablesShared<City>(getMethodName(), City.class);
	}
	
	@Override
	protected String createApiSignature() {
		// The signature embeds the helper's current version, so a new version stored during
		// parsing yields a different signature for later calls.
		return new StringBuffer(getMethodName()).append(" [")
			.append(cacheHelper.getVersion()).append("]").toString();
	}
	
	@Override
	protected boolean isCachedResultValid() {
		return cacheHelper.isAllreadyReady();
	}
	
	@Override
	protected int parseSuccessResponse(String responseContent,
			int contentResultFlag, int cacheStatus) {
		// A body of null in any letter case reports no update needed and bypasses the parent's
		// handling.
		if("null".equalsIgnoreCase(responseContent))
			return STATUS_SUCCESS_NO_UPDATE_NEEDED;
		else
			return super.parseSuccessResponse(responseContent,
					contentResultFlag, cacheStatus);
	}
	
	@Override
	protected City[] parseSuccessResponseData(String responseContent)
			throws JSONException, InstantiationException, IllegalAccessException {
	
		// first element is the version, the rest are cities
		JSONArray jsonArray = new JSONArray(responseContent);
		// Index 0 holds the version and each later element is an [id, name] array. For
		// [7,[1,"A"],[2,"B"]] the version set is 7 and two cities result. An empty array throws
		// JSONException here, before the result is sized.
		cacheHelper.setVersion(jsonArray.getLong(0));
		final int noOfElems = jsonArray.length();
		City[] result = new City[noOfElems-1];
		for( int i=0; i<(noOfElems-1); i++) {
			JSONArray jsonCityArray = jsonArray.getJSONArray(i+1);
			City city = new City(jsonCityArray.getLong(0), jsonCityArray.getString(1));
			result[i]=city;
		}
		return result;
	}
	
	@Override
	protected void saveSuccessResponseData(City[] responseData,
			int contentResultFlag, int cacheStatus) throws SQLException {
		cacheHelper.commit(responseData, contentResultFlag, cacheStatus);
	}

	@Override
	protected Intent getBroadcastIntent() {
		return prepareBroadcastIntent("com.sytanor.android.action.API_GET_ALL_CITIES");
	}
}
