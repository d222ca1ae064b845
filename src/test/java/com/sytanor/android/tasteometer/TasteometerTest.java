/*
 * Exercises the rating flow reached from the home screen's left menu: a start screen, a rating
 * screen that shows one film at a time, and a finished screen. rateUntilDone keeps rating
 * whichever film is shown until the rating screen finishes, and returns the last screen that was
 * then opened. fromMenu clicks a menu entry and polls for the started intent, reporting only its
 * class. The tests cover four cases: a guest whose local votes move to the account she logs in
 * with through Facebook, and a logged-in user who rates the rest. They also cover the film details
 * popup and a vote that fails while the server is down.
 */
package com.sytanor.android.tasteometer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.Gallery;
import android.widget.TextView;

import com.facebook.Session;
import com.facebook.model.GraphUser;
import com.sytanor.android.R;
import com.sytanor.android.StandInHost;
import com.sytanor.android.Sytanor;
import com.sytanor.android.api.ApiMethodCall;
import com.sytanor.android.cinema.Screens;
import com.sytanor.android.data.flat.UserSession;
import com.sytanor.android.settings.CreateAccountActivity;
import com.sytanor.android.user.UserRecommendationsActivity;
import com.sytanor.android.user.UserScreens;
import com.sytanor.android.util.UserDataUtil;
import com.sytanor.android.view.RateBar;

