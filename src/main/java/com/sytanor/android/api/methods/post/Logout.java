/*
 * Sends the logout request and, on success, clears local state. It zeroes both unread counters on
 * the application object and closes the Facebook session if the user logged in that way. It then
 * drops the UserSession and broadcasts the logout. The cached result counts as valid whenever no
 * user is logged in.
 */
package com.sytanor.android.api.methods.post;

import android.content.Intent;

import com.sytanor.android.Sytanor;
import com.sytanor.android.api.ApiMethodCall;
import com.sytanor.android.api.ApiMethodCallback;
import com.sytanor.android.common.SytanorLoginHelper;
import com.sytanor.android.data.flat.UserSession;

public class Logout extends ApiMethodCall<Void> {

	public static final String METHOD_NAME = "logout";	

	public Logout(ApiMethodCallback... callbacks) {
		super(METHOD_NAME, callbacks);
	}

	@Override
	protected String createApiSignature() {
		return getMethodName();
	}

	@Override
	protected boolean isCachedResultValid() {
		return (null == UserSession.getLoggedUser());
	}	
		
	@Override
	protected int parseSuccessResponse(String jsonString) {
		// Both counters are reset before the try block, so they stay zero even if dropping the
		// session later fails.
		Sytanor.getApp().unreadNotificationsCount = 0;
		Sytanor.getApp().unreadFriendVoteFilmEventsCount = 0;
		try {
			if(UserSession.getInstance().isLoginByFacebook()) {
				SytanorLoginHelper.getFacebookSession().closeAndClearTokenInformation();
			}

			UserSession.dropSession();

			UserSession.broadcastSuccessfulLogout();

		} catch (Exception e) {
			failureException = e;
			// Any exception while clearing local state is reported as a client-update failure, not
			// as an action error.
			return STATUS_FAILURE_METHOD_CLIENT_UPDATE;
		} 

		return STATUS_SUCCESS_ACTION_EXECUTED;
	}

	@Override
	protected Intent getBroadcastIntent() {
		return prepareBroadcastIntent("com.sytanor.android.action.API_LOGOUT");
	}
}
