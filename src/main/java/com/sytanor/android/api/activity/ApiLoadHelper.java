/*
 * Runs one batch of API calls for an ApiClientActivity and turns the per-call callbacks into a few
 * hooks for subclasses. start stores the activity and loads, onBeforeLoad supplies the methods,
 * and all of them share one group callback attached before execution. The batch is then sent over
 * the activity's connection by POST or GET. The group callback fires onBeforeRequestExecute once
 * per batch, forwards each return, and reports onAllReturned. A new load, or stop, kills the
 * previous group callback if it is still alive.
 */
package com.sytanor.android.api.activity;

import com.sytanor.android.api.ApiMethodCall;
import com.sytanor.android.api.ApiMethodCallback;
import com.sytanor.android.api.ApiMethodGroupCallback;

/**
 * A utility class to aid and simplify activities incl. api data loading.
 * Handles {@link ApiMethodCallback}->{@link ApiMethodGroupCallback} callback relation.
 * Please remember to call {@link #stop()} to properly dispose of the helper.
 */
public abstract class ApiLoadHelper {

    protected ApiClientActivity activity;
    /**
     * Group callback of the batch in flight; null once onAllReturned has run or after
     * maybeKillLastLoadCallback.
     */
    private ApiMethodCallback lastLoadCallback;

    public ApiLoadHelper() {
        super();
    }

    public void start(ApiClientActivity activity) {
        start(activity, false);
    }

    /**
     * The post flag picks POST or GET for this first load.
     */
    public void start(ApiClientActivity activity,boolean post) {
        this.activity = activity;
        this.loadUpdateableData(post);
    }


    /**
     * Afterwards isActive is false, and loadUpdateableData does nothing until start is called
     * again.
     */
    public void stop() {
        maybeKillLastLoadCallback();
        this.activity = null;
    }

    public boolean isActive() {
        return (activity != null);
    }


    protected void loadUpdateableData(boolean sendUsingPost) {
        if (isActive()) {
            maybeKillLastLoadCallback();
            ApiMethodCall<?>[] methods = onBeforeLoad();
            // A null or empty array from onBeforeLoad means nothing is sent and no hooks fire.
            if(methods != null && methods.length >= 1) {
                lastLoadCallback = new ApiMethodGroupCallback(activity,
                        methods.length) {

                    boolean firstExecute = false;

                    @Override
                    public void onBeforeRequestExecute(final ApiMethodCall<?> method) {
                        // Tylko jedno-krotnie
                        synchronized (this) {
                            if (firstExecute) {
                                return;
                            }
                            firstExecute = true;
                        }
                        ApiLoadHelper.this.onBeforeRequestExecute();
                    }

                    @Override
                    public void onMethodReturn(final ApiMethodCall<?> method) {
                        // The subclass hook runs before the superclass handling of the return.
                        ApiLoadHelper.this.onMethodReturn(method);
                        super.onMethodReturn(method);
                    }

                    @Override
                    public void onAllReturned(final ApiMethodCall<?>[] successMethods, final ApiMethodCall<?>[] failureMethods) {
                        // Cleared first, so a later maybeKillLastLoadCallback does not kill a
                        // finished callback.
                        lastLoadCallback = null;
                        ApiLoadHelper.this.onAllReturned(successMethods, failureMethods);
                    }

                    @Override
                    public void onExpiredDataAvailable(final ApiMethodCall<?>[] successMethods, final ApiMethodCall<?>[] failureMethods) {
                        ApiLoadHelper.this.onExpiredDataAvailable(successMethods, failureMethods);
                    }
                };
                for (ApiMethodCall<?> method : methods) {
                    method.addCallbackBeforeExecute(lastLoadCallback);
                }
                if (sendUsingPost) activity.getApiServiceConnection().sendMethodsPost(methods); else activity.getApiServiceConnection().sendMethodsGet(methods);

            }
        }
    }


    protected void maybeKillLastLoadCallback() {
        if (lastLoadCallback != null) {
            if (!lastLoadCallback.isDead()) {
                lastLoadCallback.kill();
            }
            lastLoadCallback = null;
        }
    }

    /**
     * Passes methods returned with status 103 to {@link #onMethodUpdated(ApiMethodCall)}.
     */
    public void onMethodReturn(final ApiMethodCall<?> method) {
        // Only methods with status STATUS_SUCCESS_UPDATED reach onMethodUpdated.
        if (method.getStatus() == ApiMethodCall.STATUS_SUCCESS_UPDATED) {
            onMethodUpdated(method);
        }
    }


    public void onMethodUpdated(final ApiMethodCall<?> method) {
        // Do nothing
    }
    protected void onExpiredDataAvailable(final ApiMethodCall<?>[] successMethods, final ApiMethodCall<?>[] failureMethods) {
    }

    
    protected void onBeforeRequestExecute() {
    }


    public abstract void onAllReturned(final ApiMethodCall<?>[] successMethods, final ApiMethodCall<?>[] failureMethods);

    /**
     * Called on each load to supply the batch; return null or an empty array to skip the request.
     */
    public abstract ApiMethodCall<?>[] onBeforeLoad();


}
