/*
 * Starts the app by checking whether the local database already holds configuration, cities and
 * cinemas, then either opens the home screen at once or waits for the server. In both cases
 * preloadData sends one batch of API calls: the public catalogues, plus the user's lists and
 * counters when logged in. A single group callback is attached to every call in that batch. The
 * home screen opens as soon as the cinemas call succeeds or the whole batch succeeds, and the
 * hidden flag makes sure it is launched only once; if any call fails, a retry dialog can run the
 * batch again.
 */
package com.sytanor.android;

import android.annotation.SuppressLint;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.SystemClock;
import android.widget.TextView;
import android.widget.Toast;

import com.crittercism.app.Crittercism;
import com.sytanor.android.api.ApiMethodCall;
import com.sytanor.android.api.ApiMethodCallback;
import com.sytanor.android.api.ApiMethodGroupCallback;
import com.sytanor.android.api.activity.ApiClientActivity;
import com.sytanor.android.api.connection.ApiServiceConnection;
import com.sytanor.android.api.methods.get.GetAds;
import com.sytanor.android.api.methods.get.GetAllChannels;
import com.sytanor.android.api.methods.get.GetAllCinemas;
import com.sytanor.android.api.methods.get.GetAllCities;
import com.sytanor.android.api.methods.get.GetConfiguration;
import com.sytanor.android.api.methods.get.GetNotificationsCount;
import com.sytanor.android.api.methods.get.GetUnreadFriendVoteFilmEventsCount;
import com.sytanor.android.api.methods.get.GetUserFavoriteCinemas;
import com.sytanor.android.api.methods.get.GetUserFavoriteTvChannels;
import com.sytanor.android.api.methods.get.GetUserFilmVotes;
import com.sytanor.android.api.methods.get.GetUserFilmWantToSee;
import com.sytanor.android.api.methods.get.GetUserFriends;
import com.sytanor.android.api.methods.get.GetUserPersonVotes;
import com.sytanor.android.api.methods.get.IsLoggedUser;
import com.sytanor.android.common.RetryDialogListener;
import com.sytanor.android.common.logging.Log;
import com.sytanor.android.data.FwOrmLiteHelper;
import com.sytanor.android.data.OrmLiteHelperAction;
import com.sytanor.android.data.OrmLiteTemplate;
import com.sytanor.android.data.db.Cinema;
import com.sytanor.android.data.db.City;
import com.sytanor.android.data.db.Configuration;
import com.sytanor.android.data.flat.UserData;
import com.sytanor.android.data.flat.UserSession;
import com.sytanor.android.tasteometer.UserCountsTask;
import com.sytanor.android.util.ActivityUtil;

import java.sql.SQLException;
import java.util.ArrayList;

public class WelcomeActivity extends ApiClientActivity {

    public final String TAG = "Welcome";

    private TextView console;
    private ApiMethodCallback callback;
    /**
     * Elapsed-realtime mark taken in onCreate, subtracted in openHomeActivity to log in debug
     * builds how long startup took.
     */
    private long start;
    /**
     * Becomes true the first time openHomeActivity launches the home screen; later calls (cached
     * path, cinemas arriving, whole batch succeeding) then only finish, and the retry dialog's
     * abort skips its own finish.
     */
    private boolean hidden = false;
    private StringBuilder consoleContent;

    private void log(String msg) {
    }

    /**
     * Kills the previous round's group callback if it is still alive and drops the reference, so
     * after a retry only the new round's callback receives the returns and can open screens.
     */
    private void maybeClearLastCallback() {
        if(callback != null) {
            if(!callback.isDead()) {
                callback.kill();
            }
            callback = null;
        }
    }

    @SuppressLint("SetJavaScriptEnabled")
    private void initUI() {
        setContentView(R.layout.welcome_activity);
        console = (TextView)findViewById(R.id.console);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        initUI();
        UserSession.getInstance().enableLastLoginPopupTimestamp();

        consoleContent = new StringBuilder();

        start = SystemClock.elapsedRealtime();
        if(Sytanor.DEBUG) {
            Toast.makeText(this, "DEBUG version!!! do not use as release", Toast.LENGTH_LONG).show();
        }

        if(Sytanor.REPORT_CRASH_EXTERNAL) {
            try {
                Crittercism.init(getApplicationContext(), "YOUR_CRITTERCISM_APP_ID");
                Crittercism.setUsername("anonymous");
            } catch(Throwable e) {
                Log.e("WelcomeActivity", "Błąd inicjalizacji crittercism-a", e);
            }
        }

        // Cached data counts as usable only when all three tables have at least one row; a
        // database error leaves hasData false, which sends the code down the no-cache path.
        boolean hasData = false;
        try {
            hasData = OrmLiteTemplate.doHelperAction(new OrmLiteHelperAction<Boolean>() {
                @Override
                public Boolean doWithHelper(FwOrmLiteHelper helper) throws SQLException {
                    return helper.getDao(Configuration.class).countOf() > 0
                            && helper.getDao(City.class).countOf() > 0
                            && helper.getDao(Cinema.class).countOf() > 0;
                }
            });
        } catch (OrmLiteTemplate.OrmLiteTemplateException e) {
            e.printStackTrace();
        }

        if(hasData) {
            log("hasData");
            // With cached data the home screen opens immediately and this activity finishes; the
            // preload below still runs to refresh the cache in the background.
            openHomeActivity();
            if(!Sytanor.isOnline()) {
                Toast.makeText(this, getResources().getString(R.string.error_no_connection), Toast.LENGTH_SHORT).show();
            }
        } else {
            if (!Sytanor.isOnline()) {
                log("No connection");
                // Without cache and without a connection the user can retry or close the app;
                // preloadData is still called right below, and Retry starts a fresh round through
                // maybeClearLastCallback.
                showRetryLoadDialog(getResources().getString(R.string.error_no_connection), new RetryDialogListener() {
                    @Override
                    protected void onRetryClick() {
                        preloadData();
                    }

                    @Override
                    protected void onAbortClick() {
                        finish();
                    }
                });
            }
        }
        preloadData();
    }

