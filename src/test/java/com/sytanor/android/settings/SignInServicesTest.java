/*
 * Covers logging in through Facebook and Google. Before each test the server starts and any active
 * Facebook session is cleared; after each test the Facebook test account is reset and the server
 * stopped. profile builds the GraphUser the Facebook session reports. The Facebook tests cover a
 * linked account and registration from the profile. The Google test adds an account to the shadow
 * AccountManager and grants GET_ACCOUNTS by hand. It then links the Google token to an existing
 * account once that account's password is given.
 */
package com.sytanor.android.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.widget.EditText;
import android.widget.TextView;

import com.facebook.Session;
import com.facebook.model.GraphUser;
import com.sytanor.android.R;
import com.sytanor.android.StandInHost;
import com.sytanor.android.WelcomeRODOActivity;
import com.sytanor.android.data.flat.UserSession;

import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.AccountCalls;
import standin.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class SignInServicesTest {

	/**
	 * The token in the test is stored in the AccountManager under exactly this scope string.
	 */
	private static final String GOOGLE_SCOPE = "oauth2:https://www.googleapis.com/auth/userinfo.profile https://www.googleapis.com/auth/userinfo.email";

	private StandInServer server;
	private final Application app = RuntimeEnvironment.getApplication();

	@Before
	public void start() throws Exception {
		server = StandInHost.start();
		// Clears any session left by an earlier test, so each login starts without one.
		Session.setActiveSession(null);
	}

	@After
	public void stop() {
		// Resets the Facebook test account, so a later test does not log in with it.
		Session.setTestAccount(null, null);
		server.stop();
	}

	private static GraphUser profile(final String email, final String first, final String last) {
		return new GraphUser() {
			public String getFirstName() { return first; }
			public String getLastName() { return last; }
			public String getBirthday() { return "03/15/1990"; }
			// Only "email" and "gender" have values; any other property name yields null.
			public Object getProperty(String name) { return "email".equals(name) ? email : "gender".equals(name) ? "male" : null; }
		};
	}

	@Test
	public void facebookLogsInTheLinkedAccount() throws Exception {
		Session.setTestAccount("fb-token-bartek", profile("bartek@example.com", "Bartek", "Przykładowy"));
		Activity login = StandInHost.run(new Intent(app, LoginActivity.class)).get(0);
		login.findViewById(R.id.fbLoginButton).performClick();
		// This token belongs to a user the server already knows, so login finishes at once and
		// closes the login screen.
		StandInHost.run(null);

		assertEquals(502, UserSession.getCurrentUserId());
		assertTrue(login.isFinishing());
	}

	@Test
	public void facebookWithoutAnAccountRegistersFromTheProfile() throws Exception {
		Session.setTestAccount("fb-token-fryderyk", profile("fryderyk@example.com", "Fryderyk", "Nowy"));
		Activity login = StandInHost.run(new Intent(app, LoginActivity.class)).get(0);
		login.findViewById(R.id.fbLoginButton).performClick();
		// With a token no server user has, the login opens the registration form instead.
		Activity register = StandInHost.run(null).get(0);
		assertEquals(FacebookGoogleRegisterActivity.class, register.getClass());

		// The profile fills all but the nick.
		((EditText) register.findViewById(R.id.nick)).setText("fryderyk");
		// Only the nick and the first agreement are set by hand before moving on.
		register.findViewById(R.id.checkBoxFirstAgreement).performClick();
		register.findViewById(R.id.gotoStep3).performClick();
		List<Activity> next = StandInHost.run(null);

		assertEquals("fb-token-fryderyk", AccountCalls.user(server, "fryderyk").getString("fbToken"));
		assertEquals("Fryderyk Nowy", UserSession.getLoggedUser().firstAndLastName);
		assertEquals(WelcomeRODOActivity.class, next.get(0).getClass());
	}

	@Test
	public void googleAsksForTheAccountsThenLinksTheGoogleAccountToAnExistingOne() throws Exception {
		Account account = new Account("celina@gmail.com", "com.google");
		shadowOf(AccountManager.get(app)).addAccount(account);
		AccountManager.get(app).setAuthToken(account, GOOGLE_SCOPE, "google-token-celina");
		Activity login = StandInHost.run(new Intent(app, LoginActivity.class)).get(0);
		login.findViewById(R.id.googleLoginButton).performClick();
		// Tapping the Google button first requests the accounts permission; that request intent is
		// checked here, and the grant is fed back through onRequestPermissionsResult by hand.
		assertEquals(PackageManager.ACTION_REQUEST_PERMISSIONS, shadowOf(app).getNextStartedActivity().getAction());
		shadowOf(app).grantPermissions(Manifest.permission.GET_ACCOUNTS);
		login.onRequestPermissionsResult(0, new String[] {Manifest.permission.GET_ACCOUNTS},
				new int[] {PackageManager.PERMISSION_GRANTED});
		Activity connect = StandInHost.run(null).get(0);

		// The e-mail comes from Google's user info; celina gives her password.
		assertEquals("celina@example.com", ((TextView) connect.findViewById(R.id.login)).getText().toString());
		((EditText) connect.findViewById(R.id.passwd)).setText("seans789");
		connect.findViewById(R.id.loginButton).performClick();
		StandInHost.run(null);
		assertTrue(connect.isFinishing());
		// The connect screen was started for a result, and handing RESULT_OK back to the login
		// screen lets it finish the Google login.
		shadowOf(login).receiveResult(shadowOf(login).getNextStartedActivityForResult().intent, Activity.RESULT_OK, null);
		List<Activity> next = StandInHost.run(null);

		// The Google token ends up on the existing user's record, and the session switches to that
		// user.
		assertEquals("google-token-celina", AccountCalls.user(server, "celina").getString("googleToken"));
		assertEquals(503, UserSession.getCurrentUserId());
		assertEquals(WelcomeRODOActivity.class, next.get(0).getClass());
	}
}
