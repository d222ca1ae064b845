/*
 * Sets a named property of the logged user on the server. The name and value are placed unquoted
 * in the signature, success means an exactly empty response, and the broadcast carries the name
 * and value.
 */
package com.sytanor.android.api.methods.post;

import android.content.Intent;

import com.sytanor.android.api.ApiMethodCall;
import com.sytanor.android.api.ApiMethodCallback;
import com.sytanor.android.data.flat.UserSession;

public class SetUserProperty extends ApiMethodCall {

	public static final String METHOD_NAME = "setUserProperty";

	private String name;
	private String value;

	public SetUserProperty(String name, String value, ApiMethodCallback... errorReceivers) {
		super(METHOD_NAME, errorReceivers);
		this.name = name;
		this.value = value;
	}

	@Override
	protected void onInit() throws Exception {
		// A property can only be set while a user is logged in.
		if (!UserSession.isLoggedIn())
			throw new IllegalStateException("user must be logged in");
	}

	@Override
	protected String createApiSignature() {
		// For example, name "lang" and value "en" give setUserProperty [lang, en].
		return getMethodName() + " [" + name + ", " + value + "]";
	}

	@Override
	protected boolean isCachedResultValid() {
		return false;
	}

	@Override
	protected int parseSuccessResponse(String response) {
		// Whitespace or any text in the body counts as failure.
		return "".equals(response) ? STATUS_SUCCESS_ACTION_EXECUTED : STATUS_FAILURE_ACTION_ERROR;
	}

	@Override
	protected Intent getBroadcastIntent() {
		return prepareBroadcastIntent("com.sytanor.android.action.API_SET_USER_PROPERTY", name, value);
	}

}