    protected void preloadData() {
        log("Preloading data...");

        maybeClearLastCallback();
        // always these methods
        final ArrayList<ApiMethodCall<?>> batch = new ArrayList<ApiMethodCall<?>>();
        batch.add(new GetAds());
        batch.add(new GetAllCities());
        batch.add(new GetAllCinemas());
        batch.add(new GetAllChannels());
        batch.add(new GetConfiguration());

        // User-specific lists and counters are fetched only for a logged-in session, so a
        // logged-out batch has five calls and a logged-in one thirteen, or fourteen when the
        // birthday is missing.
        if(UserSession.isLoggedIn()) {
            batch.add(new GetUserFavoriteTvChannels());
            batch.add(new GetUserFavoriteCinemas());

            batch.add(new GetUserFilmWantToSee());
            batch.add(new GetUserFilmVotes());
            batch.add(new GetUserPersonVotes());
            batch.add(new GetUserFriends(false));

            batch.add(new GetNotificationsCount());
            batch.add(new GetUnreadFriendVoteFilmEventsCount());

            UserData userData = UserSession.getLoggedUser();
            // A missing birthday triggers a fresh fetch of the logged user, whose result replaces
            // the session data in onMethodReturn.
            if(userData.birthday == null) {
                batch.add(new IsLoggedUser());
            }
        }
        
        runManagedTask(5, new UserCountsTask());
        // With cached data this activity has already finished, and its own connection would be
        // dropped unsent; the refresh then goes through one bound to the application, destroyed
        // once the batch has returned.
        final boolean finished = isFinishing();
        final ApiServiceConnection connection = finished ? new ApiServiceConnection(getApplicationContext()) : getApiServiceConnection();
        // The batch size is passed to the group callback, which is registered on every call before
        // the batch is sent so that each return reaches it.
        callback = new ApiMethodGroupCallback(this, batch.size()) {
            @Override
            public synchronized void onMethodReturn(ApiMethodCall<?> method) {
                log("Method " + method.getMethodName() + " success: " + method.isSuccess());
                if(Sytanor.DEBUG) {
                    Log.d(TAG, method.getMethodName() + "onMethodReturn(" + method.isSuccess() + ")");
                }
                if(method.isSuccess()) {
                    // The home screen does not wait for the full batch: it opens once cinemas
                    // arrive, and openHomeActivity's hidden flag keeps the later whole-batch
                    // success from launching it a second time.
                    if("getAllCinemas".equals(method.getMethodName())) {
                        onDataAvailableCheck(true);
                    }
                    if("isLoggedUser".equals(method.getMethodName())) {
                        // The cast relies on isLoggedUser caching a UserData result.
                        UserData userData = (UserData)method.getCachedResult();
                        UserSession.updateUserData(userData);
                    }
                }
                // Passed up only after the local handling, so the superclass sees every return,
                // successful or not.
                super.onMethodReturn(method);
            }

            @Override
            public void onAllReturned(ApiMethodCall<?>[] successMethods, ApiMethodCall<?>[] failureMethods) {
                log("All methods returned");
                // Only the application-bound connection created for an already finished activity
                // is destroyed here; the activity's own connection is left alone.
                if (finished) {
                    connection.destroy();
                }
                if(Sytanor.DEBUG) {
                    Log.d(TAG, "WelcomeActivity.onAllReturned(" + successMethods.length + ", " + failureMethods.length + ")");
                }
                // Home opens only when the success count equals size; for example, with 12 of 13
                // calls succeeding, the retry dialog is shown with the one failed call instead.
                if(successMethods.length == size) {
                    whenConfigurationDataLoaded();
                } else {
                    showRetryLoadDialog(new RetryDialogListener() {
                        @Override
                        protected void onRetryClick() {
                            preloadData();
                        }

                        @Override
                        protected void onAbortClick() {
                            // If home was already opened, this activity has already been finished,
                            // so abort does nothing more.
                            if (!hidden) {
                                finish();
                            }
                        }
                    }, failureMethods);
                }
            }
        };
        for(ApiMethodCall<?> m : batch) {
            m.addCallbackBeforeExecute(callback);
        }

        connection.sendMethodsGet(batch.toArray(new ApiMethodCall[batch.size()]));
    }

    /**
     * True opens the home screen; false shows an info dialog only when offline, and that dialog's
     * button closes this activity.
     */
    private void onDataAvailableCheck(boolean hasData) {
        if(Sytanor.DEBUG) {
            Log.d(TAG, "onDataAvailableCheck(" + hasData + ")");
        }
        if(hasData) {
            openHomeActivity();
        } else if(!Sytanor.isOnline()) {
            showInfoDialog("Brak połączenia z serwerem", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    finish();
                }
            });
        }
    }

    private void whenConfigurationDataLoaded() {
        log("All data loaded, opening home activity...");
        openHomeActivity();
    }


    /**
     * Launches home at most once per activity but finishes on every call, so the splash screen
     * never stays behind the home screen.
     */
    private void openHomeActivity() {
        if (!hidden) {
            if(Sytanor.DEBUG) {
                Log.d(TAG, "Open home after: " + (SystemClock.elapsedRealtime() - start));
            }
            hidden = true;
            ActivityUtil.openHomeActivity(this);
        }
        finish();
    }
  
    @Override
    protected void doAds() {

    }
}
