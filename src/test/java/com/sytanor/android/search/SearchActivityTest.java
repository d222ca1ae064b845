/*
 * Drives the search screen under Robolectric against the server that StandInHost.start() brings up
 * before each test and stops after it. The search helper types a query and lets StandInHost.run
 * settle the pending work. It then reads each visible result row as the bracketed list of its
 * shown texts. The tap helper clicks a row and returns the intent the application started next.
 * The first test opens search from the home screen's title bar, checks film, person, channel and
 * cinema rows, and checks where tapping a row leads. The second checks that a query replaced
 * before its answers arrive leaves no stale rows.
 */
package com.sytanor.android.search;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.sytanor.android.R;
import com.sytanor.android.StandInHost;
import com.sytanor.android.cinema.FilmPageActivity;
import com.sytanor.android.cinema.PersonPageActivity;
import com.sytanor.android.cinema.Screens;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class SearchActivityTest {

	/**
	 * Set in start and stopped in stop, so each test gets its own server; JUnit runs stop even
	 * when a test fails midway.
	 */
	private StandInServer server;

	@Before
	public void start() throws Exception {
		server = StandInHost.start();
	}

	@After
	public void stop() {
		server.stop();
	}

	/** Types the query and waits for the results: per row its title, info and kind. */
	static List<String> search(Activity search, String query) throws Exception {
		((EditText) search.findViewById(R.id.searchInput)).setText(query);
		StandInHost.run(null);
		ListView list = (ListView) search.findViewById(R.id.resultsList);
		List<String> rows = new ArrayList<String>();
		// Only the list's child views are read, which are the rows laid out now, not every adapter
		// item.
		for (int i = 0; i < list.getChildCount(); i++) {
			rows.add(StandInHost.shownTexts(list.getChildAt(i)).toString());
		}
		return rows;
	}

	static Intent tap(Activity search, int row) {
		ListView list = (ListView) search.findViewById(R.id.resultsList);
		// performItemClick takes the row view, its position and its id, and the position is passed
		// as the id too. The started intent is then taken from the application's shadow.
		list.performItemClick(list.getChildAt(row), row, row);
		return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
	}

	@Test
	public void fromTheTitleBarLiveSuggestionsOpenTheirFilmOrPerson() throws Exception {
		Activity home = Screens.home();
		home.findViewById(R.id.searchButton).performClick();
		// The search button only starts an intent; running that intent creates the search screen,
		// which is the first activity in the returned list.
		Activity search = StandInHost.run(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()).get(0);

		assertEquals(Arrays.asList("[Anna Nowak, Jan Kowalski, Ewa Lewandowska, Gwiezdny port, Star Harbour (2026)]"),
				search(search, "harbour"));
		Intent film = tap(search, 0);
		assertEquals(FilmPageActivity.class.getName(), film.getComponent().getClassName());
		assertEquals(104, film.getLongExtra("com.sytanor.android.extra.FILM_ID", 0));

		// A person without a known sex or film is listed by name alone.
		List<String> persons = search(search, "nowak");
		// Only the end of the first row is fixed, so its leading texts may vary; the second row
		// has a single text.
		assertTrue(persons.get(0).endsWith(", Gwiezdny port, Anna Nowak]"));
		assertEquals("[Ola Nowakowska]", persons.get(1));
		Intent person = tap(search, 0);
		assertEquals(PersonPageActivity.class.getName(), person.getComponent().getClassName());
		assertEquals(201, person.getLongExtra("com.sytanor.android.extra.PERSON_ID", 0));

		// Channels come from the catalogue the app keeps, cinemas from live search.
		assertEquals(Arrays.asList("[Kanał TV, Polsat]"), search(search, "polsat"));
		assertEquals(Arrays.asList("[Kino, Kino Wisła, pl. Wilsona 2]"), search(search, "wisła"));
	}

	@Test
	public void reportsOfAnEarlierQueryAreDropped() throws Exception {
		Activity search = StandInHost.run(new Intent(RuntimeEnvironment.getApplication(), SearchActivity.class)).get(0);
		EditText input = (EditText) search.findViewById(R.id.searchInput);
		input.setText("gwiezdny");
		// Advancing the main looper's clock by 300 ms gives the first query time to start its
		// searches, and the second text is set before run(null) lets any of them report.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
		// The next query starts before the searches of the first one report.
		input.setText("xyzq");
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
		StandInHost.run(null);

		// A query that matches nothing must end with an empty adapter and the empty view's text,
		// not with the rows that the first query's answers would have added.
		assertEquals(0, ((ListView) search.findViewById(R.id.resultsList)).getCount());
		assertEquals(search.getString(R.string.search_result_empty),
				((TextView) search.findViewById(R.id.empty).findViewById(R.id.text)).getText().toString());
	}
}
