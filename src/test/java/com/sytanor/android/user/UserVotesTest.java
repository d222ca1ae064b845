/*
 * Robolectric tests of vote lists, all run after logging in as ania. The user's own list opens
 * from the side menu and is split into film, serial and person tabs. A friend's list is also
 * tested, where a like on one of their votes is written to the server. Each test gets a fresh
 * server from the @Before method, which @After stops.
 */
package com.sytanor.android.user;

import static com.sytanor.android.cinema.Screens.texts;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.sytanor.android.R;
import com.sytanor.android.StandInHost;
import com.sytanor.android.cinema.Screens;
import com.sytanor.android.common.SytanorCommonMenuActivity;
import com.sytanor.android.util.ActivityUtil;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class UserVotesTest {

	private StandInServer server;

	@Before
	public void start() throws Exception {
		server = StandInHost.start();
	}

	@After
	public void stop() {
		server.stop();
	}

	@Test
	public void theUsersVotesOpenFromTheMenuWithFilmsSerialsAndPersonsInTabs() throws Exception {
		SytanorCommonMenuActivity home = UserScreens.homeLoggedIn("ania", "kino123");
		Activity votes = Screens.fromMenu(home, R.id.slideVotes);
		assertEquals(UserVoteSummaryActivity.class, votes.getClass());
		// The menu's counter: 2 film votes and 1 person vote.
		assertEquals("3", ((android.widget.TextView) home.findViewById(R.id.menuVotesCounter)).getText().toString());
		// The header counts only the film tab's votes, 2, while the menu counter above adds the
		// person vote to make 3.
		assertTrue(texts(votes).containsAll(java.util.Arrays.asList("Twoje oceny (2)", "Cisza nad rzeką", "Piękne zdjęcia.", "Ostatni pociąg")));

		votes.findViewById(R.id.votesSerial).performClick();
		StandInHost.run(null);
		// Switching to serials must drop the film rows, so a film title still present means the
		// tab did not reload.
		assertFalse(texts(votes).contains("Cisza nad rzeką"));

		votes.findViewById(R.id.votesPerson).performClick();
		StandInHost.run(null);
		// The person votes' count; the rows wait for getPersonInfoFull, which the film area's calls answer.
		assertTrue(texts(votes).contains("Twoje oceny (1)"));
		assertTrue(votes.findViewById(R.id.votesPerson).isSelected());
	}

	@Test
	public void aFriendsVotesShowTheirCommentsAndTheUserLikesOne() throws Exception {
		SytanorCommonMenuActivity home = UserScreens.homeLoggedIn("ania", "kino123");
		// The friend's page's votes button.
		ActivityUtil.openUserFriendVotesActivity(home, 502);
		Activity votes = StandInHost.run(null).get(0);
		assertTrue(texts(votes).containsAll(java.util.Arrays.asList("Oceny 2: Bartek Przykładowy", "Najlepszy film roku!", "Gwiezdny port")));

		android.view.View row = UserScreens.withText(votes.findViewById(R.id.listView), "Gwiezdny port");
		// The loop walks up from the matched text view until its parent is the ListView, so row
		// becomes the whole list row that holds the like button.
		while (!(row.getParent() instanceof android.widget.ListView)) {
			row = (android.view.View) row.getParent();
		}
		row.findViewById(R.id.likeButton).performClick();
		StandInHost.run(null);

		assertEquals("[501]", server.byId("users", 502).getJSONArray("filmVotes").getJSONObject(1).get("likes").toString());
	}
}
