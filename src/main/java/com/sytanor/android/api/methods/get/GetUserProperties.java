/*
 * Downloads the current user's key/value properties on every call, since the cached result is
 * never treated as valid. Each pair becomes a Configuration grouped under "userProperties" and is
 * committed through a shared two-table cache helper keyed by the method name. While parsing, the
 * facebook-connected property is also copied into the in-memory session, which is then saved in
 * the background.
 */
package com.sytanor.android.api.methods.get;

import android.content.Intent;

import com.sytanor.android.api.ApiMethodCallback;
import com.sytanor.android.api.cache.CacheHelperTwoTablesShared;
import com.sytanor.android.api.methods.CommonGetMethodCall;
import com.sytanor.android.data.db.Configuration;
import com.sytanor.android.data.flat.UserSession;

import java.sql.SQLException;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * Gets user properties (e.g. facebook connection).
 *
 */
public class GetUserProperties extends CommonGetMethodCall<Configuration[]> {

	public static final String METHOD_NAME = "getUserProperties";
	
	public static final String USER_PROPERTY_FACEBOOK_CONNECTED = "facebook.connected";

	private CacheHelperTwoTablesShared<Configuration> helper;

	public GetUserProperties(ApiMethodCallback... callback) {
		super(METHOD_NAME, callback);
	}

	@Override
	protected void onInit() throws Exception {
		helper = new CacheHelperTwoTablesShared<Configuration>(getMethodName(), Configuration.class);
	}

	@Override
	protected boolean isCachedResultValid() {
		return false;
	}

	@Override
	protected Configuration[] parseSuccessResponseData(String response) throws JSONException {
		JSONArray responseArray = new JSONArray(response);
		int size = responseArray.length();
		Configuration[] items = null;
		// each entry consists of a key and a value
		if (size > 0) {
			items = new Configuration[size];
			for (int i = 0; i < size; i++) {
				JSONArray entry = responseArray.getJSONArray(i);
				// The key is checked for each row, so if it appears twice the last value wins in
				// the session.
				if (USER_PROPERTY_FACEBOOK_CONNECTED.equals(entry.getString(0))) {
					// keep the session in sync
					setFacebookConnectedPropertyInSession(entry.getString(1));
				}
				items[i] = new Configuration("userProperties", entry.getString(0), entry.getString(1));
			}
		}
		return items;
	}
	
	private void setFacebookConnectedPropertyInSession(String value) {
		// Only the string "1" counts as connected, so "0", "true" or any other value sets false.
		boolean isConnected = "1".equals(value);
		UserSession session = UserSession.getInstance();
		// With no session instance the flag is dropped, though the property is still stored in the
		// items.
		if (session != null) {
			session.facebookConnected = isConnected;
			UserSession.saveInstanceAsync();
		}
	}

	@Override
	protected void saveSuccessResponseData(Configuration[] values, int cacheMaxAge, int cacheFlag) throws SQLException,
			InstantiationException, IllegalAccessException, Exception {
		helper.commit(values, cacheMaxAge, cacheFlag);
	}

	@Override
	protected Intent getBroadcastIntent() {
		// no broadcast for this one
		return null;
	}

}
