/*
 * Screen that finishes signing up a user who arrives through Facebook or Google. On each start,
 * except right after a cancelled account chooser, it fetches the provider's profile into
 * currentRegisterData, hides the form sections that data already fills, and sends a validate-only
 * registration request. Pressing register merges the form into the same bundle and sends a real
 * registration request. On success it logs in to the server with the provider token and loads the
 * user's data. Field errors go to RegistrationHelper, and other failures open retry dialogs that
 * repeat the failed step; the mode is read again from FacebookGoogleConnectSupport at each step.
 */
package com.sytanor.android.settings;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.crittercism.app.Crittercism;
import com.facebook.Session;
import com.sytanor.android.R;
import com.sytanor.android.api.ApiMethodCall;
import com.sytanor.android.api.ApiMethodCallback;
import com.sytanor.android.api.exception.RegisterUserException;
import com.sytanor.android.api.methods.post.FbLogin;
import com.sytanor.android.api.methods.post.GoogleLogin;
import com.sytanor.android.api.methods.post.RegisterGoogleUser;
import com.sytanor.android.api.methods.post.RegisterUser;
import com.sytanor.android.api.methods.post.RegisterUser.RegisterUserDataBundle;
import com.sytanor.android.common.SytanorCommonMenuActivity;
import com.sytanor.android.common.SytanorLoginHelper;
import com.sytanor.android.common.RetryDialogListener;
import com.sytanor.android.common.SimpleCallback;
import com.sytanor.android.common.logging.Log;
import com.sytanor.android.settings.FacebookGoogleConnectSupport.GoogleLoginListener;
import com.sytanor.android.settings.FacebookGoogleConnectSupport.RetrieveUserDataListener;
import com.sytanor.android.util.ActivityUtil;
import com.sytanor.android.util.StringUtil;

import java.util.regex.Pattern;

public class FacebookGoogleRegisterActivity extends SytanorCommonMenuActivity{
	private TextView topLabel;
	private ViewGroup nickContainer;
	private ViewGroup nameContainer;
	private RadioGroup radioGroupGender;
	private ViewGroup ageContainer;
	private Button register;
	private RegistrationHelper registrationHelper;
	/**
	 * Set when the account chooser returns without RESULT_OK, so the next onStart skips
	 * re-fetching provider data once; onStart clears it again.
	 */
	private boolean returningFromCancelledDialog;
	private FacebookGoogleConnectSupport facebookGoogleConnectSupport;
	/**
	 * afterRegisterPostToService reads this in Facebook mode too; doRegister sets it false, so
	 * errors from user-submitted requests are shown.
	 */
	private boolean firstGoogleRegistrationCall = true; //Server errors of the first registration call are not shown
	/**
	 * Created in onCreate on the activity's thread; getFacebookUserData posts its listener results
	 * through it.
	 */
	private Handler handler;
	
	/**
	 * Matches one or more word characters (letters, digits, underscore) and nothing else: "john_1"
	 * passes, while "john doe" and "" fail.
	 */
	private static final Pattern PATTERN_NICKNAME_STRICT = Pattern.compile("^(\\w)+$");
	
	/**
	 * Provider profile data: set by the fetch listeners, extended by the form in doRegister, and
	 * sent by every registration request; null until a fetch succeeds.
	 */
	private RegisterUserDataBundle currentRegisterData;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
		returningFromCancelledDialog = false;
		facebookGoogleConnectSupport = new FacebookGoogleConnectSupport();
		this.handler = new Handler();
		bindUI();
		
