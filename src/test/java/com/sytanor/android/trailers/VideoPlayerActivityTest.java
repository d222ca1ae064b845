/*
 * Checks the trailer player screen against the server that StandInHost.start brings up before each
 * test and that is stopped after it. Each test reaches a VideoPlayerActivity in one of two ways:
 * by tapping a trailer on a screen and letting StandInHost.run create the started activity, or by
 * building the player with Robolectric from the intent such a tap starts. It then fires the video
 * view's surface callback through surfaceCreated and advances the main looper clock to drive the
 * ad countdown, the skip and the switch to the trailer. The static helpers are package-visible,
 * and tap and play need a screen returned by newest.
 */
package com.sytanor.android.trailers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.DatePickerDialog;
import android.content.Intent;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.Button;
import android.widget.Gallery;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.sytanor.android.R;
import com.sytanor.android.StandInHost;
import com.sytanor.android.Sytanor;
import com.sytanor.android.ads.AdServerInvoker;
import com.sytanor.android.ads.Commercial;
import com.sytanor.android.api.ApiMethodCall;
import com.sytanor.android.api.activity.ApiClientActivity;
import com.sytanor.android.api.methods.post.Login;
import com.sytanor.android.api.methods.post.Logout;
import com.sytanor.android.cinema.Screens;
import com.sytanor.android.data.db.Trailer;

import java.time.Duration;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;

import standin.StandInServer;
import standin.VideoCalls;

/** The device here is Robolectric's MediaPlayer: every video lasts 30 s and is ready at once. */
@RunWith(RobolectricTestRunner.class)
public class VideoPlayerActivityTest {

	private StandInServer server;

	@Before
	public void startServer() throws Exception {
		// MediaInfo takes the duration and the preparation delay in milliseconds, so every source
		// lasts 30000 ms and is prepared with no delay. This is why the ad countdown starts at 30
		// seconds. It has to be set before any player is created.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(30000, 0));
		// Kept in a field so that stopServer can stop it and the tests can read the calls it
		// recorded, as VideoCalls.adReports does.
		server = StandInHost.start();
	}

	@After
	public void stopServer() {
		server.stop();
	}

	@Test
	public void recommendedTrailerPlaysTheAdSkippableAfterItsSecondsThenTheTrailer() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		StandInHost.launch();
		VideoMainActivity videos = (VideoMainActivity) Screens.last(StandInHost.run(new Intent(app, VideoMainActivity.class)));
		Gallery gallery = (Gallery) videos.findViewById(R.id.trailersGallery);
		// Clicking the gallery's selected item at position 0 starts the player.
		// StandInHost.run(null) is then called with no new intent, and the last activity it
		// returns is cast to the player.
		gallery.performItemClick(gallery.getSelectedView(), 0, 0);
		VideoPlayerActivity player = (VideoPlayerActivity) Screens.last(StandInHost.run(null));
		// Before the surface exists, exactly one ad report has reached the server, and it is
		// "load".
		assertEquals(Arrays.asList("load"), VideoCalls.adReports(server));

		VideoView video = surfaceCreated(player);
		TextView title = (TextView) player.findViewById(R.id.videoTitleText);
		assertTrue(video.getVideo().toString().endsWith("/ad/spot.mp4"));
		// The pattern accepts 30 or 29 because surfaceCreated has already idled the clock for one
		// second, so the countdown may have ticked once.
		assertTrue(title.getText().toString().matches("REKLAMA: Twoje wideo rozpocznie się za (30|29) sekund"));
		// While the countdown has just started, the skip button is still hidden.
		assertEquals(View.INVISIBLE, player.findViewById(R.id.skipCommercialButton).getVisibility());

