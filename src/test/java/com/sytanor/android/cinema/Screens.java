package com.sytanor.android.cinema;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.sytanor.android.R;
import com.sytanor.android.StandInHost;
import com.sytanor.android.api.connection.ApiServiceConnection;
import com.sytanor.android.api.methods.post.Login;
import com.sytanor.android.common.TutorialPopupActivity;

import java.time.Duration;

import org.robolectric.RuntimeEnvironment;

/** Goes through the app as a user does: from its start, by taps on what the screens show. */
public class Screens {

	/** Logs the user in, as the login screen does, before the app starts. */
	public static void login(String nick, String password) throws Exception {
		Login login = new Login(nick, password, true);
		new ApiServiceConnection(RuntimeEnvironment.getApplication()).sendMethodsPost(login);
		StandInHost.awaitFinished(login);
	}

	/** Starts the app from its launcher and returns the home screen. */
	public static Activity home() throws Exception {
		return last(StandInHost.launch());
	}

	/** Opens the left menu with the title bar's button, taps the entry and returns the screen it opened. */
	public static Activity fromMenu(Activity activity, int entry) throws Exception {
		activity.findViewById(R.id.menuButton).performClick();
		idle(1000);
		activity.findViewById(entry).performClick();
		return last(StandInHost.run(null));
	}

	/** Runs the main looper for the time, its clock following the real one. */
	public static void idle(long millis) throws InterruptedException {
		for (long end = System.currentTimeMillis() + millis; System.currentTimeMillis() < end;) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
			Thread.sleep(50);
		}
	}

	/** Taps the shown text (its row when it is in a list) and returns the screen that it opens. */
	public static Activity tap(Activity activity, String text) throws Exception {
		return tap(activity.getWindow().getDecorView(), text);
	}

	/** Taps the text shown in the view. */
	public static Activity tap(View root, String text) throws Exception {
		View view = find(root, text, false) != null ? find(root, text, false) : find(root, text, true);
		View target = view;
		while (!target.hasOnClickListeners() && !(target.getParent() instanceof ListView)) {
			target = (View) target.getParent();
		}
		if (target.hasOnClickListeners()) {
			target.performClick();
		} else {
			ListView list = (ListView) target.getParent();
			int position = list.getPositionForView(target);
			list.performItemClick(target, position, list.getItemIdAtPosition(position));
		}
		return last(StandInHost.run(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()));
	}

	/** The view that shows the text, or text that starts with it. */
	static View find(View view, String text, boolean start) {
		String shown = view instanceof TextView ? ((TextView) view).getText().toString() : null;
		if (view.isShown() && shown != null && (start ? shown.startsWith(text) : shown.equals(text))) {
			return view;
		}
		for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
			View found = find(((ViewGroup) view).getChildAt(i), text, start);
			if (found != null) {
				return found;
			}
		}
		return null;
	}

	/** The texts that the screen shows, in layout order. */
	public static java.util.List<String> texts(Activity activity) {
		return StandInHost.shownTexts(activity.getWindow().getDecorView());
	}

	/** The last screen started, but not the tutorial popup shown over it. */
	public static Activity last(java.util.List<Activity> activities) {
		Activity last = null;
		for (Activity activity : activities) {
			if (!(activity instanceof TutorialPopupActivity)) {
				last = activity;
			}
		}
		return last;
	}
}
