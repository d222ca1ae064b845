/*
 * Logs in with a Google access token. The session is built from the JSON array response plus two
 * session cookies read from PersistentCookieStore. The array is read by position: login, photo
 * path, email, user id, gender, full name, the email-validated flag and two consent values. After
 * the session is set, a successful login is announced; a JSON error is kept in failureException
 * instead.
 */
package com.sytanor.android.api.methods.post;

import android.content.Intent;

import com.sytanor.android.api.ApiMethodCall;
import com.sytanor.android.api.ApiMethodCallback;
import com.sytanor.android.api.PersistentCookieStore;
import com.sytanor.android.data.flat.Gender;
import com.sytanor.android.data.flat.UserData;
import com.sytanor.android.data.flat.UserSession;

import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;

public class GoogleLogin extends ApiMethodCall<Void> {

	public static final String METHOD_NAME = "googleLogin";
	private String accessToken;
	private String accountName;

	public GoogleLogin(ApiMethodCallback... apiMethodCallback) {
		super(METHOD_NAME, apiMethodCallback);
	}

	public GoogleLogin(String accessToken, String accountName, ApiMethodCallback... apiMethodCallback) {
		super(METHOD_NAME, apiMethodCallback);
		this.accessToken = accessToken;
		this.accountName = accountName;
	}
	
	@Override
	protected String createApiSignature() {
		return getMethodName()+" [\""+accessToken+"\"]";
	}

	@Override
	protected boolean isCachedResultValid() {
		return false;
	}

	@Override
	protected int parseSuccessResponse(String response) {
		try {
			// The session id and the permanent token come from these cookies, not from the JSON
			// body.
			HashMap<String, String> cookies = PersistentCookieStore.getCookieValues(new String[]{"_artuser_sessionId", "_artuser_prm"});
			JSONArray json = new JSONArray(response);
			// The photo file suffix is rewritten, so p/1.0.jpg becomes p/1.2.jpg; a JSON null
			// stays null.
			String userPhotoPath = json.isNull(1) ? null : json.getString(1).replace(".0.jpg", ".2.jpg");
			// Both consent values are three-state: -1 becomes null, 1 becomes true, and any other
			// value becomes false.
			final int personalizedAdvertisingInt = json.getInt(7);
            final int marketingConsentInt = json.getInt(8);
            UserData userData = new UserData(
					json.getLong(3), //userId
					json.getString(0), //login
					userPhotoPath, //userPhoto
					json.isNull(2) ? null : json.getString(2), //email
					Gender.fromJsonArrayEntry(json, 4), //gender
					json.isNull(5) ? null : json.getString(5), //fullName
					json.getInt(6) == 1, //emailValidated
                    personalizedAdvertisingInt == -1 ? null : personalizedAdvertisingInt == 1, //personalizedAdvertising
					marketingConsentInt == -1 ? null : marketingConsentInt == 1
			);
			UserSession.setSession(
					userData,
					cookies.get("_artuser_sessionId"), //sessionId
					cookies.get("_artuser_prm"), //permanentToken
					accountName,
                    null,
                    0L
			);
			UserSession.broadcastSuccessfulLogin();
			return STATUS_SUCCESS_ACTION_EXECUTED;
		} catch (JSONException e) {
			failureException = e;
			return STATUS_FAILURE_ACTION_ERROR;
		}
	}

	@Override
	protected Intent getBroadcastIntent() {
		return prepareBroadcastIntent("com.sytanor.android.action.API_GOOGLE_LOGIN");
	}
}
