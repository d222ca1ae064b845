/*
 * Sends the user's marketing consent flag to the server and treats any response it receives as
 * success. Nothing is cached and no local state changes.
 */
package com.sytanor.android.api.methods.post;

import com.sytanor.android.api.ApiMethodCall;
import com.sytanor.android.api.ApiMethodCallback;

public class SetSytanorMarketingConsent extends ApiMethodCall<Void> {

	public static final String METHOD_NAME = "setSytanorMarketingConsent";

	/**
	 * Read only when building the signature.
	 */
	private boolean marketingConsent;

	public SetSytanorMarketingConsent(boolean marketingConsent, ApiMethodCallback... errorReceivers) {
		super(METHOD_NAME, errorReceivers);
		this.marketingConsent = marketingConsent;
	}

	@Override
	protected String createApiSignature() {
		// The flag is sent as a quoted digit, e.g. true gives setSytanorMarketingConsent ["1"].
		return getMethodName() + " [\"" + (marketingConsent ? 1 : 0) + "\"]";
	}

	@Override
	protected boolean isCachedResultValid() {
		return false;
	}

	@Override
	protected int parseSuccessResponse(String response) {
		// The body is ignored, so a server-side refusal cannot be told apart here.
		return STATUS_SUCCESS_ACTION_EXECUTED;
	}

}
