package com.sytanor.android;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.sytanor.android.api.ApiMethodCall;
import com.sytanor.android.api.ApiService;
import com.sytanor.android.api.PersistentCookieStore;
import com.sytanor.android.data.flat.UserSession;
import com.sytanor.android.userlocation.UserLocationManager;

import java.net.URI;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import standin.StandInServer;

/**
 * The tests' host: the stand-in API server at the address of the setting api.baseUrl, and
 * ApiService bound as Android binds it, which Robolectric leaves to the test.
 */
public class StandInHost {

	private static StandInServer server;

	/**
	 * Also starts each test logged out, with no cookies and no user location, which the app keeps
	 * in statics, and stops a server that a failed test left running.
	 */
	public static StandInServer start() throws Exception {
		if (server != null) {
			server.stop();
		}
		UserSession.dropSession();
		PersistentCookieStore.getInstance().clear();
		ReflectionHelpers.setStaticField(UserLocationManager.class, "mngr", null);
		Application app = RuntimeEnvironment.getApplication();
		ApiService service = Robolectric.setupService(ApiService.class);
		shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, ApiService.class),
				service.onBind(new Intent(app, ApiService.class)));
		server = StandInServer.start(URI.create(Sytanor.FW_BASE_URL).getPort());
		return server;
	}

	/**
	 * Runs the app from the launcher as a returning user, who has been through the consent step:
	 * the consent screen, then WelcomeActivity, then home.
	 */
	public static List<Activity> launch() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean(WelcomeRODOActivity.PREF_RODO_ANONYMOUS_PERSONALIZED_ADS, false).commit();
		return run(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()));
	}

	/**
	 * Starts the intent's activity, and each one that it or a later one starts, as Android would,
	 * with the main looper idled, until for 3 s nothing new starts and the server answers nothing,
	 * or 6 s while work such as an ad's timeout is due (30 s at most). Returns them in the order they started.
	 */
	@SuppressWarnings("unchecked")
	public static List<Activity> run(Intent intent) throws Exception {
		List<Activity> activities = new ArrayList<Activity>();
		long end = System.currentTimeMillis() + 30000;
		long quietSince = System.currentTimeMillis();
		long quiet = 0;
		while (intent != null || (System.currentTimeMillis() < end && (quiet < 3000 || quiet < 6000 && dueSoon()))) {
			if (intent != null) {
				Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
				activities.add(Robolectric.buildActivity(type, intent).setup().get());
				quietSince = System.currentTimeMillis();
			}
			// The main looper's clock follows the real one, so that delayed work runs too.
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
			Thread.sleep(50);
			intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
			quiet = System.currentTimeMillis() - Math.max(quietSince, server == null ? 0 : server.lastAnswer);
		}
		return activities;
	}

	/** Whether the main looper holds work due within 3 s, such as an ad's timeout. */
	private static boolean dueSoon() {
		long next = shadowOf(Looper.getMainLooper()).getNextScheduledTaskTime().toMillis();
		return next != 0 && next - SystemClock.uptimeMillis() <= 3000;
	}

	/** The texts that the view shows, in layout order. */
	public static List<String> shownTexts(View view) {
		List<String> texts = new ArrayList<String>();
		if (view.isShown()) {
			if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
				texts.add(((TextView) view).getText().toString());
			}
			for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
				texts.addAll(shownTexts(((ViewGroup) view).getChildAt(i)));
			}
		}
		return texts;
	}

	/** Runs the main looper until the methods have their final status, for 10 s at most. */
	public static void awaitFinished(ApiMethodCall<?>... methods) throws InterruptedException {
		long end = System.currentTimeMillis() + 10000;
		while (System.currentTimeMillis() < end) {
			shadowOf(Looper.getMainLooper()).idle();
			boolean finished = true;
			for (ApiMethodCall<?> method : methods) {
				finished &= method.getStatus() >= 100 && method.getStatus() != ApiMethodCall.STATUS_SUCCESS_REQUEST_NEEDED;
			}
			if (finished) {
				Thread.sleep(50);
				shadowOf(Looper.getMainLooper()).idle();
				return;
			}
			Thread.sleep(10);
		}
	}

	/** Holds the server's answers to the method until the returned latch is counted down. */
	public static CountDownLatch hold(StandInServer server, String method) {
		Map<String, StandInServer.Call> calls = ReflectionHelpers.getField(server, "calls");
		final StandInServer.Call call = calls.get(method);
		final CountDownLatch latch = new CountDownLatch(1);
		calls.put(method, new StandInServer.Call() {
			@Override
			public String answer(StandInServer.Request request) throws Exception {
				latch.await();
				return call.answer(request);
			}
		});
		return latch;
	}
}
