/*
 * Shows an intro ad from HTML preloaded in the user session, and gives subclasses shared retry,
 * info and loading dialogs, a lazily built API service connection and a lazily built ORMLite task
 * manager. The ad HTML is loaded into an off-screen WebView, behind a script block that sets
 * screen size, pixel ratio and consent string. When the page finishes, injected JavaScript reports
 * back through console messages that start with token prefixes. The chrome client parses these and
 * either hands the WebView to IntroAdActivity or calls onNoAdAvailable. A five-second handler
 * callback ends the attempt if no content message arrives first, and the loadingAd and
 * adServerTimeoutExceeded flags are shared by that timeout, the console handler and the lifecycle
 * methods. Dialogs, the connection and the task manager are torn down in onStop, and the WebView
 * is destroyed in onDestroy unless it was handed off.
 */
package com.sytanor.android.api.activity;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.DialogInterface.OnCancelListener;
import android.content.DialogInterface.OnClickListener;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.FragmentActivity;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.ConsoleMessage;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.AdapterView;
import android.widget.Toast;

import com.crittercism.app.Crittercism;
import com.sytanor.android.Sytanor;
import com.sytanor.android.R;
import com.sytanor.android.api.ApiMethodCall;
import com.sytanor.android.api.ApiMethodGroupCallback;
import com.sytanor.android.api.PersistentCookieStore;
import com.sytanor.android.api.connection.ApiServiceConnection;
import com.sytanor.android.cinema.IntroAdActivity;
import com.sytanor.android.common.SytanorLoginHelper;
import com.sytanor.android.common.RetryDialogListener;
import com.sytanor.android.common.UrlPrefixes;
import com.sytanor.android.common.fragment.AbstractTitleBarFragment;
import com.sytanor.android.common.logging.Log;
import com.sytanor.android.data.async.FwOrmLiteAsyncQueryManager;
import com.sytanor.android.data.async.FwOrmliteTask;
import com.sytanor.android.data.flat.UserSession;
import com.sytanor.android.rodo.util.RodoUtil;
import com.sytanor.android.util.ActivityUtil;
import com.sytanor.android.util.StringUtil;
import com.google.analytics.tracking.android.EasyTracker;

public abstract class ApiClientActivity extends FragmentActivity {

    /**
     * Prefix of the console message carrying the page body HTML; whether the text after it is
     * empty decides if an ad is shown.
     */
    private final static String AD_CONTENT_MAGIC_TOKEN = "__MAGIC";
    /**
     * Prefix of the console message carrying the auto-close interval; the rest of the message is
     * parsed as a whole number of seconds.
     */
    private final static String AD_CLOSE_MAGIC_TOKEN = "__AD_CLOSE_MAGIC";
    /**
     * Id of the page element whose inner HTML the injected script logs as the close interval.
     */
    private final static String AD_CLOSE_INTERVAL_ELEM = "adCloseIntervalSecsElem";
    /**
     * Prefix logged by the injected script when the page's sas_noad flag is set; it stops the ad
     * activity from being started for this page.
     */
    private final static String HIDE_MAGIC_TOKEN = "_HIDE";
    public static String[] ANTI_FRAUD_DOMAINS;
    /**
     * Ids that callers pass to runManagedTask, isTaskReady and cancelManagedTask to tell
     * concurrent tasks apart.
     */
    public static final int TASK_ID_0 = 0;
    public static final int TASK_ID_1 = 1;
    public static final int TASK_ID_2 = 2;
    public static final int TASK_ID_3 = 3;
    public static final int TASK_ID_4 = 4;
    public static final int TASK_ID_5 = 5;
    public static final int TASK_ID_6 = 6;
    public static final String TAG = "ApiClientActivity";

    /** Ad serve timeout */
    private static final int WEBVIEW_TIMEOUT_5S = 5 * 1000;
    /**
     * Recreated on each ad load and set to null once handed to IntroAdActivity, so onDestroy then
     * skips destroying it.
     */
    private WebView webView;
    /**
     * Set by stopLoadingAd when an in-flight load is abandoned; while true, every console message
     * is swallowed, so a late response cannot start the ad activity. doAds resets it.
     */
    private boolean adServerTimeoutExceeded;
    private ProgressDialog loadingDialog;
    private AlertDialog retryDialog;
    private AlertDialog infoDialog;
    /**
     * Null unless a close-interval message arrived and parsed; passed on as the
     * "closeIntervalSecs" extra.
     */
    private Integer adAutoCloseInSeconds;

