/*
 * Covers e-mail login against the server started for each test. The cases are logging in from a
 * screen that needed a user, a later login that must not reopen that screen, and a rejected
 * password. UserScreens.logIn fills in and submits the login screen. The outcome is then read from
 * UserSession, from the app object and from the activities that the following run starts.
 */
package com.sytanor.android.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.widget.TextView;

import com.sytanor.android.R;
import com.sytanor.android.StandInHost;
import com.sytanor.android.Sytanor;
import com.sytanor.android.cinema.Screens;
import com.sytanor.android.common.activity.NotificationsActivity;
import com.sytanor.android.data.flat.UserSession;
import com.sytanor.android.user.UserScreens;
import com.sytanor.android.util.ActivityUtil;

import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class LoginActivityTest {

	private StandInServer server;
	private final Application app = RuntimeEnvironment.getApplication();

	@Before
	public void start() throws Exception {
		server = StandInHost.start();
	}

	@After
	public void stop() {
		server.stop();
	}

	@Test
	public void loginLoadsTheUsersDataAndOpensTheScreenTheUserWasHeadingFor() throws Exception {
		// Logged out, a push switch of the settings screen parks that screen and opens the login.
		Activity settings = StandInHost.run(new Intent(app, SettingsNotificationsActivity.class)).get(0);
		settings.findViewById(R.id.notifyComments).performClick();
		// The login screen is the first activity started after the switch click.
		Activity login = StandInHost.run(null).get(0);
		UserScreens.logIn(login, "ania", "kino123");
		List<Activity> next = StandInHost.run(null);

		// By the time the run after login settles, both the user id and the unread notification
		// count must be loaded.
		assertEquals(501, UserSession.getCurrentUserId());
		assertEquals(2, Sytanor.getApp().unreadNotificationsCount);
		assertTrue(login.isFinishing());
		// The parked settings screen is started again as the first activity after login.
		assertEquals(SettingsNotificationsActivity.class, next.get(0).getClass());
	}

	@Test
	public void aScreenOpenedByALoginIsNotOpenedAgainByTheNextOne() throws Exception {
		// As a guest, the menu's notifications park that screen and open the login.
		Activity home = Screens.home();
		UserScreens.logIn(Screens.fromMenu(home, R.id.notificationMenu), "ania", "kino123");
		assertEquals(NotificationsActivity.class, StandInHost.run(null).get(0).getClass());

		// Logging out through the logout screen clears the session before the second login.
		ActivityUtil.runLogoutActivity(home);
		StandInHost.run(shadowOf(home).getNextStartedActivity());
		UserScreens.logIn(Screens.tap(home, "Zaloguj się"), "ania", "kino123");
		// The second login starts from the home screen's login entry and must start nothing, so
		// the screen parked by the first login is not opened again.
		assertTrue(StandInHost.run(null).isEmpty());
	}

	@Test
	public void aWrongPasswordShowsTheBadCredentialsMessage() throws Exception {
		// This logIn overload takes no screen and returns the login screen it used, so its error
		// label can be read.
		Activity login = UserScreens.logIn("ania", "zle");

		assertFalse(UserSession.isLoggedIn());
		assertEquals(login.getString(R.string.error_login_bad_credentials),
				((TextView) login.findViewById(R.id.passwdErrorLabel)).getText().toString());
	}
}
