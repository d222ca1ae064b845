/*
 * Forwards each call to android.util.Log with the same tag, message and throwable, but only while
 * the static enabled flag is true; the flag is read again on every call.
 */
package com.sytanor.android.common.logging;

/**
 * The app's logging: android.util.Log, silenced when {@link #enabled} is false.
 */
public class Log {

	/**
	 * Public and mutable, so any code can switch logging off at runtime; callers still build their
	 * message strings, because arguments are evaluated before the check.
	 */
	public static boolean enabled = true;

	public static void d(String tag, String msg) {
		if (enabled)
			android.util.Log.d(tag, msg);
	}

	public static void i(String tag, String msg) {
		if (enabled)
			android.util.Log.i(tag, msg);
	}

	public static void w(String tag, String msg) {
		if (enabled)
			android.util.Log.w(tag, msg);
	}

	public static void w(String tag, String msg, Throwable tr) {
		if (enabled)
			android.util.Log.w(tag, msg, tr);
	}

	public static void e(String tag, String msg) {
		if (enabled)
			android.util.Log.e(tag, msg);
	}

	public static void e(String tag, String msg, Throwable tr) {
		if (enabled)
			android.util.Log.e(tag, msg, tr);
	}
}
