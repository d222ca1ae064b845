/*
 * Covers the trailers area against the server started for each test. The parts under test are the
 * main screen with its recommended trailer and category rows, and the newest-trailers and category
 * production lists, which load another page when the list reaches its end. Playing a production
 * and retrying after a failed load are covered as well. scrollToEnd moves a list to its last row,
 * reports the idle scroll state to the list's listener, then polls until the adapter grows.
 */
package com.sytanor.android.trailers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ListView;
import android.widget.TextView;

import com.sytanor.android.R;
import com.sytanor.android.StandInHost;
import com.sytanor.android.Sytanor;
import com.sytanor.android.cinema.Screens;

import java.net.URI;
import java.time.Duration;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import standin.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class VideoMainActivityTest {

	private StandInServer server;

	@Before
	public void startServer() throws Exception {
		server = StandInHost.start();
	}

	@After
	public void stopServer() {
		server.stop();
	}

	@Test
	public void menuOpensRecommendedTrailersAndCategoriesAndNewestTrailersPageOn() throws Exception {
		Activity home = Screens.home();
		home.findViewById(R.id.menuButton).performClick();
		// The menu gets a second of looper time to open before its trailers entry is clicked.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		home.findViewById(R.id.slideTrailers).performClick();
		VideoMainActivity videos = (VideoMainActivity) Screens.last(StandInHost.run(null));
		List<String> texts = StandInHost.shownTexts(videos.findViewById(R.id.insertTarget));
		assertTrue(texts.toString(), texts.containsAll(Arrays.asList("Gwiezdny port - zwiastun", "Wywiady", "Kulisy", "Recenzje wideo")));
		assertEquals(4, videos.adapter.getCount());

		videos.findViewById(R.id.newestTrailersButton).performClick();
		NewestTrailersActivity newest = (NewestTrailersActivity) Screens.last(StandInHost.run(null));
		// The first page holds 20 items, and reaching the end loads the rest, bringing the total
		// to 22.
		assertEquals(20, newest.loadingWrapper.getLoadedCount());
		scrollToEnd((ListView) newest.findViewById(R.id.listView));
		assertEquals(22, newest.loadingWrapper.getLoadedCount());
		assertEquals("Dom na wzgórzu - zwiastun", newest.loadingWrapper.getAdapter().getItem(21).getTitle());
	}

	@Test
	public void categoryRowPagesItsProductionsAndPlaysOneWithItsAgeRestriction() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		VideoMainActivity videos = (VideoMainActivity) Screens.last(StandInHost.run(new Intent(app, VideoMainActivity.class)));
		ViewGroup categories = (ViewGroup) videos.findViewById(R.id.insertTarget);
		for (int i = 0; i < categories.getChildCount(); i++) {
			View row = categories.getChildAt(i);
			// Category rows are found by their text among the container's children; only a
			// TextView with the matching text is clicked.
			if (row instanceof TextView && "Wywiady".equals(((TextView) row).getText().toString())) {
				row.performClick();
			}
		}
		VideoFwProductionsActivity productions = (VideoFwProductionsActivity) Screens.last(StandInHost.run(null));
		ListView list = (ListView) productions.findViewById(R.id.listView);
		// Row 0 of the productions list is the category's description, so the production rows
		// start at position 1.
		assertEquals("Rozmowy z twórcami i aktorami polskiego kina.", ((TextView) list.getChildAt(0)).getText().toString());
		assertEquals(20, productions.loadingWrapper.getLoadedCount());

		// The third interview is for 16 and up.
		list.performItemClick(list.getChildAt(3), 3, 3);
		Intent play = shadowOf(app).getNextStartedActivity();
		assertEquals(VideoPlayerActivity.class.getName(), play.getComponent().getClassName());
		// The player intent carries the video URL and the age restriction as extras.
		assertTrue(play.getStringExtra(VideoPlayerActivity.EXTRA_PARAM_VIDEO_URL).endsWith("/movie/p703.mp4"));
		assertEquals(16, play.getIntExtra(VideoPlayerActivity.EXTRA_PARAM_AGE_RESTRICTION, 0));

		scrollToEnd(list);
		assertEquals(22, productions.loadingWrapper.getLoadedCount());
	}

	@Test
	public void videosWithoutAnAnswerOfferARetryThatLoadsThem() throws Exception {
		server.stop();
		VideoMainActivity videos = (VideoMainActivity) Screens.last(StandInHost.run(new Intent(RuntimeEnvironment.getApplication(), VideoMainActivity.class)));
		// With no server, the main screen shows a retry dialog.
		AlertDialog retry = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Wystąpił błąd. Spróbuj ponownie.", shadowOf(retry).getMessage().toString());

		// The new server listens on the port taken from the app's base URL, so the app reaches it.
		// It is stored in the field, so stopServer stops it.
		server = StandInServer.start(URI.create(Sytanor.FW_BASE_URL).getPort());
		retry.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		StandInHost.run(null);
		assertTrue(StandInHost.shownTexts(videos.findViewById(R.id.insertTarget)).contains("Kulisy"));
	}

	/** Scrolls to the list's end as a user does, and waits for the next page. */
	static void scrollToEnd(ListView list) throws Exception {
		// The count before scrolling is the baseline that the wait below compares against.
		int count = list.getAdapter().getCount();
		list.setSelection(count - 1);
		shadowOf(Looper.getMainLooper()).idle();
		// The idle scroll state is delivered to the list's listener directly, after the selection
		// has moved to the last row.
		shadowOf(list).getOnScrollListener().onScrollStateChanged(list, AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
		// Waits up to 200 rounds of 20 ms, about 4 seconds, idling the main looper each round so
		// answers are applied. The loop ends as soon as the count changes, and it returns without
		// error if the count never does.
		for (int i = 0; i < 200 && list.getAdapter().getCount() == count; i++) {
			Thread.sleep(20);
			shadowOf(Looper.getMainLooper()).idle();
		}
	}
}
