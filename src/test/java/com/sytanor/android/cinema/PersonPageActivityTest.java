/*
 * Walks a logged-in user from the home screen's popular persons to a person's page and checks the
 * page against the server that StandInHost starts before each test and stops after it. The page
 * shows its labels and a shortened biography, and tapping the biography opens the full text. Its
 * rate button opens PersonVotingActivity, and saving there stores the vote on the server. The
 * favourite button turns the stored favourite off, and the friends entry opens their votes.
 */
package com.sytanor.android.cinema;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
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
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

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
		String biography = server.byId("persons", 201).getString("biography");
		// The page shows only the first 117 characters of the biography followed by three dots, so
		// a 300-character biography shows as 120 characters.
		assertTrue(Screens.texts(page).contains(biography.substring(0, 117) + "..."));
		// No shown view has exactly this text, so Screens.tap falls back to the first view whose
		// text starts with it, which is the shortened biography.
		assertTrue(Screens.texts(Screens.tap(page, "Urodziła się w Łodzi")).contains(biography));

		page.findViewById(R.id.rate).performClick();
		Activity voting = StandInHost.run(shadowOf(page.getApplication()).getNextStartedActivity()).get(0);
		assertEquals(PersonVotingActivity.class, voting.getClass());
		((RateBar) voting.findViewById(R.id.rateBar)).setRate(7, true);
		voting.findViewById(R.id.titleBarSaveButton).performClick();
		StandInHost.run(null);
		// The server's user 501 is read as ania's record, and its first person vote must hold
		// person 201 and the rate set on the bar.
		JSONObject vote = server.byId("users", 501).getJSONArray("personVotes").getJSONObject(0);
		assertEquals(201, vote.getLong("person"));
		assertEquals(7, vote.getInt("rate"));

		// ania's vote was a favourite already
		page.findViewById(R.id.favourite).performClick();
		StandInHost.run(null);
		assertEquals(0, server.byId("users", 501).getJSONArray("personVotes").getJSONObject(0).getInt("fav"));
		assertEquals("Usunięto z ulubionych", ShadowToast.getTextOfLatestToast());
		// A null loadingDialog shows that the page dropped its progress dialog once the favourite
		// call finished.
		assertNull(ReflectionHelpers.getField(page, "loadingDialog"));

		Activity friends = Screens.tap(page, "Znajomi");
		assertEquals(UserFriendsVotesForPersonActivity.class, friends.getClass());
		assertTrue(Screens.texts(friends).toString(), Screens.texts(friends).contains("bartek"));
	}
}
