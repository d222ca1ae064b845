/*
 * Logs in and opens the notifications settings screen. It checks three things: the check boxes
 * start from the server's user record, clicking them sends the changes back, and a local display
 * option is kept in the default shared preferences. After that screen is finished, a fresh one is
 * opened to show that the withdrawn profiling consent was kept.
 */
package com.sytanor.android.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.widget.CheckBox;

import com.sytanor.android.R;
import com.sytanor.android.StandInHost;
import com.sytanor.android.rodo.util.RodoUtil;
import com.sytanor.android.user.UserScreens;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.AccountCalls;
import standin.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class SettingsNotificationsActivityTest {

	@Test
	public void theSwitchesShowTheServersPropertiesAndSendTheChanges() throws Exception {
		StandInServer server = StandInHost.start();
		Application app = RuntimeEnvironment.getApplication();
		UserScreens.logIn("ania", "kino123");
		// The menu's settings entry (ActivityUtil.openSettingsActivity) starts this intent.
		Activity settings = StandInHost.run(new Intent(app, SettingsNotificationsActivity.class)).get(0);
		CheckBox likes = (CheckBox) settings.findViewById(R.id.notifyLikes);
		CheckBox ads = (CheckBox) settings.findViewById(R.id.consentsProfiling);
		assertTrue(likes.isChecked());
		assertTrue(ads.isChecked());

		// All three clicks happen before a single run, so every change is sent before the asserts
		// read the server.
		likes.performClick();
		ads.performClick();
		settings.findViewById(R.id.displayUseGallery).performClick();
		StandInHost.run(null);

		JSONObject ania = AccountCalls.user(server, "ania");
		// The likes switch is stored on the server as the string "0" inside the properties object,
		// while profiling consent is an integer field.
		assertEquals("0", ania.getJSONObject("properties").getString("c2dm.wall.likes"));
		assertEquals(0, ania.getInt("personalizedAds"));
		assertFalse(ads.isChecked());
		assertTrue(PreferenceManager.getDefaultSharedPreferences(app).getBoolean("display.use.coverflow", false));
		// Withdrawing profiling consent also leaves RodoUtil's consent string empty.
		assertEquals("", RodoUtil.getRodoConsentString());
		settings.finish();
		// A new activity instance builds its boxes afresh, so this box shows what was stored, not
		// the old view's state.
		ads = (CheckBox) StandInHost.run(new Intent(app, SettingsNotificationsActivity.class)).get(0).findViewById(R.id.consentsProfiling);
		assertFalse(ads.isChecked());
		server.stop();
	}
}
