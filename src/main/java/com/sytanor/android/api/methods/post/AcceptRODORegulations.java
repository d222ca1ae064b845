/*
 * Sends the acceptance of the regulations without arguments. The cached result is never valid, so
 * every call asks the server, and any response body counts as success.
 */
package com.sytanor.android.api.methods.post;

import com.sytanor.android.api.ApiMethodCall;
import com.sytanor.android.api.ApiMethodCallback;

public class AcceptRODORegulations extends ApiMethodCall<Void> {
	public static final String METHOD_NAME = "acceptRODORegulations";

	public AcceptRODORegulations(ApiMethodCallback... callbacks) {
		super(METHOD_NAME, callbacks);
	}

	@Override
	protected boolean isCachedResultValid() {
		return false;
	}

	@Override
	protected int parseSuccessResponse(String response) {
		return STATUS_SUCCESS_ACTION_EXECUTED;
	}
}
