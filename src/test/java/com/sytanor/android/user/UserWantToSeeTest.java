/*
 * Robolectric tests of want-to-see lists, each with a server run from @Before to @After. The first
 * test opens the user's own list from the side menu and checks that the in-cinemas and coming-soon
 * filters each keep only their kind of film. It also checks that a film marked from its page shows
 * when the list is opened again. The second test checks that a friend's list loads when opened
 * from their page. It also checks that the list still loads when the screen is stopped while its
 * request is held.
 */
package com.sytanor.android.user;

import static com.sytanor.android.cinema.Screens.texts;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;

import com.sytanor.android.R;
import com.sytanor.android.StandInHost;
import com.sytanor.android.cinema.Screens;
import com.sytanor.android.common.SytanorCommonMenuActivity;

import java.util.Arrays;
import java.util.concurrent.CountDownLatch;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import standin.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class UserWantToSeeTest {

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
	public void theListOpensFromTheMenuAndItsFiltersAskTheServerForTheirKind() throws Exception {
		SytanorCommonMenuActivity home = UserScreens.homeLoggedIn("ania", "kino123");
		Activity list = Screens.fromMenu(home, R.id.slideWantToSee);
		assertEquals(UserWantToSeeSummaryActivity.class, list.getClass());
		assertTrue(texts(list).containsAll(Arrays.asList("Gwiezdny port (2026)", "Pierwszy śnieg (2027)", "1 znajomych chce zobaczyć")));

		// Only Gwiezdny port is shown in cinemas.
		list.findViewById(R.id.hotFilterButton).performClick();
		StandInHost.run(null);
		assertTrue(texts(list).contains("Gwiezdny port (2026)"));
		assertFalse(texts(list).contains("Pierwszy śnieg (2027)"));

		// Only Pierwszy śnieg is still to come.
		list.findViewById(R.id.soonFilterButton).performClick();
		StandInHost.run(null);
		assertFalse(texts(list).contains("Gwiezdny port (2026)"));
		assertTrue(texts(list).contains("Pierwszy śnieg (2027)"));

		// A film added from its page is on the list when it is opened again.
		Screens.tap(Screens.tap(home, "Miasto nocą"), "Chcę zobaczyć");
		assertTrue(texts(Screens.fromMenu(home, R.id.slideWantToSee)).contains("Miasto nocą (2026)"));
	}

	@Test
	public void aFriendsListOpensFromTheirPage() throws Exception {
		SytanorCommonMenuActivity home = UserScreens.homeLoggedIn("ania", "kino123");
		// Left while it loads and shown again, the list loads.
		CountDownLatch held = StandInHost.hold(server, "getUserFilmWantToSee");
		ActivityController<UserFriendWantToSeesSummaryActivity> left = Robolectric.buildActivity(UserFriendWantToSeesSummaryActivity.class,
				new Intent(home, UserFriendWantToSeesSummaryActivity.class).putExtra("com.sytanor.android.extra.USER_ID", 502L)).setup();
		left.pause().stop();
		held.countDown();
		StandInHost.run(null);
		left.restart().resume();
		StandInHost.run(null);
		assertTrue(texts(left.get()).contains("Miasto nocą"));

		com.sytanor.android.util.ActivityUtil.openUserFriendInfoActivity(home, 502, false);
		Activity page = StandInHost.run(null).get(0);
		page.findViewById(R.id.wantToSees).performClick();
		Activity list = StandInHost.run(null).get(0);

		assertEquals(UserFriendWantToSeesSummaryActivity.class, list.getClass());
		assertTrue(texts(list).containsAll(Arrays.asList("Chce zobaczyć: Bartek Przykładowy", "Miasto nocą", "Bardzo chcę zobaczyć")));
	}
}
