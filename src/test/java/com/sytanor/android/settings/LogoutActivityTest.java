package com.sytanor.android.settings;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;

import com.sytanor.android.StandInHost;
import com.sytanor.android.data.flat.UserSession;
import com.sytanor.android.util.ActivityUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class LogoutActivityTest {

	@Test
	public void logoutEndsTheSessionOnBothSides() throws Exception {
		StandInServer server = StandInHost.start();
		Application app = RuntimeEnvironment.getApplication();
		Activity login = StandInHost.run(new Intent(app, LoginActivity.class)).get(0);
		LoginActivityTest.logIn(login, "ania", "kino123");
		StandInHost.run(null);
		assertTrue(UserSession.isLoggedIn());

		// The menu's logout entry.
		ActivityUtil.runLogoutActivity(login);
		Activity logout = StandInHost.run(org.robolectric.Shadows.shadowOf(login).getNextStartedActivity()).get(0);

		assertTrue(logout.isFinishing());
		assertFalse(UserSession.isLoggedIn());
		server.stop();
	}
}
