// Stand-in for the Facebook Android SDK 3.x class Settings (sign-in service, not rebuilt).
package com.facebook;

public final class Settings {

	private Settings() {
	}

	/**
	 * The stand-in writes no SDK log, so the behaviour is accepted and ignored.
	 */
	public static void addLoggingBehavior(LoggingBehavior behavior) {
	}
}
