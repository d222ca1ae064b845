/*
 * Robolectric tests of the friends' wall, the fragment that the title bar's friends-votes button
 * opens in the side menu. One test checks the wall's events and their newest-first order. It also
 * checks that opening the wall marks them read, both on the server and in the app's unread
 * counter. The other test opens a vote's discussion from its row, posts a comment through the edit
 * field and follows the likes count to the list of who liked it. openWall serves both tests and
 * returns the fragment's view, looked up by its tag.
 */
package com.sytanor.android.user;

import static com.sytanor.android.cinema.Screens.texts;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import com.sytanor.android.R;
import com.sytanor.android.StandInHost;
import com.sytanor.android.Sytanor;
import com.sytanor.android.common.SytanorCommonMenuActivity;
import com.sytanor.android.data.db.FriendVoteFilmEvent;

import java.util.Arrays;
import java.util.List;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class UserWallTest {

	private StandInServer server;

	@Before
	public void start() throws Exception {
		server = StandInHost.start();
	}

	@After
	public void stop() {
		server.stop();
	}

	/** Opens the wall with the title bar's friends' votes button and returns its view. */
	static View openWall(SytanorCommonMenuActivity activity) throws Exception {
		activity.findViewById(R.id.friendsVotesButton).performClick();
		StandInHost.run(null);
		// The fragment is looked up by this tag after run(null). If the click has not added it,
		// findFragmentByTag gives null and getView throws.
		return activity.getSupportFragmentManager().findFragmentByTag("com.sytanor.android.view.menu.wall").getView();
	}

	@Test
	public void theWallShowsTheFriendsNewestVotesAndMarksThemRead() throws Exception {
		SytanorCommonMenuActivity home = UserScreens.homeLoggedIn("ania", "kino123");
		assertEquals(3, Sytanor.getApp().unreadFriendVoteFilmEventsCount);
		assertTrue(home.findViewById(R.id.friendsVotesCounter).isShown());

		ListView wall = (ListView) openWall(home).findViewById(R.id.listView);
		// Newest first: Bartek's Gwiezdny port, Celina's Wakacje z dziadkiem, Bartek's Cisza nad rzeką.
		assertEquals(3, wall.getAdapter().getCount() - wall.getFooterViewsCount());
		assertEquals("Gwiezdny port", ((FriendVoteFilmEvent) wall.getAdapter().getItem(0)).filmTitle);
		assertEquals("Cisza nad rzeką", ((FriendVoteFilmEvent) wall.getAdapter().getItem(2)).filmTitle);

		// Opening the wall is expected to mark the events read. The server stores a nonzero
		// friendEventsReadAt for user 501, the counter drops from 3 to 0 and the title bar badge
		// hides.
		assertTrue(server.byId("users", 501).getLong("friendEventsReadAt") > 0);
		assertEquals(0, Sytanor.getApp().unreadFriendVoteFilmEventsCount);
		assertFalse(home.findViewById(R.id.friendsVotesCounter).isShown());
	}

	@Test
	public void aFriendsVoteGetsACommentAndShowsWhoLikedIt() throws Exception {
		SytanorCommonMenuActivity home = UserScreens.homeLoggedIn("ania", "kino123");
		ListView wall = (ListView) openWall(home).findViewById(R.id.listView);
		View row = UserScreens.withText(wall, "Najlepszy film roku!");
		while (!(row.getParent() instanceof ListView)) {
			row = (View) row.getParent();
		}
		row.findViewById(R.id.commentButton).performClick();
		Activity vote = StandInHost.run(null).get(0);
		assertEquals(VoteFilmFriendActivity.class, vote.getClass());
		assertTrue(texts(vote).containsAll(Arrays.asList("bartek: Dyskusja", "Cisza nad rzeką", "Najlepszy film roku!", "Komentarze (1)")));
		assertEquals("Muszę go zobaczyć!", ((VoteFilmFriendActivity) vote).adapter.getItem(0).comment);

		EditText edit = (EditText) vote.findViewById(R.id.voteFilmFriendCommentEditText);
		// Robolectric's activity keeps its own focus, which a tap on the field would give.
		org.robolectric.Shadows.shadowOf(vote).setCurrentFocus(edit);
		edit.setText("Też tak uważam.");
		vote.findViewById(R.id.voteFilmFriendCommentButton).performClick();
		StandInHost.run(null);
		// The new comment is second in the friend's first film vote, after the one the adapter
		// shows at index 0, and its author is 501, the logged-in user.
		JSONObject comment = server.byId("users", 502).getJSONArray("filmVotes").getJSONObject(0).getJSONArray("comments").getJSONObject(1);
		assertEquals(501, comment.getLong("user"));
		assertEquals("Też tak uważam.", comment.getString("text"));
		assertTrue(texts(vote).contains("Komentarze (2)"));
		assertEquals("Też tak uważam.", ((VoteFilmFriendActivity) vote).adapter.getItem(1).comment);
		// The friend is told of it.
		assertEquals(1, server.byId("users", 502).getInt("unreadNotifications"));

		vote.findViewById(R.id.likesCount).performClick();
		Activity likes = StandInHost.run(null).get(0);
		assertEquals(VoteFilmFriendLikesActivity.class, likes.getClass());
		assertTrue(texts(likes).contains("celina"));
	}
}
