// Stand-in for the Facebook Android SDK 3.x class FacebookRequestError (sign-in service, not
// rebuilt).
package com.facebook;

public final class FacebookRequestError {

	private final String errorMessage;

	FacebookRequestError(String errorMessage) {
		this.errorMessage = errorMessage;
	}

	public String getErrorMessage() {
		return errorMessage;
	}
}
