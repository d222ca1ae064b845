/*
 * Opens the upcoming films screen from the home slide menu. It checks the list's texts in order:
 * each premiere day is shown as a header formatted by SimpleDate, followed by that film's title
 * and people. The two dates come from StandInServer.day(3) and day(17), parsed with
 * SimpleDate.fromString. The server is started before the test and stopped after it.
 */
package com.sytanor.android.upcomming;

import static org.junit.Assert.assertEquals;

import android.widget.ListView;

import com.sytanor.android.R;
import com.sytanor.android.StandInHost;
import com.sytanor.android.cinema.Screens;
import com.sytanor.android.data.SimpleDate;

import java.util.Arrays;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class UpcommingFilmsActivityTest {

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
	public void fromTheMenuFilmsStillToComeUnderTheirPremiereDays() throws Exception {
		UpcommingFilmsActivity upcomming = (UpcommingFilmsActivity) Screens.fromMenu(Screens.home(),
				R.id.slideUpcommingFilms);
		ListView list = (ListView) upcomming.findViewById(R.id.listView);
		// The whole list is compared, so any extra, missing or reordered text fails the test.
		assertEquals(Arrays.asList(SimpleDate.fromString(StandInServer.day(3)).toFormatedString(), "Miasto nocą (2026)",
				"Maria Wiśniewska, Anna Nowak", SimpleDate.fromString(StandInServer.day(17)).toFormatedString(),
				"Pierwszy śnieg (2027)", "Piotr Zieliński, Ewa Lewandowska"), StandInHost.shownTexts(list));
	}
}