import java.time.Duration;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import standin.AccountCalls;
import standin.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class TasteometerTest {

	private StandInServer server;
	private final Application app = RuntimeEnvironment.getApplication();

	@Before
	public void start() throws Exception {
		server = StandInHost.start();
		Session.setActiveSession(null);
	}

	@After
	public void stop() {
		Session.setTestAccount(null, null);
		server.stop();
	}

	/** Gives each film shown the rate until the rating screen gives way; returns the screen it opened. */
	static Activity rateUntilDone(Activity rating, int rate) throws Exception {
		List<Activity> opened = null;
		// Stops when the rating screen finishes or after 20 rounds, whichever comes first; each
		// round sets the rate and runs the pending work.
		for (int i = 0; i < 20 && !rating.isFinishing(); i++) {
			((RateBar) rating.findViewById(R.id.rateBar)).setRate(rate, true);
			opened = StandInHost.run(null);
		}
		// Only the activities opened in the last round are kept, which is when the finished screen
		// comes up.
		return Screens.last(opened);
	}

	/** The screen that the left menu's entry starts, shown or not. */
	static Class<?> fromMenu(Activity activity, int entry) throws Exception {
		activity.findViewById(R.id.menuButton).performClick();
		StandInHost.run(null);
		assertEquals(View.VISIBLE, activity.findViewById(entry).getVisibility());
		activity.findViewById(entry).performClick();
		Intent started = null;
		// Polls up to 40 times, advancing the main looper 50 ms each time, so about 2 seconds in
		// all. If no intent shows up, started stays null and getComponent throws.
		for (int i = 0; i < 40 && started == null; i++) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
			started = shadowOf(activity.getApplication()).getNextStartedActivity();
		}
		// Loading the class by name lets the caller compare against a class without creating the
		// activity.
		return Class.forName(started.getComponent().getClassName());
	}

	@Test
	public void aGuestRatesEnoughFilmsAndHerVotesMoveToTheAccountSheLogsInWith() throws Exception {
		Activity home = Screens.home();
		Activity start = Screens.fromMenu(home, R.id.slideTasteometer);
		// The start screen's texts are joined by toString and must contain the rating goal.
		assertTrue(Screens.texts(start).toString().contains("Oceń co najmniej 10 filmów"));
		start.findViewById(R.id.startVoting).performClick();
		Activity rating = Screens.last(StandInHost.run(null));
		assertEquals("Cisza nad rzeką", ((TextView) rating.findViewById(R.id.filmTitle)).getText().toString());

		// She wants to see the first film, which moves on to the next one, and rates the 10 others.
		rating.findViewById(R.id.wantToSee).performClick();
		StandInHost.run(null);
		assertEquals("Ostatni pociąg", ((TextView) rating.findViewById(R.id.filmTitle)).getText().toString());
		Activity finished = rateUntilDone(rating, 7);
		assertEquals(TasteometerFinishedActivity.class, finished.getClass());
		assertTrue(Screens.texts(finished).toString().contains("Gratulacje!"));
		// The guest's votes are read from the local database with user id -1; ten votes were cast.
		assertEquals(10, UserDataUtil.getUserFilmVotes(Sytanor.getOrmLiteHelper(), -1L).size());
		finished.findViewById(R.id.tasteometer_button_register).performClick();
		// The register button only starts an intent; the test checks its target without running
		// it.
		assertEquals(CreateAccountActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());

		// Back in the tasteometer later, the votes kept on the phone lead to the finished screen again.
		finished = Screens.fromMenu(home, R.id.slideTasteometer);
		assertEquals(TasteometerFinishedActivity.class, finished.getClass());

		// Bartek's account has no votes yet: logging in with Facebook gives it the guest's votes.
		JSONObject bartek = AccountCalls.user(server, "bartek").put("filmVotes", new JSONArray());
		// This profile has no birthday and answers only the email property.
		Session.setTestAccount("fb-token-bartek", new GraphUser() {
			public String getFirstName() { return "Bartek"; }
			public String getLastName() { return "Przykładowy"; }
			public String getBirthday() { return null; }
			public Object getProperty(String name) { return "email".equals(name) ? "bartek@example.com" : null; }
		});
		finished.findViewById(R.id.fbLoginButton).performClick();
		StandInHost.run(null);

		assertEquals(502, UserSession.getCurrentUserId());
		// The server record now holds the ten moved votes and the want-to-see entry for the first
		// film, and the local guest votes are gone.
		assertEquals(10, bartek.getJSONArray("filmVotes").length());
		assertTrue(bartek.getJSONArray("wantToSee").toString().contains("{\"film\":101,\"level\":3"));
		assertTrue(UserDataUtil.getUserFilmVotes(Sytanor.getOrmLiteHelper(), -1L).isEmpty());
		assertTrue(finished.isFinishing());
		// With votes on the account, the recommendations entry now opens the recommendations
		// screen.
		assertEquals(UserRecommendationsActivity.class, fromMenu(home, R.id.slideRecommendations));
	}

	@Test
	public void aUserLoggedInFromTheStartRatesTheFilmsSheHasNotRatedThenWaitsForRecommendations() throws Exception {
		Activity start = Screens.fromMenu(Screens.home(), R.id.slideTasteometer);
		start.findViewById(R.id.login).performClick();
		UserScreens.logIn(Screens.last(StandInHost.run(null)), "bartek", "film456");
		StandInHost.run(null);
		start.findViewById(R.id.startVoting).performClick();
		Activity rating = Screens.last(StandInHost.run(null));

		// Bartek rated 2 films and wants to see a third: the 8 others make 10 votes.
		Activity finished = rateUntilDone(rating, 6);
		assertEquals(TasteometerFinishedActivity.class, finished.getClass());
		// A logged-in user's finished screen promises recommendations and offers no account
		// creation.
		assertTrue(Screens.texts(finished).toString().contains("Przygotowujemy Twoje rekomendacje. Zajrzyj tu wkrótce."));
		assertFalse(Screens.texts(finished).toString().contains("Załóż konto"));
		assertEquals(10, AccountCalls.user(server, "bartek").getJSONArray("filmVotes").length());
		assertEquals(UserRecommendationsActivity.class, fromMenu(finished, R.id.slideRecommendations));
	}

	@Test
	public void tappingTheShownFilmShowsItsDetails() throws Exception {
		Activity start = Screens.fromMenu(Screens.home(), R.id.slideTasteometer);
		start.findViewById(R.id.startVoting).performClick();
		Activity rating = Screens.last(StandInHost.run(null));
		Gallery gallery = (Gallery) rating.findViewById(R.id.gallery);
		// Clicking the gallery's selected item opens a dialog, whose texts are read from the
		// dialog window's decor view.
		gallery.performItemClick(gallery.getSelectedView(), 0, gallery.getSelectedItemId());
		StandInHost.run(null);

		String popup = StandInHost.shownTexts(ShadowDialog.getLatestDialog().getWindow().getDecorView()).toString();
		assertEquals("[Cisza nad rzeką, Cisza nad rzeką (2024), Dramat, Reżyseria: Piotr Zieliński, Obsada: Anna Nowak, Jan Kowalski, "
				+ server.byId("films", 101).getString("description") + "]", popup);
	}

	@Test
	public void aUserWithVotesGoesStraightToRatingAndAVoteThatFailsIsTakenBack() throws Exception {
		UserScreens.logIn("ania", "kino123");
		Activity rating = Screens.fromMenu(Screens.home(), R.id.slideTasteometer);
		assertEquals(TasteometerRatingActivity.class, rating.getClass());

		// Stopping the server makes the vote's request fail to send.
		server.stop();
		RateBar rateBar = (RateBar) rating.findViewById(R.id.rateBar);
		rateBar.setRate(8, true);
		StandInHost.run(null);
		// The failed vote is undone on the rate bar, and a toast shows the failure status.
		assertEquals(0, rateBar.getRate());
		assertTrue(ShadowToast.showedToast("Voting failed... (status:" + ApiMethodCall.STATUS_FAILURE_REQUEST_SEND + ")"));
	}
}
