/*
 * Base for one remote API method call, holding a status lifecycle, an optional cached result and a
 * set of callbacks. Status codes form ranges: 0 means not finished, 100 to 199 mean success, and
 * 200 or more mean failure; isSuccess and isFailure rely only on these ranges. After init stores
 * the service, a response line goes to parseApiResponse. That method either records a server-side
 * exception or hands the line to the subclass's parseSuccessResponse to pick a status.
 * finallyFireCallbacks then notifies the callbacks, which live in a HashSet that is always locked
 * on itself.
 */
package com.sytanor.android.api;

import android.content.Intent;
import android.util.SparseArray;

import com.sytanor.android.api.exception.ApiMethodRemoteException;
import com.sytanor.android.util.StringUtil;

import java.io.Serializable;
import java.util.Collection;
import java.util.HashSet;
import java.util.Set;

public abstract class ApiMethodCall<V> {

    public static final String NULL_STRING = "null";

    // < 100  -- not finished
    public static final int STATUS_VIRGIN = 0;
    // >= 100  -- finished normally (no exception)
    public static final int STATUS_SUCCESS = 100;
    public static final int STATUS_SUCCESS_NO_REQUEST_NEEDED = 101;
    public static final int STATUS_SUCCESS_NO_UPDATE_NEEDED = 102;
    public static final int STATUS_SUCCESS_UPDATED = 103;
    public static final int STATUS_SUCCESS_ACTION_EXECUTED = 104;
    public static final int STATUS_SUCCESS_NO_METHOD_TO_STICK = 105;
    /**
     * finallyFireCallbacks treats this status specially: it also sends onBeforeRequestExecute and
     * keeps the callbacks registered, so they are notified again when the real request returns.
     */
    public static final int STATUS_SUCCESS_REQUEST_NEEDED = 106;

    // >= 200 -- finished with exception
    public static final int STATUS_FAILURE = 200;
    /**
     * Failure subcodes are offsets from STATUS_FAILURE, so they all stay in the failure range; for
     * example, REQUEST_SEND is 211.
     */
    public static final int STATUS_FAILURE_REQUEST_PREPARE = STATUS_FAILURE + 10;
    public static final int STATUS_FAILURE_REQUEST_SEND = STATUS_FAILURE + 11;
    public static final int STATUS_FAILURE_RESPONSE_SERVER_SIDE = STATUS_FAILURE + 20;
    public static final int STATUS_FAILURE_RESPONSE_PARSE = STATUS_FAILURE + 21;
    public static final int STATUS_FAILURE_METHOD_PREPARE = STATUS_FAILURE + 30;
    public static final int STATUS_FAILURE_METHOD_SERVER_SIDE = STATUS_FAILURE + 31;
    public static final int STATUS_FAILURE_METHOD_CLIENT_PARSE = STATUS_FAILURE + 32;
    public static final int STATUS_FAILURE_METHOD_CLIENT_UPDATE = STATUS_FAILURE + 33;
    /**
     * With this status, callbacks get onInvalidSession instead of onMethodReturn.
     */
    public static final int STATUS_FAILURE_INVALID_LOGGED_USER = STATUS_FAILURE + 34;
    public static final int STATUS_FAILURE_ACTION_ERROR = STATUS_FAILURE + 40;

    /**
     * Readable names used by getStatusInfo; codes 106 and 234 have no entry, so get returns null
     * for them and the text shows "null".
     */
    public static final SparseArray<String> statusInfo = new SparseArray<String>();
    static {
        statusInfo.put(STATUS_VIRGIN, "Virgin");
        statusInfo.put(STATUS_SUCCESS, "Success");
        statusInfo.put(STATUS_SUCCESS_NO_REQUEST_NEEDED, "No request needed");
        statusInfo.put(STATUS_SUCCESS_NO_UPDATE_NEEDED, "No update needed");
        statusInfo.put(STATUS_SUCCESS_UPDATED, "Updated");
        statusInfo.put(STATUS_SUCCESS_ACTION_EXECUTED, "Action executed");
        statusInfo.put(STATUS_SUCCESS_NO_METHOD_TO_STICK, "No method to stick");
        statusInfo.put(STATUS_FAILURE, "Failure");
        statusInfo.put(STATUS_FAILURE_REQUEST_PREPARE, "Request prepare failure");
        statusInfo.put(STATUS_FAILURE_REQUEST_SEND, "Request send failure");
        statusInfo.put(STATUS_FAILURE_RESPONSE_SERVER_SIDE, "Server side error");
        statusInfo.put(STATUS_FAILURE_RESPONSE_PARSE, "Response parse error");
        statusInfo.put(STATUS_FAILURE_METHOD_PREPARE, "Method prepare error");
        statusInfo.put(STATUS_FAILURE_METHOD_SERVER_SIDE, "Server side method execution error");
        statusInfo.put(STATUS_FAILURE_METHOD_CLIENT_PARSE, "Method return parse error");
        statusInfo.put(STATUS_FAILURE_METHOD_CLIENT_UPDATE, "Udpate error");
        statusInfo.put(STATUS_FAILURE_ACTION_ERROR, "Action execution error");
    }

