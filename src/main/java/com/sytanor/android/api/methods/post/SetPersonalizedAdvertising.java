/*
 * Sends the user's choice on personalized advertising to the server as a quoted digit. The
 * response body is not checked.
 */
package com.sytanor.android.api.methods.post;

import com.sytanor.android.api.ApiMethodCall;
import com.sytanor.android.api.ApiMethodCallback;

public class SetPersonalizedAdvertising extends ApiMethodCall<Void> {

	public static final String METHOD_NAME = "setPersonalizedAdvertising";

	private boolean personalizedAdvertising;

	public SetPersonalizedAdvertising(boolean personalizedAdvertising, ApiMethodCallback... errorReceivers) {
		super(METHOD_NAME, errorReceivers);
		this.personalizedAdvertising = personalizedAdvertising;
	}

	@Override
	protected String createApiSignature() {
		// false is sent as setPersonalizedAdvertising ["0"], true as ["1"].
		return getMethodName() + " [\"" + (personalizedAdvertising ? 1 : 0) + "\"]";
	}

	@Override
	protected boolean isCachedResultValid() {
		return false;
	}

	@Override
	protected int parseSuccessResponse(String response) {
		// Any body the framework passes here counts as success.
		return STATUS_SUCCESS_ACTION_EXECUTED;
	}

}
