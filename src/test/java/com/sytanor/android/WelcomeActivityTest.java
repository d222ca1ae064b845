package com.sytanor.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.widget.Button;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import standin.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class WelcomeActivityTest {

	@Test
	public void aFirstStartAsksForTheAdsConsentThenLoadsTheCataloguesAndOpensHomeAndTheNextStartGoesStraightHome() throws Exception {
		StandInServer server = StandInHost.start();
		Application app = RuntimeEnvironment.getApplication();
		Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		// Unlike StandInHost.launch, no consent preference is set first, so this counts as a first
		// start and the consent screen does not finish.
		Activity rodo = StandInHost.run(launch).get(0);
		assertEquals(WelcomeRODOActivity.class, rodo.getClass());
		assertFalse(rodo.isFinishing());
		Button accept = (Button) rodo.findViewById(R.id.rodo_accept);
		assertEquals(app.getString(R.string.rodo_got_it), accept.getText().toString());

		// The personalised ads switch is left on.
		accept.performClick();
		// With a null intent, run starts nothing itself; it only collects, in order, the
		// activities that the click started.
		List<Activity> activities = StandInHost.run(null);
		assertEquals(WelcomeActivity.class, activities.get(0).getClass());
		Activity home = activities.get(1);
		assertEquals(HomeActivity.class, home.getClass());
		assertTrue(StandInHost.shownTexts(home.findViewById(R.id.popularFilmsLayout)).contains("Gwiezdny port"));
		assertTrue(StandInHost.shownTexts(home.findViewById(R.id.popularPersonsLayout)).contains("Jan Kowalski"));
		assertTrue(PreferenceManager.getDefaultSharedPreferences(app).getBoolean(WelcomeRODOActivity.PREF_RODO_ANONYMOUS_PERSONALIZED_ADS, false));
		// The value is read by reflection from a private field of home; a non-empty string shows
		// that the consent result reached home.
		assertFalse(ReflectionHelpers.<String>getField(home, "rodoConsentString").isEmpty());

		// The next start goes from the consent screen through WelcomeActivity straight to home.
		activities = StandInHost.run(launch);
		// The same launch intent now yields three activities, and the first two are already
		// finishing when run returns.
		assertTrue(activities.get(0).isFinishing());
		assertTrue(activities.get(1).isFinishing());
		assertEquals(HomeActivity.class, activities.get(2).getClass());
		server.stop();
	}
}
