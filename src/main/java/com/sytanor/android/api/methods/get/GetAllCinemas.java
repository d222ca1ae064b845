/*
 * Loads the full cinema list and caches it through a shared two-table helper created with the
 * method name. The API signature carries the cached version. A response of "null" means no update
 * is needed and skips parsing. Otherwise the first element is the new version and each later
 * element is one cinema row with seven fields, which is parsed and then committed to the cache.
 */
package com.sytanor.android.api.methods.get;

import android.content.Intent;

import com.sytanor.android.api.ApiMethodCallback;
import com.sytanor.android.api.cache.CacheHelperTwoTablesShared;
import com.sytanor.android.api.methods.CommonGetMethodCall;
import com.sytanor.android.data.db.Cinema;

import java.sql.SQLException;

import org.json.JSONArray;
import org.json.JSONException;

public class GetAllCinemas extends CommonGetMethodCall<Cinema[]> {

	public static final String METHOD_NAME = "getAllCinemas";

	private CacheHelperTwoTablesShared<Cinema> cacheHelper;

	public GetAllCinemas(ApiMethodCallback... callback) {
		super(METHOD_NAME, callback);
	}


	@Override
	protected void onInit() throws Exception {
		cacheHelper = new CacheHelperTwoTablesShared<Cinema>(getMethodName(),
				Cinema.class);
	}


	@Override
	protected String createApiSignature() {
		// Example: cached version 3 gives the signature "getAllCinemas [3]".
		return new StringBuffer(getMethodName()).append(" [")
				.append(cacheHelper.getVersion()).append("]").toString();
	}


	@Override
	protected boolean isCachedResultValid() {
		return cacheHelper.isAllreadyReady();
	}


	@Override
	protected int parseSuccessResponse(String content, int cacheMaxAge,
			int cacheFlag) {
		// equalsIgnoreCase also matches "NULL"; this branch skips the parent's parsing, so the
		// cache is left unchanged.
		return "null".equalsIgnoreCase(content) ? STATUS_SUCCESS_NO_UPDATE_NEEDED : super
				.parseSuccessResponse(content, cacheMaxAge, cacheFlag);
	}


	@Override
	protected Cinema[] parseSuccessResponseData(String response)
			throws JSONException, InstantiationException, IllegalAccessException {

		JSONArray responseJson = new JSONArray(response);
		// The version is stored in the helper before the rows, so the helper already holds it if a
		// later row throws.
		cacheHelper.setVersion(responseJson.getLong(0));
		int length = responseJson.length();
		// Element i+1 becomes row i. For example, [3,[5,"C",50.1,14.4,2,"addr","123"]] gives
		// version 3 and one cinema in city 2.
		Cinema[] values = new Cinema[length - 1];
		for (int i = 0; i < length - 1; i++) {
			JSONArray json = responseJson.getJSONArray(i + 1);

			Cinema value = new Cinema();
			value.setId(json.getLong(0));
			value.name = json.getString(1);
			// optDouble gives NaN for a missing or non-numeric coordinate. The id, name, city,
			// address and phone fields use getters that throw JSONException instead.
			value.latitude = json.optDouble(2);
			value.longitude = json.optDouble(3);
			value.cityId = json.getLong(4);
			value.address = json.getString(5);
			value.phone = json.getString(6);

			values[i] = value;
		}
		return values;
	}

	@Override
	protected void saveSuccessResponseData(Cinema[] values, int cacheMaxAge,
			int cacheFlag) throws SQLException {
		cacheHelper.commit(values, cacheMaxAge, cacheFlag);
	}

	@Override
	protected Intent getBroadcastIntent() {
		return prepareBroadcastIntent("com.sytanor.android.action.API_GET_ALL_CINEMAS");
	}

}
