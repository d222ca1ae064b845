/*
 * One test runs the favourite-channels path. It logs in as ania and fetches her favourite
 * channels, then opens My channels from the slide menu, edits the favourites and saves them. It
 * then checks both the user record on the server and the My channels screen that was already open.
 * Rows are found by their text with TvTabsActivityTest.rowOf.
 */
package com.sytanor.android.tv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;

import com.sytanor.android.R;
import com.sytanor.android.StandInHost;
import com.sytanor.android.api.activity.ApiClientActivity;
import com.sytanor.android.cinema.Screens;
import com.sytanor.android.common.SytanorCommonMenuActivity;
import com.sytanor.android.api.methods.get.GetUserFavoriteTvChannels;
import com.sytanor.android.api.methods.post.Login;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class MyTvChannelsActivityTest {

	@Test
	public void theEditedFavouriteChannelsReachTheServerAndMyChannels() throws Exception {
		StandInServer server = StandInHost.start();
		Application app = RuntimeEnvironment.getApplication();
		ApiClientActivity home = (ApiClientActivity) Screens.home();
		Login login = new Login("ania", "kino123", false);
		home.getApiServiceConnection().sendMethodsPost(login);
		// Each call is awaited before the next is sent, so the favourites are fetched as the
		// logged-in user.
		StandInHost.awaitFinished(login);
		GetUserFavoriteTvChannels favourites = new GetUserFavoriteTvChannels();
		home.getApiServiceConnection().sendMethodsGet(favourites);
		StandInHost.awaitFinished(favourites);

		((SytanorCommonMenuActivity) home).openMenu();
		// run(null) follows openMenu before the menu fragment's view is read.
		StandInHost.run(null);
		((SytanorCommonMenuActivity) home).getMenuFragment().getView().findViewById(R.id.slideFavoriteTV).performClick();
		Activity my = StandInHost.run(shadowOf(app).getNextStartedActivity()).get(0);
		// shownTexts is compared as a whole list, so order and count both matter. The header's
		// count of 2 matches the two channels below it.
		assertEquals(Arrays.asList("Moje kanały (2)", "TVP 1", "Kino Polska", "Edytuj ulubione kanały"),
				StandInHost.shownTexts(my.getWindow().getDecorView()));

		TvTabsActivityTest.rowOf(my, "Edytuj ulubione kanały").performClick();
		Activity edit = StandInHost.run(shadowOf(app).getNextStartedActivity()).get(0);
		// Polsat is clicked on and TVP 1 off, so the count stays at 2 while the channels change.
		TvTabsActivityTest.rowOf(edit, "Polsat").performClick();
		TvTabsActivityTest.rowOf(edit, "TVP 1").performClick();
		edit.findViewById(R.id.saveButton).performClick();
		StandInHost.run(null);

		assertTrue(edit.isFinishing());
		// The stored ids are compared as a JSON string, so their order is part of the check.
		assertEquals("[303,302]", server.byId("users", 501).getJSONArray("favouriteChannels").toString());
		// The My channels activity opened earlier shows the new list without being started again.
		assertEquals(Arrays.asList("Moje kanały (2)", "Polsat", "Kino Polska", "Edytuj ulubione kanały"),
				StandInHost.shownTexts(my.getWindow().getDecorView()));
		server.stop();
	}
}
