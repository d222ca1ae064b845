/*
 * Loads the full TV channel list and caches it through a shared two-table helper created with the
 * method name. The API signature carries the cached version. A response of "null" means no update
 * is needed, so nothing is parsed or saved. Otherwise the first array element is the new version
 * and each later element is one channel row. CommonGetMethodCall parses those rows and commits
 * them to the cache.
 */
package com.sytanor.android.api.methods.get;

import android.content.Intent;

import com.sytanor.android.api.ApiMethodCallback;
import com.sytanor.android.api.cache.CacheHelperTwoTablesShared;
import com.sytanor.android.api.methods.CommonGetMethodCall;
import com.sytanor.android.data.db.TvChannel;

import java.sql.SQLException;

import org.json.JSONArray;
import org.json.JSONException;

public class GetAllChannels extends CommonGetMethodCall<TvChannel[]> {

	public static final String METHOD_NAME = "getAllChannels";

	private CacheHelperTwoTablesShared<TvChannel> cacheHelper;

	public GetAllChannels(ApiMethodCallback... callback) {
		super(METHOD_NAME, callback);
	}


	@Override
	protected void onInit() throws Exception {
		cacheHelper = new CacheHelperTwoTablesShared<TvChannel>(
				getMethodName(), TvChannel.class);
	}


	@Override
	protected String createApiSignature() {
		// Example: cached version 42 gives the signature "getAllChannels [42]".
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
		// cache and the result stay as they were.
		return "null".equalsIgnoreCase(content) ? STATUS_SUCCESS_NO_UPDATE_NEEDED : super
				.parseSuccessResponse(content, cacheMaxAge, cacheFlag);
	}


	@Override
	protected TvChannel[] parseSuccessResponseData(String response)
			throws JSONException, InstantiationException, IllegalAccessException {

		JSONArray responseJson = new JSONArray(response);
		// The version is stored in the helper before any row is parsed, so the helper already
		// holds it if a later row throws.
		cacheHelper.setVersion(responseJson.getLong(0));
		int length = responseJson.length();
		// Element i+1 becomes row i. For example, [7,[1,"A",null]] gives version 7 and one channel
		// named A with no image.
		TvChannel[] tvChannels = new TvChannel[length - 1];
		for (int i = 0; i < length - 1; i++) {
			JSONArray json = responseJson.getJSONArray(i + 1);

			TvChannel tvChannel = new TvChannel();
			tvChannel.setId(json.getLong(0));
			tvChannel.name = json.getString(1);
			tvChannel.imagePath = json.isNull(2) ? null : json.getString(2);
			// A missing or non-numeric fourth field falls back to 6.
			tvChannel.dayStartHour = json.optInt(3, 6);// 6 = default

			tvChannels[i] = tvChannel;
		}
		return tvChannels;
	}

	@Override
	protected void saveSuccessResponseData(TvChannel[] values, int cacheMaxAge,
			int cacheFlag) throws SQLException {
		cacheHelper.commit(values, cacheMaxAge, cacheFlag);
	}

	@Override
	protected Intent getBroadcastIntent() {
		return prepareBroadcastIntent("com.sytanor.android.action.API_GET_ALL_CHANNELS");
	}

}
