package com.sytanor.android.cinema;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;

import com.sytanor.android.R;
import com.sytanor.android.StandInHost;
import com.sytanor.android.user.UserFriendsVotesForPersonActivity;
import com.sytanor.android.view.RateBar;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import standin.StandInServer;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w400dp-h2400dp")
public class PersonPageActivityTest {

	private StandInServer server;

	@Before
	public void setUp() throws Exception {
		server = StandInHost.start();
	}

	@After
	public void tearDown() {
		server.stop();
	}

	@Test
	public void personFromHomeShowsFilmsAndBiographyAndIsRatedThroughItsVotingBar() throws Exception {
		Screens.login("ania", "kino123");
		Activity home = Screens.home();
		PersonPageActivity page = (PersonPageActivity) Screens.tap(home.findViewById(R.id.popularPersonsLayout), "Anna Nowak");
		assertTrue(Screens.texts(page).contains("Urodziła się"));
		assertTrue(Screens.texts(page).contains("Komisarz Lis"));
		assertTrue(Screens.texts(Screens.tap(page, "Urodziła się w Łodzi")).contains(server.byId("persons", 201).getString("biography")));

		page.findViewById(R.id.rate).performClick();
		Activity voting = StandInHost.run(shadowOf(page.getApplication()).getNextStartedActivity()).get(0);
		assertEquals(PersonVotingActivity.class, voting.getClass());
		((RateBar) voting.findViewById(R.id.rateBar)).setRate(7, true);
		voting.findViewById(R.id.titleBarSaveButton).performClick();
		StandInHost.run(null);
		JSONObject vote = server.byId("users", 501).getJSONArray("personVotes").getJSONObject(0);
		assertEquals(201, vote.getLong("person"));
		assertEquals(7, vote.getInt("rate"));

		Activity friends = Screens.tap(page, "Znajomi");
		assertEquals(UserFriendsVotesForPersonActivity.class, friends.getClass());
		assertTrue(Screens.texts(friends).toString(), Screens.texts(friends).contains("bartek"));
	}
}
