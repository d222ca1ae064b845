/*
 * Gathers sign-up details from a Facebook or Google account and turns them into a
 * RegisterUserDataBundle for registration. The calling activity's intent carries flags for
 * Facebook or Google mode and the chosen Google account name, which the helpers read back.
 * Facebook data comes from an asynchronous Graph "me" request on the active session. Google data
 * needs an OAuth token from AccountManager, then a user-info HTTP GET on a background task. Both
 * paths report to a RetrieveUserDataListener. googleAuthenticate only fetches a token, and reports
 * through GoogleLoginListener.
 */
package com.sytanor.android.settings;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.accounts.AccountManagerCallback;
import android.accounts.AccountManagerFuture;
import android.accounts.OperationCanceledException;
import android.app.Activity;
import android.content.Intent;
import android.net.http.AndroidHttpClient;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.format.DateFormat;

import com.facebook.Request;
import com.facebook.Response;
import com.facebook.Session;
import com.facebook.model.GraphUser;
import com.sytanor.android.ApplicationProperties;
import com.sytanor.android.R;
import com.sytanor.android.api.ApiService;
import com.sytanor.android.api.PersistentCookieStore;
import com.sytanor.android.api.activity.ApiClientActivity;
import com.sytanor.android.api.exception.ApiResponseRemoteException;
import com.sytanor.android.api.methods.post.RegisterUser.RegisterUserDataBundle;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.client.protocol.ClientContext;
import org.apache.http.protocol.BasicHttpContext;
import org.apache.http.protocol.HttpContext;
import org.apache.http.util.EntityUtils;
import org.json.JSONObject;

public class FacebookGoogleConnectSupport {

	/**
	 * These keys are read back from the activity's launching intent by isFacebookMode,
	 * isGoogleMode and getSelectedAccount.
	 */
	public static final String FACEBOOK_MODE_INTENT_EXTRA = "facebookMode";
	public static final String GOOGLE_MODE_INTENT_EXTRA = "googleMode";
	public static final String GOOGLE_SELECTED_ACCOUNT_INTENT_EXTRA = "googleAccount";

	public static final String GOOGLE_ACCOUNT_TYPE = "com.google";

	/**
	 * These are compared with ApiResponseRemoteException.getErrMessage(). The two bad-credentials
	 * codes are different strings, but both lead to the same dialog.
	 */
	public static final String EXC_BAD_CREDENTIALS_GOOGLE = "badCredentials";
	public static final String EXC_BAD_CREDENTIALS = "badCreadentials";
	public static final String EXC_ACCOUNT_LOCKED = "accountLocked";
	public static final String EXC_CREDENTIALS_EXPIRED = "credentialsExpired";

	/**
	 * This is the token type passed to both blockingGetAuthToken and getAuthToken, so both flows
	 * ask for a token covering the same profile and email scopes.
	 */
	private static final String GOOGLE_AUTH_TOKEN_TYPE = "oauth2:https://www.googleapis.com/auth/userinfo.profile https://www.googleapis.com/auth/userinfo.email";
	/**
	 * This is built once, when the class loads. The base URL comes from the "api.baseUrl"
	 * property, falling back to the given default, and the user-info path is appended.
	 */
	private static final String GOOGLE_USER_INFO_URL = ApplicationProperties.getString("api.baseUrl", "https://www.googleapis.com") + "/oauth2/v2/userinfo";

	private static final String GOOGLE_EMAIL_FIELD = "email";
	private static final String GOOGLE_VERIFIED_EMAIL_FIELD = "verified_email";
	private static final String GOOGLE_FIRST_NAME_FIELD = "given_name";
	private static final String GOOGLE_LAST_NAME_FIELD = "family_name";
	private static final String GOOGLE_GENDER_FIELD = "gender";

	private static final String FB_EMAIL_FIELD = "email";
	private static final String FB_NICK_FIELD = "username";
	private static final String FB_GENDER_FIELD = "gender";

