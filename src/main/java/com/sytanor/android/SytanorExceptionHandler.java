/*
 * Handles uncaught exceptions by building a text report of system info, the stack trace and logcat
 * output, then opening an email chooser so the user can send it to a fixed recipient list. After
 * that the throwable is handed to the handler installed before this one, or printed when there was
 * none. A ThreadDeath skips the report but still reaches that handoff.
 */
package com.sytanor.android;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.widget.Toast;

import com.sytanor.android.util.StringUtil;

public class SytanorExceptionHandler implements Thread.UncaughtExceptionHandler {
	
	/**
	 * Blank lines around a rule of hash marks split the three report sections.
	 */
	private static final String separator = StringUtil.LINE_SEPARATOR + StringUtil.LINE_SEPARATOR + "###################################" + StringUtil.LINE_SEPARATOR + StringUtil.LINE_SEPARATOR;
	/**
	 * Passed as the email's To list.
	 */
	private static final String[] reportTo = new String[] { "developer1@reports.example", "developer2@reports.example", "developer3@reports.example" };

	/**
	 * The previously installed handler; it is called last so the platform still handles the crash
	 * as usual.
	 */
	protected Thread.UncaughtExceptionHandler uncaughtExceptionHandler;
	protected Context context;

	public SytanorExceptionHandler(Thread.UncaughtExceptionHandler defaultHandler, Context context) {
		this.uncaughtExceptionHandler = defaultHandler;
		this.context = context;
	}

	public void uncaughtException(Thread thread, Throwable throwed) {

		if (!(throwed instanceof ThreadDeath)) {

			StringBuilder report = new StringBuilder();
			
			report.append(StringUtil.getSystemInfo());
			report.append(separator);
			
			StringUtil.readStacktrace(report, throwed);			
			report.append(separator);
			
			StringUtil.readLogCat(report, 50000);

			// No email is offered for an empty report.
			if (report.length() > 0) {
				Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);
				// startActivity from a context that is not an Activity requires NEW_TASK; the
				// chooser below sets it too.
				emailIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				emailIntent.setType("message/rfc822");
				emailIntent.putExtra(android.content.Intent.EXTRA_EMAIL, reportTo);
				emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, "Sytanor android application exception report.");
				emailIntent.putExtra(android.content.Intent.EXTRA_TEXT, report.toString());

				// send the report through a chooser
				try {
					Intent chooser = Intent.createChooser(emailIntent, "Send mail...");
					chooser.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					context.startActivity(chooser);
				} catch (ActivityNotFoundException ex) {
					// Tells the user on screen that no app can take the email.
					Toast.makeText(context, "There are no email clients installed.", Toast.LENGTH_SHORT).show();
				} catch (Throwable error) {
					// Any other launch failure is printed so it cannot stop the handoff below.
					error.printStackTrace(System.err);
				}
			}
		}

		// Runs whether the report was skipped, sent or failed.
		handleException(thread, throwed);
	}

	private void handleException(Thread thread, Throwable throwable) {
		if (uncaughtExceptionHandler != null) {
			uncaughtExceptionHandler.uncaughtException(thread, throwable);
		} else if (!(throwable instanceof ThreadDeath)) {
			throwable.printStackTrace(System.err); // shouldn't happen, but if
													// we
			// don't handle top level exceptions
			// ourselves then the system will do
			// it anyway
		}
	}

}
