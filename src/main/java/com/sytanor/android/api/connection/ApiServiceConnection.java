/*
 * Binds to ApiService and sends batches of API method calls through its binder. The constructor
 * starts connecting at once. sendMethodsGet and sendMethodsPost wrap the calls in a
 * MethodsBatchAction whose send uses the bound binder. They pass it to executeWhenConnected and
 * return it so the caller can cancel it later. destroy drops queued actions and then disconnects.
 */
package com.sytanor.android.api.connection;

import android.content.Context;
import android.content.Intent;

import com.sytanor.android.api.ApiMethodCall;
import com.sytanor.android.api.ApiService;
import com.sytanor.android.common.BoundServiceConnection;

public class ApiServiceConnection extends BoundServiceConnection<ApiService.ApiBinder> {

	public ApiServiceConnection(Context context) {
		super(context);
		connect();
	}

	public void destroy() {
		// Pending actions are cleared before disconnecting, so queued batches are dropped rather
		// than left waiting on a closed connection.
		cancelAll();
		super.disconnect();
	}

	public void cancelAll() {
		super.clearPending();
	}

	@Override
	protected Intent createStartServiceIntent(Context context) {
		return new Intent(context, ApiService.class);
	}

	public CancellableAction sendMethodsGet(final ApiMethodCall<?>... methods) {
		MethodsBatchAction methodsAction = new MethodsBatchAction(this,
				methods) {
			@Override
			void send(ApiMethodCall<?>... methods) {
				binder.executeGetMethods(methods);
			}
		};
		executeWhenConnected(methodsAction);
		return methodsAction;
	}

	public CancellableAction sendMethodsPost(final ApiMethodCall<?>... methods) {
		MethodsBatchAction methodsAction = new MethodsBatchAction(this,
				methods) {
			@Override
			void send(ApiMethodCall<?>... methods) {
				binder.executePostMethods(methods);
			}
		};
		executeWhenConnected(methodsAction);
		return methodsAction;
	}
}
