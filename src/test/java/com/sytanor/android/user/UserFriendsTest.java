/*
 * Tests the friends features against the server, each test logged in as ania through
 * UserScreens.homeLoggedIn. They cover unfollowing from a friend's page and accepting an
 * invitation from the notifications. They also check that a rejected invitation can no longer be
 * accepted, and the friends' votes and want-to-see lists for a film. Results are checked both in
 * the shown texts and in user 501's record on the server. A new server is started before each test
 * and stopped after it.
 */
package com.sytanor.android.user;

import static com.sytanor.android.cinema.Screens.texts;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.widget.ListView;
import android.widget.ToggleButton;

import com.sytanor.android.R;
import com.sytanor.android.StandInHost;
import com.sytanor.android.cinema.Screens;
import com.sytanor.android.common.SytanorCommonMenuActivity;
import com.sytanor.android.common.activity.NotificationsActivity;
import com.sytanor.android.util.ActivityUtil;

import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class UserFriendsTest {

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
	public void theFriendsListLeadsToAFriendsPageWhereTheUserStopsFollowingThem() throws Exception {
		SytanorCommonMenuActivity home = UserScreens.homeLoggedIn("ania", "kino123");
		Activity friends = Screens.fromMenu(home, R.id.slideFriends);
		assertEquals(UserFriendsActivity.class, friends.getClass());
		// containsAll only checks that these texts appear; order and any other texts are ignored.
		assertTrue(texts(friends).containsAll(Arrays.asList("Bartek Przykładowy", "Zgodność gustu: 90%", "celina")));

		UserScreens.tapRow((ListView) friends.findViewById(R.id.listView), "Bartek Przykładowy");
		// After tapRow, StandInHost.run(null) returns the started friend page as its first
		// activity.
		Activity page = StandInHost.run(null).get(0);
		assertEquals(UserFriendInfoActivity.class, page.getClass());
		ToggleButton follow = (ToggleButton) page.findViewById(R.id.friendFollowButton);
		// The follow toggle starts checked. After one click, the stored follow list is empty, so
		// Bartek was the only user followed.
		assertTrue(follow.isChecked());

		follow.performClick();
		StandInHost.run(null);
		assertEquals("[]", server.byId("users", 501).get("follow").toString());
	}

	@Test
	public void anInvitationFromTheNotificationsIsAcceptedAndOpensTheNewFriendsPage() throws Exception {
		SytanorCommonMenuActivity home = UserScreens.homeLoggedIn("ania", "kino123");
		Activity notifications = Screens.fromMenu(home, R.id.notificationMenu);
		assertEquals(NotificationsActivity.class, notifications.getClass());

		UserScreens.tapRow((ListView) notifications.findViewById(R.id.listView), "Darek Kinowy (darek) zaprasza Cię do grona znajomych.");
		Activity request = StandInHost.run(null).get(0);
		assertEquals(UserFriendRequestActivity.class, request.getClass());
		// The invitation row opens the request screen with the inviter's name and nick.
		assertTrue(texts(request).containsAll(Arrays.asList("Darek Kinowy", "darek", "zaprosił Cię do grona znajomych")));

		request.findViewById(R.id.confirm).performClick();
		List<Activity> next = StandInHost.run(null);
		// Confirming appends user 504 to friends, giving [502,503,504]. It also finishes the
		// request screen and opens the new friend's page.
		assertEquals("[502,503,504]", server.byId("users", 501).get("friends").toString());
		assertTrue(request.isFinishing());
		assertEquals(UserFriendInfoActivity.class, next.get(0).getClass());
		assertTrue(texts(next.get(0)).contains("Darek Kinowy"));
	}

	@Test
	public void aRejectedInvitationIsGoneAndCannotBeAcceptedAfterwards() throws Exception {
		UserScreens.homeLoggedIn("ania", "kino123");
		// The request screen is started straight from an intent for invitation 701 from user 504.
		// The same intent is reused for the second attempt below.
		android.content.Intent intent = new android.content.Intent(org.robolectric.RuntimeEnvironment.getApplication(), UserFriendRequestActivity.class)
				.putExtra("invitationId", 701L).putExtra("com.sytanor.android.extra.USER_ID", 504L).putExtra("nick", "darek");
		Activity request = StandInHost.run(intent).get(0);
		request.findViewById(R.id.notNow).performClick();
		StandInHost.run(null);
		assertTrue(request.isFinishing());
		// Not now removes the invitation from the user's record and finishes the screen.
		assertEquals(0, server.byId("users", 501).getJSONArray("invitations").length());

		request = StandInHost.run(intent).get(0);
		request.findViewById(R.id.confirm).performClick();
		StandInHost.run(null);
		// Confirming the removed invitation leaves the screen open and the friends list at
		// [502,503].
		assertFalse(request.isFinishing());
		assertEquals("[502,503]", server.byId("users", 501).get("friends").toString());
	}

	@Test
	public void aFilmsConnectionsShowTheFriendsVotesAndWhoWantsToSeeIt() throws Exception {
		SytanorCommonMenuActivity home = UserScreens.homeLoggedIn("ania", "kino123");
		// The film page's voting bar opens it.
		ActivityUtil.openUserFriendsFilmConnections(home, 104, "Gwiezdny port");
		Activity connections = StandInHost.run(null).get(0);
		// The screen first shows the friends' votes: one vote, averaging 7.0, from Bartek.
		assertTrue(texts(connections).containsAll(Arrays.asList("Oceny znajomych: 1, średnia: 7.0", "Bartek Przykładowy", "7")));

		// The want-to-see button replaces the shown list, so celina appears and Bartek's vote row
		// is gone.
		connections.findViewById(R.id.friendsWantToSees).performClick();
		StandInHost.run(null);
		assertTrue(texts(connections).contains("celina"));
		assertFalse(texts(connections).contains("Bartek Przykładowy"));
	}
}
