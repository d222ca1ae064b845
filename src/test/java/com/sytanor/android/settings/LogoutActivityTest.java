/*
 * Logs in, starts the logout screen the way the menu does, and checks that the screen ends the
 * app's session and closes itself. The server is started and stopped within the test itself, not
 * in setup and teardown methods.
 */
package com.sytanor.android.settings;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.sytanor.android.StandInHost;
import com.sytanor.android.data.flat.UserSession;
import com.sytanor.android.user.UserScreens;
import com.sytanor.android.util.ActivityUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class LogoutActivityTest {

	@Test
	public void logoutEndsTheSessionOnBothSides() throws Exception {
		StandInServer server = StandInHost.start();
		Activity login = UserScreens.logIn("ania", "kino123");
		assertTrue(UserSession.isLoggedIn());

		// The menu's logout entry.
		ActivityUtil.runLogoutActivity(login);
		// runLogoutActivity only starts an intent; running that intent creates the logout screen,
		// which does its work and finishes.
		Activity logout = StandInHost.run(org.robolectric.Shadows.shadowOf(login).getNextStartedActivity()).get(0);

		assertTrue(logout.isFinishing());
		assertFalse(UserSession.isLoggedIn());
		server.stop();
	}
}
