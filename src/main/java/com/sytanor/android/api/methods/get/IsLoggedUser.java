/*
 * Asks the server for the logged-in user's data, never answering from cache, and parses the reply
 * with the same routine Login uses.
 */
package com.sytanor.android.api.methods.get;

import com.sytanor.android.api.ApiMethodCallback;
import com.sytanor.android.api.methods.CommonGetMethodCall;
import com.sytanor.android.api.methods.post.Login;
import com.sytanor.android.data.flat.UserData;

public class IsLoggedUser extends CommonGetMethodCall<UserData> {

	public static final String METHOD_NAME = "isLoggedUser";
	
	public IsLoggedUser(ApiMethodCallback... callbacks) {
		super(METHOD_NAME, callbacks);
	}

	@Override
	protected boolean isCachedResultValid() {
		return false;
	}
	
	@Override
	protected UserData parseSuccessResponseData(String response) throws Exception {
    return Login.parseLoginData(response);
	}

}
