package com.sytanor.android;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import java.io.FileOutputStream;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import standin.StandInServer;

/**
 * The start command (README "Start"), not a test: starts the stand-in server and runs the app
 * from the manifest's launcher, or from the activity and extras given as am start takes them,
 * optionally taps a view of the screen it reaches (by id name) and follows on, then prints the text
 * on the screen and writes target/screen.png.
 *
 * mvn -q test -Dtest=StartApp [-Dstart.activity=.cinema.FilmPageActivity] [-Dstart.extras="--el filmId 101"] [-Dstart.click=rodo_accept]
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "pl-rPL-w400dp-h1400dp-mdpi")
public class StartApp {

	@Test
	public void start() throws Exception {
		StandInServer server = StandInHost.start();
		List<Activity> activities = StandInHost.run(launchIntent(RuntimeEnvironment.getApplication()));
		String click = System.getProperty("start.click");
		if (click != null) {
			Activity shown = top(activities);
			shown.findViewById(shown.getResources().getIdentifier(click, "id", shown.getPackageName())).performClick();
			activities.addAll(StandInHost.run(null));
		}
		Activity top = top(activities);
		System.out.println("Screen: " + top.getClass().getName());
		View root = top.getWindow().getDecorView();
		for (String text : StandInHost.shownTexts(root)) {
			System.out.println(text);
		}
		Bitmap screen = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(screen));
		FileOutputStream out = new FileOutputStream("target/screen.png");
		screen.compress(Bitmap.CompressFormat.PNG, 100, out);
		out.close();
		server.stop();
	}

	/** The last started activity that is not finishing. */
	private static Activity top(List<Activity> activities) {
		Activity top = null;
		for (Activity activity : activities) {
			if (!activity.isFinishing()) {
				top = activity;
			}
		}
		return top;
	}

	private static Intent launchIntent(Application app) {
		String activity = System.getProperty("start.activity");
		if (activity == null) {
			return app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		}
		Intent intent = new Intent().setClassName(app, activity.startsWith(".") ? app.getPackageName() + activity : activity);
		String[] extras = System.getProperty("start.extras", "").trim().split("\\s+");
		for (int i = 0; i + 2 < extras.length; i += 3) {
			if ("--el".equals(extras[i])) {
				intent.putExtra(extras[i + 1], Long.parseLong(extras[i + 2]));
			} else if ("--ei".equals(extras[i])) {
				intent.putExtra(extras[i + 1], Integer.parseInt(extras[i + 2]));
			} else if ("--ez".equals(extras[i])) {
				intent.putExtra(extras[i + 1], Boolean.parseBoolean(extras[i + 2]));
			} else {
				intent.putExtra(extras[i + 1], extras[i + 2]);
			}
		}
		return intent;
	}
}
