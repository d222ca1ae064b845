/*
 * An Android screen that links an existing account, given by email or nick and password, to a
 * Facebook or Google sign-in, with FacebookGoogleConnectSupport.isFacebookMode choosing the
 * provider. On start it shows a loading dialog and fills the login field with the email fetched
 * from that provider. The login button validates both fields, then posts FbConnect with the
 * Facebook session token, or first authenticates with Google and posts GoogleConnect with the
 * token it gets. Server replies on either path go through onConnectMethodReturn, which closes the
 * screen with RESULT_OK or shows an error, sometimes with a retry that repeats the failed step.
 * Field errors are marked by tagging the view with RegistrationHelper.TAG_ERROR, so typing in that
 * field clears them.
 */
package com.sytanor.android.settings;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.sytanor.android.R;
import com.sytanor.android.api.ApiMethodCall;
import com.sytanor.android.api.ApiMethodCallback;
import com.sytanor.android.api.exception.ApiResponseRemoteException;
import com.sytanor.android.api.methods.post.FbConnect;
import com.sytanor.android.api.methods.post.GoogleConnect;
import com.sytanor.android.api.methods.post.RegisterUser;
import com.sytanor.android.common.SytanorCommonMenuActivity;
import com.sytanor.android.common.SytanorLoginHelper;
import com.sytanor.android.common.RetryDialogListener;
import com.sytanor.android.common.SimpleCallback;
import com.sytanor.android.common.logging.Log;

public class FacebookGoogleConnectChooseActivity extends SytanorCommonMenuActivity {

    /**
     * Helper built in onCreate and used for the mode checks, fetching the provider email, Google
     * authentication and showing server-side connect errors.
     */
    private FacebookGoogleConnectSupport facebookGoogleConnectSupport;

    // form fields
    private TextView login;
    private EditText passwd;
    private ImageView passwdVisibilityIcon;

    /**
     * Tappable row that unlocks the login field so a different email or nick can be entered, then
     * hides itself.
     */
    private ViewGroup changeEmailContainer;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

        // Keeps the soft keyboard hidden when the screen opens; the user must tap a field to bring
        // it up.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

        // Must exist before onStart runs, because onStart calls its mode check straight away.
        facebookGoogleConnectSupport = new FacebookGoogleConnectSupport();

		setContentView(R.layout.facebook_connect_choose_activity);

