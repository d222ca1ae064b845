/*
 * Logs in with a Facebook access token. The response becomes the user session together with the
 * token and its expiry. The login is announced and an intent is built only when parsing succeeded.
 */
package com.sytanor.android.api.methods.post;

import android.content.Intent;

import com.sytanor.android.api.ApiMethodCall;
import com.sytanor.android.api.ApiMethodCallback;
import com.sytanor.android.data.flat.UserSession;

import org.json.JSONException;

public class FbLogin extends ApiMethodCall<Void> {

	public static final String METHOD_NAME = "fbLogin";
	private String accessToken;
	private long expires;	

	public FbLogin(String accessToken, long expiresInMillis, ApiMethodCallback... apiMethodCallback) {
		super(METHOD_NAME, apiMethodCallback);
		this.accessToken = accessToken;
		this.expires = expiresInMillis;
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
			UserSession.parseLoginResponseAndSetUserSession(response, accessToken, expires);
			return STATUS_SUCCESS_ACTION_EXECUTED;
    	} catch (JSONException e) {
    		failureException = e;
    		return STATUS_FAILURE_ACTION_ERROR;
    	}
	}

	@Override
	protected Intent getBroadcastIntent() {
		// A failed parse yields no intent and no login announcement, so listeners hear only about
		// successful logins.
		if (failureException != null)
			return null;
		UserSession.broadcastSuccessfulLogin();
		return prepareBroadcastIntent("com.sytanor.android.action.API_FB_LOGIN");
	}
}
