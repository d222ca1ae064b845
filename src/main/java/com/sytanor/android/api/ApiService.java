/*
 * Runs batches of API calls off the main thread: each call is initialised, answered from a valid
 * cache, or else added as one signature to a single HTTP request whose response lines go back to
 * the calls by position. Statuses and failure exceptions are stored on the call objects. Each
 * call's callbacks are then posted to the main thread and its broadcast is sent. Cookies from the
 * persistent store carry the session and are saved when a request changes them.
 */
package com.sytanor.android.api;

import android.app.Service;
import android.content.Intent;
import android.net.http.AndroidHttpClient;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

import com.sytanor.android.Sytanor;
import com.sytanor.android.api.client.HttpClientFactory;
import com.sytanor.android.api.exception.ApiResponseRemoteException;
import com.sytanor.android.api.methods.post.Logout;
import com.sytanor.android.common.logging.Log;
import com.sytanor.android.data.FwOrmLiteHelper;
import com.sytanor.android.data.flat.UserSession;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.apache.http.client.methods.HttpUriRequest;

/**
 * Runs the API method batches that the activities send through ApiServiceConnection: one batch at
 * a time on a background thread, one ApiRequest per batch, then each method's broadcast and, on
 * the main thread, its callbacks.
 */
public class ApiService extends Service {

    private static final String LOG_TAG = "ApiService";

    /**
     * One queue for the whole app, so a login and the calls sent after it stay in order.
     */
    private static final ExecutorService executor = Executors.newSingleThreadExecutor();

    private final ApiBinder binder = new ApiBinder();
    /**
     * Tied to the main looper, so posted callbacks run on the UI thread whichever thread creates
     * the service.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    public class ApiBinder extends Binder {

        /**
         * Only queues the calls and returns at once; the varargs array is read later on the
         * executor thread.
         */
        public void executeGetMethods(ApiMethodCall<?>... methods) {
            execute(false, methods);
        }

