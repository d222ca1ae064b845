/*
 * Tells the server that the logged-in user's friend vote-film events are read. It then zeroes the
 * local unread counter and broadcasts a refresh request limited to this app's package. onInit
 * throws IllegalStateException when nobody is logged in, so the request is never sent for a guest.
 * The cached result is never valid.
 */
package com.sytanor.android.api.methods.post;

import android.content.Intent;

import com.sytanor.android.Sytanor;
import com.sytanor.android.api.ApiMethodCall;
import com.sytanor.android.api.ApiMethodCallback;
import com.sytanor.android.data.flat.UserSession;

public class MarkFriendVoteFilmEventsRead extends ApiMethodCall<Void> {

	final public static String METHOD_NAME = "markFriendVoteFilmEventsRead";
	long loggedUserId;

	public MarkFriendVoteFilmEventsRead(ApiMethodCallback...  callbacks) {
		super(METHOD_NAME, callbacks);
	}
	
	@Override
	protected void onInit() throws Exception {
		if (!UserSession.isLoggedIn()) {
			throw new IllegalStateException("user must be logged in");
		}
		loggedUserId = UserSession.getCurrentUserId();
	}

	@Override
	protected boolean isCachedResultValid() {
		return false;
	}
	
	@Override
	protected int parseSuccessResponse(String jsonString) {

		// Only an empty body counts as success; any other text, including "null", is an action
		// error and leaves the counter unchanged.
		if (!"".equals(jsonString)) {
			return STATUS_FAILURE_ACTION_ERROR;
		}
		
		Sytanor.getApp().unreadFriendVoteFilmEventsCount = 0;
		Intent i = new Intent("com.sytanor.android.action.GET_UNREAD_FRIEND_VOTE_FILM_EVENTS_COUNT");
		i.addCategory("com.sytanor.android.category.NOTIFICATIONS");
		i.setPackage("com.sytanor.android");
		// The intent carries the notifications category and this app's package name, so only
		// matching receivers inside this app get it.
		Sytanor.getApp().sendBroadcast(i);
		return STATUS_SUCCESS_ACTION_EXECUTED;
	}
	@Override
	protected String createApiSignature() {
		// Concatenating null yields the literal text: markFriendVoteFilmEventsRead [null].
		return getMethodName() + " [" + (null) + "]";
	}
}
