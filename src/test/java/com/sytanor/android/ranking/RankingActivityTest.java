/*
 * Checks the film ranking reached from the menu, its genre filter, and that a row opens its film
 * page. The second test holds the server's getRankingFilms answer until the screen is paused. It
 * then checks that the list fills once the screen is resumed.
 */
package com.sytanor.android.ranking;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.widget.ListView;

import com.sytanor.android.R;
import com.sytanor.android.StandInHost;
import com.sytanor.android.cinema.FilmPageActivity;
import com.sytanor.android.cinema.Screens;
import com.sytanor.android.news.NewsListActivityTest;

import java.util.Arrays;
import java.util.concurrent.CountDownLatch;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import standin.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class RankingActivityTest {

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
	public void fromTheMenuFilmsWithVotesByRateThenOneGenreAndARowOpensItsFilm() throws Exception {
		RankingActivity ranking = (RankingActivity) Screens.fromMenu(Screens.home(), R.id.slideRanking);
		ListView list = (ListView) ranking.findViewById(R.id.listView);
		// The titles are numbered by rank and carry the year in brackets.
		assertEquals(Arrays.asList("1. Gwiezdny port (2026)", "2. Cisza nad rzeką (2024)", "3. Wakacje z dziadkiem (2025)",
				"4. Ostatni pociąg (2025)", "5. Miasto nocą (2026)"), NewsListActivityTest.titles(list, R.id.title));

		// The title bar's button picks a genre of the configuration's main genres.
		ranking.findViewById(R.id.searchButton).performClick();
		AlertDialog genres = (AlertDialog) ShadowDialog.getLatestDialog();
		assertEquals("Kryminał", genres.getListView().getAdapter().getItem(2).toString());
		// Picking the third genre in the dialog, Kryminał, narrows the ranking to two films and
		// renames the title bar.
		shadowOf(genres).clickOnItem(2);
		StandInHost.run(null);
		assertEquals(Arrays.asList("1. Ostatni pociąg (2025)", "2. Miasto nocą (2026)"), NewsListActivityTest.titles(list, R.id.title));
		assertEquals("[Top kryminał]", StandInHost.shownTexts(ranking.findViewById(R.id.barTitle)).toString());

		// The second row, Miasto nocą, is clicked at position and id 1, and the started intent
		// must name FilmPageActivity with film id 105.
		list.performItemClick(list.getChildAt(1), 1, 1);
		Intent film = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(FilmPageActivity.class.getName(), film.getComponent().getClassName());
		assertEquals(105, film.getLongExtra("com.sytanor.android.extra.FILM_ID", 0));
	}

	@Test
	public void aRankingLeftWhileItLoadsLoadsWhenTheScreenComesBack() throws Exception {
		Screens.home();
		// getRankingFilms is held on the latch that hold returns, so the request that setup starts
		// stays open until countDown.
		CountDownLatch held = StandInHost.hold(server, "getRankingFilms");
		ActivityController<RankingActivity> ranking = Robolectric.buildActivity(RankingActivity.class).setup();
		ranking.pause();
		// The answer is released only after pause, so it arrives while the screen is paused, and
		// the first title must show after resume.
		held.countDown();
		StandInHost.run(null);
		ranking.resume();
		StandInHost.run(null);
		assertEquals("1. Gwiezdny port (2026)", NewsListActivityTest.titles((ListView) ranking.get().findViewById(R.id.listView), R.id.title).get(0));
	}
}
