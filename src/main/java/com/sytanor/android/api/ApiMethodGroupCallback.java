package com.sytanor.android.api;

import com.sytanor.android.api.activity.ApiClientActivity;

import java.util.LinkedHashSet;
import java.util.Set;

/**
 * Callback shared by a group of methods; calls onAllReturned() when all of them have returned.
 */
public abstract class ApiMethodGroupCallback extends ApiMethodCallback {

    /**
     * Must equal the number of distinct methods. Sets count a method once, so if size is larger,
     * completion never fires.
     */
    public int size;
    private final Set<ApiMethodCall<?>> successMethods;
    private final Set<ApiMethodCall<?>> failureMethods;
    private final Set<ApiMethodCall<?>> updateNeededMethods;
    public boolean dataAvailableCalled = false;
    int actualMethodsThatWillReturn = 0;

    public static String getStatusInfo(ApiMethodCall<?>...methods) {
        StringBuffer buffer = new StringBuffer();
        int i = 1;
        for (ApiMethodCall<?> method : methods) {
            buffer.append(i).append(". ").append(method.getStatusInfo()).append("\n");
            i++;
        }
        return buffer.toString();
    }

    protected ApiMethodGroupCallback(ApiClientActivity activity, int size) {
        super(activity);

        this.size = size;
        this.successMethods = new LinkedHashSet<ApiMethodCall<?>>();
        this.failureMethods = new LinkedHashSet<ApiMethodCall<?>>();
        this.updateNeededMethods = new LinkedHashSet<ApiMethodCall<?>>();
    }

    /**
     * Sets the number of methods that have to return before the group is complete.
     * @param size
     */
    public void setSize(int size) {
        this.size = size;
    }

    @Override
    public void onBeforeRequestExecute(ApiMethodCall<?> method) {
        actualMethodsThatWillReturn++;
    }

    /**
     * Called when one of the methods returned.
     */
    @Override
    public synchronized void onMethodReturn(ApiMethodCall<?> method) {
        // onAllReturned() is called when the last method returns, that is
        // when successMethods.size() + failureMethods.size() == size

        if (method.isSuccess()) {
            // A method that first returned 106 and later returns a final status leaves the
            // update-needed set but stays in the success set, so the counts do not grow.
            if (method.getStatus() == ApiMethodCall.STATUS_SUCCESS_REQUEST_NEEDED) {
                updateNeededMethods.add(method);
            } else {
                updateNeededMethods.remove(method);
            }
            successMethods.add(method);
        } else {
            // A method that returned 106 first and then fails counts once, as a failure.
            successMethods.remove(method);
            updateNeededMethods.remove(method);
            failureMethods.add(method);
        }

        int successCount = successMethods.size();
        int failuresCount = failureMethods.size();
        int updateNeededCount = updateNeededMethods.size();

        // Once all have returned with some still needing a request, onExpiredDataAvailable fires
        // once; onAllReturned follows when those methods return again.
        if (successCount + failuresCount == size) {
            if (updateNeededCount == 0) {
                onAllReturned(successMethods.toArray(new ApiMethodCall[successCount]), failureMethods.toArray(new ApiMethodCall[failuresCount]));
            } else if (!dataAvailableCalled) {
                dataAvailableCalled = true;
                onExpiredDataAvailable(successMethods.toArray(new ApiMethodCall[successCount]), failureMethods.toArray(new ApiMethodCall[failuresCount]));
            }
        }
    }

    public void onExpiredDataAvailable(ApiMethodCall<?>[] successMethods, ApiMethodCall<?>[] failureMethods) {
        // does nothing by default
    }

    /**
     * Implement this method, to do post run group action.
     */
    public abstract void onAllReturned(ApiMethodCall<?>[] successMethods, ApiMethodCall<?>[] failureMethods);

}
