/*
 * Robolectric tests of UserLocationManager, the process-wide holder of the user's location. The
 * tests cover automatic locating from a simulated fix to the nearest cinema and city, and
 * coordinate equality of UserLocation. They also cover how an expired manual choice is kept while
 * the manual setting is on, and a fix that arrives after autoLocate returned false. Each test
 * first clears the singleton. fix builds a network-provider location, and settle drains the main
 * looper around a wait for the manager's background work.
 */
package com.sytanor.android.userlocation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.widget.TextView;

import com.sytanor.android.HomeActivity;
import com.sytanor.android.R;
import com.sytanor.android.StandInHost;
import com.sytanor.android.cinema.CinemaHomeActivity;

import java.time.Duration;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class UserLocationManagerTest {

	/** The manager is a process-wide singleton; each test starts with a new one. */
	public static void fresh() {
		UserLocationManager.mngr = null;
	}

	@Before
	public void setUp() {
		fresh();
	}

	static Location fix(double latitude, double longitude) {
		Location location = new Location(LocationManager.NETWORK_PROVIDER);
		location.setLatitude(latitude);
		location.setLongitude(longitude);
		location.setAccuracy(20);
		location.setTime(System.currentTimeMillis());
		return location;
	}

	/** The fix reaches the listener on the main looper, and the manager takes it on a background task. */
	static void settle() throws InterruptedException {
		shadowOf(Looper.getMainLooper()).idle();
		// The real 500 ms wait between the two idles gives the background task time to run. The
		// second idle then runs whatever that task posted back to the main looper.
		Thread.sleep(500);
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void homeLocatesTheUserAtTheNearestCinemaAndCinemaHomeShowsItsRepertoire() throws Exception {
		StandInServer server = StandInHost.start();
		Application app = RuntimeEnvironment.getApplication();
		LocationManager locations = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
		List<Activity> activities = StandInHost.launch();
		// launch returns the screens started from the launcher, and the third of them is taken as
		// the home screen.
		HomeActivity home = (HomeActivity) activities.get(2);

		// A fix 60 m from Kino Neptun in Gdańsk arrives while home is in front.
		shadowOf(locations).simulateLocation(fix(54.3525, 18.6466));
		settle();
		UserLocation location = UserLocationManager.getInstance().getUserLocation(false);
		assertTrue(location.isAuto());
		assertEquals(31, location.getCinemaId());
		assertEquals(3, location.getCityId());

		home.findViewById(R.id.repertuarLayout).performClick();
		// The intent that the repertoire tap started is handed to run, whose first screen is
		// expected to be CinemaHomeActivity.
		CinemaHomeActivity cinemaHome = (CinemaHomeActivity) StandInHost.run(shadowOf(app).getNextStartedActivity()).get(0);
		assertEquals("Kino Neptun", ((TextView) cinemaHome.findViewById(R.id.locationText)).getText().toString());
		assertTrue(StandInHost.shownTexts(cinemaHome.findViewById(R.id.listView)).toString().contains("Cisza nad rzeką"));
		server.stop();
	}

	@Test
	public void equalLocationsHaveTheSameCoordinates() {
		UserLocation a = new UserLocation();
		a.latitude = 52.2;
		a.longitude = 21.0;
		UserLocation b = new UserLocation();
		b.latitude = 52.2;
		b.longitude = 21.0;
		assertTrue(UserLocation.equals(a, b));
		b.longitude = 21.1;
		assertFalse(UserLocation.equals(a, b));
		b.latitude = 52.3;
		assertFalse(UserLocation.equals(a, b));
	}

	@Test
	public void anExpiredManualChoiceKeptByTheSettingIsCheckedAgainAfterAWholeDelay() {
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
				.putBoolean(UserLocationManager.PREF_LOCATION_MANUAL, true).commit();
		UserLocationManager manager = UserLocationManager.getInstance();
		manager.setLocation(1);
		// Setting location 1 by hand stamps it. Moving the stamp back two whole
		// EXIT_MANUAL_MODE_DELAYs leaves it expired before the check runs.
		manager.currentLocation.timestamp -= 2 * UserLocationManager.EXIT_MANUAL_MODE_DELAY;
		shadowOf(Looper.getMainLooper()).idle();

		manager.exitManualModeIfExpired();
		// After 29 minutes of looper time the location is still manual, and a task is still queued
		// on the main looper for the later check.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(29));
		assertFalse(manager.currentLocation.isAuto());
		assertTrue(shadowOf(Looper.getMainLooper()).getNextScheduledTaskTime().toMillis() > 0);
	}

	@Test
	public void aFixThatComesAfterAutoLocateOnAFirstRunBecomesTheLocation() throws Exception {
		StandInServer server = StandInHost.start();
		Application app = RuntimeEnvironment.getApplication();
		StandInHost.launch();
		UserLocationManager manager = UserLocationManager.getInstance();
		// With the app in the background on a first run, autoLocate returns false. The fix that
		// comes after it is still expected to become the location, at cinema 11.
		manager.setForeground(false);
		assertFalse(manager.autoLocate());

		LocationManager locations = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
		shadowOf(locations).simulateLocation(fix(52.2297, 21.0122));
		settle();
		assertEquals(11, manager.getUserLocation(false).getCinemaId());
		server.stop();
	}
}
