/*
 * Lists the three events that ApiMethodCall.finallyFireCallbacks delivers to registered callbacks.
 */
package com.sytanor.android.api;

public interface ApiMethodReturnHandler {

    void onBeforeRequestExecute(ApiMethodCall<?> methodCall);

    void onMethodReturn(ApiMethodCall<?> methodCall);

    void onInvalidSession();

}
