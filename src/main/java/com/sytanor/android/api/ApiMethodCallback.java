/*
 * Base callback for API method calls, tied to an activity. It is a KillableWrapper whose payload
 * is itself, so ApiMethodCall's isDead checks can skip callbacks that were killed. The default
 * onInvalidSession logs the user out: it drops the session, resets the unread counters, stamps the
 * login popup time, closes any open Facebook session, broadcasts the logout and shows the
 * invalid-session dialog.
 */
package com.sytanor.android.api;

import com.facebook.Session;
import com.sytanor.android.Sytanor;
import com.sytanor.android.R;
import com.sytanor.android.api.activity.ApiClientActivity;
import com.sytanor.android.common.KillableWrapper;
import com.sytanor.android.data.flat.UserSession;

public abstract class ApiMethodCallback extends KillableWrapper<ApiMethodReturnHandler> implements ApiMethodReturnHandler {

    ApiClientActivity activity;

    public ApiMethodCallback(ApiClientActivity activity) {
        // Passes null because this cannot be referenced in the super call; the payload is set to
        // this on the next line.
        super(null);
        this.payload = this;

        this.activity = activity;
    }
    
    public static boolean atLeastOneUpdated(ApiMethodCall<?>...methods) {
        return atLeastOneHasStatus(ApiMethodCall.STATUS_SUCCESS_UPDATED, methods);
    }
    
    /**
     * Returns true at the first method whose status matches exactly; an empty array gives false.
     */
    public static boolean atLeastOneHasStatus(int status, ApiMethodCall<?>[] methods) {
        boolean atLeastOne = false;
        for (ApiMethodCall<?> m : methods) {
            if (m.getStatus() == status) {
                atLeastOne = true;
                break;
            }
        }
        return atLeastOne;
    }

    @Override
    public void onBeforeRequestExecute(ApiMethodCall<?> method) {
        // does nothing by default
    }

    @Override
    public void onInvalidSession() {
        // With no activity, nothing happens at all, not even dropping the session.
        if (activity != null) {
            UserSession.dropSession();
            Sytanor.getApp().unreadNotificationsCount = 0;
            Sytanor.getApp().unreadFriendVoteFilmEventsCount = 0;
            UserSession.getInstance().setLastLoginPopupTimestamp();

            Session session = Session.getActiveSession();
            if (session != null && !session.isClosed()) {
                session.closeAndClearTokenInformation();
            }

            UserSession.broadcastSuccessfulLogout();

            activity.clearLoadingDialog();
            activity.showInvalidSessionDialog(activity.getString(R.string.invalid_session_message));
        }
    }

}
