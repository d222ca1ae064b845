/*
 * Checks the tutorial popup on plain Robolectric activities, without a server. The first test
 * shows that displayTutorial starts the popup only after a delay, with the tutorial type as the
 * intent action. It then checks that a tap closes the popup and that the tutorial is no longer
 * due. The second test checks that the popup keeps the landscape orientation it opens in.
 */
package com.sytanor.android.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Looper;

import com.sytanor.android.R;
import com.sytanor.android.common.TutorialPopupActivity.TutorialType;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
public class TutorialPopupActivityTest {

	@Test
	public void aTutorialOpensOnceAfterItsDelayAndATapClosesIt() {
		Activity page = Robolectric.buildActivity(Activity.class).setup().get();
		TutorialPopupActivity.displayTutorial(page, TutorialType.FILM, null);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
		assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
		// Nothing has started after 1000 ms, but the intent is there by 1600 ms, so the delay lies
		// in between; a delay outside that range fails one of the two checks.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
		Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals("FILM", intent.getAction());

		Activity popup = Robolectric.buildActivity(TutorialPopupActivity.class, intent).setup().get();
		popup.findViewById(R.id.container).performClick();
		assertTrue(popup.isFinishing());
		assertFalse(TutorialPopupActivity.shouldDisplayTutorial(TutorialType.FILM, page));
	}

	@Test
	@Config(qualifiers = "land")
	public void thePopupKeepsTheLandscapeItOpensIn() {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), TutorialPopupActivity.class).setAction("PERSON");
		Activity popup = Robolectric.buildActivity(TutorialPopupActivity.class, intent).setup().get();
		// Under the landscape qualifier the popup must request SCREEN_ORIENTATION_LANDSCAPE rather
		// than leave the orientation open.
		assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, popup.getRequestedOrientation());
	}
}
