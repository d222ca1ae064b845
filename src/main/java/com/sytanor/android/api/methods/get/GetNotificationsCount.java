/*
 * Fetches the unread notification count from the API, takes it from the first element of a JSON
 * array and stores it on the application object. The intent built here has a fixed action,
 * category and package. A literal "null" body is reported as success with no update, and no cached
 * result is ever treated as valid, so each call goes to the server.
 */
package com.sytanor.android.api.methods.get;

import android.content.Intent;

import com.sytanor.android.Sytanor;
import com.sytanor.android.api.ApiMethodCallback;
import com.sytanor.android.api.methods.CommonGetMethodCall;

import org.json.JSONArray;
import org.json.JSONException;

public class GetNotificationsCount extends CommonGetMethodCall<Integer> {
	
	public static final String METHOD_NAME = "getUnreadNotificationsCount";

	public GetNotificationsCount(ApiMethodCallback... callbacks) {
		super(METHOD_NAME, callbacks);
	}

	@Override
	protected String createApiSignature() {
		return (getMethodName());
	}

	@Override
	protected int parseSuccessResponse(String response, int dataTypeId, int dataVer) {
		// A "null" body, in any letter case, skips the base-class parsing and returns the
		// no-update status.
		if ("null".equalsIgnoreCase(response))
			return STATUS_SUCCESS_NO_UPDATE_NEEDED;
		else
			return super.parseSuccessResponse(response, dataTypeId, dataVer);
	}
	
	@Override
	protected Integer parseSuccessResponseData(String response) throws JSONException {
		int count = 0;
		if (!"null".equalsIgnoreCase(response)) {
			JSONArray json = new JSONArray(response);
			int length = json.length();
			// An empty array or a JSON null in slot 0 leaves the count at 0; for example [5]
			// yields 5 and [] yields 0.
			if (length > 0 && !json.isNull(0))
				count = json.getInt(0);			
		}
		return count;
	}
	
	@Override
	protected void saveSuccessResponseData(Integer values, int dataTypeId, int dataVer) throws Exception {
		// A null value leaves the stored count unchanged.
		if (values != null)
			Sytanor.getApp().unreadNotificationsCount = values;
	}
	
	@Override
	protected boolean isCachedResultValid() {
		return false;
	}	
	
	@Override
	protected Intent getBroadcastIntent() {
		Intent intent = new Intent("com.sytanor.android.action.GET_UNREAD_NOTIFICATIONS_COUNT");
		intent.addCategory("com.sytanor.android.category.NOTIFICATIONS");
		intent.setPackage("com.sytanor.android");
		return intent;
	}
	
	public static void broadcastNotificationsCount(int count) {
		// Sets the count locally without any API call, then sends the same intent a fetch builds,
		// taken from a throwaway instance.
		Sytanor.getApp().unreadNotificationsCount = count;
		Sytanor.getApp().sendBroadcast(new GetNotificationsCount().getBroadcastIntent());
	}
}
