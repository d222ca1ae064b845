/*
 * Logs ania in through UserScreens and follows the notifications from the home counter, through
 * the left menu, to the notifications screen. Opening that screen must show the notification texts
 * and clear both the unread count and the first notification's unread flag on the server. It must
 * also hide the counter on the notifications screen and both counters on the home screen.
 */
package com.sytanor.android.common.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.widget.TextView;

import com.sytanor.android.R;
import com.sytanor.android.StandInHost;
import com.sytanor.android.cinema.Screens;
import com.sytanor.android.common.SytanorCommonMenuActivity;
import com.sytanor.android.user.UserScreens;

import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class NotificationsActivityTest {

	@Test
	public void theNotificationsOpenFromTheMenuWithTheirTextsAndAreMarkedReadOnBothCounters() throws Exception {
		StandInServer server = StandInHost.start();
		SytanorCommonMenuActivity home = UserScreens.homeLoggedIn("ania", "kino123");
		assertEquals("2", ((TextView) home.findViewById(R.id.notificationsCounter)).getText().toString());

		home.toggleMenuLeft();
		StandInHost.run(null);
		assertEquals("2", ((TextView) home.findViewById(R.id.notificationsMenuCounter)).getText().toString());
		home.findViewById(R.id.notificationMenu).performClick();
		Activity notifications = StandInHost.run(null).get(0);
		List<String> texts = Screens.texts(notifications);
		// Newest first; the verbs are chosen by the gender of who did it.
		assertTrue(texts.toString(), texts.containsAll(Arrays.asList("Darek Kinowy (darek) zaprasza Cię do grona znajomych.",
				"Bartek Przykładowy (bartek) polubił Twoją ocenę filmu Cisza nad rzeką.",
				"Bartek Przykładowy (bartek) skomentował Twoją ocenę filmu Cisza nad rzeką.")));

		// These reads go to the server's user 501, taken as ania's record, so a counter that is
		// hidden on screen without the server being told fails here.
		assertEquals(0, server.byId("users", 501).getInt("unreadNotifications"));
		assertEquals(0, server.byId("users", 501).getJSONArray("notifications").getJSONObject(0).getInt("unread"));
		assertFalse(notifications.findViewById(R.id.notificationsCounter).isShown());
		// The home counters are checked by their own visibility flag, so both GONE and INVISIBLE
		// pass.
		assertFalse(home.findViewById(R.id.notificationsCounter).getVisibility() == android.view.View.VISIBLE);
		assertFalse(home.findViewById(R.id.notificationsMenuCounter).getVisibility() == android.view.View.VISIBLE);
		server.stop();
	}
}
