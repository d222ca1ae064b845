/*
 * Follows or unfollows a user by id. The flag is sent as 1 or 0, so id 8 with follow false gives
 * followFriend [8,0]. The response body is not parsed and no intent is broadcast.
 */
package com.sytanor.android.api.methods.post;

import android.content.Intent;

import com.sytanor.android.api.ApiMethodCall;
import com.sytanor.android.api.ApiMethodCallback;
import com.sytanor.android.data.flat.UserSession;

public class FollowFriend extends ApiMethodCall<Void> {

	public static final String METHOD_NAME = "followFriend";
	
	final long id;
	boolean follow;
	
	public FollowFriend(long id, boolean follow, ApiMethodCallback... callbacks) {
		super(METHOD_NAME, callbacks);
		this.id = id;
		this.follow = follow;
	}
	
	@Override
	protected String createApiSignature() {
		return new StringBuilder()
			.append(getMethodName()).append(" [")
			.append(id)
			.append(",")
			.append(follow ? 1 : 0)
			.append("]")
			.toString();
	}

	@Override
	protected boolean isCachedResultValid() {
		// Without a logged-in session, the cached result is reported as valid.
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
