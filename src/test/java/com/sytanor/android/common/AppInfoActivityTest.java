/*
 * Opens the about screen from the home screen's left menu and checks that its what's new entry
 * opens a WebViewActivity titled Co nowego, which loads the what's new path under
 * Sytanor.FW_BASE_URL.
 */
package com.sytanor.android.common;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.webkit.WebView;

import com.sytanor.android.R;
import com.sytanor.android.StandInHost;
import com.sytanor.android.Sytanor;
import com.sytanor.android.cinema.Screens;

import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class AppInfoActivityTest {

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
	public void fromTheMenuWhatsNewOpensTheServersPageUnderItsTitle() throws Exception {
		Activity about = Screens.fromMenu(Screens.home(), R.id.slideAbout);
		assertEquals(AppInfoActivity.class, about.getClass());
		about.findViewById(R.id.whatsNew).performClick();
		List<Activity> opened = StandInHost.run(null);
		// StandInHost.run returns the activities it started, and the web page screen is the first
		// of them.
		Activity page = opened.get(0);

		assertEquals(WebViewActivity.class, page.getClass());
		// shownTexts on the bar title gives a one-element list, and its toString produces the
		// bracketed form compared here.
		assertEquals("[Co nowego]", StandInHost.shownTexts(page.findViewById(R.id.barTitle)).toString());
		// The page is the stand-in server's, at the address of the setting api.baseUrl.
		assertEquals(Sytanor.FW_BASE_URL + "/rc/android_app_whats_new",
				shadowOf((WebView) page.findViewById(R.id.webView)).getLastLoadedUrl());
	}
}
