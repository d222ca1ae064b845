/*
 * Confirms an account's email from a link: the intent's data URI supplies the email and av query
 * parameters, which are sent to the API as a ConfirmEmail call while a loading dialog is shown. On
 * success, a dialog offers to open the login screen. On any failure, a retry dialog is shown that
 * sends the same values again.
 */
package com.sytanor.android.settings;

import android.content.DialogInterface;
import android.net.Uri;
import android.os.Bundle;

import com.sytanor.android.R;
import com.sytanor.android.api.ApiMethodCall;
import com.sytanor.android.api.ApiMethodCallback;
import com.sytanor.android.api.activity.ApiClientActivity;
import com.sytanor.android.api.exception.ApiResponseRemoteException;
import com.sytanor.android.api.methods.post.ConfirmEmail;
import com.sytanor.android.common.RetryDialogListener;
import com.sytanor.android.common.logging.Log;
import com.sytanor.android.util.ActivityUtil;

public class ActivateActivity extends ApiClientActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		showLoadingDialog(getString(R.string.dialog_activate_email));
		Uri uri = getIntent().getData();
		// getQueryParameter returns null for an absent parameter, and the value is passed on as it
		// is.
		String email = uri.getQueryParameter("email");
		String av = uri.getQueryParameter("av");
		activate(email, av);
	}
	private void activate(final String email, final String av) {
		
		// The callback clears the loading dialog that onCreate opened, so each attempt must run
		// under a shown loading dialog.
		getApiServiceConnection().sendMethodsPost(new ConfirmEmail(email, av, new ApiMethodCallback(this) {
			@Override
			public void onMethodReturn(ApiMethodCall<?> method) {
				clearLoadingDialog();
				if (method.isSuccess()) {
					showInfoDialog("Gratulujemy!", "Twoje konto zostało aktywowane.", "Zaloguj się", new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							// The second argument is passed as true to the login opener.
							ActivityUtil.openLoginActivity(ActivateActivity.this, true);
						}
					});
				} else {
					// Only remote-response failures have their server message logged, but every
					// failure, logged or not, leads to the retry dialog.
					if (method.getFailureException() != null && method.getFailureException() instanceof ApiResponseRemoteException) {
						Log.w("activate", ((ApiResponseRemoteException)method.getFailureException()).getErrMessage());
					}
					showRetryLoadDialog(new RetryDialogListener() {
						@Override
						protected void onRetryClick() {
							// A retry reuses the email and av captured as finals, so it repeats
							// the request exactly.
							activate(email, av);
						}
					}, method);
				}
			}
		}));
	}
	
	@Override
	protected void onStart() {
		super.onStart();
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
	}
}
