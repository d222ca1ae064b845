// Stand-in for the Facebook Android SDK 3.x class Response (sign-in service, not rebuilt).
package com.facebook;

public class Response {

	private final FacebookRequestError error;

	/**
	 * @param error null for a successful request
	 */
	Response(FacebookRequestError error) {
		this.error = error;
	}

	public final FacebookRequestError getError() {
		return error;
	}
}
