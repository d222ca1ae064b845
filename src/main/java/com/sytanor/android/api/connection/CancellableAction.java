/*
 * Combines an action run against the ApiService binder with cancellation, and adds isNotDead so
 * callers can ask whether the action is still live.
 */
package com.sytanor.android.api.connection;

import com.sytanor.android.api.ApiService;
import com.sytanor.android.common.BoundServiceConnection;
import com.sytanor.android.common.Cancellable;

public interface CancellableAction extends BoundServiceConnection.Action<ApiService.ApiBinder>, Cancellable{

	public abstract boolean isNotDead();
}
