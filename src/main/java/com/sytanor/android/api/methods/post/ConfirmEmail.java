/*
 * Sends an email address and an av value to the API's confirmEmail method. Any successful response
 * counts as done, nothing is stored, and the result is never treated as cached.
 */
package com.sytanor.android.api.methods.post;

import android.content.Intent;

import com.sytanor.android.api.ApiMethodCall;
import com.sytanor.android.api.ApiMethodCallback;

public class ConfirmEmail extends ApiMethodCall<Void> {

	public static final String METHOD_NAME = "confirmEmail";
	private String email;
	private String av;	

	public ConfirmEmail(String email, String av, ApiMethodCallback... apiMethodCallback) {
		super(METHOD_NAME, apiMethodCallback);
		this.email = email;
		this.av = av;
	}

	@Override
	protected String createApiSignature() {
		return getMethodName()+" [\""+email+"\",\""+av+"\"]";
	}

	@Override
	protected boolean isCachedResultValid() {
		return false;
	}

	@Override
	protected int parseSuccessResponse(String response) {
		return STATUS_SUCCESS_ACTION_EXECUTED;
	}

	@Override
	protected Intent getBroadcastIntent() {
		return prepareBroadcastIntent("com.sytanor.android.action.API_GOOGLE_LOGIN");
	}
}
