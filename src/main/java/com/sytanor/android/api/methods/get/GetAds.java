/*
 * Fetches key/value ads and stores them in the user session, without the cache-hint parsing the
 * other GET calls use. The response is a JSON array of two-element arrays. A pair is skipped when
 * its key or value is blank.
 */
package com.sytanor.android.api.methods.get;

import android.content.Intent;

import com.sytanor.android.api.ApiMethodCall;
import com.sytanor.android.api.ApiMethodCallback;
import com.sytanor.android.data.flat.UserSession;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;

/** Retrieves ads for application. */
public class GetAds extends ApiMethodCall<Void> {

	public static final String METHOD_NAME = "getAds";

	public GetAds(ApiMethodCallback... callback) {
		super(METHOD_NAME, callback);
	}


	@Override
	protected String createApiSignature() {
		return getMethodName();
	}


	@Override
	protected boolean isCachedResultValid() {
		return false;
	}


	@Override
	protected Intent getBroadcastIntent() {
		return prepareBroadcastIntent("com.sytanor.android.action.API_GET_ADS");
	}


	@Override
	protected int parseSuccessResponse(String content) {
		int result = STATUS_FAILURE_RESPONSE_PARSE;
		try {
			JSONArray array = new JSONArray(content);
			int length = array.length();
			Map<String, String> ads = new HashMap<String, String>(length);
			// Example: for [["a","x"],["b"," "]] only the pair "a" to "x" is stored, because the
			// second value is blank after trim.
			for (int i = 0; i < length; i++) {
				JSONArray ad = array.getJSONArray(i);
				String key = ad.getString(0);
				String value = ad.getString(1);
				if (key != null && key.trim().length() > 0 && value != null
						&& value.trim().length() > 0) {
					ads.put(key, value);
				}
			}
			// The session ads are replaced only after the whole array has parsed.
			UserSession.getInstance().setAds(ads);
			result = STATUS_SUCCESS;
		} catch (JSONException e) {
		}
		// A JSONException leaves the session ads unchanged and returns the parse-failure status.
		return result;
	}
}