		// The ad's button starts an ACTION_VIEW intent for the ad page; playVideo is called again
		// before the clock is advanced further.
		player.findViewById(R.id.gotoAdButton).performClick();
		Intent page = shadowOf(app).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, page.getAction());
		assertTrue(page.getDataString().endsWith("/ad/page"));
		video.playVideo();

		// Five more seconds, six since the surface was created, leave 30 - 1 - 5 = 24 seconds, or
		// 25 if a tick has not been counted yet. By this point the skip button must be showing.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
		assertTrue(title.getText().toString().matches("REKLAMA: Twoje wideo rozpocznie się za 2[45] sekund"));
		assertEquals(View.VISIBLE, player.findViewById(R.id.skipCommercialButton).getVisibility());
		player.findViewById(R.id.skipCommercialButton).performClick();
		// Two seconds after the skip, the view has moved to the trailer's own file, and the title
		// has changed from the ad text to the trailer's title.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		assertTrue(video.getVideo().toString().endsWith("/movie/t601.mp4"));
		assertEquals("Gwiezdny port - zwiastun", title.getText().toString());
	}

	@Test
	@Config(qualifiers = "w360dp-h640dp-xhdpi")
	public void hdScreenSwitchesANewestTrailerToItsHdAddressAlsoInARecreatedPlayer() throws Exception {
		// On an xhdpi screen of 360x640 dp, the intent from tapping the first newest trailer is
		// built into a player and taken through setup.
		ActivityController<VideoPlayerActivity> player = Robolectric.buildActivity(VideoPlayerActivity.class, tap(newest(), 0)).setup();
		// As after the system dropped the screen in the background.
		player.recreate();
		// After recreate, player.get() returns the new instance, so the surface is created on the
		// player that is showing.
		VideoView video = surfaceCreated(player.get());
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		assertTrue(video.getVideo().toString().endsWith("/movie/t601.mp4"));

		ToggleButton hd = (ToggleButton) player.get().findViewById(R.id.videoHDToggle);
		// On this screen the HD toggle is visible.
		assertEquals(View.VISIBLE, hd.getVisibility());
		hd.performClick();
		// The click switches the address to the .hd.mp4 file at once, with no idling, and this
		// also holds in the recreated player.
		assertTrue(video.getVideo().toString().endsWith("/movie/t601.hd.mp4"));
	}

	@Test
	public void ageGateAsksForTheBirthdateOfAUserWithoutOneAndAGuestOnce() throws Exception {
		NewestTrailersActivity newest = newest();
		// send waits until the login has finished, so the player opened next sees celina as the
		// user.
		send(newest, new Login("celina", "seans789", false));
		VideoPlayerActivity player = play(newest, 2);
		assertEquals("Ten materiał jest przeznaczony dla osób, które ukończyły 18 lat.",
				((TextView) player.findViewById(R.id.ageWarningLabel)).getText().toString());
		Button birthdate = (Button) player.findViewById(R.id.ageYesButton);
		// The third trailer in the list is gated. For celina, the gate's button asks for a
		// birthdate, and the main looper must idle before the date picker dialog appears.
		assertEquals("Podaj datę urodzenia", birthdate.getText().toString());
		birthdate.performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(ShadowDialog.getLatestDialog() instanceof DatePickerDialog);

		send(newest, new Login("ania", "kino123", false));
		// For ania, the same trailer opens straight to the video view, with no gate.
		assertNotNull(play(newest, 2).findViewById(R.id.videoView));

		send(newest, new Logout());
		player = play(newest, 2);
		// After logout, the guest sees the gate and confirms it once. The next play of the same
		// trailer shows the video directly.
		player.findViewById(R.id.ageYesButton).performClick();
		assertNotNull(player.findViewById(R.id.videoView));
		assertNotNull(play(newest, 2).findViewById(R.id.videoView));
	}

	@Test
	public void playerTurnedToLandscapeKeepsItsAdSkippableAndItsTrailer() throws Exception {
		NewestTrailersActivity newest = newest();
		Trailer trailer = newest.loadingWrapper.getAdapter().getItem(0);
		Commercial ad = AdServerInvoker.getCommercialData(Sytanor.FW_BASE_URL + "/ad/video");
		// Fetches the ad from the server and starts the player the way the app does. The started
		// intent is then taken from the application's shadow and built into a player.
		VideoUtils.playVideoIternally(newest, trailer.getVideoUrl(), trailer.getVideo480pUrl(), trailer.getVideoHDUrl(),
				trailer.getTitle(), ad, trailer.getAgeRestriction());
		ActivityController<VideoPlayerActivity> player = Robolectric.buildActivity(VideoPlayerActivity.class,
				shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()).setup();
		// The player asked for landscape; a phone held upright turns.
		Configuration landscape = new Configuration(player.get().getResources().getConfiguration());
		landscape.orientation = Configuration.ORIENTATION_LANDSCAPE;
		// configurationChange either delivers the change to the running activity or recreates it,
		// depending on the manifest. player.get() afterwards is whichever instance is current.
		player.configurationChange(landscape);

		VideoView video = surfaceCreated(player.get());
		// The same timing as the first test: one second in surfaceCreated plus five here makes the
		// skip available. Two seconds after the click, the trailer is playing.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
		player.get().findViewById(R.id.skipCommercialButton).performClick();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		assertTrue(video.getVideo().toString().endsWith("/movie/t601.mp4"));
	}

	static NewestTrailersActivity newest() throws Exception {
		// Runs the newest-trailers screen through StandInHost and returns the activity
		// Screens.last gives.
		return (NewestTrailersActivity) Screens.last(
				StandInHost.run(new Intent(RuntimeEnvironment.getApplication(), NewestTrailersActivity.class)));
	}

	/** Taps the newest trailer at the position, from the list's top; the player's intent. */
	static Intent tap(NewestTrailersActivity newest, int position) {
		ListView list = (ListView) newest.findViewById(R.id.listView);
		// Robolectric's window is not in touch mode, so the list keeps its selected loading footer in view.
		list.setSelection(0);
		// Idling lets the list lay out again after the scroll, so that getChildAt(position) is the
		// row at that adapter position.
		shadowOf(Looper.getMainLooper()).idle();
		// getChildAt counts only the visible children. It matches the adapter position only
		// because the list was just moved back to its top.
		list.performItemClick(list.getChildAt(position), position, position);
		// Reading the next started activity removes it from the shadow's queue, so a later tap
		// returns its own intent.
		return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
	}

	static VideoPlayerActivity play(NewestTrailersActivity newest, int position) throws Exception {
		// Taps the row and creates the started player; the last activity returned is cast to
		// VideoPlayerActivity.
		return (VideoPlayerActivity) Screens.last(StandInHost.run(tap(newest, position)));
	}

	static void send(ApiClientActivity activity, ApiMethodCall<?> method) throws Exception {
		// The call goes through the activity's API service connection. awaitFinished blocks until
		// it has completed, so that later steps see its effect.
		activity.getApiServiceConnection().sendMethodsPost(method);
		StandInHost.awaitFinished(method);
	}

	/** The device makes the player's surface, as it does once the screen shows. */
	static VideoView surfaceCreated(Activity player) {
		VideoView video = (VideoView) player.findViewById(R.id.videoView);
		// The surface holder callback that the video view keeps is called directly with the view's
		// own holder.
		video.mSHCallback.surfaceCreated(video.getHolder());
		// The one second idled here is the tick that the first test allows for in its 30-or-29
		// check.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		return video;
	}
}
