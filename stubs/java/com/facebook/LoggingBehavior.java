// Stand-in for the Facebook Android SDK 3.x class LoggingBehavior (sign-in service, not rebuilt).
package com.facebook;

public enum LoggingBehavior {
	DEVELOPER_ERRORS
}
