/*
 * Opens film pages from tiles on the home screen with Screens.tap and checks what they show and
 * open: info and cast, description, review and roles, the gallery, rating and want-to-see, and the
 * compatibility percentages from UserCompatibilityPercentLoader. Screens.tap with a title or label
 * returns the screen reached, and Screens.texts lists a screen's texts. Each test runs against a
 * StandInServer; votes are read back from user 501 through vote.
 */
package com.sytanor.android.cinema;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.widget.EditText;

import com.sytanor.android.R;
import com.sytanor.android.StandInHost;
import com.sytanor.android.Sytanor;
import com.sytanor.android.common.FilmEnlargedGalleryActivity;
import com.sytanor.android.data.db.UserFilmWantToSee;
import com.sytanor.android.data.db.cache.CacheHintUserFilmWantToSee;
import com.sytanor.android.view.RateWidget;

import java.util.List;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import standin.StandInServer;

/** A tall screen, so that the lists lay out all their rows. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w400dp-h2400dp")
public class FilmPageActivityTest {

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
	public void filmTileOnHomeOpensThePageWithInfoCastBroadcastsAndTaste() throws Exception {
		Screens.login("ania", "kino123");
		Activity page = Screens.tap(Screens.home(), "Gwiezdny port");

		assertEquals(FilmPageActivity.class, page.getClass());
		List<String> texts = Screens.texts(page);
		assertTrue(texts.contains("Gwiezdny port (2026)"));
		assertTrue(texts.contains("Tytuł oryginalny: Star Harbour"));
		// isShown is true only if the view and all its parents are visible, so the recommendation
		// mark is really on screen.
		assertTrue(page.findViewById(R.id.filmRecommended).isShown());
		assertTrue(texts.contains("Kapitan Reyes"));
		assertTrue(texts.contains("Najbliższe emisje w TV"));
		// Ania's taste for a sci-fi adventure: her 6 for the action thriller that shares a genre.
		assertTrue(texts.contains("60% w Twoim guście"));
	}

	@Test
	public void descriptionReviewAndCastOpenFromTheFilmPage() throws Exception {
		Activity page = Screens.tap(Screens.home(), "Cisza nad rzeką");

		// The description is compared with film 101's text on the server, so the page must show
		// that text unchanged.
		assertTrue(Screens.texts(Screens.tap(page, "Opis")).contains(server.byId("films", 101).getString("description")));
		assertTrue(Screens.texts(Screens.tap(page, "Recenzja")).contains("Rzeka pamięci"));
		Activity roles = Screens.tap(page, "Wszyscy twórcy");
		// The roles screen labels each group with its count, here two actors.
		assertTrue(Screens.texts(roles).contains("aktorzy (2)"));
		Activity actors = Screens.tap(roles, "aktorzy (2)");
		assertEquals(FilmRoleInfoActivity.class, actors.getClass());
		assertTrue(Screens.texts(actors).contains("Jan Kowalski"));
	}

	@Test
	public void galleryShowsTheFilmsImagesAndEnlargesOne() throws Exception {
		FilmPageActivity page = (FilmPageActivity) Screens.tap(Screens.home(), "Gwiezdny port");
		// The gallery is opened through the page's topUnit, and the activity it started is run
		// next.
		page.topUnit.vFilmGallery.performClick();
		Activity gallery = StandInHost.run(shadowOf(page.getApplication()).getNextStartedActivity()).get(0);
		FilmGalleryActivity films = (FilmGalleryActivity) gallery;

		// The film has three images; enlarging index 2, the last of them, opens
		// FilmEnlargedGalleryActivity.
		assertEquals(3, films.getAdapter().getCount());
		films.enlargeImageAt(2);
		Activity enlarged = StandInHost.run(shadowOf(page.getApplication()).getNextStartedActivity()).get(0);
		assertEquals(FilmEnlargedGalleryActivity.class, enlarged.getClass());
	}

	@Test
	public void ratingAndWantToSeeAreSentAndWantToSeeComesBackAfterAReinstall() throws Exception {
		Screens.login("ania", "kino123");
		FilmPageActivity page = (FilmPageActivity) Screens.tap(Screens.home(), "Wakacje z dziadkiem");
		page.filmVotingBar.vRate.performClick();
		Activity voting = StandInHost.run(shadowOf(page.getApplication()).getNextStartedActivity()).get(0);
		((RateWidget) voting.findViewById(R.id.rateWidget)).setRate(9);
		((EditText) voting.findViewById(R.id.commentText)).setText("Wzruszające.");
		// Saving with rate 9 and the comment sends the vote; run lets it reach the server before
		// vote reads film 103.
		voting.findViewById(R.id.titleBarSaveButton).performClick();
		StandInHost.run(null);
		assertEquals(9, vote(103, "filmVotes").getInt("rate"));
		assertEquals("Wzruszające.", vote(103, "filmVotes").getString("comment"));

		page = (FilmPageActivity) Screens.tap(Screens.home(), "Miasto nocą");
		// Tapping "Chcę zobaczyć" stores the film on the server with level 3.
		Screens.tap(page, "Chcę zobaczyć");
		assertEquals(3, vote(105, "wantToSee").getInt("level"));

		// Another install: no local list, so the app's start loads it from the server.
		Sytanor.getOrmLiteHelper().getDao(UserFilmWantToSee.class).deleteBuilder().delete();
		Sytanor.getOrmLiteHelper().getDao(CacheHintUserFilmWantToSee.class).deleteBuilder().delete();
		page = (FilmPageActivity) Screens.tap(Screens.home(), "Miasto nocą");
		assertTrue(page.filmVotingBar.vWant.isSelected());
	}

	@Test
	public void compatibilityOfAFilmInCinemasComesFromTheRecommendationsFile() throws Exception {
		Screens.login("ania", "kino123");
		Screens.home();

		// Ania rated Ostatni pociąg 6; Kino Pod Lipami shows it.
		assertEquals(Integer.valueOf(60), UserCompatibilityPercentLoader.getInstance().getCompatibility(102,
				UserCompatibilityPercentLoader.Precedence.CINEMA));
		// Dom na wzgórzu is only on TV, so the cinemas' file leaves it out.
		assertEquals(null, UserCompatibilityPercentLoader.getInstance().getCompatibility(107,
				UserCompatibilityPercentLoader.Precedence.CINEMA));
	}

	/**
	 * Scans user 501's array on the server for the first entry whose "film" equals filmId; the
	 * result is null when none matches, so getInt on it then throws NullPointerException.
	 */
	private JSONObject vote(long filmId, String list) throws Exception {
		for (int i = 0; i < server.byId("users", 501).getJSONArray(list).length(); i++) {
			JSONObject vote = server.byId("users", 501).getJSONArray(list).getJSONObject(i);
			if (vote.getLong("film") == filmId) {
				return vote;
			}
		}
		return null;
	}
}