    public static boolean isSuccess(int status) {
        // Example: 103 is a success, 234 is a failure, and 0 is neither because the call has not
        // finished.
        return status > STATUS_VIRGIN && status < STATUS_FAILURE;
    }

    public static boolean isFailure(int status) {
        return status >= STATUS_FAILURE;
    }

    /**
     * Registers one callback on each given method; methods that are no longer virgin ignore it.
     */
    public static void addCommonCallbackBeforeExecute(ApiMethodCallback callback, ApiMethodCall<?>... methods) {
        for (ApiMethodCall<?> method : methods) {
            method.addCallbackBeforeExecute(callback);
        }
    }

    public static void addCommonCallbackBeforeExecute(ApiMethodCallback callback, Iterable<ApiMethodCall<?>> methods) {
        for (ApiMethodCall<?> method : methods) {
            method.addCallbackBeforeExecute(callback);
        }
    }

    /**
     * Final and package-private; it stores the service before onInit, so subclasses can use the
     * service inside onInit.
     */
    final void init(ApiService service) throws Exception {
        this.service = service;

        onInit();
    }

    // api method name
    private String methodName;
    // exception if method execution failed
    protected volatile Exception failureException;
    // status code
    protected volatile int status = STATUS_VIRGIN;
    // method api signature: name [arguments]
    protected String signature;
    
    protected ApiService service;
    protected V cachedResult;

    private Set<ApiMethodCallback> callbacks = new HashSet<ApiMethodCallback>();

    /**
     * When true, finallyFireCallbacks on an unfinished call sends onBeforeRequestExecute to the
     * live callbacks.
     */
    private boolean callCallbackBeforeRequest;

    private boolean expiredCachedResultAllowed;

    private Object[] arguments;

    protected ApiMethodCall(String methodName, ApiMethodCallback... callback) {
        // Runs while status is still virgin, so every non-null callback that isn't dead is kept.
        addCallbackBeforeExecute(callback);
        this.methodName = methodName;
    }

    protected void onInit() throws Exception {
        // does nothing by default
    }

    public String getMethodName() {
        return methodName;
    }

    public final int getStatus() {
        return status;
    }

    public V getCachedResult() {
        return cachedResult;
    }

    protected void setCachedResult(V result) {
        cachedResult = result;
    }

    /**
     * The default returns null, meaning no cached result; subclasses override this.
     */
    public V loadCachedResult() throws Exception {
        return null;
    }

    public boolean isExpiredCachedResultAllowed() {
        return expiredCachedResultAllowed;
    }

    public void setExpiredCachedResultAllowed(boolean expiredCachedResultAllowed) {
        this.expiredCachedResultAllowed = expiredCachedResultAllowed;
    }

    public boolean isCallbackBeforeRequest() {
        return callCallbackBeforeRequest;
    }

    public void setCallbackBeforeRequest(boolean callbackBeforeRequest) {
        this.callCallbackBeforeRequest = callbackBeforeRequest;
    }

    protected abstract boolean isCachedResultValid();

    protected abstract int parseSuccessResponse(String responseLine);

    /**
     * Built once and then cached, so arguments set after the first call don't change the
     * signature.
     */
    public final String getApiSignature() {
        if (signature == null) {
            signature = createApiSignature();
        }

        return signature;
    }

    /**
     * Returns the method name alone, or the name plus " [" + the CSV of the arguments + "]" when
     * there are arguments; throws if the name has no text.
     */
    protected String createApiSignature() {
        String methodName = getMethodName();
        if (!StringUtil.hasText(methodName)) {
            throw new RuntimeException("Method name not set: " + this);
        }

        StringBuilder sBuilder = new StringBuilder();
        sBuilder.append(methodName);

        if (arguments != null && arguments.length > 0) {
            sBuilder.append(" [");
            sBuilder.append(StringUtil.toCsv(arguments));
            sBuilder.append("]");
        }

        return sBuilder.toString();
    }

    public void setArguments(Object... arguments) {
        this.arguments = arguments;
    }

    public final boolean isSuccess() {
        return isSuccess(status);
    }

    public final boolean isFailure() {
        return isFailure(status);
    }

    public final Exception getFailureException() {
        return failureException;
    }

    public String getStatusInfo() {
        StringBuffer info = new StringBuffer()
            .append("Method: ").append(getMethodName()).append(".\n")
            .append("Status: ").append(statusInfo.get(status)).append(".\n");
        if (failureException != null) {
            info.append("Exception: ").append(failureException.getClass().getName()).append(".\n");
            if (failureException.getMessage() != null) {
                info.append("Message: ").append(failureException.getMessage());
            }
        }

        return info.toString();
    }