		registrationHelper = new RegistrationHelper(this);
	}

	private void bindUI() {
		this.setContentView(R.layout.facebook_google_register_activity2);
		Fragment f = getSupportFragmentManager().findFragmentById(R.id.titleBarFragment);
		if(f != null){
			// Hides the shared title bar on this screen; the null check allows layouts without
			// that fragment.
			f.getView().setVisibility(View.GONE);
		}
		
		topLabel = (TextView) findViewById(R.id.topLabel);
		nickContainer = (ViewGroup) findViewById(R.id.nickContainer); 
		nameContainer = (ViewGroup) findViewById(R.id.nameContainer); 
		radioGroupGender = (RadioGroup) findViewById(R.id.gender); 
		ageContainer = (ViewGroup) findViewById(R.id.ageContainer); 
		register = (Button) findViewById(R.id.gotoStep3);
		register.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				doRegister();
			}
		});
	}

	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only the choose-account request is handled: RESULT_OK closes this screen with OK, and
		// any other result marks the return as cancelled so onStart keeps the current form instead
		// of reloading.
		if(ActivityUtil.REQUEST_CODE_FB_GOOGLE_REGISTER_CHOOSE_ACCOUNT == requestCode){
			if(resultCode == RESULT_OK){
				finishWithOkResult();
			}else{
				returningFromCancelledDialog = true;
			}
		}
	}

	@Override
	protected void onStart() {
		super.onStart();
		if(returningFromCancelledDialog){
			returningFromCancelledDialog = false;
		}else{
			// Every other start, the first included, re-fetches provider data behind a loading
			// dialog, and the mode picks the label and the source.
			showLoadingDialog(getString(R.string.loading));
			if (facebookGoogleConnectSupport.isFacebookMode(this)){
				topLabel.setText(R.string.registration_register_fb);
				getFacebookUserData();
			}else{
				topLabel.setText(R.string.registration_register_google);
				getGoogleUserData();
			}
		}
	}
	
	
	private void getFacebookUserData() {
		facebookGoogleConnectSupport.getFacebookUserData(new RetrieveUserDataListener() {
			
			@Override
			public void onSuccess(RegisterUserDataBundle dataBundle) {
				currentRegisterData = dataBundle;
				// Posted to the handler rather than run inside the listener; the Google path below
				// calls updateAfterRetrivedUserData in place.
				handler.post(updateFacebookDataTask);
			}
			
			@Override
			public void onFailure(Exception e) {
				clearLoadingDialog();
				// The retry button repeats the whole Facebook fetch.
				handler.post(new UpdateErrorInfoTask(e, new SimpleCallback() {
					@Override
					public void call() {
						getFacebookUserData();
					}
				}));
				
			}
		});
	}
	
	private Runnable updateFacebookDataTask = new Runnable() {
		public void run() {
			updateAfterRetrivedUserData();
		}
	};
	
	/**
	 * Wraps an error and its retry action in a Runnable so displayErrorAndLogException can be
	 * queued on the handler.
	 */
	private class UpdateErrorInfoTask implements Runnable{
		final Exception exception;
		final SimpleCallback callback;
		
		UpdateErrorInfoTask(Exception exception, SimpleCallback callback) {
			super();
			this.exception = exception;
			this.callback = callback;
		}

		@Override
		public void run() {
			displayErrorAndLogException(exception, callback);
		}
	}
	
	private void getGoogleUserData(){
		facebookGoogleConnectSupport.getGoogleUserData(this, new RetrieveUserDataListener() {
			
			@Override
			public void onSuccess(RegisterUserDataBundle dataBundle) {
				Log.d("getGoogleUserData", "success");
				currentRegisterData = dataBundle;
				updateAfterRetrivedUserData();
			}
			
			@Override
			public void onFailure(Exception e) {
				Log.d("getGoogleUserData", "failure " + e.getMessage());
				clearLoadingDialog();
				displayErrorAndLogException(e, new SimpleCallback() {
					@Override
					public void call() {
						getGoogleUserData();
					}
				});
			}
		});
	}
	
	/**
	 * Runs after either fetch: hides known fields, drops the dialog, then sends a validate-only
	 * request (validate=true) with the fetched data.
	 */
	private void updateAfterRetrivedUserData(){
		updateUIAfterUserDataReceived();
		clearLoadingDialog();
		registerPostToService(true);
	}
	
	/**
	 * Picks the provider-specific message; retryCallback runs only if the user taps retry in the
	 * dialog.
	 */
	private void displayErrorAndLogException(Exception e, final SimpleCallback retryCallback){
		String message;
		if (facebookGoogleConnectSupport.isFacebookMode(this)) {
			message = getString(R.string.profile_facebook_google_register_error_facebook);
		} else {
			message = getString(R.string.profile_facebook_google_register_error_google);
		}
		
		showRetryLoadDialog(message, new RetryDialogListener() {
			@Override
			protected void onRetryClick() {
				retryCallback.call();
			}
		}, e);
	}
	
	private void updateUIAfterUserDataReceived(){
		// A section is hidden only when the provider supplied a usable value; a nick failing
		// PATTERN_NICKNAME_STRICT, a missing first or last name, a null gender or an empty birth
		// date keeps its section visible.
		if(isNickValid(currentRegisterData.nick)){
			nickContainer.setVisibility(View.GONE);
		}
		if(StringUtil.hasText(currentRegisterData.name) && StringUtil.hasText(currentRegisterData.lastName)){
			nameContainer.setVisibility(View.GONE);
		}
		
		if(currentRegisterData.isMale != null){
			radioGroupGender.setVisibility(View.GONE);
		}
		
		if(StringUtil.hasText(currentRegisterData.birthDate)){
			ageContainer.setVisibility(View.GONE);
		}
	}
	
	/**
	 * Opens the account chooser for the current mode, passing the selected Google account in
	 * Google mode.
	 */
	public void chooseAccountOnClick(View v){
		if (facebookGoogleConnectSupport.isFacebookMode(this)) {
			ActivityUtil.openFacebookConnectChooseActivityForResult(this);
		} else {
			ActivityUtil.openGoogleConnectChooseActivityForResult(facebookGoogleConnectSupport.getSelectedAccount(this), this);
		}
	}
	
	private void doRegister(){
		
		// The request is sent only when validate() returns false; the form values are then written
		// into currentRegisterData before posting.
		if(!registrationHelper.validate()){
			showLoadingDialog(getString(R.string.profile_facebook_google_register_in_progress));
			registrationHelper.fillBundle(currentRegisterData);
			// Clearing the flag makes field errors from this and later requests visible.
			firstGoogleRegistrationCall = false;
			registerPostToService(false);
		}
	}
	
	/**
	 * Routes a registration response. A validate=true success only drops the loading dialog and
	 * leaves the form to the user; a validate=false success goes on to the server login for the
	 * current mode, which keeps the dialog up. googleAccessToken is null in Facebook mode.
	 */
	private void afterRegisterPostToService(ApiMethodCall<?> apiMethodCall, String googleAccessToken, final boolean validate){
		if(apiMethodCall.isSuccess()){
			if(validate){
				clearLoadingDialog();
			}else{
				if (facebookGoogleConnectSupport.isFacebookMode(this)) {
					facebookServerLogin();
				} else {
					googleServerLogin(googleAccessToken);
				}
			}
		}else{
			clearLoadingDialog();
			Exception failureException = apiMethodCall.getFailureException();
			// The first field-error response, normally from the validate request sent after the
			// fetch, is dropped; later ones are shown beside their fields.
			if(failureException != null && failureException instanceof RegisterUserException){
				if(firstGoogleRegistrationCall){
					firstGoogleRegistrationCall = false;
				}else{
					RegisterUserException e = (RegisterUserException)failureException;
					// The bundle is changed in place before it is passed to showServerErrors.
					Bundle bundle = e.errorFields;
					//In Facebook mode the email-registered error is shown under its own key
					if(facebookGoogleConnectSupport.isFacebookMode(this)){
						if(bundle.containsKey("errorEmailRegistered")){
							bundle.putString("errorEmailRegisteredFB", bundle.getString("errorEmailRegistered"));
							bundle.remove("errorEmailRegistered");
						}
					}
					registrationHelper.showServerErrors(bundle);
				}
			}else{
				// Any other failure, a null exception included, offers a retry of the same request
				// with the same validate flag.
				showRetryLoadDialog(new RetryDialogListener() {
					
					@Override
					protected void onRetryClick() {
						registerPostToService(validate);
					}
				}, apiMethodCall);
			}
		}
	}
	
	private void registerPostToService(final boolean validate){
		// Read once into a local so the asynchronous callbacks below all send the same bundle even
		// if the field is replaced meanwhile; null means no fetch has succeeded yet, and nothing
		// is sent.
		final RegisterUserDataBundle currentRegisterDataCopy = currentRegisterData;
		if (currentRegisterDataCopy == null) {
			Crittercism.leaveBreadcrumb("currentRegisterData was null, no google login");
			return;
		}
		
		// The dialog text separates a background check from a user-submitted registration.
		if(validate){
			showLoadingDialog(getString(R.string.loading));
		}else{			
			showLoadingDialog(getString(R.string.profile_facebook_google_register_in_progress));
		}
		
		if (facebookGoogleConnectSupport.isFacebookMode(this)) {
			if (validate && !isNickValid(currentRegisterDataCopy.nick)) {
				clearLoadingDialog(); //No validation request while the nick is invalid
				return;
			}
			// Facebook registration sends the current Facebook session token; the fourth argument
			// is null here.
			getApiServiceConnection().sendMethodsPost(new RegisterUser(
					currentRegisterDataCopy,
					validate,
					SytanorLoginHelper.getFacebookSession().getAccessToken(), 
					null,
					new ApiMethodCallback(this) {
				
				@Override
				public void onMethodReturn(ApiMethodCall<?> method) {
					afterRegisterPostToService(method, null, validate);
				}
			}));
		} else {
			// Google mode first obtains an access token and hands it to
			// afterRegisterPostToService, so googleServerLogin can reuse it.
			facebookGoogleConnectSupport.googleAuthenticateUsingDataFromActivity(this, new GoogleLoginListener() {
				
				@Override
				public void onSuccessfulLogin(final String googleAccessToken) {
					getApiServiceConnection().sendMethodsPost(new RegisterGoogleUser(currentRegisterDataCopy, googleAccessToken, validate,
							new ApiMethodCallback(FacebookGoogleRegisterActivity.this) {
								
								@Override
								public void onMethodReturn(ApiMethodCall<?> method) {
									afterRegisterPostToService(method, googleAccessToken, validate);
								}
							}));
				}
				
				@Override
				public void onFailure(Exception e) {
					showRetryLoadDialog(new RetryDialogListener() {
						
						@Override
						protected void onRetryClick() {
							registerPostToService(validate);
						}
					}, e);
				}
				
				@Override
				public void onCancel() {
					// Cancelling the Google sign-in only removes the dialog; nothing is retried.
					clearLoadingDialog();
				}
			});
		}
	}
	
	private static boolean isNickValid(String nick) {
		if (nick == null) return false;
		return PATTERN_NICKNAME_STRICT.matcher(nick).matches();
	}
	
	private void facebookServerLogin(){
		Session facebookSession = SytanorLoginHelper.getFacebookSession();
		// Sends the session token together with its expiry as epoch milliseconds.
		getApiServiceConnection().sendMethodsPost(new FbLogin(facebookSession.getAccessToken(),facebookSession.getExpirationDate().getTime(),
				new ApiMethodCallback(this) {
			
			@Override
			public void onMethodReturn(ApiMethodCall<?> method) {
				clearLoadingDialog();
				if (method.isSuccess()) {
					clearLoadingDialog();
					// On success SytanorLoginHelper loads user data and saves votes; this screen
					// is not finished here.
					SytanorLoginHelper.getInstance(FacebookGoogleRegisterActivity.this, null).loadUserDataAndSaveVotes();
				} else {
					showRetryLoadDialog(new RetryDialogListener(){
						@Override
						protected void onRetryClick() {
							facebookServerLogin();
						}
					}, method);
				}
			}
		}));
	}
	
	private void googleServerLogin(final String googleAccessToken){
		// Like facebookServerLogin, but identifies the user by the Google token and the selected
		// account.
		getApiServiceConnection().sendMethodsPost(new GoogleLogin(googleAccessToken, 
				facebookGoogleConnectSupport.getSelectedAccount(this),
				new ApiMethodCallback(this) {
			
			@Override
			public void onMethodReturn(ApiMethodCall<?> method) {
				clearLoadingDialog();
				if (method.isSuccess()) {
					clearLoadingDialog();
					SytanorLoginHelper.getInstance(FacebookGoogleRegisterActivity.this, null).loadUserDataAndSaveVotes();
				} else {
					showRetryLoadDialog(new RetryDialogListener(){
						@Override
						protected void onRetryClick() {
							googleServerLogin(googleAccessToken);
						}
					}, method);
				}
			}
		}));
	}
	
	
	
	/**
	 * Called when the account chooser returns OK, so the caller sees this screen as completed.
	 */
	private void finishWithOkResult(){
		setResult(RESULT_OK);
		finish();
	}
}
