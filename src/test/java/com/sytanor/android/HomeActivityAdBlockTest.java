/*
 * Checks that home, with a package installed that the app counts as an ad blocker, shows the
 * ad-block alert once, that its positive button dismisses it, and that opening home again shows no
 * second alert.
 */
package com.sytanor.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import standin.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class HomeActivityAdBlockTest {

	/**
	 * Collects, from every dialog shown so far in the test, the alert dialogs whose message equals
	 * the adblock_detected string; String.valueOf lets a null or non-String message be compared.
	 */
	private static List<AlertDialog> adBlockPopups(Application app) {
		List<AlertDialog> popups = new ArrayList<AlertDialog>();
		for (Dialog dialog : ShadowDialog.getShownDialogs()) {
			if (dialog instanceof AlertDialog && app.getString(R.string.adblock_detected).equals(
					String.valueOf(shadowOf((AlertDialog) dialog).getMessage()))) {
				popups.add((AlertDialog) dialog);
			}
		}
		return popups;
	}

	@Test
	public void withAnAdBlockerInstalledHomeShowsThePopupOnceAndNotAgainWithinItsInterval() throws Exception {
		StandInServer server = StandInHost.start();
		Application app = RuntimeEnvironment.getApplication();
		PackageInfo adBlocker = new PackageInfo();
		adBlocker.packageName = "org.adaway";
		// Registers the package with Robolectric's package manager, so the app finds it installed.
		shadowOf(app.getPackageManager()).installPackage(adBlocker);

		StandInHost.launch();
		List<AlertDialog> popups = adBlockPopups(app);
		assertEquals(1, popups.size());
		popups.get(0).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// The button's dismissal goes through the main looper, so it is idled before isShowing is
		// read.
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(popups.get(0).isShowing());

		// Home again, from the menu or the HOME key.
		StandInHost.run(new Intent(app, HomeActivity.class));
		// getShownDialogs still holds the dismissed first alert, so a count of one means the
		// second home showed none.
		assertEquals(1, adBlockPopups(app).size());
		server.stop();
	}
}
