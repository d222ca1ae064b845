/*
 * Runs the sign-in screen: a login and password form plus Facebook and Google buttons. The form is
 * prefilled from application properties and checked locally, then posted as a Login API call. On
 * success it loads user data, may open the home screen, returns RESULT_OK and finishes; on failure
 * it shows a mapped message under the password field. Social sign-in goes through the shared
 * SytanorLoginHelper, which receives this activity's lifecycle calls, and the Facebook Session is
 * saved and restored with instance state. A field's error state lives in its view tag: showError
 * sets it, and the text watchers clear it on the next edit.
 */
package com.sytanor.android.settings;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.Editable;
import android.text.InputType;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.facebook.Session;
import com.facebook.SessionState;
import com.sytanor.android.ApplicationProperties;
import com.sytanor.android.Sytanor;
import com.sytanor.android.R;
import com.sytanor.android.api.ApiMethodCall;
import com.sytanor.android.api.ApiMethodCallback;
import com.sytanor.android.api.methods.post.Login;
import com.sytanor.android.common.SytanorCommonMenuActivity;
import com.sytanor.android.common.SytanorLoginHelper;
import com.sytanor.android.data.flat.UserSession;
import com.sytanor.android.util.ActivityUtil;

import java.net.SocketException;

public class LoginActivity extends SytanorCommonMenuActivity {

    /**
     * Root of the form, handed to SytanorLoginHelper for dialogs and after a successful login.
     */
    private View vLoginView;
    private EditText vLogin;
    private EditText vPasswd;
    private ImageView passwdVisibilityIcon;
    
    
    /**
     * Property keys read in initUI to prefill the two fields; when a key is absent the "" default
     * leaves the field blank.
     */
    private static final String DEFAULT_LOGIN_KEY = "user.defaultLogin";
    private static final String DEFAULT_PASSWORD_KEY = "user.defaultPassword";

    @Override
    public boolean requirePhonePortraitOrientation() {
        return true;
    }
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
    	super.onCreate(savedInstanceState);
    	// finish() only schedules closing, so the rest of onCreate still runs and builds the UI.
    	if (UserSession.isLoggedIn()){
            finish();//user is logged in - activity is unnecessary
        }
    	
    	// Keeps the soft keyboard hidden when the screen opens.
    	getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
        
        initUI();
        
        
        Session session = Session.getActiveSession();
        // A Facebook session is restored only when none is active and the activity is being
        // recreated from saved state; the callback ignores state changes.
        if (session == null) {
            if (savedInstanceState != null) {
                Session.setActiveSession(Session.restoreSession(this, null, new Session.StatusCallback() {
                    // callback when session changes state
                    @Override
                    public void call(Session session, SessionState state, Exception exception) {

                    }
                }, savedInstanceState));
            }
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Forwards the lifecycle to the shared login helper used by the Facebook and Google
        // buttons.
        SytanorLoginHelper.getInstance(this, null).onStart();
    }

