/*
 * Robolectric tests of the recommendations screen, opened from a logged-in home screen. Each test
 * starts its own server and stops it at its end. The first test filters to films, rates the top
 * film twice and marks it wanted. It then checks the server's record for user 501, the app's
 * cached vote and its film-vote counter. The second test turns on the cover-flow preference and
 * checks the film list behind each filter. The helper entry reads one film's row from a user's
 * JSON list on the server.
 */
package com.sytanor.android.user;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.preference.PreferenceManager;
import android.widget.TextView;
import android.widget.ViewSwitcher;

import com.sytanor.android.R;
import com.sytanor.android.StandInHost;
import com.sytanor.android.Sytanor;
import com.sytanor.android.common.SytanorCommonMenuActivity;
import com.sytanor.android.data.flat.UserSession;
import com.sytanor.android.util.ActivityUtil;
import com.sytanor.android.util.UserDataUtil;
import com.sytanor.android.view.RateBar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import org.json.JSONArray;
import org.json.JSONObject;

import standin.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class UserRecommendationsActivityTest {

	@Test
	public void aRecommendedFilmIsRatedAndWantedAndTheVotesCountGrowsOncePerFilm() throws Exception {
		StandInServer server = StandInHost.start();
		SytanorCommonMenuActivity home = UserScreens.homeLoggedIn("ania", "kino123");
		// The menu's and the film page's entry.
		ActivityUtil.openUserRecommendations(home);
		Activity recommendations = StandInHost.run(null).get(0);
		// The screen keeps the last filter; films are the first.
		recommendations.findViewById(R.id.filterFilm).performClick();
		StandInHost.run(null);
		// The films Ania has not rated, best first by her friends' rates: Celina gave it a 7.
		assertEquals("Wakacje z dziadkiem", ((TextView) recommendations.findViewById(R.id.filmTitle)).getText().toString());
		assertEquals(2, Sytanor.getApp().userFilmVotesCount.get());

		RateBar rate = (RateBar) recommendations.findViewById(R.id.recommendationRateBar);
		// The same film is rated twice, 8 and then 6. The server keeps only the later 6, and the
		// counter goes from 2 to 3, not 4, because only one film was voted.
		rate.setRate(8, true);
		StandInHost.run(null);
		rate.setRate(6, true);
		StandInHost.run(null);
		recommendations.findViewById(R.id.wantToSee).performClick();
		StandInHost.run(null);

		JSONObject ania = server.byId("users", 501);
		assertEquals(6, entry(ania, "filmVotes", 103).getInt("rate"));
		assertEquals(3, entry(ania, "wantToSee", 103).getInt("level"));
		assertEquals(6, UserDataUtil.getCurrentUserFilmVote(103).rate);
		assertEquals(3, Sytanor.getApp().userFilmVotesCount.get());
		assertTrue(recommendations.findViewById(R.id.wantToSee).isSelected());

		// A login while the screen is open shows its films again.
		UserSession.broadcastSuccessfulLogin();
		StandInHost.run(null);
		// After the broadcast login the screen loads again, and its switcher must no longer show
		// the progress bar.
		assertNotSame(recommendations.findViewById(R.id.progresBar), ((ViewSwitcher) recommendations.findViewById(R.id.switcher)).getCurrentView());
		server.stop();
	}

	@Test
	public void theCoverFlowGetsTheFilmsOfEachFilter() throws Exception {
		StandInServer server = StandInHost.start();
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
				.putBoolean("display.use.coverflow", true).commit();
		SytanorCommonMenuActivity home = UserScreens.homeLoggedIn("ania", "kino123");
		ActivityUtil.openUserRecommendations(home);
		UserRecommendationsActivity recommendations = (UserRecommendationsActivity) StandInHost.run(null).get(0);
		// The preference is committed before any screen opens, and with it true the screen's
		// useGallery is expected to be false.
		assertEquals(false, recommendations.useGallery);
		assertEquals(4, recommendations.filmList.size());

		recommendations.findViewById(R.id.filterSerial).performClick();
		StandInHost.run(null);
		// The five serials, best rated first.
		assertEquals(5, recommendations.filmList.size());
		assertEquals("Dom na wzgórzu", recommendations.filmList.get(0).title);
		server.stop();
	}

	/** The user's entry in the server's list for the film. */
	private static JSONObject entry(JSONObject user, String list, long filmId) throws Exception {
		JSONArray entries = user.getJSONArray(list);
		// The list is scanned in order and the first entry whose film equals filmId wins. A list
		// without one gives null, so the caller's getInt throws a NullPointerException and fails
		// the test.
		for (int i = 0; i < entries.length(); i++) {
			if (entries.getJSONObject(i).getLong("film") == filmId) {
				return entries.getJSONObject(i);
			}
		}
		return null;
	}
}
