/*
 * Tests the TV tabs screen. It is opened from the home TV box; picking a channel shows that
 * channel's day, a programme row opens its film page, and the recommendations tab lists the
 * recommended seances. A second test checks that the selected tab survives recreation. rowOf is
 * package-visible and also used by the other TV tests. It searches the window's view tree
 * depth-first for a TextView with exactly the given text, then climbs to the nearest ancestor with
 * a click listener.
 */
package com.sytanor.android.tv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.sytanor.android.R;
import com.sytanor.android.StandInHost;
import com.sytanor.android.cinema.FilmPageActivity;

import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import standin.StandInServer;

@RunWith(RobolectricTestRunner.class)
// Tall enough for a whole day, which the list would otherwise scroll to the programme on air.
@Config(qualifiers = "w400dp-h1400dp")
public class TvTabsActivityTest {

	@Test
	public void fromHomeTheTvBoxShowsAChannelsDayAndTheRecommendations() throws Exception {
		StandInServer server = StandInHost.start();
		Application app = RuntimeEnvironment.getApplication();
		List<Activity> started = StandInHost.launch();
		// The last activity started at launch is home, and its TV box starts the tabs screen.
		started.get(started.size() - 1).findViewById(R.id.tvLayout).performClick();
		TvTabsActivity tabs = (TvTabsActivity) StandInHost.run(shadowOf(app).getNextStartedActivity()).get(0);

		tabs.findViewById(R.id.tvChannels).performClick();
		StandInHost.run(null);
		rowOf(tabs, "TVP 1").performClick();
		StandInHost.run(null);
		// The channel's texts are collected from the tab's fragment container alone. The window's
		// first text is the screen title.
		List<String> channel = StandInHost.shownTexts(tabs.findViewById(R.id.tabTarget));
		assertEquals("TV TVP 1", StandInHost.shownTexts(tabs.getWindow().getDecorView()).get(0));
		assertTrue(channel.containsAll(Arrays.asList("6:00", "Wiadomości poranne", "20:15", "Cisza nad rzeką (2024)",
				"22:30", "Magazyn sportowy")));
		rowOf(tabs, "Cisza nad rzeką (2024)").performClick();
		// Clicking the programme row starts FilmPageActivity with the film id 101 as an extra.
		Intent film = shadowOf(app).getNextStartedActivity();
		assertEquals(FilmPageActivity.class.getName(), film.getComponent().getClassName());
		assertEquals(101L, film.getLongExtra("com.sytanor.android.extra.FILM_ID", 0));

		tabs.findViewById(R.id.tvRecommendations).performClick();
		StandInHost.run(null);
		assertTrue(StandInHost.shownTexts(tabs.findViewById(R.id.tabTarget)).containsAll(Arrays.asList(
				"Wakacje z dziadkiem (2025)", "16:00 Polsat", "Cisza nad rzeką (2024)", "20:15 TVP 1", "Miasto nocą (2026)")));
		server.stop();
	}

	@Test
	public void aRecreatedScreenKeepsItsTab() throws Exception {
		StandInServer server = StandInHost.start();
		// The activity is built with no intent and taken through setup.
		ActivityController<TvTabsActivity> controller = Robolectric.buildActivity(TvTabsActivity.class).setup();
		controller.get().findViewById(R.id.tvRecommendations).performClick();
		StandInHost.run(null);
		// After recreate, both the tab's selected state and the fragment in tabTarget are checked
		// on the new instance.
		controller.recreate();
		StandInHost.run(null);
		assertTrue(controller.get().findViewById(R.id.tvRecommendations).isSelected());
		assertTrue(controller.get().getSupportFragmentManager().findFragmentById(R.id.tabTarget) instanceof TvSeanceRecommendationsFragment);
		server.stop();
	}

	/** The clickable row that shows the text. */
	static View rowOf(Activity activity, String text) {
		// The search starts at the decor view, so any view in the activity's window can match.
		return find(activity.getWindow().getDecorView(), text);
	}

	private static View find(View view, String text) {
		// A TextView matches only if its whole text equals the given text. Button, a TextView
		// subclass, can match too.
		if (view instanceof TextView && text.equals(((TextView) view).getText().toString())) {
			// If no ancestor has an OnClickListener, the loop stops at the topmost View, whose
			// parent is not a View, and returns that view.
			while (!view.hasOnClickListeners() && view.getParent() instanceof View) {
				view = (View) view.getParent();
			}
			return view;
		}
		// Children are searched in order, so with duplicate texts the first match in depth-first
		// order wins. For a view that is not a group, the loop does not run.
		for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
			View found = find(((ViewGroup) view).getChildAt(i), text);
			if (found != null) {
				return found;
			}
		}
		// Returns null when nothing matches. A caller's performClick on it then throws
		// NullPointerException.
		return null;
	}
}