    private static final String API_DATE_FORMAT = "yyyy-MM-dd";
    private static final String FB_BIRTHDATE_FORMAT = "MM/dd/yyyy";

	/**
	 * An intent with no such extra counts as not in Facebook mode.
	 */
	public boolean isFacebookMode(Activity activity) {
		return activity.getIntent().getBooleanExtra(FACEBOOK_MODE_INTENT_EXTRA, false);
	}

	public boolean isGoogleMode(Activity activity) {
		return activity.getIntent().getBooleanExtra(GOOGLE_MODE_INTENT_EXTRA, false);
	}

	/**
	 * Known error codes map to localized messages. Any other code shows the exception's own
	 * message unchanged.
	 */
	public void displayConnectApiResponseException(ApiClientActivity activity, ApiResponseRemoteException failureException) {
		String errMessage = failureException.getErrMessage();
		if (EXC_BAD_CREDENTIALS.equals(errMessage) || EXC_BAD_CREDENTIALS_GOOGLE.equals(errMessage)) {
			activity.showInfoDialog(activity.getString(R.string.profile_facebook_google_connect_bad_credentials));
		} else if (EXC_ACCOUNT_LOCKED.equals(errMessage)) {
			activity.showInfoDialog(activity.getString(R.string.profile_facebook_google_connect_account_locked));
		} else if (EXC_CREDENTIALS_EXPIRED.equals(errMessage)) {
			activity.showInfoDialog(activity.getString(R.string.profile_facebook_google_connect_credentials_expired));
		} else {
			activity.showInfoDialog(failureException.getMessage());
		}
	}

	public void getFacebookUserData(final RetrieveUserDataListener retrieveUserDataListener) {
		Bundle params = new Bundle();
		// The birthday field lets facebookUserDataToRegistrationData fill birthDate. The other
		// fields match the GraphUser getters and properties read there.
		params.putString("fields", "email,first_name,last_name,gender,birthday");

		Request request = Request.newMeRequest(Session.getActiveSession(),
			new Request.GraphUserCallback() {

				@Override
				public void onCompleted(GraphUser user, Response response) {
					// A Graph error skips conversion completely, and its message goes to onFailure
					// appended to the fixed prefix.
					if (response.getError() == null) {
						try {
							// A birthday parse failure or a bad cast in the conversion is caught
							// here, so the listener still gets onFailure rather than an uncaught
							// exception.
							retrieveUserDataListener.onSuccess(facebookUserDataToRegistrationData(user));
						} catch (Exception e) {
                            retrieveUserDataListener.onFailure(new Exception("Błąd pobierania danych" + e.getMessage(), e));
						}
					}
					else {
						retrieveUserDataListener.onFailure(new Exception("Błąd pobierania danych" + response.getError().getErrorMessage()));
					}

				}
			});
		request.setParameters(params);
		request.executeAsync();

	}