        public void executePostMethods(ApiMethodCall<?>... methods) {
            execute(true, methods);
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    /**
     * The app-wide helper, since methods keep their service after it is unbound.
     */
    public FwOrmLiteHelper getOrmLiteHelper() {
        return Sytanor.getOrmLiteHelper();
    }

    /**
     * Each call builds a new client that the caller owns and must close, as ApiRequest.execute
     * does in its finally block.
     */
    public static AndroidHttpClient getNewHttpClient() {
        return AndroidHttpClient.newInstance(HttpClientFactory.USER_AGENT, Sytanor.getApp());
    }

    public static AndroidHttpClient getNewHttpsClient() {
        return getNewHttpClient();
    }

    private void execute(final boolean post, final ApiMethodCall<?>... methods) {
        executor.execute(new Runnable() {
            @Override
            public void run() {
                runBatch(post, methods);
            }
        });
    }

    /**
     * Runs synchronously, so it must run off the main thread: the interim callback fires below
     * wait for the main looper and would block it for good.
     */
    void runBatch(boolean post, ApiMethodCall<?>... methods) {
        ApiRequest request = new ApiRequest(post);
        List<ApiMethodCall<?>> sent = new ArrayList<ApiMethodCall<?>>();
        // Set when any sent call is a Logout, so the cookie check after the response does not
        // treat the expected loss of the session as a failure.
        boolean logout = false;
        for (final ApiMethodCall<?> method : methods) {
            try {
                // A call whose init throws is finished at once and left out of the request, while
                // the rest of the batch goes on.
                method.init(this);
            } catch (Exception e) {
                finish(method, ApiMethodCall.STATUS_FAILURE_METHOD_PREPARE, e);
                continue;
            }

            // A valid cache answers the call outright, and it is never sent.
            if (loadCachedResult(method, false)) {
                finish(method, ApiMethodCall.STATUS_SUCCESS_NO_REQUEST_NEEDED, null);
                continue;
            }

            // An expired but non-null cache is shown first with a success status, and the call is
            // still sent to refresh it.
            if (method.isExpiredCachedResultAllowed() && loadCachedResult(method, true)) {
                method.status = ApiMethodCall.STATUS_SUCCESS_REQUEST_NEEDED;
                fireCallbacks(method, true);
            } else if (method.isCallbackBeforeRequest()) {
                fireCallbacks(method, true);
            }
            try {
                // Signatures go in the order of sent, which lets response lines be matched to
                // calls by index. If building the signature throws, only that call fails, even if
                // interim callbacks already fired.
                request.addSignature(method.getApiSignature());
                sent.add(method);
                logout |= method instanceof Logout;
            } catch (RuntimeException e) {
                finish(method, ApiMethodCall.STATUS_FAILURE_METHOD_PREPARE, e);
            }
        }
        // Every call was cached or failed, so no HTTP request is made.
        if (sent.isEmpty()) {
            return;
        }

        HttpUriRequest httpRequest;
        try {
            httpRequest = request.createHttpRequest();
        } catch (Exception e) {
            finishAll(sent, ApiMethodCall.STATUS_FAILURE_REQUEST_PREPARE, e);
            return;
        }

        // Read before the request, since the response can change the session.
        boolean wasLoggedIn = UserSession.isLoggedIn();
        List<String> lines;
        try {
            // Cookies are compared as serialized text, so the store is written only on a change;
            // the finally saves them even when the request throws.
            String oldCookies = PersistentCookieStore.getInstance().getSerializedCookies();
            try {
                lines = request.execute(httpRequest);
            } finally {
                if (!PersistentCookieStore.getInstance().getSerializedCookies().equals(oldCookies)) {
                    PersistentCookieStore.saveCookies();
                }
            }
        } catch (IOException e) {
            // A non-200 status raises HttpResponseException, which is an IOException, so it counts
            // as a send failure.
            finishAll(sent, ApiMethodCall.STATUS_FAILURE_REQUEST_SEND, e);
            return;
        } catch (ApiResponseRemoteException e) {
            finishAll(sent, ApiMethodCall.STATUS_FAILURE_RESPONSE_SERVER_SIDE, e);
            return;
        } catch (Exception e) {
            finishAll(sent, ApiMethodCall.STATUS_FAILURE_RESPONSE_PARSE, e);
            return;
        }

        // The server ended the session (its cookie is gone): the methods were answered for nobody.
        if (wasLoggedIn && !logout && PersistentCookieStore.getCookie(Sytanor.COOKIE_SESSION_ID) == null
                && !UserSession.isLoggedIn()) {
            finishAll(sent, ApiMethodCall.STATUS_FAILURE_INVALID_LOGGED_USER, null);
            return;
        }

        for (int i = 0; i < sent.size(); i++) {
            ApiMethodCall<?> method = sent.get(i);
            // With three calls but two lines, the third gets a parse failure status while its
            // failureException is left as it was.
            if (i >= lines.size()) {
                method.status = ApiMethodCall.STATUS_FAILURE_RESPONSE_PARSE;
                continue;
            }
            try {
                // Extra lines are ignored, such as the empty one after a trailing newline.
                method.parseApiResponse(lines.get(i));
            } catch (RuntimeException e) {
                method.status = ApiMethodCall.STATUS_FAILURE_METHOD_CLIENT_PARSE;
                method.failureException = e;
            }
        }

        // After the parsers, so that a login's new session counts as accessed before any callback.
        try {
            UserSession.access();
        } catch (Exception e) {
            Log.w(LOG_TAG, "Session access: " + e);
        }
        for (ApiMethodCall<?> method : sent) {
            finish(method);
        }
    }

    /**
     * A cache that can't be checked or loaded counts as missing.
     */
    private <V> boolean loadCachedResult(ApiMethodCall<V> method, boolean expired) {
        // With expired true the validity check is skipped and only a non-null result counts; with
        // expired false a valid cache counts even if the loaded result is null.
        try {
            if (expired || method.isCachedResultValid()) {
                method.cachedResult = method.loadCachedResult();
                return !expired || method.cachedResult != null;
            }
        } catch (Exception e) {
            Log.w(LOG_TAG, "Cache of " + method.getMethodName() + ": " + e);
        }
        return false;
    }

    private void finishAll(List<ApiMethodCall<?>> methods, int status, Exception e) {
        for (ApiMethodCall<?> method : methods) {
            finish(method, status, e);
        }
    }

    /**
     * Overwrites any status and exception set earlier, including an interim success.
     */
    private void finish(ApiMethodCall<?> method, int status, Exception e) {
        method.status = status;
        method.failureException = e;
        finish(method);
    }

    /** The callbacks run before the broadcast, whose receivers may kill a callback still pending. */
    private void finish(ApiMethodCall<?> method) {
        fireCallbacks(method, false);
        Intent intent = method.getBroadcastIntent();
        if (intent != null) {
            sendBroadcast(intent);
        }
    }

    /**
     * Callbacks touch views, so they run on the main thread. An interim fire (before the request)
     * is waited for, so that it sees the status of that moment.
     */
    private void fireCallbacks(final ApiMethodCall<?> method, boolean wait) {
        // The latch lets a waiting caller block until the main thread has run the callbacks;
        // countDown in finally releases it even if a callback throws.
        final CountDownLatch fired = new CountDownLatch(1);
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                try {
                    method.finallyFireCallbacks();
                } finally {
                    fired.countDown();
                }
            }
        });
        if (wait) {
            try {
                fired.await();
            } catch (InterruptedException e) {
                // The wait is dropped and the interrupt flag restored, but the callbacks still run
                // later on the main thread.
                Thread.currentThread().interrupt();
            }
        }
    }
}