    @Override
    protected void onResume() {
    	super.onResume();
    	// Re-checked each time the screen returns to the foreground, so a session set up while it
    	// was hidden closes it.
    	if (UserSession.isLoggedIn()){
            finish();//user is logged in - activity is unnecessary
        }
    }
    
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        Session session = Session.getActiveSession();
        // Pairs with the restoreSession call in onCreate.
        Session.saveSession(session, outState);
    }
    

    @Override
    protected void onStop() {
    	SytanorLoginHelper.getInstance(this, null).onStop();
        // Removes the progress dialog shown by the social login buttons when the screen stops.
        clearLoadingDialog();
        super.onStop();
    }
    
    @Override
    protected void onDestroy() {
        SytanorLoginHelper.onDestroy(this);
        super.onDestroy();
    }

    
    private void initUI() {
        setContentView(R.layout.login_activity2);
        Fragment bar = getSupportFragmentManager().findFragmentById(R.id.titleBarFragment);
        // The layout may hold the shared title bar fragment; it is hidden here when present.
        if (bar != null) {
            bar.getView().setVisibility(View.GONE);
        }
        
        vLoginView = findViewById(R.id.loginView);

        vLogin = ((EditText)this.findViewById(R.id.login));
        vLogin.setText(ApplicationProperties.getString(DEFAULT_LOGIN_KEY, ""));
        vLogin.addTextChangedListener(new TextWatcher() {
        	
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				
				// The tag is compared by reference with the marker set by showError; the error is
				// cleared only while the field is marked.
				if(vLogin.getTag() == RegistrationHelper.TAG_ERROR){
					
					// A message id of 0 clears the error; the login field has no companion view to
					// restore, so null is passed.
					showError(0, R.id.loginErrorIcon, R.id.loginErrorLabel, R.id.login, null);
					
				}
				
			}
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
				
			}
			
			@Override
			public void afterTextChanged(Editable s) {
				
			}
		});
        vPasswd = ((EditText)this.findViewById(R.id.passwd));
        vPasswd.setText(ApplicationProperties.getString(DEFAULT_PASSWORD_KEY, ""));
        vPasswd.addTextChangedListener(new TextWatcher() {
        	
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				
				if(vPasswd.getTag() == RegistrationHelper.TAG_ERROR){
					
					// Clearing with the visibility icon passed makes the icon visible again.
					showError(0, R.id.passwdErrorIcon, R.id.passwdErrorLabel, R.id.passwd, passwdVisibilityIcon);
				
				}
			}
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
				
			}
			
			@Override
			public void afterTextChanged(Editable s) {
				
				// The eye icon shows only while the password is non-empty: deleting the last
				// character hides it, and typing the first one shows it.
				if(passwdVisibilityIcon.getVisibility() == View.VISIBLE && s.length() == 0){
					passwdVisibilityIcon.setVisibility(View.GONE);
				}
				else if(passwdVisibilityIcon.getVisibility() == View.GONE && s.length() != 0){
					passwdVisibilityIcon.setVisibility(View.VISIBLE);
				}
				
			}
		});
        
        //show or hide password
        passwdVisibilityIcon = ((ImageView)this.findViewById(R.id.passwdVisibilityIcon));
        
        passwdVisibilityIcon.setOnClickListener(new OnClickListener() {
        	
        	
			
        	// Per-listener flag that starts false, matching the masked input type set by the
        	// layout.
        	private boolean passwordVisible;

			@Override
			public void onClick(View v) {
				
				// Taps on an empty password do nothing.
				if(vPasswd.length() != 0){
				
					// Changing the input type moves the cursor, so its position is saved here and
					// restored after the switch.
					int cursorPosition = vPasswd.getSelectionStart();
				
					if(this.passwordVisible){
						this.passwordVisible = false;
						passwdVisibilityIcon.setImageResource(R.drawable.visibility_on);
						vPasswd.setInputType(InputType.TYPE_CLASS_TEXT | 
								InputType.TYPE_TEXT_VARIATION_PASSWORD);
					}else{
						this.passwordVisible = true;
						passwdVisibilityIcon.setImageResource(R.drawable.visibility_off);
						vPasswd.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
					}
					
					vPasswd.setSelection(cursorPosition);
				
				}
				
			}
		});
        
        
        View vForgotPassword = findViewById(R.id.login_forgot_password);
        vForgotPassword.setOnClickListener(new OnClickListener(){
        	@Override
        	public void onClick(View v){
        		Intent i = new Intent(LoginActivity.this, ResetPasswordActivity.class);
        		startActivity(i);
        	}
        });

        findViewById(R.id.loginButton).setOnClickListener(new OnClickListener(){
            @Override
            public void onClick(View v) {
                login();
            }
            
        });
        
        findViewById(R.id.createAccountButtonContainer).setOnClickListener(new OnClickListener(){
            @Override
            public void onClick(View v) {
            	Intent intent = new Intent(LoginActivity.this, CreateAccountActivity.class);
            	// REORDER_TO_FRONT brings an existing account creation screen forward instead of
            	// stacking a new one; this screen then finishes.
            	intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
            	startActivity(intent);
                finish();
            }
            
        });
        
        findViewById(R.id.fbLoginButton).setOnClickListener(new OnClickListener(){
            @Override
            public void onClick(View v) {
                // The dialog stays up while the helper runs the provider flow and is cleared in
                // onStop.
                showLoadingDialog(getString(R.string.profile_facebook_google_register_in_progress));
                SytanorLoginHelper.getInstance(LoginActivity.this, null).facebookLogin();
            }
        });
        
        findViewById(R.id.googleLoginButton).setOnClickListener(new OnClickListener(){
            @Override
            public void onClick(View v) {
                showLoadingDialog(getString(R.string.profile_facebook_google_register_in_progress));
                SytanorLoginHelper.getInstance(LoginActivity.this, null).googleLogin();
            }
        });
        
    }
    
    @Override
    protected Dialog onCreateDialog(int id) {
        // Dialogs requested by id are built by the login helper, which receives the form view.
        return SytanorLoginHelper.getInstance(this, vLoginView).onCreateDialog(id);
    }
    
    /**
     * Clears old errors, requires both fields, then posts the credentials and handles the result
     * asynchronously.
     */
    private void login() {
        // Errors from an earlier attempt are removed first, so only current problems remain
        // visible.
        showError(0, R.id.loginErrorIcon, R.id.loginErrorLabel, R.id.login, null);
        showError(0, R.id.passwdErrorIcon, R.id.passwdErrorLabel, R.id.passwd, passwdVisibilityIcon);
		
		String login = vLogin.getText().toString();
        String passwd = vPasswd.getText().toString();

        boolean errors = false;
        // Both fields are checked before returning, so an empty login and an empty password are
        // flagged together.
        if(TextUtils.isEmpty(login)){
			showError(R.string.fieldRequired, R.id.loginErrorIcon, R.id.loginErrorLabel, R.id.login, null);
			errors = true;
		}
        
		if(TextUtils.isEmpty(passwd)){
			showError(R.string.fieldRequired, R.id.passwdErrorIcon, R.id.passwdErrorLabel, R.id.passwd, passwdVisibilityIcon);
			errors = true;
		}
		
		if (errors) return;

        if (login == null || login.isEmpty() || passwd == null || passwd.isEmpty()) {
            return;
        }

        // A modal dialog blocks input during the request; the callback clears it first.
        showModalLoadingDialog(Sytanor.getApp().getResources().getString(R.string.dialog_logging_in));
        // Any stored session is dropped before the new credentials are sent.
        UserSession.dropSession();
        getApiServiceConnection().sendMethodsPost(new Login(login, passwd, true, new ApiMethodCallback(this){
            @Override
            public void onMethodReturn(ApiMethodCall<?> method) {
                clearLoadingDialog();
                if (method.isSuccess()) {
                    SytanorLoginHelper.getInstance(LoginActivity.this, vLoginView).loadUserDataAndSaveVotes();
                    // The caller asks for the home screen through the "openHome" extra; it
                    // defaults to false.
                    if (getIntent().getBooleanExtra("openHome", false)) {
                        ActivityUtil.openHomeActivity(LoginActivity.this);
                    }
					// Lets a caller that started this screen for a result know the login
					// succeeded.
					setResult(Activity.RESULT_OK);
                    LoginActivity.this.finish();
                } else {  
                    // All server failures appear under the password field, which also hides the
                    // visibility icon.
                    int messageResId = resolveErrorMessage(method.getStatusInfo(), method.getFailureException());
                    showError(messageResId, R.id.passwdErrorIcon, R.id.passwdErrorLabel, R.id.passwd, passwdVisibilityIcon);
                }
                
            }
        }));
        
    }

    /**
     * Being offline or getting a SocketException gives the offline message whatever the status;
     * otherwise known status strings map to their messages and any other value, null included,
     * gives the generic one. Example: online with "accountLocked" gives
     * error_login_account_locked, while a SocketException with "badCreadentials" still gives
     * error_login_offline.
     */
    protected int resolveErrorMessage(String message, Exception exception) {
        int messageResId;
        if(Sytanor.isOnline() && !(exception instanceof SocketException)){
            
            if("badCreadentials".equals(message)){
                messageResId = R.string.error_login_bad_credentials;
            }else if("accountLocked".equals(message)){
                messageResId = R.string.error_login_account_locked;
            }else if("credentialsExpired".equals(message)){
                messageResId = R.string.error_login_credentialsExpired;
            }else{
                messageResId = R.string.error_login_other;
            }
            
        }else{
            messageResId = R.string.error_login_offline;
        }
        return messageResId;
    }
    
    /**
     * A messageResId of 0 clears the error for the icon, label and field ids; any other id shows
     * that message. A fieldResId of 0 or less skips the field's tag and background, and
     * viewToHideOnError is hidden while an error shows and shown again when it clears.
     */
    private void showError(int messageResId, int iconResId, int labelResId, int fieldResId, View viewToHideOnError){
		
		ImageView errorIcon = (ImageView)this.findViewById(iconResId);
		TextView errorLabel = (TextView)this.findViewById(labelResId);
		TextView field = null;
		
		if(fieldResId > 0){
			field = (TextView)this.findViewById(fieldResId);
		}
		
		if(messageResId == 0){
		
			// The icon is made INVISIBLE and keeps its space, while the empty label is GONE and
			// collapses.
			errorIcon.setVisibility(View.INVISIBLE);
			
			errorLabel.setText(null);
			errorLabel.setVisibility(View.GONE);
			
			if(field != null){
				field.setTag(null);
				field.setBackgroundResource(R.drawable.bg_textview_lollipop);
			}
			
			if(viewToHideOnError != null){
				viewToHideOnError.setVisibility(View.VISIBLE);
			}
		}else{
		
			errorIcon.setVisibility(View.VISIBLE);
		
			errorLabel.setText(messageResId);
			errorLabel.setVisibility(View.VISIBLE);
		
			
			if(field != null){
				// The tag marks the field so its text watcher clears the error on the next edit.
				field.setTag(RegistrationHelper.TAG_ERROR);
				field.setBackgroundResource(R.drawable.bg_textview_lollipop_error);
			}
			
			if(viewToHideOnError != null){
				viewToHideOnError.setVisibility(View.INVISIBLE);
			}
		
		
		}
		
	}
}