    public boolean hasCallbacks() {
        synchronized (callbacks) {
            return callbacks.size() > 0;
        }
    }

    public void shareCallbacksBeforeExecute(Collection<ApiMethodCallback> target) {
        synchronized (callbacks) {
            target.addAll(callbacks);
        }
    }

    public void addCallbackBeforeExecute(ApiMethodCallback... callback) {
        // Ignored once the status has left virgin, so callbacks cannot attach to a call that is
        // finished or running; null and dead callbacks are skipped.
        if (callback.length > 0 && status == STATUS_VIRGIN) {
            for (ApiMethodCallback c : callback) {
                if (c != null && !c.isDead()) {
                    synchronized (callbacks) {
                        callbacks.add(c);
                    }
                }
            }
        }
    }

    void removeCallbackThreadSafe(ApiMethodCallback callback) {
        if (callback != null) {
            synchronized (callbacks) {
                callbacks.remove(callback);
            }
        }
    }

    /**
     * Copies the live callbacks into the target's set, locking this set first and then the
     * target's; this call keeps its own callbacks too.
     */
    void donateCallbacks(ApiMethodCall<?> callbackTarget) {
        synchronized (callbacks) {
            for (ApiMethodCallback callback : callbacks) {
                if (callback != null && !callback.isDead()) {
                    synchronized (callbackTarget.callbacks) {
                        callbackTarget.callbacks.add(callback);
                    }
                }
            }
        }
    }

    /**
     * When finished, each live callback first gets onBeforeRequestExecute if status is 106, then
     * gets onInvalidSession for 234 or onMethodReturn otherwise; afterwards the set is cleared
     * unless status is 106. When still virgin and callbackBeforeRequest is set, only
     * onBeforeRequestExecute fires and nothing is cleared.
     */
    void finallyFireCallbacks() {
        if (status > STATUS_VIRGIN) {
            synchronized (callbacks) {
                for (ApiMethodCallback callback : callbacks) {
                    // NOTE: method can kill callback while executing them all
                    if (callback != null && !callback.isDead()) {
                        if (status == STATUS_SUCCESS_REQUEST_NEEDED) {
                            callback.onBeforeRequestExecute(this);
                        }

                        if (status == STATUS_FAILURE_INVALID_LOGGED_USER) {
                            callback.onInvalidSession();
                        } else {
                            callback.onMethodReturn(this);
                        }
                    }
                }

                if (status != STATUS_SUCCESS_REQUEST_NEEDED) {
                    callbacks.clear();
                }
            }
        } else if (isCallbackBeforeRequest()) {
            synchronized (callbacks) {
                for (ApiMethodCallback callback : callbacks) {
                    // NOTE: method can kill callback while executing them all
                    if (callback != null && !callback.isDead()) {
                        callback.onBeforeRequestExecute(this);
                    }
                }
            }
        }
    }

    protected void parseApiResponse(String responseLine) {
        // exc <exception name>[ <optional data>]
        if (responseLine.startsWith("exc ")) {
            // Example: "exc NotFound item 7" gives the name "NotFound" and the data "item 7",
            // while "exc NotFound" gives null data; the limit of 2 keeps any spaces inside the
            // data.
            String[] split = responseLine.substring(4).split(" ", 2);
            failureException = parseExceptionResponse(split[0], split.length > 1 ? split[1] : null);
            status = STATUS_FAILURE_METHOD_SERVER_SIDE;
        } else {
            // Any line not starting with "exc " goes to the subclass, which returns the exact
            // status to store.
            status = parseSuccessResponse(responseLine);
        }
    }

    protected ApiMethodRemoteException parseExceptionResponse(String exceptionName, String exceptionData) {
        return new ApiMethodRemoteException(exceptionName, exceptionData);
    }

    /**
     * Builds an intent limited to this app's package, carrying the status, method name, arguments
     * and, when present, the failure message.
     */
    protected Intent prepareBroadcastIntent(String action, Serializable... arguments) {
        Intent intent = new Intent(action);
        intent.addCategory("com.sytanor.android.category.API_METHOD_RETURN");
        intent.setPackage("com.sytanor.android");
        intent.putExtra("com.sytanor.android.extra.API_METHOD_STATUS", status);
        intent.putExtra("com.sytanor.android.extra.API_METHOD_NAME", getMethodName());
        intent.putExtra("com.sytanor.android.extra.API_METHOD_ARGUMENTS", arguments);
        if (failureException != null) {
            intent.putExtra("com.sytanor.android.extra.API_FAILURE_EXCEPTION", failureException.getMessage());
        }

        return intent;
    }

    /**
     * Subclasses override this to supply an intent to broadcast; null means there is nothing to
     * broadcast.
     */
    protected Intent getBroadcastIntent() {
        // null by default
        return null;
    }

}
