package com.sytanor.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class WelcomeActivityTest {

	@Test
	public void launcherLoadsTheCataloguesAndOpensHomeWithTheServersFilmsAndPersons() throws Exception {
		StandInServer server = StandInHost.start();
		Application app = RuntimeEnvironment.getApplication();
		Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		List<Activity> activities = StandInHost.run(launch);

		assertEquals(WelcomeActivity.class, activities.get(0).getClass());
		assertTrue(activities.get(0).isFinishing());
		Activity home = activities.get(1);
		assertEquals(HomeActivity.class, home.getClass());
		assertTrue(StandInHost.shownTexts(home.findViewById(R.id.popularFilmsLayout)).contains("Gwiezdny port"));
		assertTrue(StandInHost.shownTexts(home.findViewById(R.id.popularPersonsLayout)).contains("Jan Kowalski"));

		// With the catalogues cached, the second start opens home at once, before any answer.
		Activity second = Robolectric.buildActivity(WelcomeActivity.class, launch).setup().get();
		assertTrue(second.isFinishing());
		assertEquals(HomeActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
		server.stop();
	}
}
