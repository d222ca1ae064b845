/*
 * Sends the acceptance of the invitation with the given id. No request is sent when no user is
 * logged in, because the cached result then counts as valid. Any response body counts as success,
 * and no broadcast is sent.
 */
package com.sytanor.android.api.methods.post;

import android.content.Intent;

import com.sytanor.android.api.ApiMethodCall;
import com.sytanor.android.api.ApiMethodCallback;
import com.sytanor.android.data.flat.UserSession;

public class AcceptInvitation extends ApiMethodCall<Void> {
	public static final String METHOD_NAME = "acceptInvitation";

	final long id;

	public AcceptInvitation(long id, ApiMethodCallback... callbacks) {
		super(METHOD_NAME, callbacks);
		this.id = id;
	}

	@Override
	protected String createApiSignature() {
		return getMethodName() + " [" + id + "]";
	}

	@Override
	protected boolean isCachedResultValid() {
		return !UserSession.isLoggedIn();
	}

	@Override
	protected int parseSuccessResponse(String response) {
		return STATUS_SUCCESS_ACTION_EXECUTED;
	}

	@Override
	protected Intent getBroadcastIntent() {
		return null;
	}
}
