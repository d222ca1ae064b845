/*
 * Logs the user out as soon as the screen is created. It posts one batch of two API calls: the
 * first sets the "c2dm.deviceId" user property to "null", the second logs out. Only the Logout
 * result matters: success drops the local session, records the last login popup time, closes any
 * open Facebook session and finishes; failure offers a retry that runs logout() again. The
 * in-flight batch is kept so it can be cancelled before a resend and when the activity is
 * destroyed.
 */
package com.sytanor.android.settings;

import android.content.DialogInterface;
import android.content.DialogInterface.OnCancelListener;
import android.os.Bundle;

import com.facebook.Session;
import com.sytanor.android.Sytanor;
import com.sytanor.android.R;
import com.sytanor.android.api.ApiMethodCall;
import com.sytanor.android.api.ApiMethodCallback;
import com.sytanor.android.api.activity.ApiClientActivity;
import com.sytanor.android.api.connection.CancellableAction;
import com.sytanor.android.api.methods.post.Logout;
import com.sytanor.android.api.methods.post.SetUserProperty;
import com.sytanor.android.common.RetryDialogListener;
import com.sytanor.android.data.flat.UserSession;

public class LogoutActivity extends ApiClientActivity {
    /**
     * Handle to the pending batch; null when nothing is in flight.
     */
    private CancellableAction logoutAction;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        logout();
    }

    
    @Override
	protected void onDestroy() {
    	cancelLogoutAction();
		super.onDestroy();
	}

    
	private void logout() {
    	// Cancelling first means a retry never leaves two batches running.
    	cancelLogoutAction();
        
    	showLoadingDialog(Sytanor.getApp().getResources().getString(R.string.dialog_loggin_out), false, new OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
			}
		});
        logoutAction = getApiServiceConnection().sendMethodsPost(
        		//unregister c2dm
        		new SetUserProperty("c2dm.deviceId", "null", new ApiMethodCallback(this) {

                    @Override
                    public void onMethodReturn(ApiMethodCall<?> method) {
                        
                    }
        		}),
        		//now logout
        		new Logout(new ApiMethodCallback(LogoutActivity.this) {
            @Override
            public void onMethodReturn(ApiMethodCall<?> method) {
                
                
                // Cleared at once so onDestroy does not cancel a batch that has already finished.
                logoutAction = null;
                clearLoadingDialog();
                if (method.isSuccess()) {
                    UserSession.dropSession();
                    UserSession.getInstance().setLastLoginPopupTimestamp();
                    Session session = Session.getActiveSession();

                    // The Facebook token is cleared only when a session exists and is not already
                    // closed.
                    if ((session != null) && !session.isClosed()) {
                        session.closeAndClearTokenInformation();
                    }

                    LogoutActivity.this.finish();

                } else {
                    String message = getString(R.string.logout_error);
                    // Retry calls logout() again, which cancels and resends both calls.
                    showRetryLoadDialog(message, new RetryDialogListener() {

                        @Override
                        protected void onRetryClick() {
                            logout();
                        }
                    }, method);
                }
            }
        }));
    }

    
    private void cancelLogoutAction(){
    	if(logoutAction != null){
    		
    		logoutAction.cancel();
    		logoutAction = null;
    
    	}
    }
    
    
}