    /**
     * Injected into the ad page as gdprConsentString, with an empty string written when it is
     * null.
     */
    private String rodoConsentString;
    private ApiServiceConnection apiServiceConnection;
    
    /**
     * Cleared and disposed in onStop, so the next getOrCreateOrmliteTaskManager call after a
     * restart builds a new one.
     */
    private volatile FwOrmLiteAsyncQueryManager ormliteTaskManager;
    protected final Handler adTimeoutHandler = new Handler();

    private int widthPixels;
    private int heightPixels;
    /**
     * True from the start of an ad load until its content message arrives or stopLoadingAd runs;
     * stopLoadingAd acts only while it is true.
     */
    protected boolean loadingAd;
    private float density;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Read here because onStart, which follows onCreate, may load an ad that needs the value;
        // onResume refreshes it later.
        rodoConsentString = RodoUtil.getRodoConsentString();
        UrlPrefixes.preload();
        PersistentCookieStore.preloadInstance(); // Preload PersistentCookieStore
        UserSession.preloadInstance(); // Preload UserSession
    }

     @Override
    protected void onResume() {
        super.onResume();
        // Update rodo consent string
        rodoConsentString = RodoUtil.getRodoConsentString();
        // Cleared again in onPause, so the app-wide reference points at this activity only while
        // it is resumed.
        Sytanor.getApp().currentActivity = this;
    }

    @Override
    protected void onStart() {
        super.onStart();
        // An ad attempt runs on every start; a subclass opts out by overriding shouldDisplayAds.
        if(shouldDisplayAds()) {
            doAds();
        }
        EasyTracker.getInstance().activityStart(this);
        EasyTracker.getInstance().dispatch();
    }

    protected boolean shouldDisplayAds() {
        return true;
    }

    /**
     * Called when the content message has empty body text or the page logged the hide token, and
     * when stopLoadingAd abandons a load in flight.
     */
    protected void onNoAdAvailable() {
        // Do nothing - override as necessary
    }

    @SuppressLint("SetJavaScriptEnabled")
    private void initializeWebView() {
        // Stored metrics are later written into the ad page by loadAdIntoWebView.
        DisplayMetrics dm = new DisplayMetrics();
        this.getWindowManager().getDefaultDisplay().getMetrics(dm);
        widthPixels = dm.widthPixels;
        heightPixels = dm.heightPixels;
        density = dm.density;

        // Each load gets a fresh WebView; one still owned from an earlier load is destroyed first.
        if (webView != null) {
            webView.destroy();
        }
        webView = new WebView(this);

        // JavaScript is needed both for the ad markup and for the script injected in
        // onPageFinished.
        webView.getSettings().setJavaScriptEnabled(true);

        // Tutaj bedziemy wylapywac logi
        webView.setWebChromeClient(new WebChromeClient() {

            // The injected script logs the hide token before the content message, so when it is
            // set the content message ends in onNoAdAvailable.
            boolean hideWebView;

            @Override
            public boolean onConsoleMessage(ConsoleMessage consoleMessage) {
                // Once the load has been abandoned, every message is consumed without acting on
                // it.
                if (adServerTimeoutExceeded) {
                    return true;
                }

                // Returning true marks a message as handled; messages without a known prefix
                // return false.
                boolean consumeMessage = false;
                String messageContent = consoleMessage.message();
                if (messageContent.startsWith(HIDE_MAGIC_TOKEN)) {
                    hideWebView = true;
                    consumeMessage = true;
                } else if (messageContent.startsWith(AD_CLOSE_MAGIC_TOKEN) && StringUtil.hasText(messageContent)) {
                    try {
                        // For example, "__AD_CLOSE_MAGIC15" yields 15; text that is not a plain
                        // integer leaves the interval unchanged and only logs a warning.
                        adAutoCloseInSeconds = Integer.valueOf((messageContent.substring(AD_CLOSE_MAGIC_TOKEN.length())));
                    } catch (NumberFormatException e) {
                        Log.w(TAG, "Cannot parse autoclose interval value", e);
                    }
                    consumeMessage = true;
                } else if (messageContent.startsWith(AD_CONTENT_MAGIC_TOKEN)) {
                    // We got the response, stop the timeout
                    adTimeoutHandler.removeCallbacks(handleViewTimeoutRunnable);
                    loadingAd = false;
                    String msg = consoleMessage.message().substring(AD_CONTENT_MAGIC_TOKEN.length());

                    // Load the intro activity
                    if (StringUtil.hasText(msg) && !hideWebView) {
                        // The WebView reaches the ad activity through a static field on
                        // IntroAdActivity, not through the intent.
                        IntroAdActivity.webView = webView;
                        // Null out webView so we won't destroy it in onDestroy.
                        webView = null;
                        Intent i = new Intent(ApiClientActivity.this, IntroAdActivity.class);
                        i.putExtra("closeIntervalSecs", adAutoCloseInSeconds);
                        startActivity(i);
                    } else {
                        onNoAdAvailable();
                    }
                    consumeMessage = true;
                }
                return consumeMessage;
            }

        });

        // Podlaczenie webviewklient, w sumie to zlapiemy zakonczenie strony i dokladamy skrypt uruchamiajacy w javascript to co sie stalo.
        webView.setWebViewClient(new WebViewClient() {
            public void onPageFinished(WebView view, String url) {
                // Loading a javascript: URL runs the script inside the finished page, and its
                // console.log calls come back to onConsoleMessage.
                StringBuilder javaScriptCode = new StringBuilder("javascript:");
                // _HIDE dla costam_noadów
                javaScriptCode.append(" if (typeof sas_noad != 'undefined' && sas_noad) console.log('" + HIDE_MAGIC_TOKEN + "');");
                // __AD_CLOSE_MAGIC dla elementu z adCloseIntervalSecsElem
                javaScriptCode.append(" var adCloseIntervalSecsElem = document.getElementById('" + AD_CLOSE_INTERVAL_ELEM + "');");
                javaScriptCode.append(" if(adCloseIntervalSecsElem != null) {console.log('" + AD_CLOSE_MAGIC_TOKEN + "' + adCloseIntervalSecsElem.innerHTML);}");
                // __MAGIC dla reszty
                javaScriptCode.append(" console.log('" + AD_CONTENT_MAGIC_TOKEN + "'+document.getElementsByTagName('body')[0].innerHTML);");

                // The three logs fire in order: hide token, close interval, then body content,
                // which is the message that ends the load.
                view.loadUrl(javaScriptCode.toString());
            }
        });
    }

    /**
     * Nothing is loaded, and onNoAdAvailable is not called, when the session has no ads, the intro
     * entry is missing or equals "NO ADS", or the retry time has not elapsed.
     */
    protected void doAds() {
        // Clears results from any earlier attempt before a new one starts.
        adServerTimeoutExceeded = false;
        adAutoCloseInSeconds = null;
        // Sprawdzenie czy mamy preloaded ad
        if (UserSession.getInstance().getAds() != null) {
            String adHTML = UserSession.getInstance().getAds().get("androidIntro.pl_PL");
            if (adHTML != null && !adHTML.equals("NO ADS")) {
                // Sprawdzenie czy mozemy wyswietlic
                boolean isAdRetryTimeElapsed = UserSession.getInstance().isAdRetryTimeElapsed("androidIntro.pl_PL");
                if (isAdRetryTimeElapsed) {
                    loadingAd = true;
                    loadAdIntoWebView(adHTML);
                } else {
                    loadingAd = false;
                }
            }
        }
    }

    /**
     * Prepends a script block to the ad HTML; on a 1080x1920 screen at density 3.0 it sets
     * window.screenW=1080, window.screenH=1920 and window.screenDevicePixelRatio=3.0.
     */
    private void loadAdIntoWebView(String adHTML) {
        initializeWebView();
        StringBuilder initDataBuilder = new StringBuilder(" <script type=\"text/javascript\"> ");
        initDataBuilder.append("window.screenW=").append(widthPixels).append(";");
        initDataBuilder.append("window.screenH=").append(heightPixels).append(";");
        initDataBuilder.append("window.screenDevicePixelRatio=").append(density).append(";");
        initDataBuilder.append("gdprConsentString='").append(rodoConsentString == null ? "" : rodoConsentString).append("';");
        initDataBuilder.append("</script>");

        // A fixed base URL gives relative references in the ad HTML a site to resolve against.
        webView.loadDataWithBaseURL("http://www.sytanor.pl/", initDataBuilder.toString() + adHTML, "text/html", "utf-8", null);

        // Lets get started on our timeout for ad serving
        adTimeoutHandler.postDelayed(handleViewTimeoutRunnable, WEBVIEW_TIMEOUT_5S);
    }

    private final Runnable handleViewTimeoutRunnable = new Runnable() {
        public void run() {
            stopLoadingAd("Timeout");
        }
    };

    /**
     * Shared by the timeout, onPause and onDestroy. Only while a load is in flight does it mark
     * the attempt abandoned, stop the WebView and report no ad; the pending timeout is removed in
     * every case.
     */
    private void stopLoadingAd(String causeOfStop) {
        final String causeOfStopTag = "Stop Ad load: " + causeOfStop;
        Log.d(causeOfStopTag, "Try stop loading if ad is still being loaded");
        if (loadingAd) {
            // Ladowanie - wylaczamy ladowanie, jezeli nadal jest true
            adServerTimeoutExceeded = true;
            Log.d(causeOfStopTag, "Cancel webView load");
            webView.stopLoading();
            loadingAd = false;
            onNoAdAvailable();
        }
        adTimeoutHandler.removeCallbacks(handleViewTimeoutRunnable);
    }

    @Override
    protected void onPause() {
        // Pausing abandons any ad still loading; the next onStart calls doAds again.
        stopLoadingAd("Activity pause");
        Sytanor.getApp().currentActivity = null;
        super.onPause();
    }

    @Override
    protected void onStop() {
        EasyTracker.getInstance().activityStop(this);
        // Dialogs, connection and task manager are released here; the getters recreate the
        // connection and manager on demand after a restart.
        clearLoadingDialog();
        if (retryDialog != null && retryDialog.isShowing()) {
            retryDialog.dismiss();
            retryDialog = null;
        }
        if (infoDialog != null) {
            infoDialog.dismiss();
            infoDialog = null;
        }
        maybeClearApiServiceConnection();
        // Pending tasks are cleared before the manager is disposed and dropped.
        if (ormliteTaskManager != null) {
            ormliteTaskManager.clearAll();
            ormliteTaskManager.dispose();
            ormliteTaskManager = null;
        }
        super.onStop();
    }

    @Override
    protected synchronized void onDestroy() {
        Log.d(TAG, "onDestroy " + this);
        // The load is stopped before the WebView is destroyed; a WebView handed to IntroAdActivity
        // is already null here.
        stopLoadingAd("Activity destroy");
        if (webView != null) {
            webView.destroy();
        }
        super.onDestroy();
    }

    /**
     * Detaches background drawable callbacks and removes child views recursively.
     */
    protected void unbindDrawables(View view) {

        // Removing the callback detaches the background drawable from this view.
        if (view.getBackground() != null) {
            view.getBackground().setCallback(null);
        }

        // AdapterView is skipped because it does not support removeAllViews, and its children come
        // from its adapter.
        if (view instanceof ViewGroup && !(view instanceof AdapterView<?>)) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                unbindDrawables(((ViewGroup) view).getChildAt(i));
            }

            ((ViewGroup) view).removeAllViews();
        }
    }

    public AlertDialog showRetryLoadDialog(OnClickListener onClick, ApiMethodCall<?>... failureMethods) {
        // Every overload ends in the String version; failure methods are summarised by
        // ApiMethodGroupCallback.getStatusInfo.
        return showRetryLoadDialog(null, onClick, ApiMethodGroupCallback.getStatusInfo(failureMethods));
    }

    public AlertDialog showRetryLoadDialog(OnClickListener onClick, Throwable e) {
        return showRetryLoadDialog(null, onClick, e);
    }

    public AlertDialog showRetryLoadDialog(String errorMessage, OnClickListener onClick, ApiMethodCall<?>... failureMethods) {
        return showRetryLoadDialog(errorMessage, onClick, ApiMethodGroupCallback.getStatusInfo(failureMethods));
    }

    public AlertDialog showRetryLoadDialog(String errorMessage, OnClickListener onClick, Throwable exception) {
        // An exception becomes "class name: message", for example "java.io.IOException: timeout".
        return showRetryLoadDialog(errorMessage, onClick, exception.getClass().getName() + ": " + exception.getMessage());
    }

    /**
     * Returns null when the activity is finishing, and otherwise replaces any earlier retry
     * dialog. When offline, the no-connection text overrides the caller's message; an empty
     * message falls back to the generic error. Details are appended only when
     * showExceptionMessages allows it, and both buttons share one listener.
     */
    public AlertDialog showRetryLoadDialog(String errorMessage, OnClickListener onClick, String exceptionMessages) {
        if (!isFinishing()) {
            if (retryDialog != null) {
                retryDialog.dismiss();
            }
            StringBuilder message = new StringBuilder();
            if (!Sytanor.isOnline()) {
                errorMessage = getString(R.string.dialog_error_no_connection);
            }
            if (StringUtil.hasText(errorMessage)) {
                message.append(errorMessage);
            } else {
                message.append(getString(R.string.dialog_error));
            }
            if (Sytanor.showExceptionMessages()) {
                message.append("\n" + exceptionMessages);
            }
            if (Sytanor.REPORT_CRASH_EXTERNAL) {
                try {
                    // Any failure while reporting is swallowed so that it cannot stop the dialog
                    // from showing.
                    Crittercism.logHandledException(new RuntimeException("Unhandled user exception: " + errorMessage + "\n " + exceptionMessages));
                } catch (Exception e) { // NOPMD
                }
            }
            retryDialog = new AlertDialog.Builder(this).setMessage(message)
                    .setPositiveButton(getString(R.string.button_retry), onClick)
                    .setNegativeButton(getString(R.string.close), onClick).setCancelable(true).create();
            retryDialog.setOwnerActivity(this);
            retryDialog.show();
            return retryDialog;
        } else {
            return null;
        }
    }

    /**
     * Uses the same retryDialog field, so it replaces a visible retry dialog. Its listener's retry
     * action recreates the activity, and its abort action opens the login activity.
     */
    public AlertDialog showInvalidSessionDialog(String errorMessage) {
        if (!isFinishing()) {
            if (retryDialog != null) {
                retryDialog.dismiss();
            }
            OnClickListener onClick = new RetryDialogListener() {
                protected void onRetryClick() {
                    recreate();
                }

                protected void onAbortClick() {
                    ActivityUtil.openLoginActivity(ApiClientActivity.this, false);
                }
            };
            retryDialog = new AlertDialog.Builder(this).setMessage(errorMessage)
                    .setPositiveButton(getString(R.string.dialog_login_popup_button2), onClick).setCancelable(true)
                    .setNegativeButton(getString(R.string.dialog_login_popup_button1), onClick).create();
            retryDialog.setOwnerActivity(this);
            retryDialog.show();
            return retryDialog;
        } else {
            return null;
        }
    }

    public void showModalLoadingDialog(String message) {
        showLoadingDialog(message, false, null);
    }
    public void showLoadingDialog(String message) {
        showLoadingDialog(message, true, null);
    }
    public void showLoadingDialog(String message, OnCancelListener onCancel) {
        showLoadingDialog(message, true, onCancel);
    }

    /**
     * A single ProgressDialog is reused across calls. A cancel listener is set only when one is
     * passed, so on a reused dialog the earlier listener stays attached; showModalLoadingDialog
     * passes cancelable false.
     */
    protected synchronized void showLoadingDialog(String message, boolean cancelable, OnCancelListener onCancel) {
        if (!isFinishing()) {
            if (loadingDialog == null) {
                loadingDialog = new ProgressDialog(this);
                loadingDialog.setOwnerActivity(this);
            }
            loadingDialog.setCancelable(cancelable);
            if (onCancel != null) {
                loadingDialog.setOnCancelListener(onCancel);
            }
            loadingDialog.setMessage(message);
            loadingDialog.show();
        }
    }

    /**
     * The dialog is dropped only if showing; cancel also runs any attached cancel listener.
     */
    public synchronized void clearLoadingDialog() {
        if (loadingDialog != null && loadingDialog.isShowing()) {
            loadingDialog.cancel();
            loadingDialog = null;
        }
    }

    /**
     * Not stored in a field, so onStop does not dismiss it; its button dismisses the dialog and
     * finishes the activity.
     */
    public void showBeforeCloseDialog(String message) {
        if (!isFinishing()) {
            AlertDialog dialog = new AlertDialog.Builder(this).setMessage(message).setPositiveButton(getString(R.string.close), new DialogInterface.OnClickListener() {
                public void onClick(final DialogInterface dialog,
                        final int which) {
                    dialog.dismiss();
                    finish();
                }
            }).create();
            dialog.setOwnerActivity(this);
            dialog.show();
        }
    }
    public void showInfoDialog(String message) {
        showInfoDialog(message, new DialogInterface.OnClickListener(){
            public void onClick(DialogInterface dialog, int which) {
                dialog.cancel();
            }
        });
    }

    public void showInfoDialog(String message, OnClickListener listener) {
        showInfoDialog(null, message, "Ok", listener);
    }

    /**
     * Replaces any earlier info dialog, and sets a title only when one is given.
     */
    public void showInfoDialog(String title, String message, String buttonTitle, OnClickListener listener) {
        if (!isFinishing()) {
            if (infoDialog != null) infoDialog.dismiss();
            infoDialog = new AlertDialog.Builder(this).setPositiveButton(buttonTitle,listener).create();
            if (title != null) infoDialog.setTitle(title);
            infoDialog.setOwnerActivity(this);
            infoDialog.setMessage(message);
            infoDialog.show();
        }
    }

    /**
     * A convenience method for client code that wants to use ORMLite to orchestrate background thread tasks.
     * Ensures thread-safe, non-reentrant creation of an FwOrmLiteAsyncQueryManager object.
     * NOTE: Lazy singleton. Thread safe.
     * @return the FwOrmLiteAsyncQueryManager object that was created.
     */
    public synchronized FwOrmLiteAsyncQueryManager getOrCreateOrmliteTaskManager() {
        if (ormliteTaskManager == null) {
            ormliteTaskManager = new FwOrmLiteAsyncQueryManager();
        }
        return ormliteTaskManager;
    }

    /**
     * Returns false when no manager exists, for example before the first runManagedTask or after
     * onStop.
     */
    public boolean isTaskReady(int id) {
        if (ormliteTaskManager != null) {
            return ormliteTaskManager.isReady(id);
        }
        return false;
    }

    /**
     * Creates the manager on first use, then runs the task under the given id.
     */
    public void runManagedTask(int id, FwOrmliteTask<?> query) {
        getOrCreateOrmliteTaskManager().runTask(id, query);

    }

    /**
     * Returns false when no manager exists yet.
     */
    public boolean cancelManagedTask(int id) {
        if (ormliteTaskManager != null) {
        return ormliteTaskManager.cancelTask(id);
        }
        return false;
    }

    public void cancelAllManagedTasks() {
        if (ormliteTaskManager != null) {
        ormliteTaskManager.cancelAllTasks();
        }
    }

    /**
     * Checks for a connection without creating one.
     */
    public boolean hasApiServiceConnection() {
        return apiServiceConnection != null;
    }

    /**
     * Created on first use and destroyed in onStop, so the first call after a restart builds a new
     * connection.
     */
    public synchronized ApiServiceConnection getApiServiceConnection() {
        if (apiServiceConnection == null) {
            apiServiceConnection = new ApiServiceConnection(this);
        }
        return apiServiceConnection;

    }

    private void maybeClearApiServiceConnection() {
        if (apiServiceConnection != null) {
            apiServiceConnection.destroy();
            apiServiceConnection = null;
        }
    }

    public void setBarTitle(int resId) {
        setBarTitle(getString(resId));
    }

    /**
     * A null title becomes empty text; nothing happens if the layout has no title bar fragment.
     */
    public void setBarTitle(CharSequence barTitle) {
        AbstractTitleBarFragment titleBar = (AbstractTitleBarFragment) getSupportFragmentManager().findFragmentById(R.id.titleBarFragment);
        if (titleBar != null) {
            titleBar.setTitleText(barTitle == null ? "" : barTitle);
        }
    }

    /**
     * Formats the string resource with the arguments and shows it centred for a short time.
     */
    public void showSuccesToast(int resId, Object... formatArgs) {
        if (!isFinishing()) {
            String msg = getString(resId, formatArgs);
            Toast toast = Toast.makeText(this, msg, Toast.LENGTH_SHORT);
            toast.setGravity(Gravity.CENTER, 0, 0);
            toast.show();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Forwards every result to the login helper, so login flows started from this activity
        // receive their outcome.
        SytanorLoginHelper.getInstance(this, null).onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        SytanorLoginHelper.getInstance(this, null).onRequestPermissionsResult(requestCode, grantResults);
    }
}
