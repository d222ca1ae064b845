package com.sytanor.android.user;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.sytanor.android.R;
import com.sytanor.android.StandInHost;
import com.sytanor.android.WelcomeActivity;
import com.sytanor.android.common.SytanorCommonMenuActivity;
import com.sytanor.android.settings.LoginActivity;

import org.robolectric.RuntimeEnvironment;

/** The tests' way in: the app started from its launcher, and a user logged in through the login screen. */
public class UserScreens {

	/** Starts the app, logs the user in and returns the home screen. */
	public static SytanorCommonMenuActivity homeLoggedIn(String nick, String password) throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		SytanorCommonMenuActivity home = (SytanorCommonMenuActivity) StandInHost.run(new Intent(app, WelcomeActivity.class)).get(1);
		logIn(nick, password);
		return home;
	}

	/** Opens the login screen, logs the user in through it and returns the screen. */
	public static Activity logIn(String nick, String password) throws Exception {
		Activity login = StandInHost.run(new Intent(RuntimeEnvironment.getApplication(), LoginActivity.class)).get(0);
		logIn(login, nick, password);
		StandInHost.run(null);
		return login;
	}

	/** Types the login and password into the login screen and presses its login button. */
	public static void logIn(Activity login, String nick, String password) {
		((EditText) login.findViewById(R.id.login)).setText(nick);
		((EditText) login.findViewById(R.id.passwd)).setText(password);
		login.findViewById(R.id.loginButton).performClick();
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
