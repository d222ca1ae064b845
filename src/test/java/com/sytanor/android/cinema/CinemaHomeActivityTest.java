/*
 * Opens cinema home from the home screen and reads the film titles in its list, for a city that is
 * set through UserLocationManager before the tap. next runs, through StandInHost.run, the activity
 * that the application last started, and CinemaListActivityTest reuses it. films keeps only the
 * adapter items that are Film objects, so section headers drop out. Screens.home gives the home
 * screen the tests start from.
 */
package com.sytanor.android.cinema;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.sytanor.android.R;
import com.sytanor.android.StandInHost;
import com.sytanor.android.data.db.Film;
import com.sytanor.android.userlocation.UserLocationManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class CinemaHomeActivityTest {

	private StandInServer server;

	@Before
	public void setUp() throws Exception {
		server = StandInHost.start();
	}

	@After
	public void tearDown() {
		server.stop();
	}

	/** Runs the activity that the last one started, and returns it. */
	static Activity next() throws Exception {
		// getNextStartedActivity takes the entry off Robolectric's queue of started activities, so
		// each call moves on to the next one started.
		return StandInHost.run(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()).get(0);
	}

	/** The titles of the films in cinema home's list, headers left out. */
	static List<String> films(Activity cinemaHome) {
		List<String> titles = new ArrayList<String>();
		// The list's adapter holds both headers and films, so items are filtered by type rather
		// than by position.
		ListAdapter adapter = ((ListView) cinemaHome.findViewById(R.id.listView)).getAdapter();
		for (int i = 0; i < adapter.getCount(); i++) {
			if (adapter.getItem(i) instanceof Film) {
				titles.add(((Film) adapter.getItem(i)).title);
			}
		}
		return titles;
	}

	@Test
	public void cinemaBoxOnHomeOpensTodaysRepertoireOfTheUsersCity() throws Exception {
		Activity home = Screens.home();
		// City id 1 makes cinema home show "Warszawa" and that city's films for today.
		UserLocationManager.getInstance().setLocation(1);
		home.findViewById(R.id.repertuarLayout).performClick();
		Activity cinemaHome = next();

		assertEquals("Warszawa", ((TextView) cinemaHome.findViewById(R.id.locationText)).getText().toString());
		assertEquals(Arrays.asList("Cisza nad rzeką", "Miasto nocą", "Gwiezdny port", "Wakacje z dziadkiem", "Ostatni pociąg"),
				films(cinemaHome));
	}

	@Test
	public void aThinRepertoireTodayTakesInTheNextDaysThatHaveOne() throws Exception {
		Activity home = Screens.home();
		// Gdańsk shows one film today and another from the day after tomorrow.
		UserLocationManager.getInstance().setLocation(3);
		home.findViewById(R.id.repertuarLayout).performClick();

		assertEquals(Arrays.asList("Cisza nad rzeką", "Wakacje z dziadkiem"), films(next()));
	}
}
