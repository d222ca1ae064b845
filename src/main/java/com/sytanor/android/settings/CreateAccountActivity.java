/*
 * Runs a three-step sign-up flow on a ViewFlipper, with currentStep tracking which child is shown.
 * Step 1 checks email and password locally, then tries to log in with them, and only when that
 * fails registers them and moves to step 2. Step 2 is validated by RegistrationHelper and sent as
 * a full registration; success shows step 3 with the entered email. currentStep decides what
 * getUserData sends, how showErrors renders server errors and what Back does. The shared
 * SytanorLoginHelper gets this activity's start, stop and destroy calls and creates its dialogs.
 */
package com.sytanor.android.settings;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.Editable;
import android.text.InputType;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.sytanor.android.R;
import com.sytanor.android.api.ApiMethodCall;
import com.sytanor.android.api.ApiMethodCallback;
import com.sytanor.android.api.exception.RegisterUserException;
import com.sytanor.android.api.methods.post.Login;
import com.sytanor.android.api.methods.post.RegisterUser;
import com.sytanor.android.common.SytanorCommonMenuActivity;
import com.sytanor.android.common.SytanorLoginHelper;
import com.sytanor.android.common.RetryDialogListener;
import com.sytanor.android.data.flat.UserSession;
import com.sytanor.android.util.ActivityUtil;

public class CreateAccountActivity extends SytanorCommonMenuActivity implements View.OnClickListener {
	
