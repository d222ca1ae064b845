/*
 * Checks the seances screens in the Polish locale, each test against a fresh server from
 * StandInHost. The film test opens a film's seances the way the film page does. It checks that the
 * city passed in is shown and that picking a day lists cinemas with their hours. The cinema test
 * reaches a cinema's seances from the cinema home and checks that previews come under their own
 * heading, before the other seances. It also checks that a premiere is stored as one in the local
 * database and that the favourite switch adds the cinema on the server.
 */
package com.sytanor.android.cinema;

import static com.sytanor.android.cinema.CinemaHomeActivityTest.next;
import static com.sytanor.android.cinema.CinemaListActivityTest.homeOfAnia;
import static com.sytanor.android.cinema.Screens.home;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.widget.TextView;

import com.sytanor.android.R;
import com.sytanor.android.StandInHost;
import com.sytanor.android.Sytanor;
import com.sytanor.android.api.activity.ApiClientActivity;
import com.sytanor.android.api.methods.get.GetRepertoireByCinema;
import com.sytanor.android.cinema.view.DaySelect;
import com.sytanor.android.data.SimpleDate;
import com.sytanor.android.data.db.Repertoire;
import com.sytanor.android.userlocation.UserLocationManager;
import com.sytanor.android.util.ActivityUtil;

import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import standin.StandInServer;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "pl-rPL-w400dp-h1400dp")
public class SeancesActivitiesTest {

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
	public void filmSeancesOpenInTheCityThatTheFilmPagePassesOnTheDaysTheFilmIsShown() throws Exception {
		Activity home = home();
		// The location is set to city id 1 while the seances are opened for id 3, so a shown
		// Gdańsk must come from the passed city.
		UserLocationManager.getInstance().setLocation(1);
		// As the film page opens them, for Gdańsk, where the film runs from the day after tomorrow.
		ActivityUtil.openRepertoireByFilm(home, 3, 103, SimpleDate.now());
		Activity seances = next();
		List<String> texts = StandInHost.shownTexts(seances.getWindow().getDecorView());
		assertTrue(texts.toString(), texts.contains("Seanse: Wakacje z dziadkiem") && texts.contains("Gdańsk"));

		// The day picker is taken as the list's fifth child, index 4; getChildAt returns only rows
		// that are laid out, so this depends on the screen height in the Config qualifiers.
		DaySelect days = (DaySelect) ((android.widget.ListView) seances.findViewById(R.id.listView)).getChildAt(4);
		assertEquals(3, days.getLength());
		days.selectIndex(0, true);
		StandInHost.run(null);
		texts = StandInHost.shownTexts(seances.getWindow().getDecorView());
		assertTrue(texts.toString(), texts.contains("Kino Neptun") && texts.contains("12:00, 16:15"));
	}

	@Test
	public void cinemaSeancesFromCinemaHomeShowPreviewsApartAndTheFavouriteSwitchSavesTheCinema() throws Exception {
		homeOfAnia();
		Activity home = home();
		UserLocationManager.getInstance().setLocation(1, 12);
		home.findViewById(R.id.repertuarLayout).performClick();
		next().findViewById(R.id.locationText).performClick();
		Activity seances = next();
		List<String> texts = StandInHost.shownTexts(seances.getWindow().getDecorView());
		assertTrue(texts.toString(), texts.indexOf("Pokazy przedpremierowe") < texts.indexOf("Miasto nocą (2026)")
				&& texts.indexOf("Miasto nocą (2026)") < texts.indexOf("Pozostałe seanse"));

		// Miasto nocą's premiere day in this cinema is stored as a premiere, as the city's repertoire stores it.
		SimpleDate premiereDay = SimpleDate.fromString(StandInServer.day(3));
		GetRepertoireByCinema premiere = new GetRepertoireByCinema(12, premiereDay);
		((ApiClientActivity) seances).getApiServiceConnection().sendMethodsGet(premiere);
		StandInHost.awaitFinished(premiere);
		// queryForFirst returns null when no row matches, so a premiere that was not stored fails
		// here with a NullPointerException rather than a plain assertion.
		assertTrue(Sytanor.getOrmLiteHelper().getDao(Repertoire.class).queryBuilder().where().eq("cinemaId", 12L).and()
				.eq("filmId", 105L).and().eq("day", premiereDay.asInteger()).queryForFirst().isPremiere);

		seances.findViewById(R.id.favouriteButton).performClick();
		StandInHost.run(null);
		// The string comparison also checks the order: cinema 12 is appended after the 11 already
		// on the list.
		assertEquals("[11,12]", server.byId("users", 501).getJSONArray("favouriteCinemas").toString());
	}
}