	/**
	 * The account name is read on the calling thread and passed to execute. The network and token
	 * work run in doInBackground. The listener is called from onPostExecute on the UI thread.
	 */
	public void getGoogleUserData(Activity activity, final RetrieveUserDataListener retrieveUserDataListener) {
		String googleAccountName = getSelectedAccount(activity);

		final AccountManager accountManager = AccountManager.get(activity);

		new AsyncTask<String, Void, RegisterUserDataBundle>() {

			// This is set in doInBackground and checked in onPostExecute. Non-null means failure,
			// whatever the returned bundle holds.
			private Exception taskException;
			@Override
			protected RegisterUserDataBundle doInBackground(String... args) {
				RegisterUserDataBundle regUserDataBundle = null;

				String authToken;
				String googleAccountName = args[0];

				try {
					// This blocks, so it must stay off the UI thread. If emailToAccount finds no
					// matching account, its RuntimeException is caught here as well and reported
					// as the failure.
					authToken = accountManager.blockingGetAuthToken(emailToAccount(googleAccountName, accountManager), GOOGLE_AUTH_TOKEN_TYPE, true);
				} catch (Exception ex) {
					taskException = ex;
					return null;
				}

				AndroidHttpClient client = null;
				try {
					client = ApiService.getNewHttpClient();
					HttpContext ctx = new BasicHttpContext();

					// The shared persistent cookie store is attached to this request's context.
					ctx.setAttribute(ClientContext.COOKIE_STORE, PersistentCookieStore.getInstance());
					HttpUriRequest request = new HttpGet(GOOGLE_USER_INFO_URL);
					// The token goes in with the "OAuth" scheme. The response body is parsed as
					// JSON whatever the HTTP status, so an error body fails later in
					// googleJsonToRegistrationData.
					request.setHeader("Authorization", "OAuth " + authToken);
					HttpResponse response = client.execute(request, ctx);
					HttpEntity entity = response.getEntity();
					String responseString = EntityUtils.toString(entity);
					JSONObject json = new JSONObject(responseString);
					regUserDataBundle = googleJsonToRegistrationData(json);
				} catch (Exception e) {
					taskException = e;
				} finally {
					if (client != null) {
						client.close();
					}
				}
				// This is null when any step failed. In that case taskException is set, so
				// onPostExecute reports failure instead.
				return regUserDataBundle;
			}

			private boolean successfullyExecuted() {
				return taskException == null;
			}

			@Override
			protected void onPostExecute(RegisterUserDataBundle result) {
				if (successfullyExecuted()) {
					retrieveUserDataListener.onSuccess(result);
				} else {
					retrieveUserDataListener.onFailure(taskException);
				}
			}

		}.execute(googleAccountName);
	}

	public String getSelectedAccount(Activity activity) {
		return activity.getIntent().getStringExtra(GOOGLE_SELECTED_ACCOUNT_INTENT_EXTRA);
	}

	/**
	 *
	 * @param user
	 * @return RegisterUserDataBundle - filled with data from @see GraphUser
	 * @throws Exception if cannot parse birth date
	 */
	private RegisterUserDataBundle facebookUserDataToRegistrationData(GraphUser user) throws Exception {
		RegisterUserDataBundle registerData = new RegisterUserDataBundle();
		registerData.email = (String)user.getProperty(FB_EMAIL_FIELD);
		registerData.nick = (String)user.getProperty(FB_NICK_FIELD);
		registerData.isMale = "male".equalsIgnoreCase((String)user.getProperty(FB_GENDER_FIELD));

		String birthday = user.getBirthday();

		if (birthday != null) {
			// The length picks the format. For example, "1990" is kept as is, and "03/15/1990"
			// parses as MM/dd/yyyy and becomes "1990-03-15". Any other length, such as "03/15",
			// leaves birthDate unset.
			if (birthday.length() == 4) {
				//only year
				registerData.birthDate = birthday;
			} else if (birthday.length() == 10) {
				SimpleDateFormat facebookBirthdayFormat = new SimpleDateFormat(FB_BIRTHDATE_FORMAT, Locale.US);
				Date facebookBirthday = facebookBirthdayFormat.parse(birthday);
                registerData.birthDate = String.valueOf(DateFormat.format(API_DATE_FORMAT, facebookBirthday));
			}
		}

		registerData.name = user.getFirstName();
		registerData.lastName = user.getLastName();

		return registerData;
	}