        login = (TextView) findViewById(R.id.login);
        login.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // The tag is compared by reference with the constant that showError sets, so an
                // error shown by validate goes away as soon as the user edits the field; message
                // id 0 means hide.
                if (login.getTag() == RegistrationHelper.TAG_ERROR) {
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

        passwd = (EditText) findViewById(R.id.passwd);
        passwd.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if (passwd.getTag() == RegistrationHelper.TAG_ERROR) {
                    // Passing the eye icon lets showError make it visible again, since showing the
                    // error hid it.
                    showError(0, R.id.passwdErrorIcon, R.id.passwdErrorLabel, R.id.passwd, passwdVisibilityIcon);
                }
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // The eye icon is shown only while the field has text: the first typed character
                // shows it, and clearing the field hides it; visibility only changes on these
                // transitions.
                if (passwdVisibilityIcon.getVisibility() == View.VISIBLE && s.length() == 0) {
                    passwdVisibilityIcon.setVisibility(View.GONE);
                } else if (passwdVisibilityIcon.getVisibility() == View.GONE && s.length() != 0) {
                    passwdVisibilityIcon.setVisibility(View.VISIBLE);
                }
            }
        });

        passwdVisibilityIcon = (ImageView) findViewById(R.id.passwdVisibilityIcon);
        passwdVisibilityIcon.setOnClickListener(new View.OnClickListener() {

            // Starts false, so the field starts masked; each tap flips it, but only while the
            // field is non-empty.
            private boolean passwordVisible;

            @Override
            public void onClick(View v) {
                if (passwd.length() == 0) {
                    return;
                }

                // setInputType can move the cursor, so the selection start is saved here and
                // restored after the switch.
                int cursorPosition = passwd.getSelectionStart();

                if (passwordVisible) {
                    passwordVisible = false;
                    passwdVisibilityIcon.setImageResource(R.drawable.visibility_on);
                    passwd.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
                } else {
                    passwordVisible = true;
                    passwdVisibilityIcon.setImageResource(R.drawable.visibility_off);
                    passwd.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
                }

                passwd.setSelection(cursorPosition);
            }
        });

        // forgot password

        View vForgotPassword = findViewById(R.id.login_forgot_password);
        vForgotPassword.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent i = new Intent(FacebookGoogleConnectChooseActivity.this,ResetPasswordActivity.class);
                startActivity(i);
            }
        });

        // login button
        loginButton = (Button) findViewById(R.id.loginButton);
        loginButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Nothing is sent unless both trimmed fields are non-empty; the mode check then
                // picks which provider's connect request is made.
                if (validate()) {
                    if (facebookGoogleConnectSupport.isFacebookMode(FacebookGoogleConnectChooseActivity.this)) {
                        facebookConnect();
                    } else {
                        googleConnect();
                    }
                }
            }
        });

        // change email/nick
        changeEmailContainer = (ViewGroup) findViewById(R.id.changeEmailContainer);
        changeEmailContainer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Re-enables and empties the login field and gives it the normal background so
                // another email or nick can be typed.
                login.setEnabled(true);
                login.setText(null);
                login.setBackgroundResource(R.drawable.bg_textview_lollipop);
                changeEmailContainer.setVisibility(View.GONE);
            }
        });
	}

    @Override
    protected void onStart() {
        super.onStart();

        // The dialog stays up until the provider email arrives, which clears it, or a failure
        // brings up a retry dialog. Because onStart runs each time the screen becomes visible
        // again, for example after returning from ResetPasswordActivity, the email is fetched
        // again and overwrites the login field.
        showLoadingDialog(getString(R.string.loading));

        // retrieve and fill in user login automatically
        if (facebookGoogleConnectSupport.isFacebookMode(this)) {
            retrieveFacebookUserEmail();
        } else {
            retrieveGoogleUserEmail();
        }
    }

    /**
     * Assigned in onCreate; kept as a field next to the validation code.
     */
    private Button loginButton;

    /**
     * Clears both old errors first, then checks each field on its own so both messages can show at
     * once. Returns true only when both trimmed values are non-empty; a password of three spaces
     * trims to "", shows the password-required error and gives false.
     */
    private boolean validate() {
        boolean fieldsOk = true;

        // hide previous errors
        showError(0, R.id.loginErrorIcon, R.id.loginErrorLabel, R.id.login, null);
        showError(0, R.id.passwdErrorIcon, R.id.passwdErrorLabel, R.id.passwd, passwdVisibilityIcon);

        if (getNickEmail().length() == 0) {
            showError(R.string.profile_facebook_google_connect_error_email_nick_required, R.id.loginErrorIcon, R.id.loginErrorLabel, R.id.login, null);
            fieldsOk = false;
        }

        if (getPassword().length() == 0) {
            showError(R.string.profile_facebook_google_connect_error_password_required, R.id.passwdErrorIcon, R.id.passwdErrorLabel, R.id.passwd, passwdVisibilityIcon);
            fieldsOk = false;
        }

        return fieldsOk;
    }

    private String getNickEmail() {
        return login.getText().toString().trim();
    }

    private String getPassword() {
        // Trimmed like the login, so a password made only of spaces counts as empty, and outer
        // spaces are never sent.
        return passwd.getText().toString().trim();
    }

    // connect

    private void facebookConnect() {
        // Sends the nick or email, the password and the current Facebook session access token. The
        // retry callback reruns this whole method, so the fields and the token are read again.
        getApiServiceConnection().sendMethodsPost(new FbConnect(getNickEmail(), getPassword(), SytanorLoginHelper.getFacebookSession().getAccessToken(), new ApiMethodCallback(this) {
            @Override
            public void onMethodReturn(ApiMethodCall<?> method) {
                onConnectMethodReturn(method, new SimpleCallback() {
                    @Override
                    public void call() {
                        facebookConnect();
                    }
                });
            }
        }));
    }

    private void googleConnect() {
        // A Google access token is obtained before the server is called; a failure here offers a
        // retry that restarts authentication.
        facebookGoogleConnectSupport.googleAuthenticateUsingDataFromActivity(this, new FacebookGoogleConnectSupport.GoogleLoginListener() {
            @Override
            public void onSuccessfulLogin(final String accessToken) {
                googleConnectServer(accessToken);
            }

            // Cancelling the Google login leaves the form as it is and shows no message.
            @Override
            public void onCancel() {

            }

            @Override
            public void onFailure(Exception e) {
                displayErrorAndLogException("googleConnect: ", e, new SimpleCallback() {
                    @Override
                    public void call() {
                        googleConnect();
                    }
                });
            }
        });
    }

    private void googleConnectServer(final String accessToken) {
        // Sends the account picked during Google authentication together with the token and the
        // typed credentials. The retry reuses the same accessToken instead of authenticating
        // again.
        String accountName = facebookGoogleConnectSupport.getSelectedAccount(this);
        getApiServiceConnection().sendMethodsPost(new GoogleConnect(accountName, accessToken, getNickEmail(), getPassword(), new ApiMethodCallback(this) {
            @Override
            public void onMethodReturn(ApiMethodCall<?> method) {
                onConnectMethodReturn(method, new SimpleCallback() {
                    @Override
                    public void call() {
                        googleConnectServer(accessToken);
                    }
                });
            }
        }));
    }

    private void onConnectMethodReturn(ApiMethodCall<?> method, SimpleCallback simpleCallback) {
        // Clears any loading dialog whatever the outcome, before the result is handled.
        clearLoadingDialog();

        if (method.isSuccess()) {
            // after successful connection close this screen
            setResult(RESULT_OK);
            finish();
        } else {
            Exception failureException = method.getFailureException();
            // An error response from the server is shown by the support helper, without a retry
            // callback. Any other failure gets the provider-specific retry dialog, logged under
            // the method name and status.
            if (failureException instanceof ApiResponseRemoteException) {
                facebookGoogleConnectSupport.displayConnectApiResponseException(this, (ApiResponseRemoteException) failureException);
            } else {
                displayErrorAndLogException(method.getMethodName() + ": " + method.getStatusInfo(), failureException, simpleCallback);
            }
        }
    }

    /**
     * Logs the exception message under the given tag, then shows a Facebook or Google error text
     * whose retry button runs retryCallback. exception must not be null, because getMessage is
     * called on it.
     */
    private void displayErrorAndLogException(String messageTag, Exception exception, final SimpleCallback retryCallback) {
        Log.e(messageTag, exception.getMessage());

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
        }, exception);
    }

    // error support

    private void showError(int messageResId, int iconResId, int labelResId, int fieldResId, View viewToHideOnError) {
        // Message id 0 clears the error: the icon becomes INVISIBLE and keeps its space, the label
        // becomes GONE, the field loses its tag and gets the normal background, and the extra view
        // is shown. Any other id shows the icon and text, tags the field with TAG_ERROR, sets the
        // error background and hides the extra view.
        ImageView errorIcon = (ImageView) findViewById(iconResId);
        TextView errorLabel = (TextView) findViewById(labelResId);

        // The field is looked up only for a positive id; with 0 or less, every field change is
        // skipped.
        TextView field = fieldResId > 0 ? (TextView) findViewById(fieldResId) : null;

        if (messageResId == 0) {
            errorIcon.setVisibility(View.INVISIBLE);
            errorLabel.setText(null);
            errorLabel.setVisibility(View.GONE);

            if (field != null) {
                field.setTag(null);
                field.setBackgroundResource(R.drawable.bg_textview_lollipop);
            }

            if (viewToHideOnError != null) {
                viewToHideOnError.setVisibility(View.VISIBLE);
            }
        } else {
            errorIcon.setVisibility(View.VISIBLE);
            errorLabel.setText(messageResId);
            errorLabel.setVisibility(View.VISIBLE);

            if (field != null) {
                field.setTag(RegistrationHelper.TAG_ERROR);
                field.setBackgroundResource(R.drawable.bg_textview_lollipop_error);
            }

            if (viewToHideOnError != null) {
                viewToHideOnError.setVisibility(View.INVISIBLE);
            }
        }
    }

    private void retrieveFacebookUserEmail() {
        facebookGoogleConnectSupport.getFacebookUserData(new FacebookGoogleConnectSupport.RetrieveUserDataListener() {
            @Override
            public void onSuccess(RegisterUser.RegisterUserDataBundle registerUserDataBundle) {
                // On success the loading dialog goes away and the login field gets the email from
                // the Facebook data.
                clearLoadingDialog();
                login.setText(registerUserDataBundle.email);
            }

            @Override
            public void onFailure(Exception e) {
                showRetryLoadDialog(new RetryDialogListener() {
                    @Override
                    protected void onRetryClick() {
                        // Retry repeats only the email fetch, not the whole screen setup.
                        retrieveFacebookUserEmail();
                    }
                }, e);
            }
        });
    }

    private void retrieveGoogleUserEmail() {
        // Same flow as the Facebook lookup, but the Google lookup is given this activity as
        // context.
        facebookGoogleConnectSupport.getGoogleUserData(this, new FacebookGoogleConnectSupport.RetrieveUserDataListener() {
            @Override
            public void onSuccess(RegisterUser.RegisterUserDataBundle registerUserDataBundle) {
                clearLoadingDialog();
                login.setText(registerUserDataBundle.email);
            }

            @Override
            public void onFailure(Exception e) {
                showRetryLoadDialog(new RetryDialogListener() {
                    @Override
                    protected void onRetryClick() {
                        // Retry repeats only the Google email fetch.
                        retrieveGoogleUserEmail();
                    }
                }, e);
            }
        });
    }
}
