/*
 * Drives WelcomeRODOActivity under Robolectric against a StandInServer that is started before each
 * test and stopped after it. logInCelina logs in through LoginActivity and returns the consent
 * screen, step reads its "n / total" counter, and accept taps accept and returns the activities
 * that StandInHost.run then produced. Tests then check four things: what AccountCalls reports the
 * server stored for the account, which screen came next, how many steps were counted, and the
 * consent string that RodoUtil builds. A consent set on the server before the login drops that
 * step from the count.
 */
package com.sytanor.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.support.v4.app.DialogFragment;
import android.widget.TextView;

import com.sytanor.android.data.flat.UserSession;
import com.sytanor.android.rodo.util.RodoUtil;
import com.sytanor.android.settings.LoginActivity;
import com.sytanor.android.user.UserScreens;

import java.util.List;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import standin.AccountCalls;
import standin.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class WelcomeRODOActivityTest {

	private StandInServer server;
	/**
	 * Application context used to build the Intent that opens LoginActivity.
	 */
	private final Application app = RuntimeEnvironment.getApplication();

	@Before
	public void start() throws Exception {
		server = StandInHost.start();
	}

	@After
	public void stop() {
		server.stop();
	}

	/** Logs celina, who has given no consents, in; the consent screen follows. */
	private Activity logInCelina() throws Exception {
		UserScreens.logIn(StandInHost.run(new Intent(app, LoginActivity.class)).get(0), "celina", "seans789");
		// With null instead of an Intent, the first entry of what run returns is expected to be
		// the consent screen reached by the login; the assertEquals fails the test otherwise.
		Activity rodo = StandInHost.run(null).get(0);
		assertEquals(WelcomeRODOActivity.class, rodo.getClass());
		return rodo;
	}

	/**
	 * Reads the rodo_step TextView; for example, it is "2 / 3" after one accept when three
	 * consents are missing.
	 */
	private static String step(Activity rodo) {
		return ((TextView) rodo.findViewById(R.id.rodo_step)).getText().toString();
	}

	/**
	 * Returns what run produced after the tap, so the accept on the last step gives the screen the
	 * flow moves on to.
	 */
	private static List<Activity> accept(Activity rodo) throws Exception {
		rodo.findViewById(R.id.rodo_accept).performClick();
		return StandInHost.run(null);
	}

	@Test
	public void afterALoginWithoutConsentsEachStepIsSentToTheServer() throws Exception {
		Activity rodo = logInCelina();
		assertEquals("1 / 3", step(rodo));
		accept(rodo);
		assertEquals("2 / 3", step(rodo));
		accept(rodo);
		assertEquals("3 / 3", step(rodo));
		// Third accept ends the three-step flow; its first returned activity is the next screen,
		// checked as WelcomeActivity below.
		List<Activity> next = accept(rodo);

		// Each accepted step must have reached the server: all three flags on the account read 1.
		JSONObject celina = AccountCalls.user(server, "celina");
		assertEquals(1, celina.getInt("personalizedAds"));
		assertEquals(1, celina.getInt("rodoAccepted"));
		assertEquals(1, celina.getInt("marketing"));
		assertEquals(WelcomeActivity.class, next.get(0).getClass());
	}

	@Test
	public void aDeclineDialogThatIsOpenWhenTheScreenTurnsStillEndsTheSession() throws Exception {
		// With personalizedAds already 1 on the server, the screen counts two steps, so the
		// counter starts at "1 / 2".
		AccountCalls.user(server, "celina").put("personalizedAds", 1);
		// Builds the screen again from the login's Intent through an ActivityController, because
		// only a controller allows recreate.
		ActivityController<WelcomeRODOActivity> rodo = Robolectric.buildActivity(WelcomeRODOActivity.class, logInCelina().getIntent()).setup();
		assertEquals("1 / 2", step(rodo.get()));
		// Decline opens a DialogFragment that the fragment manager later finds under the tag
		// "Step2Dialog".
		rodo.get().findViewById(R.id.rodo_decline).performClick();
		StandInHost.run(null);
		// recreate destroys and rebuilds the activity as a turn of the screen does; the dialog is
		// then looked up on the new activity, so its yes button must still reach the logout.
		rodo.recreate();
		((DialogFragment) rodo.get().getSupportFragmentManager().findFragmentByTag("Step2Dialog")).getView()
				.findViewById(R.id.dialog_yes).performClick();
		// Yes in the restored dialog must end the session and lead to WelcomeActivity.
		List<Activity> next = StandInHost.run(null);
		assertFalse(UserSession.isLoggedIn());
		assertEquals(WelcomeActivity.class, next.get(0).getClass());
	}

	@Test
	public void aLaterStartOfALoggedUserWithAllThreeConsentsGoesOnToHome() throws Exception {
		// The login happens before launch, so the start chain runs with a logged user; indexes 0
		// to 2 give the order in which the screens came.
		UserScreens.logIn("ania", "kino123");
		List<Activity> activities = StandInHost.launch();
		assertEquals(WelcomeRODOActivity.class, activities.get(0).getClass());
		assertEquals(WelcomeActivity.class, activities.get(1).getClass());
		assertEquals(HomeActivity.class, activities.get(2).getClass());
	}

	@Test
	public void acceptedRegulationsAreNotCountedAsAStep() throws Exception {
		// With rodoAccepted already 1, only two steps remain: "1 / 2", then "2 / 2" after one
		// accept.
		AccountCalls.user(server, "celina").put("rodoAccepted", 1);
		Activity rodo = logInCelina();
		assertEquals("1 / 2", step(rodo));
		accept(rodo);
		assertEquals("2 / 2", step(rodo));
	}

	@Test
	public void theAdsConsentStringGrantsTheFivePurposes() throws Exception {
		Activity rodo = logInCelina();
		accept(rodo);
		// The consent string is read after the first accept and decoded as URL-safe Base64.
		byte[] bytes = java.util.Base64.getUrlDecoder().decode(RodoUtil.getRodoConsentString());
		// PurposesAllowed: 24 bits after the 132 bits of the header fields.
		StringBuilder purposes = new StringBuilder();
		// Bits are read most significant first within each byte; for example, bit 132 lies in byte
		// 16 (132 / 8) at shift 3 (7 - 132 % 8), and the 24 bits form the expected string with the
		// first five set.
		for (int bit = 132; bit < 156; bit++) {
			purposes.append((bytes[bit / 8] >> (7 - bit % 8)) & 1);
		}
		assertEquals("111110000000000000000000", purposes.toString());
	}
}