	private ViewFlipper vStepSwitcher;
	private ImageView passwdVisibilityIcon;
	private EditText vEmail;
	private EditText vPasswd;
	private RegistrationHelper registrationHelper;
	/**
	 * Ranges from 1 to 3 and must change together with showNext/showPrevious, or the step logic
	 * and the visible page drift apart.
	 */
	private int currentStep = 1;
	
	
	@Override
	public void onClick(View v) {
		// Serves the five buttons wired in onCreate; any other view id throws.
		switch(v.getId()) {
			case R.id.goBackHomeButton:
				ActivityUtil.openHomeActivity(this);
				finish();
				break;
			case R.id.fbLoginButton:
				showLoadingDialog(getString(R.string.profile_facebook_google_register_in_progress));
				SytanorLoginHelper.getInstance(this, null).facebookLogin();
				break;
			case R.id.googleLoginButton:
				showLoadingDialog(getString(R.string.profile_facebook_google_register_in_progress));
				SytanorLoginHelper.getInstance(this, null).googleLogin();
				break;
			case R.id.gotoStep2:
				exitStep1();
				break;
			case R.id.gotoStep3:
				exitStep2();
				break;

			default:
				throw new IllegalStateException("Unknown ID: " + v.getId());
		}
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
		
		setContentView(R.layout.create_account_activity);
		
		// The title bar is hidden only when the layout holds that fragment.
		Fragment f = getSupportFragmentManager().findFragmentById(R.id.titleBarFragment);
		if (f != null) {
			f.getView().setVisibility(View.GONE);
		}
		
		vStepSwitcher = (ViewFlipper) findViewById(R.id.stepSwitcher);

		passwdVisibilityIcon = (ImageView) findViewById(R.id.passwdVisibilityIcon);
		passwdVisibilityIcon.setOnClickListener(new View.OnClickListener() {
			// Starts false, matching the masked input type the field begins with.
			private boolean passwordVisible;
			@Override
			public void onClick(View v) {
				// The toggle does nothing on an empty field; the icon is also hidden then.
				if (vPasswd.length() != 0) {
					// The caret position is saved before and restored after the input type
					// changes, so the toggle does not move it.
					int cursorPosition = vPasswd.getSelectionStart();
					if (passwordVisible) {
						passwordVisible = false;
						passwdVisibilityIcon.setImageResource(R.drawable.visibility_on);
						vPasswd.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
					} else {
						passwordVisible = true;
						passwdVisibilityIcon.setImageResource(R.drawable.visibility_off);
						vPasswd.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
					}
					vPasswd.setSelection(cursorPosition);
				}
			}
		});
		
		vEmail = (EditText) findViewById(R.id.email);
		vEmail.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,int after) {
			}
			@Override
			public void afterTextChanged(Editable s) {
				// A TAG_ERROR tag marks a field that shows an error; any edit clears it by passing
				// message id 0, which this class uses throughout to mean no error.
				if (vEmail.getTag() == RegistrationHelper.TAG_ERROR) {
					registrationHelper.showError(0, R.id.emailErrorIcon, R.id.emailErrorLabel, R.id.email, null);
				}
			}
		});
		
		vPasswd = (EditText) findViewById(R.id.passwd);
		vPasswd.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				
				if (vPasswd.getTag() == RegistrationHelper.TAG_ERROR) {
					registrationHelper.showError(0, R.id.passwdErrorIcon, R.id.passwdErrorLabel, R.id.passwd, passwdVisibilityIcon);
				}
			}
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,int after) {
			}
			@Override
			public void afterTextChanged(Editable s) {
				// The visibility icon is shown only while the password field has text.
				if (passwdVisibilityIcon.getVisibility() == View.VISIBLE && s.length() == 0) {
					passwdVisibilityIcon.setVisibility(View.GONE);
				} else if (passwdVisibilityIcon.getVisibility() == View.GONE && s.length() != 0) {
					passwdVisibilityIcon.setVisibility(View.VISIBLE);
				}
			}
		});
		
		findViewById(R.id.gotoStep2).setOnClickListener(this);
		findViewById(R.id.gotoStep3).setOnClickListener(this);
		findViewById(R.id.fbLoginButton).setOnClickListener(this);
		findViewById(R.id.googleLoginButton).setOnClickListener(this);
		findViewById(R.id.goBackHomeButton).setOnClickListener(this);

		// Created last; the watchers above use it only when text changes, which happens after
		// onCreate.
		registrationHelper = new RegistrationHelper(this);
	}
	@Override
	protected void onStart() {
		super.onStart();
		SytanorLoginHelper.getInstance(this, null).onStart();
	}

	void exitStep1() {
		// Old errors are cleared first, so only this pass's problems stay visible.
		registrationHelper.showError(0, R.id.emailErrorIcon, R.id.emailErrorLabel, R.id.email, null);
		registrationHelper.showError(0, R.id.passwdErrorIcon, R.id.passwdErrorLabel, R.id.passwd, passwdVisibilityIcon);

		boolean errors = false;
		String email = vEmail.getText().toString();
		if (TextUtils.isEmpty(email)) {
			registrationHelper.showError(R.string.fieldRequired, R.id.emailErrorIcon, R.id.emailErrorLabel, R.id.email, null);
			errors = true;
		}
		String passwd = vPasswd.getText().toString();
		if (TextUtils.isEmpty(passwd)) {
			registrationHelper.showError(R.string.fieldRequired, R.id.passwdErrorIcon, R.id.passwdErrorLabel, R.id.passwd, passwdVisibilityIcon);
			errors = true;
		} else if (passwd.length() < 6) {
			registrationHelper.showError(R.string.register_errorPasswordTooShort, R.id.passwdErrorIcon, R.id.passwdErrorLabel, R.id.passwd, passwdVisibilityIcon);
			errors = true;
		}

		if (errors) {
			// Scrolling to the top brings the error labels into view.
			scrollToTop();
		} else {
			showLoadingDialog(getString(R.string.dialog_validating));

			// Login is tried first, so credentials that already match an account log the user in
			// instead of registering a duplicate.
			getApiServiceConnection().sendMethodsPost(new Login(email, passwd, true, new ApiMethodCallback(this) {
				@Override
				public void onMethodReturn(ApiMethodCall<?> method) {
					if (method.isSuccess()) {
						clearLoadingDialog();
						SytanorLoginHelper.getInstance(CreateAccountActivity.this, null).loadUserDataAndSaveVotes();
						// When started with openHome set to true, home is opened before returning
						// RESULT_OK.
						if (getIntent().getBooleanExtra("openHome", false)) {
							ActivityUtil.openHomeActivity(CreateAccountActivity.this);
						}
						setResult(RESULT_OK);
						finish();
					} else {
						// Any login failure leads here; the loading dialog stays up through this
						// second call. currentStep is still 1, so only email and password are
						// sent.
						getApiServiceConnection().sendMethodsPost(new RegisterUser(getUserData(), true, null, new ApiMethodCallback(CreateAccountActivity.this) {
							@Override
							public void onMethodReturn(ApiMethodCall<?> method) {
								clearLoadingDialog();
								if (method.isSuccess()) {
									showStep2();
								} else {
									Exception exc = method.getFailureException();
									// Field errors from the server are shown inline; any other
									// failure offers a retry, which reruns the whole of exitStep1,
									// login attempt included.
									if (exc != null && exc instanceof RegisterUserException) {
										showErrors(((RegisterUserException)exc).errorFields);
									} else {
										showRetryLoadDialog(new RetryDialogListener() {
											@Override
											protected void onRetryClick() {
												exitStep1();
											}
										}, method);
									}
								}
							}
						}));
					}
				}
			}));
		}
	}
	
	@Override
	protected Dialog onCreateDialog(int id) {
		return SytanorLoginHelper.getInstance(this, null).onCreateDialog(id);
	}
	
	void exitStep2() {
		// validate returns true when there are errors, not when the form is valid.
		boolean errors = registrationHelper.validate();
		if (errors) {
			scrollToTop();
		} else {
			// Any view of the form gives the callback the window to hide the keyboard from; the
			// window's focus may be on none.
			final View view = vStepSwitcher;
			showLoadingDialog(getString(R.string.dialog_saving_user));
			// currentStep is 2 here, so getUserData also adds the step-2 fields from
			// registrationHelper.
			getApiServiceConnection().sendMethodsPost(new RegisterUser(getUserData(), false, null, new ApiMethodCallback(this) {
				@Override
				public void onMethodReturn(ApiMethodCall<?> method) {
					clearLoadingDialog();
					InputMethodManager imm = (InputMethodManager)view.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
					// The keyboard is hidden whatever the outcome.
					imm.hideSoftInputFromWindow(view.getApplicationWindowToken(), 0);
					if (method.isSuccess()) {
						showStep3();
						TextView emailLabel = (TextView) findViewById(R.id.emailLabel);
						// Step 3 shows the email the account was registered with.
						emailLabel.setText(vEmail.getText());
					} else {
						Exception exc = method.getFailureException();
						if (exc instanceof RegisterUserException) {
							showErrors(((RegisterUserException)exc).errorFields);
						} else {
							showRetryLoadDialog(new RetryDialogListener() {
								@Override
								protected void onRetryClick() {
									exitStep2();
								}
							}, method);
						}
					}
				}
			}));
		}
	}

	private void scrollToTop() {
		// Each flipper child is expected to be a ScrollView; another type would make this cast
		// throw.
		ScrollView container = (ScrollView) vStepSwitcher.getCurrentView();
		container.smoothScrollTo(0, 0);
	}
	
	RegisterUser.RegisterUserDataBundle getUserData() {
		RegisterUser.RegisterUserDataBundle bundle = new RegisterUser.RegisterUserDataBundle();
		bundle.email = vEmail.getText().toString();
		bundle.passwd = vPasswd.getText().toString();
		
		// At step 1, the bundle carries only email and password; later steps add the helper's
		// fields.
		if (currentStep != 1) {
			registrationHelper.fillBundle(bundle);
		}

		return bundle;
	}

	void showStep2() {
		currentStep = 2;
		vStepSwitcher.showNext();
	}
	void showStep3() {
		currentStep = 3;
		vStepSwitcher.showNext();
	}
	
	@Override
	public void onBackPressed() {
		// On Back, step 1 leaves normally, step 3 closes the activity because the account already
		// exists, and step 2 returns to step 1.
		if (currentStep == 1) {
			super.onBackPressed();
		} else if (currentStep == 3) {
			finish();
		} else {
			currentStep--;
			vStepSwitcher.showPrevious();
		}
	}
	
	private void showErrors(Bundle errors) {
		// Server errors are only expected at steps 1 and 2; at step 3 this throws. At step 1, for
		// example, an EMAIL entry in the bundle is shown under the email field.
		switch(currentStep) {			
			case 1:
				registrationHelper.showError(
						RegisterUserErrorMessageHelper.getErrorForField(RegisterUserErrorMessageHelper.FormField.EMAIL, errors), 
						R.id.emailErrorIcon, R.id.emailErrorLabel, R.id.email, null);
				registrationHelper.showError(
						RegisterUserErrorMessageHelper.getErrorForField(RegisterUserErrorMessageHelper.FormField.PASSWORD, errors), 
						R.id.passwdErrorIcon, R.id.passwdErrorLabel, R.id.passwd, passwdVisibilityIcon);
				break;
			case 2:
				registrationHelper.showServerErrors(errors);
				break;
			default:
				throw new IllegalStateException();
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		// The activity closes as soon as a session exists on resume, for example after a Facebook
		// or Google login completes.
		if (UserSession.isLoggedIn()) {
			finish();
		}
	}
	
	@Override
	protected void onStop() {
		// The login helper is stopped before the activity's own onStop runs.
		SytanorLoginHelper.getInstance(this, null).onStop();
		super.onStop();
	}

	@Override
	protected void onDestroy() {
		SytanorLoginHelper.onDestroy(this);
		super.onDestroy();
	}
}
