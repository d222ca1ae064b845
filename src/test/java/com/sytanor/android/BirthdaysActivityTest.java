package com.sytanor.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.sytanor.android.cinema.PersonPageActivity;
import com.sytanor.android.cinema.Screens;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class BirthdaysActivityTest {

	@Test
	public void birthdaysBoxOnHomeListsThePersonsBornTodayAndOpensOne() throws Exception {
		StandInServer server = StandInHost.start();
		Activity home = Screens.home();
		home.findViewById(R.id.birthdaysLayout).performClick();
		// getNextStartedActivity only takes the intent that the click queued; run starts it and
		// any activity it starts in turn, so item 0 is the birthdays screen.
		Activity birthdays = StandInHost.run(org.robolectric.Shadows.shadowOf(home.getApplication()).getNextStartedActivity()).get(0);

		assertEquals(BirthdaysActivity.class, birthdays.getClass());
		assertTrue(Screens.texts(birthdays).contains("Maria Wiśniewska"));
		assertEquals(PersonPageActivity.class, Screens.tap(birthdays, "Maria Wiśniewska").getClass());
		// This is not in a finally block, so a failed assertion leaves the server running until
		// the next StandInHost.start stops it.
		server.stop();
	}
}
