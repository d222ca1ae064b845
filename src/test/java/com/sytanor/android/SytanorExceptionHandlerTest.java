/*
 * Checks that, with crash reporting on, the uncaught-exception handler that the application
 * installs opens a chooser for a send intent whose text holds the API level and the exception, and
 * then passes the crash on to the handler that was the default before it.
 */
package com.sytanor.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.annotation.experimental.LazyApplication.LazyLoad;

/** The application starts only when the test asks for it, after it has turned reporting on. */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyLoad.ON)
public class SytanorExceptionHandlerTest {

	@Test
	public void withReportingOnACrashPreparesTheMailWithTheReportAndHandsOnToThePreviousHandler() {
		Thread.UncaughtExceptionHandler before = Thread.getDefaultUncaughtExceptionHandler();
		final List<Throwable> handedOn = new ArrayList<Throwable>();
		// This is set before the lazy application is created, so this recorder becomes the
		// previous handler that the application's handler passes crashes on to.
		Thread.setDefaultUncaughtExceptionHandler((thread, error) -> handedOn.add(error));
		try {
			// The application is first created by the next line, so it starts with reporting
			// already on.
			Sytanor.REPORT_CRASH_LOG = true;
			Application app = RuntimeEnvironment.getApplication();
			Throwable crash = new IllegalStateException("Awaria testowa");
			// The handler is called directly on this thread instead of through a real crash, so it
			// runs at once and its results can be read right after.
			Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), crash);

			Intent chooser = shadowOf(app).getNextStartedActivity();
			assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
			Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
			assertEquals(Intent.ACTION_SEND, mail.getAction());
			String report = mail.getStringExtra(Intent.EXTRA_TEXT);
			assertTrue(report.contains("OS API Level: 35"));
			assertTrue(report.contains("IllegalStateException: Awaria testowa"));
			assertEquals(Arrays.asList(crash), handedOn);
		} finally {
			Sytanor.REPORT_CRASH_LOG = false;
			Thread.setDefaultUncaughtExceptionHandler(before);
		}
	}
}
