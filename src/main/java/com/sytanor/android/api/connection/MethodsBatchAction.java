package com.sytanor.android.api.connection;

import com.sytanor.android.api.ApiMethodCall;
import com.sytanor.android.api.ApiMethodCallback;
import com.sytanor.android.api.ApiService;

import java.util.HashSet;

abstract class MethodsBatchAction implements CancellableAction {

	private ApiServiceConnection connection;
	ApiMethodCallback completedCallback;
	HashSet<ApiMethodCallback> callbacksToRemove;
	final ApiMethodCall<?>[] methods;

	MethodsBatchAction(ApiServiceConnection connection,
			ApiMethodCall<?>... methods) {
		super();
		this.connection = connection;
		this.methods = methods;
	}

	abstract void send(ApiMethodCall<?>... methods);

	@Override
	public void execute(ApiService.ApiBinder binder) {
		// callbacks shared by several methods are collected only once
		HashSet<ApiMethodCallback> executeOnlyCallbacks = new HashSet<ApiMethodCallback>();
		final int size = methods.length;
		// Counts returns across the whole batch. When the last method returns, callbacksToRemove
		// is cleared, so cancel() kills nothing and isNotDead() can turn false. For example, with
		// 3 methods it is cleared on the third return.
		completedCallback = new ApiMethodCallback(null) {
			int returned = 0;

			@Override
			public void onMethodReturn(ApiMethodCall<?> method) {
				++returned;
				if (size == returned) {
					callbacksToRemove = null;
				}
			}
		};
		for (ApiMethodCall<?> method : methods) {
			// collect the method's callbacks into executeOnlyCallbacks
			method.shareCallbacksBeforeExecute(executeOnlyCallbacks);
			// now add completed callback
			method.addCallbackBeforeExecute(completedCallback);
		}
		// completedCallback is added to the kill set, so a cancel also stops the return counting.
		executeOnlyCallbacks.add(completedCallback);
		// if we want to cancel this action we need to kill all of them
		callbacksToRemove = executeOnlyCallbacks;
		send(methods);
	}

	@Override
	public void cancel() {
		// Drops the action if it is still queued. If the batch was already sent, its callbacks are
		// killed instead.
		connection.removeIfPending(this);
		// if callbacks are not removed - remove them
		if (callbacksToRemove != null) {
			for (ApiMethodCallback callback : callbacksToRemove) {
				callback.kill();
			}
		}
		callbacksToRemove = null;
	}

	@Override
	public boolean isNotDead() {
		return connection.isPending(this) || callbacksToRemove != null;
	}
}
