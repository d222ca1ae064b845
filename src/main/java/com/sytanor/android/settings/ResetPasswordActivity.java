/*
 * Lets the user request a password reset by email and switches the screen between the request form
 * and a confirmation panel. The reset button checks for text, shows a loading dialog and posts a
 * ResetPassword call. The callback closes the dialog and either maps the server's error code to a
 * message or hides the form and shows the confirmation with the address used. showError shows or
 * clears the email error and uses the field's tag as the flag the text watcher reads to clear it
 * on the next edit.
 */
package com.sytanor.android.settings;

import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.sytanor.android.R;
import com.sytanor.android.api.ApiMethodCall;
import com.sytanor.android.api.ApiMethodCallback;
import com.sytanor.android.api.methods.post.ResetPassword;
import com.sytanor.android.common.SytanorCommonMenuActivity;
import com.sytanor.android.util.ActivityUtil;
import com.sytanor.android.util.StringUtil;

public class ResetPasswordActivity extends SytanorCommonMenuActivity {

	private ViewGroup resetContainer;
	private ViewGroup confirmationContainer;
	private ViewGroup resendContainer;
	private TextView emailField;
	private ImageView emailErrorIcon;
	private TextView emailErrorLabel;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.reset_password_activity);
		
		resetContainer = (ViewGroup) findViewById(R.id.resetContainer);
		confirmationContainer = (ViewGroup) findViewById(R.id.confirmationContainer);
		resendContainer = (ViewGroup) findViewById(R.id.resendContainer);
		emailField = (TextView) findViewById(R.id.email);
		emailField.addTextChangedListener(new TextWatcher() {
			
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				// A non-null tag means an error is shown; any edit clears it.
				if (emailField.getTag() != null) {
					showError(null);
				}
			}
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
			
			@Override
			public void afterTextChanged(Editable s) {}
		});
		emailErrorIcon = (ImageView) findViewById(R.id.emailErrorIcon);
		emailErrorLabel = (TextView) findViewById(R.id.emailErrorLabel);
		
		Button resetPasswordButton = (Button) findViewById(R.id.resetPasswordButton);
		resetPasswordButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Read once and captured, so the confirmation shows the address that was sent even
				// if the field changes meanwhile.
				final String email = emailField.getText().toString();
				if (! StringUtil.hasText(email)) {
					showError(getString(R.string.registration_msg_fill_in_email));
				} else {
					showLoadingDialog(getString(R.string.loading));
					getApiServiceConnection().sendMethodsPost(new ResetPassword(email, new ApiMethodCallback(ResetPasswordActivity.this) {
						@Override
						public void onMethodReturn(ApiMethodCall<?> method) {
							// Cleared before branching, so both outcomes close the dialog.
							clearLoadingDialog();
							if (method.isFailure()) {
								String error;
								String errCode = ((ResetPassword) method).getErrorCode();
								// Known codes get their own messages; any other code, null
								// included, gets the generic unknown-error text.
								if ("emailInvalid".equals(errCode)) {
									error = getString(R.string.reset_password_error_emailInvalid);
								} else if ("emailNonExistent".equals(errCode)) {
									error = getString(R.string.reset_password_error_emailNonExistent);
								} else if ("tooOftenRequests".equals(errCode)) {
									error = getString(R.string.reset_password_error_tooOftenRequests);
								} else if ("retryTooEarly".equals(errCode)) {
									error = getString(R.string.reset_password_error_retryTooEarly);
								} else {
									error = getString(R.string.common_unknown_error);
								}
								showError(error);
							} else {
								// Hides the keyboard, since the email field is about to disappear.
								InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
							    imm.hideSoftInputFromWindow(emailField.getWindowToken(), 0);
								// Swaps to the confirmation; the resend label reverses these three
								// visibilities.
								resetContainer.setVisibility(View.GONE);
								confirmationContainer.setVisibility(View.VISIBLE);
								resendContainer.setVisibility(View.VISIBLE);
								TextView emailLabel = (TextView) findViewById(R.id.emailLabel);
								emailLabel.setText(email);
							}
						}
					}));
				}
			}
		});
		
		Button loginButton = (Button) findViewById(R.id.loginButton);
		loginButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Finishes this screen after opening login.
				ActivityUtil.openLoginActivity(ResetPasswordActivity.this, true);
				finish();
			}
		});
		
		View resendLabel = findViewById(R.id.resendLabel);
		resendLabel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Shows the form again for another request; the email field keeps its text.
				resetContainer.setVisibility(View.VISIBLE);
				confirmationContainer.setVisibility(View.GONE);
				resendContainer.setVisibility(View.GONE);
			}
		});
	}
	
	/**
	 * Takes the message text itself despite the parameter name; null hides the icon and label and
	 * restores the normal background.
	 */
	private void showError(String stringResource) {
		if (stringResource == null) {
	    	emailErrorIcon.setVisibility(View.GONE);
			emailErrorLabel.setVisibility(View.GONE);
			emailField.setBackgroundResource(R.drawable.bg_textview_lollipop);
			emailField.setTag(null);
		} else {
	    	emailErrorIcon.setVisibility(View.VISIBLE);
	    	emailErrorLabel.setVisibility(View.VISIBLE);
			emailErrorLabel.setText(stringResource);
			emailField.setBackgroundResource(R.drawable.bg_textview_lollipop_error);
			// Any non-null tag serves as the error flag read by the text watcher.
			emailField.setTag(new Object());
		}
	}

}
