/*
 * Sends a request rejecting the invitation with the given id. Any success response is accepted
 * without reading the body, and no broadcast intent is produced. The cached result counts as valid
 * when no user is logged in.
 */
package com.sytanor.android.api.methods.post;

import android.content.Intent;

import com.sytanor.android.api.ApiMethodCall;
import com.sytanor.android.api.ApiMethodCallback;
import com.sytanor.android.data.flat.UserSession;

public class RejectInvitation extends ApiMethodCall {

	public static final String METHOD_NAME = "rejectInvitation";

	final long id;

	public RejectInvitation(long id, ApiMethodCallback... callbacks) {
		super(METHOD_NAME, callbacks);
		this.id = id;
	}

	@Override
	protected String createApiSignature() {
		// For example, id 42 gives: rejectInvitation [42].
		return getMethodName() + " [" + id + "]";
	}

	@Override
	protected boolean isCachedResultValid() {
		return !UserSession.isLoggedIn();
	}

	@Override
	protected int parseSuccessResponse(String jsonString) {
		return STATUS_SUCCESS_ACTION_EXECUTED;
	}

	@Override
	protected Intent getBroadcastIntent() {
		return null;
	}

}
