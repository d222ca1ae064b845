/*
 * Robolectric tests of the side menus on the home screen, with nobody logged in. They check the
 * screen each left-menu entry opens and the one entry that only closes the menu on its own screen.
 * They also check the title bar's friends-votes button, which opens and closes the right menu with
 * the wall fragment. started taps an entry and reports which activity, if any, that tap started.
 */
package com.sytanor.android.view.menu;

import static com.sytanor.android.cinema.Screens.idle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import com.sytanor.android.HomeActivity;
import com.sytanor.android.R;
import com.sytanor.android.StandInHost;
import com.sytanor.android.cinema.Screens;
import com.sytanor.android.common.AppInfoActivity;
import com.sytanor.android.common.SytanorCommonMenuActivity;
import com.sytanor.android.news.NewsListActivity;
import com.sytanor.android.ranking.RankingActivity;
import com.sytanor.android.search.SearchActivity;
import com.sytanor.android.settings.CreateAccountActivity;
import com.sytanor.android.settings.LoginActivity;
import com.sytanor.android.upcomming.UpcommingFilmsActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class UserMenuFragmentTest {

	private StandInServer server;

	@Before
	public void start() throws Exception {
		server = StandInHost.start();
	}

	@After
	public void stop() {
		server.stop();
	}

	/** Taps the entry in the open menu and returns the class of the screen it starts, or null. */
	static Class<?> started(Activity activity, int entry) throws Exception {
		activity.findViewById(entry).performClick();
		idle(400);
		// Robolectric's getNextStartedActivity consumes the intent it returns, so a later call
		// does not see it again. A tap that started nothing gives null.
		Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		return intent == null ? null : Class.forName(intent.getComponent().getClassName());
	}

	@Test
	public void entriesOpenTheirScreensAndTheShownOneOnlyClosesTheMenu() throws Exception {
		SytanorCommonMenuActivity home = (SytanorCommonMenuActivity) Screens.home();
		home.findViewById(R.id.menuButton).performClick();
		idle(1000);
		assertTrue(home.isMenuOpen());
		assertEquals(NewsListActivity.class, started(home, R.id.slideNews));
		assertEquals(RankingActivity.class, started(home, R.id.slideRanking));
		assertEquals(UpcommingFilmsActivity.class, started(home, R.id.slideUpcommingFilms));
		assertEquals(SearchActivity.class, started(home, R.id.searchText));
		assertEquals(AppInfoActivity.class, started(home, R.id.slideAbout));
		// Without a login, the login entry opens account creation rather than LoginActivity.
		assertEquals(CreateAccountActivity.class, started(home, R.id.slideLogin));
		// Notifications need a login first.
		assertEquals(LoginActivity.class, started(home, R.id.notificationMenu));
		// Home is already the shown screen, so its entry starts no activity and started returns
		// null.
		assertNull(started(home, R.id.slideHome));

		// On the screen that an entry opens, the entry only closes the menu.
		SytanorCommonMenuActivity news = (SytanorCommonMenuActivity) StandInHost.run(new Intent(home, NewsListActivity.class)).get(0);
		news.toggleMenuLeft();
		idle(1000);
		// On the news screen the menu is opened with toggleMenuLeft. Tapping its own entry must
		// start nothing and leave the menu closed after the wait.
		assertNull(started(news, R.id.slideNews));
		idle(1000);
		assertTrue(!news.isMenuOpen());
	}

	@Test
	public void theFriendsVotesButtonTogglesTheRightMenu() throws Exception {
		SytanorCommonMenuActivity home = (SytanorCommonMenuActivity) Screens.home();
		home.findViewById(R.id.friendsVotesButton).performClick();
		idle(1000);
		assertTrue(home.isMenuOpen());
		assertNotNull(home.getSupportFragmentManager().findFragmentByTag("com.sytanor.android.view.menu.wall"));
		home.findViewById(R.id.friendsVotesButton).performClick();
		idle(1000);
		assertTrue(!home.isMenuOpen());
	}
}
