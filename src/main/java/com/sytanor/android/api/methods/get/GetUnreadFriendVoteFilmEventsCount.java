/*
 * Asks the server for the number of unread friend vote film events and stores it on the
 * application object. It never reads the cache. The response's cache max age is reused as the
 * timeout for the count request. The result is announced by a broadcast sent only within the app's
 * own package and tagged with the notifications category.
 */
package com.sytanor.android.api.methods.get;

import android.content.Intent;

import com.sytanor.android.Sytanor;
import com.sytanor.android.api.ApiMethodCallback;
import com.sytanor.android.api.ApiRequest;
import com.sytanor.android.api.methods.CommonGetMethodCall;

import java.sql.SQLException;

import org.json.JSONArray;
import org.json.JSONException;

public class GetUnreadFriendVoteFilmEventsCount extends CommonGetMethodCall<Integer> {
	
	public static final String METHOD_NAME = "getUnreadFriendVoteFilmEventsCount";

	public GetUnreadFriendVoteFilmEventsCount(ApiMethodCallback... callbacks) {
		super(METHOD_NAME, callbacks);
	}

	@Override
	protected String createApiSignature() {
		return getMethodName();
	}

	@Override
	protected Intent getBroadcastIntent() {
		// Action, category and package are set so that only the app's own notification receivers
		// get the broadcast.
		Intent i = new Intent("com.sytanor.android.action.GET_UNREAD_FRIEND_VOTE_FILM_EVENTS_COUNT");
		i.addCategory("com.sytanor.android.category.NOTIFICATIONS");
		i.setPackage("com.sytanor.android");
		return i;
	}	
	
	@Override
	protected int parseSuccessResponse(String response, int cacheMaxAge, int cacheFlag) {
		int resultCode;
		// A "null" body is reported as needing no update, so nothing is parsed or saved and the
		// stored count stays as it was.
		if ("null".equalsIgnoreCase(response)) {
			resultCode = STATUS_SUCCESS_NO_UPDATE_NEEDED;
		} else {
			resultCode = super.parseSuccessResponse(response, cacheMaxAge, cacheFlag);
		}
		return resultCode;
	}

	@Override
	protected Integer parseSuccessResponseData(String response)	throws JSONException {
		Integer data = null;
		if(!"null".equalsIgnoreCase(response)) {
			JSONArray responseJson = new JSONArray(response);
			// An empty array, or a null first element, leaves the result null.
			if(responseJson.length() > 0) {
				if(!responseJson.isNull(0)) {
					data = responseJson.getInt(0);
				}
			}
		}
		return data;
	}

	/**
	 * Example: a max age of 30 gives a 60000 ms timeout, 300 gives 300000 ms. The count is stored
	 * as 0 when null.
	 */
	@Override
	protected void saveSuccessResponseData(Integer data, int cacheMaxAge, int cacheFlag)
			throws SQLException, InstantiationException, IllegalAccessException {
		//the cache age sets the request timeout, at least 60 seconds
		ApiRequest.countRequestTimeout = (cacheMaxAge < 60 ? 60 : cacheMaxAge) * 1000;
		Sytanor.getApp().unreadFriendVoteFilmEventsCount = data == null ? 0 : data;
	}

	@Override
	protected boolean isCachedResultValid() {
		// Always false, so every call goes to the server.
		return false;
	}

}
