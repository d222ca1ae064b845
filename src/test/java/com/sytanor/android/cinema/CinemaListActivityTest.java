/*
 * Picks a city and a cinema from list screens and keeps favourite cinemas, reading each list
 * through rows and position. rows turns each adapter item into text: a CinemaListItem by getName,
 * anything else by String.valueOf, so headers appear as their text and null items as "null".
 * position is the index of such a row and is used for clicks. Favourites kept after a login are
 * checked on the server's user 501; anonymous ones are checked in the list. next comes from
 * CinemaHomeActivityTest, and home comes from Screens.
 */
package com.sytanor.android.cinema;

import static com.sytanor.android.cinema.CinemaHomeActivityTest.next;
import static com.sytanor.android.cinema.Screens.home;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.sytanor.android.R;
import com.sytanor.android.StandInHost;
import com.sytanor.android.cinema.list.CinemaListItem;
import com.sytanor.android.userlocation.UserLocationManager;
import com.sytanor.android.util.ActivityUtil;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import standin.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class CinemaListActivityTest {

	private StandInServer server;

	@Before
	public void setUp() throws Exception {
		server = StandInHost.start();
	}

	@After
	public void tearDown() {
		server.stop();
	}

	/** The rows of a list: section headers as they are, cinemas and cities by name. */
	static List<String> rows(Activity activity, int listId) {
		List<String> rows = new ArrayList<String>();
		ListAdapter adapter = ((ListView) activity.findViewById(listId)).getAdapter();
		for (int i = 0; i < adapter.getCount(); i++) {
			Object item = adapter.getItem(i);
			// A null item gives the text "null", which is why the expected lists end in "null"
			// rows.
			rows.add(item instanceof CinemaListItem ? ((CinemaListItem) item).getName() : String.valueOf(item));
		}
		return rows;
	}

	static int position(Activity activity, int listId, String row) {
		return rows(activity, listId).indexOf(row);
	}

	/** Logs in as ania, whose favourite is Kino Pod Lipami, and starts the app again, which loads her data. */
	static Activity homeOfAnia() throws Exception {
		// The first home starts the app before the login; the second start comes after it.
		home();
		Screens.login("ania", "kino123");
		return home();
	}

	@Test
	public void userPicksACityAndThenACinemaFromTheListWithItsSectionsAndFilter() throws Exception {
		ActivityUtil.openCityList(home());
		Activity cities = next();
		ListView cityList = cities.findViewById(R.id.listView);
		// Position 5 of the city list, headers counted, is Warszawa, which cinema home then shows.
		cityList.performItemClick(null, 5, 0);
		Activity cinemaHome = next();
		assertEquals("Warszawa", ((TextView) cinemaHome.findViewById(R.id.locationText)).getText().toString());

		cinemaHome.findViewById(R.id.locationArrow).performClick();
		Activity cinemas = next();
		// The list has the section "Kina w mieście" with a "Warszawa" row and its cinemas, then
		// "Najbliższe kina" with the nearby ones, then two null items.
		assertEquals(Arrays.asList("Kina w mieście", "Warszawa", "Kino Pod Lipami", "Kino Wisła", "Najbliższe kina",
				"Kino Pod Baranami", "Kino Neptun", "null", "null"), rows(cinemas, R.id.cinemaList));
		((EditText) cinemas.findViewById(R.id.searchText)).setText("pod");
		// Advancing the main looper 3 seconds lets delayed work from the search text run; the
		// sleep and the second idle give work off the main thread time to post its result and then
		// run it.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
		Thread.sleep(300);
		shadowOf(Looper.getMainLooper()).idle();
		// Filtering by "pod" drops the "Warszawa" row and the cinemas without "pod" in their
		// names, and keeps the headers.
		assertEquals(Arrays.asList("Kina w mieście", "Kino Pod Lipami", "Najbliższe kina", "Kino Pod Baranami", "null", "null"),
				rows(cinemas, R.id.cinemaList));

		ListView cinemaList = cinemas.findViewById(R.id.cinemaList);
		// After filtering, index 3 is "Kino Pod Baranami" (0 header, 1 Kino Pod Lipami, 2 header),
		// and choosing it makes cinema home show that cinema.
		cinemaList.performItemClick(null, 3, 0);
		assertEquals("Kino Pod Baranami", ((TextView) next().findViewById(R.id.locationText)).getText().toString());
	}

	@Test
	public void favouriteAddedFromTheListShowsOnTheFavouritesScreenAndItsEditScreenRemovesIt() throws Exception {
		Activity home = homeOfAnia();
		UserLocationManager.getInstance().setLocation(1);
		ActivityUtil.openCinemaList(home);
		Activity cinemas = next();
		ListView list = cinemas.findViewById(R.id.cinemaList);
		// A long press on Kino Neptun opens a dialog whose item 1 adds it to favourites; the
		// server's list for user 501 grows from 11 to [11,31].
		list.getOnItemLongClickListener().onItemLongClick(list, null, position(cinemas, R.id.cinemaList, "Kino Neptun"), 0);
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
		StandInHost.run(null);
		assertEquals("[11,31]", server.byId("users", 501).getJSONArray("favouriteCinemas").toString());

		ActivityUtil.openUserFavouriteCinemas(home);
		Activity favourites = next();
		assertEquals(Arrays.asList("Kino Pod Lipami", "Kino Neptun", "null"), rows(favourites, R.id.cinemaList));

		ActivityUtil.openEditUserFavouriteCinemas(favourites);
		Activity edit = next();
		ListView editList = edit.findViewById(R.id.cinemaList);
		int row = position(edit, R.id.cinemaList, "Kino Pod Lipami");
		// The click passes a row view from the adapter's getView for that row, and choosing Kino
		// Pod Lipami takes it out; save then sends the change, leaving [31] on the server.
		editList.performItemClick(editList.getAdapter().getView(row, null, editList), row, 0);
		edit.findViewById(R.id.saveButton).performClick();
		StandInHost.run(null);
		assertTrue(edit.isFinishing());
		assertEquals("[31]", server.byId("users", 501).getJSONArray("favouriteCinemas").toString());
	}

	@Test
	public void anonymousFavouritesStayOnTheDevice() throws Exception {
		Activity home = home();
		UserLocationManager.getInstance().setLocation(1);
		ActivityUtil.openCinemaList(home);
		Activity cinemas = next();
		ListView list = cinemas.findViewById(R.id.cinemaList);
		// Without a login, the same long press and dialog item put Kino Wisła under an "Ulubione
		// kina" header at the top of the list.
		list.getOnItemLongClickListener().onItemLongClick(list, null, position(cinemas, R.id.cinemaList, "Kino Wisła"), 0);
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
		StandInHost.run(null);

		assertEquals(Arrays.asList("Ulubione kina", "Kino Wisła"), rows(cinemas, R.id.cinemaList).subList(0, 2));
	}
}
