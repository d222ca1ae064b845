package com.sytanor.android.user;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.sytanor.android.StandInHost;
import com.sytanor.android.WelcomeActivity;
import com.sytanor.android.common.SytanorCommonMenuActivity;
import com.sytanor.android.settings.LoginActivity;
import com.sytanor.android.settings.LoginActivityTest;

import java.util.List;

import org.robolectric.RuntimeEnvironment;

/** The tests' way in: the app started from its launcher, and a user logged in through the login screen. */
public class UserScreens {

	/** Starts the app, logs the user in and returns the home screen. */
	public static SytanorCommonMenuActivity homeLoggedIn(String nick, String password) throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		SytanorCommonMenuActivity home = (SytanorCommonMenuActivity) StandInHost.run(new Intent(app, WelcomeActivity.class)).get(1);
		LoginActivityTest.logIn(StandInHost.run(new Intent(app, LoginActivity.class)).get(0), nick, password);
		StandInHost.run(null);
		return home;
	}

	/** Opens the left menu of the screen, taps the entry and returns the screens it started. */
	public static List<Activity> fromMenu(SytanorCommonMenuActivity activity, int entry) throws Exception {
		activity.toggleMenuLeft();
		StandInHost.run(null);
		activity.findViewById(entry).performClick();
		return StandInHost.run(null);
	}

	public static List<String> texts(Activity activity) {
		return StandInHost.shownTexts(activity.getWindow().getDecorView());
	}

	/** The first shown view under the root whose text is the given one. */
	public static TextView withText(View root, String text) {
		if (root.isShown() && root instanceof TextView && text.equals(((TextView) root).getText().toString())) {
			return (TextView) root;
		}
		for (int i = 0; root instanceof ViewGroup && i < ((ViewGroup) root).getChildCount(); i++) {
			TextView found = withText(((ViewGroup) root).getChildAt(i), text);
			if (found != null) {
				return found;
			}
		}
		return null;
	}

	/** Taps the list row that shows the text. */
	public static void tapRow(ListView list, String text) {
		for (int i = 0; i < list.getChildCount(); i++) {
			if (withText(list.getChildAt(i), text) != null) {
				int position = list.getFirstVisiblePosition() + i;
				list.performItemClick(list.getChildAt(i), position, list.getItemIdAtPosition(position));
				return;
			}
		}
		throw new AssertionError("no row shows " + text);
	}
}
