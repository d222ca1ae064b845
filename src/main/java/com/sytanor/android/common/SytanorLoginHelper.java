/*
 * Signs the user in through Facebook or Google and then into the Sytanor server, loads the user's
 * data and saves votes before finishing login. One helper per ApiClientActivity is kept in a
 * static map by getInstance. The activity forwards onStart, onStop, onActivityResult,
 * onRequestPermissionsResult and onCreateDialog to the helper, and calls onDestroy to drop it.
 * Google runs googleLogin, then account choice, doGoogleLogin and googleLoginInServer. Facebook
 * opens a session whose state changes reach SessionStatusCallback, which calls
 * facebookLoginServer. Both server logins, on success, call loadUserDataAndSaveVotes, which ends
 * in doSuccessfulLogin.
 */
package com.sytanor.android.common;

import android.Manifest;
import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.view.View;
import android.widget.Toast;

import com.facebook.FacebookOperationCanceledException;
import com.facebook.LoggingBehavior;
import com.facebook.Session;
import com.facebook.SessionState;
import com.facebook.Settings;
import com.sytanor.android.Sytanor;
import com.sytanor.android.R;
import com.sytanor.android.WelcomeRODOActivity;
import com.sytanor.android.api.ApiMethodCall;
import com.sytanor.android.api.ApiMethodCallback;
import com.sytanor.android.api.ApiMethodGroupCallback;
import com.sytanor.android.api.activity.ApiClientActivity;
import com.sytanor.android.api.connection.CancellableAction;
import com.sytanor.android.api.exception.ApiResponseRemoteException;
import com.sytanor.android.api.methods.get.GetNotificationsCount;
import com.sytanor.android.api.methods.get.GetUnreadFriendVoteFilmEventsCount;
import com.sytanor.android.api.methods.get.GetUserFavoriteCinemas;
import com.sytanor.android.api.methods.get.GetUserFavoriteTvChannels;
import com.sytanor.android.api.methods.get.GetUserFilmVotes;
import com.sytanor.android.api.methods.get.GetUserFilmWantToSee;
import com.sytanor.android.api.methods.get.GetUserFriends;
import com.sytanor.android.api.methods.get.GetUserPersonVotes;
import com.sytanor.android.api.methods.get.GetUserProperties;
import com.sytanor.android.api.methods.post.FbLogin;
import com.sytanor.android.api.methods.post.GoogleLogin;
import com.sytanor.android.common.logging.Log;
import com.sytanor.android.data.flat.UserData;
import com.sytanor.android.data.flat.UserSession;
import com.sytanor.android.settings.CreateAccountActivity;
import com.sytanor.android.settings.FacebookGoogleConnectSupport;
import com.sytanor.android.settings.FacebookGoogleRegisterActivity;
import com.sytanor.android.settings.LoginActivity;
import com.sytanor.android.settings.UpdateLoggedUserVotesTask;
import com.sytanor.android.tasteometer.TasteometerFinishedActivity;
import com.sytanor.android.util.ActivityUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class SytanorLoginHelper {

	/**
	 * Serves both as the dialog id of the Google account chooser and as the managed task id for
	 * saving votes.
	 */
	private static final int CHOOSE_GOOGLE_ACCOUNT_DIALOG_ID = 1;
	/**
	 * Static, so every helper shares this one connect support object.
	 */
	private static final FacebookGoogleConnectSupport googleFacebookConnectSupport = new FacebookGoogleConnectSupport();

	private final AccountManager accountManager;
	private final ApiClientActivity context;
	/**
	 * Added to the active Facebook session in onStart and removed in onStop; open requests also
	 * receive it, so every session state change reaches SessionStatusCallback.
	 */
	private Session.StatusCallback statusCallback = new SessionStatusCallback();
	/**
	 * Handle of the latest batch of user-data requests, kept so that a new batch can cancel one
	 * still running.
	 */
	private CancellableAction userDataLoadAction;
	/**
	 * Overwritten on every getInstance call, null included, so the most recent caller's view is
	 * the one disabled.
	 */
	private View viewToDisable; // view that should be disabled while performing the action
	/**
	 * Created lazily. Entries stay until onDestroy removes them, so each activity keeps its one
	 * helper across calls.
	 */
	private static Map<ApiClientActivity, SytanorLoginHelper> helperRegister;

	private SytanorLoginHelper(ApiClientActivity context) {
		this.context = context;
		accountManager = AccountManager.get(context);
	}

	/**
	 * Returns the existing helper for the activity, or creates and registers one. In both cases
	 * viewToDisable is replaced by the argument.
	 */
	public static synchronized SytanorLoginHelper getInstance(ApiClientActivity activityContext,
			View viewToDisable) {
		if (helperRegister == null) {
			helperRegister = new HashMap<ApiClientActivity, SytanorLoginHelper>();
		}
		SytanorLoginHelper instance = helperRegister.get(activityContext);
		if (instance == null) {
			instance = new SytanorLoginHelper(activityContext);
			helperRegister.put(activityContext, instance);
		}
		instance.viewToDisable = viewToDisable;
		return instance;
	}

	/**
	 * Looks the helper up through getInstance with a null view, which also clears any
	 * viewToDisable set earlier.
	 */
	public synchronized void onStart() {
		if (Session.getActiveSession() != null) {
			Session.getActiveSession().addCallback(
				SytanorLoginHelper.getInstance(this.context, null).statusCallback);
		}
	}

	public synchronized void onStop() {
		if (Session.getActiveSession() != null) {
			Session.getActiveSession().removeCallback(
				SytanorLoginHelper.getInstance(this.context, null).statusCallback);
		}
	}

	/**
	 * Removing the entry stops the static map from keeping a reference to the destroyed activity.
	 */
	public static synchronized void onDestroy(ApiClientActivity context) {
		if (helperRegister != null)
			helperRegister.remove(context);
	}

	// ///////////////////////////////////////////////////////////////
	// the actual method asking Sytanor API server for user data
	// ///////////////////////////////////////////////////////////////
	public void loadUserDataAndSaveVotes() {

		// A batch still in flight is cancelled first, so a retry never leaves two batches
		// reporting to the dialogs.
		if (userDataLoadAction != null && userDataLoadAction.isNotDead()) {
			userDataLoadAction.cancel();
			userDataLoadAction = null;
		}
		context.showModalLoadingDialog(context.getString(R.string.dialog_loading));
		if (viewToDisable != null)
			viewToDisable.setEnabled(false);

		// Created with size 0; the real count is set from the methods array before any request is
		// sent.
		ApiMethodGroupCallback groupCallback = new ApiMethodGroupCallback(context, 0) {
			@Override
			public void onAllReturned(ApiMethodCall<?>[] successMethods,
					ApiMethodCall<?>[] failureMethods) {
				context.clearLoadingDialog();
				// A single failure among the requests shows the retry dialog. Retry reruns the
				// whole batch, and abort finishes the activity.
				if (failureMethods.length > 0) {
					context.showRetryLoadDialog(new RetryDialogListener() {
						@Override
						protected void onRetryClick() {
							loadUserDataAndSaveVotes(); // try again
						}

						@Override
						protected void onAbortClick() {
							context.finish();
						}
					}, failureMethods);
				} else {
					// Only a successful save reaches doSuccessfulLogin; onSaveError does nothing
					// further.
					context.runManagedTask(CHOOSE_GOOGLE_ACCOUNT_DIALOG_ID,
						new UpdateLoggedUserVotesTask(context, new UpdateLoggedUserVotesTask.Callback() {

							@Override
							public void onVotesSaved() {
								doSuccessfulLogin();
							}

							@Override
							public void onSaveError(String message) {
							}
						}));
				}
			}
		};

		// Nine requests in all; three of them take their callback wrapped in an array.
		ApiMethodCall<?>[] allLoadMethods = {
				new GetUserFavoriteTvChannels(groupCallback),
				new GetUserFavoriteCinemas(groupCallback),
				new GetUserFilmWantToSee(new ApiMethodCallback[] { groupCallback }),
				new GetUserFilmVotes(new ApiMethodCallback[] { groupCallback }),
				new GetUserPersonVotes(new ApiMethodCallback[] { groupCallback }),
				new GetNotificationsCount(groupCallback), new GetUserFriends(true, groupCallback),
				new GetUserProperties(groupCallback), new GetUnreadFriendVoteFilmEventsCount(groupCallback) };
		// Sets the group size to 9, matching the array above.
		groupCallback.setSize(allLoadMethods.length);
		userDataLoadAction = context.getApiServiceConnection().sendMethodsGet(allLoadMethods);
	}

	private void doSuccessfulLogin(){
		UserData user = UserSession.getLoggedUser();
		// Login completes in place only when all three consents are present:
		// personalizedAdvertising and sytanorMarketingConsent are non-null, and
		// acceptedRODORegulations is true. Otherwise the user goes to the consent screen.
		if (user.personalizedAdvertising != null && user.acceptedRODORegulations && user.sytanorMarketingConsent != null) {
			ActivityUtil.openPendingIntent();
			// Only these login-flow screens close with RESULT_OK; any other activity stays open
			// after a successful login.
			if (context instanceof LoginActivity || context instanceof CreateAccountActivity || context instanceof FacebookGoogleRegisterActivity
					|| context instanceof TasteometerFinishedActivity) {
				context.setResult(Activity.RESULT_OK);
				context.finish();
			}
		} else {
			Intent intent = new Intent(context, WelcomeRODOActivity.class);
			// NEW_TASK together with CLEAR_TASK empties the existing task, so Back cannot return
			// to the login screens; the user is passed along as an extra.
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
			intent.putExtra("com.sytanor.android.user.session", user);
			context.startActivity(intent);
			context.finish();
		}
	}

	// ///////////////////////////////////////////////////////////////
	// google
	// ///////////////////////////////////////////////////////////////
	public void googleLogin() {
		// Without GET_ACCOUNTS this only requests it, with request code 0; the login goes on in
		// onRequestPermissionsResult.
		if (ContextCompat.checkSelfPermission(context, Manifest.permission.GET_ACCOUNTS)
				== PackageManager.PERMISSION_DENIED) {
			ActivityCompat.requestPermissions(context,
				new String[] {Manifest.permission.GET_ACCOUNTS}, 0);
		} else {
			// No accounts shows an info dialog, several accounts open the chooser built in
			// onCreateDialog, and exactly one account logs in directly.
			Account[] accounts = accountManager.getAccountsByType("com.google");
			if (accounts == null || accounts.length == 0) {
				context.clearLoadingDialog();
				context.showInfoDialog(context.getString(R.string.profile_google_no_accounts));
			} else if (accounts.length > 1) {
				context.clearLoadingDialog();
				context.showDialog(CHOOSE_GOOGLE_ACCOUNT_DIALOG_ID);
			} else {
				doGoogleLogin(accounts[0]);
			}
		}
	}

	/**
	 * Returns null for any other id. The account list is read again here, and a click picks from
	 * that same array by index.
	 */
	public Dialog onCreateDialog(int id) {
		Dialog dialog = null;
		if (CHOOSE_GOOGLE_ACCOUNT_DIALOG_ID == id) {
			AlertDialog.Builder builder = new AlertDialog.Builder(context);
			builder.setTitle(context.getString(R.string.profile_google_choose_account));

			final Account accounts[] = accountManager.getAccountsByType("com.google");

			final String[] names = new String[accounts.length];
			for (int n = 0; n < names.length; n++)
				names[n] = accounts[n].name;

			builder.setItems(names, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int item) {
					context.showLoadingDialog(context.getString(R.string.profile_facebook_google_connecting));
					doGoogleLogin(accounts[item]);
				}
			});

			dialog = builder.create();
		}
		return dialog;
	}

	/**
	 * Forwards results so the Facebook session, when there is one, can finish its login flow. An
	 * account connected or registered from here then loads the user's data.
	 */
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (Session.getActiveSession() != null)
			Session.getActiveSession().onActivityResult(context, requestCode, resultCode, data);
		// The connect and register screens opened after a failed server login come back here;
		// RESULT_OK means the account is now linked, so data loading starts.
		if (requestCode == ActivityUtil.REQUEST_CODE_REGISTER_OR_CONNECT_ACCOUNT && resultCode == Activity.RESULT_OK)
			loadUserDataAndSaveVotes();
	}

	/**
	 * The answer to the GET_ACCOUNTS request of googleLogin: granted goes on with the login.
	 */
	public void onRequestPermissionsResult(int requestCode, int[] grantResults) {
		// Request code 0 matches the one used in googleLogin. A grant re-enters googleLogin, which
		// now passes the permission check; a denial or an empty result only clears the loading
		// dialog.
		if (requestCode == 0 && grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
			googleLogin();
		else
			context.clearLoadingDialog();
	}

	/**
	 * Obtains a Google access token for the account, then exchanges it with the server. Cancel
	 * clears the loading dialog.
	 */
	private void doGoogleLogin(final Account account) {
		Log.d("googleLogin", "Do google login");
		googleFacebookConnectSupport.googleAuthenticate(context, account.name,
			new FacebookGoogleConnectSupport.GoogleLoginListener() {

				@Override
				public void onCancel() {
					context.clearLoadingDialog();
				}

				@Override
				public void onSuccessfulLogin(final String accessToken) {
					googleLoginInServer(account.name, accessToken);
				}

				@Override
				public void onFailure(Exception e) {
					Log.e("doGoogleLogin", e.toString());
					// Retry fetches a new token for the same account.
					context.showRetryLoadDialog(
						context.getString(R.string.profile_google_login_error),
						new RetryDialogListener() {
							@Override
							protected void onRetryClick() {
								doGoogleLogin(account);
							}
						}, e);
				}
			});
	}

	private void googleLoginInServer(final String accountName, final String accessToken) {
		context.showModalLoadingDialog(Sytanor.getApp().getResources().getString(R.string.dialog_logging_in));
		UserSession.dropSession(); // jeśli się próbuje zalogować to choćby miał zaloguwoanego usera (anonimowego) należy go wywalić
		context.getApiServiceConnection().sendMethodsPost(
			new GoogleLogin(accessToken, accountName, new ApiMethodCallback(context) {

				@Override
				public void onMethodReturn(ApiMethodCall<?> methodCall) {
					context.clearLoadingDialog();
					// On success the server session exists, so the user's data is loaded next.
					if (methodCall.isSuccess()) {
						// proceed to next step - server connection OK
						loadUserDataAndSaveVotes();
					} else {
						// login to google failed on server
						if (methodCall.getFailureException() != null
								&& methodCall.getFailureException() instanceof ApiResponseRemoteException) {
							ApiResponseRemoteException exc = ((ApiResponseRemoteException) methodCall
								.getFailureException());
							Log.w("googleLoginInServer", exc.getErrMessage());
							// The prefix of the server message picks the next step.
							// "accountNotConnected" opens the connect screen for a result,
							// "noAccount" opens registration, and "GoogleAuthException" shows a
							// bad-credentials message. Each of these returns before the generic
							// retry.
							if (exc.getErrMessage().trim().startsWith("accountNotConnected")) {
								// CONNECT GOOGLE ACCOUNT
								ActivityUtil.openGoogleConnectActivityForResult(accountName, context);
								return;
							} else if (exc.getErrMessage().trim().startsWith("noAccount")) {
								// GOOGLE REGISTER ACCOUNT
								ActivityUtil.openGoogleRegisterActivity(accountName, context);
								return;
							} else if (exc.getErrMessage().trim().startsWith("GoogleAuthException")) {
								// bad credentials
								context.showInfoDialog(context
									.getString(R.string.google_bad_credentials));
								return;
							}
						}
						// ///////////////////////////////////////////
						// generic failure, retry call
						context.showRetryLoadDialog(new RetryDialogListener() {

							@Override
							protected void onRetryClick() {
								googleLoginInServer(accountName, accessToken);
							}
						}, methodCall);
					}
				}
			}));
	}

	// ///////////////////////////////////////////////////////////////
	// fb
	// ///////////////////////////////////////////////////////////////
	public void facebookLogin() {
		// Refreshes hasSupportedFacebookAppVersion before it is read on the next line.
		Sytanor.getApp().checkIfFacebookAppInstalledAndHasSupportedVersion();
		if (!Sytanor.getApp().hasSupportedFacebookAppVersion) {
			// FACEBOOK PROBLEM - SHOW UNSUPPORTED FACEBOOK DIALOG
			showInformationAboutUnsupportedFacebookVersion(context);
		} else {
			Session session = getFacebookSession();
			// A new session, neither opened nor closed, is opened with permissions. An opened
			// session without a Sytanor user goes straight to server login. Anything else goes
			// through openActiveFacebookSession.
			if (!session.isOpened() && !session.isClosed()) {
				session.openForRead(getFacebookOpenRequest(context, statusCallback));
			} else if (session.isOpened() && !UserSession.isLoggedIn()) {
				// user has logged in, but not connected with sytanor yet
				facebookLoginServer();
			} else {
				openActiveFacebookSession(context, statusCallback);
			}
		}
	}

	/**
	 * A closed active session is never returned: it is cleared and replaced by a new one built on
	 * the application context and set as active.
	 */
	public static Session getFacebookSession() {
		if (Session.getActiveSession() != null) {
			if (!Session.getActiveSession().isClosed()) {
				return Session.getActiveSession();
			} else {
				Session.setActiveSession(null);
			}
		}

		Session session = new Session.Builder(Sytanor.getApp().getApplicationContext()).build();
		Session.setActiveSession(session);
		return session;
	}

	protected static Session.OpenRequest getFacebookOpenRequest(Activity context,
			Session.StatusCallback statusCallback) {
		// Requests read access to email, birthday and friends; the status callback receives the
		// open's state changes.
		List<String> perms = new ArrayList<String>();
		perms.add("email");
		perms.add("user_birthday");
		perms.add("user_friends");
		Session.OpenRequest openRequest = new Session.OpenRequest(context);
		openRequest.setPermissions(perms);
		openRequest.setCallback(statusCallback);
		return openRequest;
	}

	public static Session openActiveFacebookSession(Activity context,
			Session.StatusCallback statusCallback) {
		// When the session is already open, the callback is invoked directly with its current
		// state, so the caller takes the same path as after a fresh open. A null context returns
		// null and leaves sessions untouched.
		Settings.addLoggingBehavior(LoggingBehavior.DEVELOPER_ERRORS);
		Session session = null;
		if (context != null) {
			session = getFacebookSession();
			if (!session.isOpened()) {
				session.openForRead(getFacebookOpenRequest(context, statusCallback));
			} else {
				statusCallback.call(session, session.getState(), null);
			}
		}
		return session;
	}

	/**
	 * An open session without a Sytanor user leads to server login. A failed login shows different
	 * messages for an error and for a user cancel. OPENING shows a toast.
	 */
	private class SessionStatusCallback implements Session.StatusCallback {
		@Override
		public void call(Session session, SessionState state, Exception exception) {
			// In the opened case the exception is ignored; login proceeds only when no Sytanor
			// user is logged in.
			if (session.isOpened()) {
				if (!UserSession.isLoggedIn()) {
					facebookLoginServer(); // sytanor login
				}
			} else if (state == SessionState.CLOSED_LOGIN_FAILED
					&& !(exception instanceof FacebookOperationCanceledException)) {
				// Reached only for failures not caused by a user cancel; a cancel falls through to
				// the next branch.
				context.showInfoDialog(context.getString(R.string.profile_facebook_login_error));
				context.clearLoadingDialog();
			} else if (state == SessionState.CLOSED_LOGIN_FAILED) {
				// fb CANCELED connection(exception instanceof
				// FacebookOperationCanceledException)
				context.showInfoDialog(context.getString(R.string.profile_facebook_login_error2));
				context.clearLoadingDialog();
			} else if (state == SessionState.OPENING) {
				Toast.makeText(context, R.string.profile_facebook_google_connecting,
					Toast.LENGTH_SHORT).show();
			}
		}
	}

	public void facebookLoginServer() {
		context.showModalLoadingDialog(context.getString(R.string.dialog_checking));
		UserSession.dropSession(); // jeśli się próbuje zalogować to choćby miał zaloguwoanego
									// usera (anonimowego) należy go wywalić
		Session fbSession = Session.getActiveSession();
		// Callers reach this method from opened-session paths; a session that is not opened throws
		// RuntimeException.
		if (fbSession.isOpened()) {
			context
				.getApiServiceConnection()
				.sendMethodsPost(
					new FbLogin(fbSession.getAccessToken(), fbSession.getExpirationDate().getTime(),
						new ApiMethodCallback(context) {
							@Override
							public void onMethodReturn(ApiMethodCall<?> methodCall) {
								if (context != null) { // to może być wywołane po zniszczeniu
														// aktywności
									context.clearLoadingDialog();
									if (methodCall.isSuccess()) {
										// proceed to next step - server connection OK
										Log.w("onMethodReturn - success", methodCall.getStatusInfo());
										loadUserDataAndSaveVotes();
									} else {
										if (methodCall.getFailureException() != null
												&& methodCall.getFailureException() instanceof ApiResponseRemoteException) {
											ApiResponseRemoteException exc = ((ApiResponseRemoteException) methodCall
												.getFailureException());
											Log.w("onMethodReturn", exc.getErrMessage());
											// The message prefixes match the Google flow, with two
											// differences: "noAccount" opens Facebook registration
											// for a result and also finishes LoginActivity or
											// CreateAccountActivity.
											if (exc.getErrMessage().trim().startsWith("accountNotConnected")) {
												ActivityUtil
													.openFacebookConnectActivityForResult(context);
												return;
											} else if (exc.getErrMessage().trim().startsWith("noAccount")) {
												ActivityUtil
													.openFacebookRegisterActivityForResult(context);
												if (context instanceof LoginActivity
														|| context instanceof CreateAccountActivity) {
													context.finish();
												}
												return;
											} else if (exc.getErrMessage().trim().startsWith("FacebookAuthException")) {
												// The second difference handles
												// "FacebookAuthException". After close,
												// facebookLogin calls getFacebookSession, which sees
												// the closed session, builds a new unopened one and
												// opens it with permissions. The user is therefore
												// asked to log in to Facebook again.
												Session.getActiveSession().closeAndClearTokenInformation();
												facebookLogin();
												return;

											}
										}
										// Retry reruns facebookLoginServer, which resends the
										// session's current token.
										context.showRetryLoadDialog(
											new RetryDialogListener() {
												@Override
												protected void onRetryClick() {
													facebookLoginServer();
												}
											}, methodCall);
									}
								}
							};
						}));
		} else {
			throw new RuntimeException("Facebook session inactive");
		}
	}

	/**
	 * Does nothing when the activity is null or finishing, so the dialog is only attached to a
	 * live activity; its button just dismisses it.
	 */
	public static void showInformationAboutUnsupportedFacebookVersion(Activity currentActivity) {
		if (currentActivity != null && !currentActivity.isFinishing()) {
			AlertDialog alertDialog = new AlertDialog.Builder(currentActivity).setPositiveButton(
				currentActivity.getString(R.string.close), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				}).create();
			alertDialog.setOwnerActivity(currentActivity);
			alertDialog.setMessage(currentActivity.getString(R.string.facebook_too_old));
			alertDialog.show();
		}
	}
}
