package com.sytanor.android.api.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.webkit.ConsoleMessage;
import android.webkit.WebView;

import com.sytanor.android.HomeActivity;
import com.sytanor.android.StandInHost;
import com.sytanor.android.cinema.IntroAdActivity;

import java.time.Duration;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.util.ReflectionHelpers;

import standin.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class ApiClientActivityTest {

	private final Application app = RuntimeEnvironment.getApplication();
	private StandInServer server;

	@Before
	public void start() throws Exception {
		server = StandInHost.start();
	}

	@After
	public void stop() {
		server.stop();
	}

	private List<Activity> launch() throws Exception {
		return StandInHost.launch();
	}

	/** The hidden WebView in which the screen renders the intro ad, or null. */
	private static WebView adView(Activity activity) {
		return ReflectionHelpers.getField(activity, "webView");
	}

	/**
	 * The browser's part, which Robolectric's WebView leaves out: the page loads, and the script
	 * that the app then runs in it logs the close interval element and the page's body.
	 */
	private static void renderPage(WebView webView) {
		ShadowWebView browser = shadowOf(webView);
		String page = browser.getLastLoadDataWithBaseURL().data;
		browser.getWebViewClient().onPageFinished(webView, browser.getLastLoadDataWithBaseURL().baseUrl);
		assertTrue(browser.getLastLoadedUrl().startsWith("javascript:"));
		Matcher close = Pattern.compile("id=\"adCloseIntervalSecsElem\"[^>]*>([^<]*)<").matcher(page);
		if (close.find()) {
			browser.getWebChromeClient().onConsoleMessage(new ConsoleMessage("__AD_CLOSE_MAGIC" + close.group(1), "", 0, ConsoleMessage.MessageLevel.LOG));
		}
		browser.getWebChromeClient().onConsoleMessage(new ConsoleMessage("__MAGIC" + page, "", 0, ConsoleMessage.MessageLevel.LOG));
	}

	@Test
	public void theIntroAdFromGetAdsOpensAndClosesAfterItsSecondsAndNotAgainWithinTheInterval() throws Exception {
		// The main tutorial has been seen, so home shows ads.
		PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("mainTutorial", true).commit();
		Activity home = launch().get(2);
		assertTrue(shadowOf(adView(home)).getLastLoadDataWithBaseURL().data.contains("Reklama: Sytanor w kinie"));

		// A page that gives no answer within 5 s shows nothing.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
		assertNull(shadowOf(app).getNextStartedActivity());

		// The page answers at once, before its timeout.
		home = Robolectric.buildActivity(HomeActivity.class).setup().get();
		WebView ad = adView(home);
		renderPage(ad);
		Activity intro = StandInHost.run(shadowOf(home).getNextStartedActivity()).get(0);
		assertEquals(IntroAdActivity.class, intro.getClass());
		assertSame(intro.getWindow().getDecorView(), ad.getRootView());
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
		assertTrue(intro.isFinishing());

		// Home again within the interval of the configuration (advert.interval.home): no ad.
		assertNull(adView(StandInHost.run(new Intent(app, HomeActivity.class)).get(0)));
	}

	@Test
	public void theStartScreensAndHomeWhileTheTutorialIsDueShowNoAd() throws Exception {
		List<Activity> activities = launch();
		assertNull(adView(activities.get(1)));
		assertEquals(HomeActivity.class, activities.get(2).getClass());
		assertNull(adView(activities.get(2)));
	}
}
