package com.sytanor.android.api.client;

import com.sytanor.android.Sytanor;

public class HttpClientFactory {
	/**
	 * The User-Agent that the app sends to its servers.
	 */
	public static final String USER_AGENT = "Sytanor/" + Sytanor.APP_VERSION + " (Android)";
}