	private RegisterUserDataBundle googleJsonToRegistrationData(JSONObject json) throws Exception{
		// Both email and verified_email must be present and non-null, or the whole lookup fails
		// with GetUserDataException.
		if (json.isNull(GOOGLE_EMAIL_FIELD) || json.isNull(GOOGLE_VERIFIED_EMAIL_FIELD)) {
			throw new GetUserDataException("No user info available");
		}

		RegisterUserDataBundle registerUserDataBundle = new RegisterUserDataBundle();
		// The email is copied only when Google marks it verified. With "verified_email": false,
		// the bundle's email stays unset, but names are still filled.
		if (json.getBoolean(GOOGLE_VERIFIED_EMAIL_FIELD)) {
			registerUserDataBundle.email = json.getString(GOOGLE_EMAIL_FIELD);
		}
		// getString throws JSONException if given_name or family_name is missing, which fails the
		// task.
		registerUserDataBundle.name = json.getString(GOOGLE_FIRST_NAME_FIELD);
		registerUserDataBundle.lastName = json.getString(GOOGLE_LAST_NAME_FIELD);

		// Only "male" or "female", in any case, set isMale. An absent or other gender value leaves
		// the field as it was.
		if (!json.isNull(GOOGLE_GENDER_FIELD)) {
			if ("male".equalsIgnoreCase(json.getString(GOOGLE_GENDER_FIELD))) {
				registerUserDataBundle.isMale = true;
			} else if ("female".equalsIgnoreCase(json.getString(GOOGLE_GENDER_FIELD))) {
				registerUserDataBundle.isMale = false;
			}
		}
		return registerUserDataBundle;
	}

	public void googleAuthenticateUsingDataFromActivity(final Activity activity, GoogleLoginListener googleLoginListener) {
		String selectedAccount = getSelectedAccount(activity);
		googleAuthenticate(activity, selectedAccount, googleLoginListener);
	}

	public void googleAuthenticate(final Activity activity, String selectedAccount, final GoogleLoginListener googleLoginListener) {

		AccountManager am = AccountManager.get(activity);
		// emailToAccount runs here on the caller's thread, so an unknown account name throws
		// straight to the caller instead of reaching the listener. The null handler makes the
		// callback run on the main thread.
		am.getAuthToken(emailToAccount(selectedAccount, am),
			GOOGLE_AUTH_TOKEN_TYPE, new Bundle(),
			activity, new AccountManagerCallback<Bundle>() {
				@Override
				public void run(AccountManagerFuture<Bundle> result) {
					Bundle bundle;
					try {
						// OperationCanceledException is caught before the general Exception, so a
						// user cancel reaches onCancel and not onFailure.
						bundle = result.getResult();
					} catch (OperationCanceledException e) {
						if (googleLoginListener != null) {
							googleLoginListener.onCancel();
						}
						return;
					} catch (Exception e) {
						if (googleLoginListener != null) {
							googleLoginListener.onFailure(e);
						}
						return;
					}

					// If AccountManager returns an intent for user interaction, it is started with
					// request code 0. No listener method is called then, so the result arrives in
					// the activity's onActivityResult.
					Intent launch = (Intent) bundle.get(AccountManager.KEY_INTENT);
					if (launch != null) {
						activity.startActivityForResult(launch, 0);
					} else {
						String token = bundle.getString(AccountManager.KEY_AUTHTOKEN);
						if (googleLoginListener != null) {
							googleLoginListener.onSuccessfulLogin(token);
						}
					}
				}}, null);
	}

	public interface GoogleLoginListener {
		void onSuccessfulLogin(String authToken);
		void onFailure(Exception e);
		void onCancel();
	}

	public interface RetrieveUserDataListener {
		public void onSuccess(RegisterUserDataBundle bundle);
		public void onFailure(Exception e);
	}

	/**
	 * This returns the first account whose name equals the email exactly and whose type is Google.
	 * A null email throws NullPointerException from equals, and no match throws RuntimeException.
	 */
	private Account emailToAccount(String googleEmail, AccountManager accountManager) {
		for (Account account : accountManager.getAccounts()) {
			if (account.name.equals(googleEmail) && GOOGLE_ACCOUNT_TYPE.equals(account.type)) {
				return account;
			}
		}
		throw new RuntimeException("Google account: '" + googleEmail + "' wasn't found");
	}
}
