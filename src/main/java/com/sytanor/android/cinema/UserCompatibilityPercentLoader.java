/*
 * Supplies a per-user film compatibility percentage from three tiers: a 100-entry in-memory LRU
 * keyed by film id, the ORM database, and the network. getCompatibility checks the tiers in that
 * order, and a hit in a lower tier writes the value back to the tiers above it.
 * getCompatibilityAsync answers at once from memory, or it hands the full lookup to a three-thread
 * pool and delivers the result through a Handler. Memory and database rows count as fresh for six
 * hours, and the memory cache holds one user's entries at a time. Logged-out users get 0.
 */
package com.sytanor.android.cinema;

import android.app.Activity;
import android.net.http.AndroidHttpClient;
import android.os.Handler;
import android.os.Message;
import android.support.v4.util.LruCache;

import com.crittercism.app.Crittercism;
import com.sytanor.android.ApplicationProperties;
import com.sytanor.android.Sytanor;
import com.sytanor.android.api.ApiService;
import com.sytanor.android.api.PersistentCookieStore;
import com.sytanor.android.api.activity.ApiClientActivity;
import com.sytanor.android.api.cache.UpdateableCacheHelper;
import com.sytanor.android.api.methods.get.GetFilmUserRecommendation;
import com.sytanor.android.common.logging.Log;
import com.sytanor.android.data.FwOrmLiteHelper;
import com.sytanor.android.data.OrmLiteHelperAction;
import com.sytanor.android.data.OrmLiteTemplate;
import com.sytanor.android.data.db.UserFilmCompatibility;
import com.sytanor.android.data.db.cache.CacheHintUserFilmCompatibility;
import com.sytanor.android.data.flat.UserSession;
import com.j256.ormlite.dao.Dao;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.protocol.ClientContext;
import org.apache.http.protocol.BasicHttpContext;
import org.apache.http.protocol.HttpContext;

/**
 * Process-wide singleton, obtained through getInstance, so every caller shares one memory cache,
 * one cache helper and one thread pool.
 */
public class UserCompatibilityPercentLoader {

    private static final String TAG = "CompatibilityLoader";

    /**
     * Receives the percentage, which is 0 for logged-out users and may be null when a network
     * lookup produced nothing.
     */
    public interface Callback {
        public void onGetCompatibility(Integer percent);
    }

    /**
     * Chooses how a miss is fetched: CINEMA and TV download a whole list for the user, while FILM
     * asks for one film. The value is stored with each row, so list freshness is checked per kind.
     */
    public enum Precedence {
        CINEMA, TV, FILM
    }

    ;

    /**
     * Bulk list endpoints, built once from the configured base URL.
     */
    private static final String cinemaRacommendationsUrl = ApplicationProperties.getString("api.baseUrl", "https://www.sytanor.pl") + "/data/cinematicRecommendationsSplitString";
    private static final String tvRacommendationsUrl = ApplicationProperties.getString("api.baseUrl", "https://www.sytanor.pl") + "/data/tvRecommendationsSplitString";

    private static volatile UserCompatibilityPercentLoader instance;

    /**
     * Id of the user whose entries localCache currently holds, -1 until the first lookup sets it.
     * It is volatile so pool threads see a user switch.
     */
    private volatile long compatibilityUserId = -1;
    /**
     * Keyed by film id only; entries stay separated by user only because clearCacheIfRequired
     * empties the cache whenever the user changes.
     */
    private LruCache<Long, UserFilmCompatibility> localCache;

    private UserFilmCompatibilityCacheHelper helper;
    private long helperUserId;

    private long recommendationsCacheTime;

    private ExecutorService executorService;

    private UserCompatibilityPercentLoader() {
        compatibilityUserId = -1;
        helperUserId = -1;

        localCache = new LruCache<Long, UserFilmCompatibility>(100);
        // Freshness window in milliseconds: 6*60*60*1000 = 21,600,000, which is six hours.
        recommendationsCacheTime = 6 * 60 * 60 * 1000;
        // At most three lookups run at once; further tasks wait in the pool's queue.
        executorService = Executors.newFixedThreadPool(3);
    }

    public static synchronized UserCompatibilityPercentLoader getInstance() {
        if (instance == null) {
            instance = new UserCompatibilityPercentLoader();
        }
        return instance;
    }

    /**
     * Answers synchronously on the caller's thread when the user is logged out (0) or memory holds
     * a fresh value. Otherwise GetCompatibility, created here so its Handler binds to this
     * thread's Looper, runs the full lookup on the pool and posts the result back, so the calling
     * thread needs a Looper.
     */
    public void getCompatibilityAsync(long filmId, Precedence precedence, Callback callback) {
        long userId = UserSession.getCurrentUserId();
        boolean isUserLoggedIn = UserSession.isLoggedIn();
        Integer percent = loadFromMemory(filmId, userId);

        if (isUserLoggedIn && percent == null) {
            executorService.execute(new GetCompatibility(filmId, precedence, callback));
        } else {
            callback.onGetCompatibility(isUserLoggedIn ? percent : 0);
        }
    }

    /**
     * Blocking tier walk: memory, then the database (which refills memory), then the network
     * (which refills the database and memory). It can touch disk and network, and it may return
     * null when the network step yields nothing.
     */
    public Integer getCompatibility(final long filmId, Precedence precedence) {
        Integer percent = null;
        long userId = UserSession.getCurrentUserId();
        boolean isUserLoggedIn = UserSession.isLoggedIn();

        if (isUserLoggedIn) {
            percent = loadFromMemory(filmId, userId);
            if (percent == null) {
                percent = loadFromDatabaseAndUpdateMemory(filmId, userId);
            }
            if (percent == null) {
                percent = loadFromApiAndUpdateDatabase(filmId, userId, precedence);
            }
        } else {
            percent = 0;
        }

        return percent;
    }

    /**
     * Stores a percentage obtained elsewhere, on the pool, under the current user and with no
     * precedence. A value that is already fresh in memory is left as it is.
     */
    public static void saveCompatibility(final long filmId, final int recommendationPercent) {
        final UserCompatibilityPercentLoader loader = getInstance();
        loader.executorService.execute(new Runnable() {
            @Override
            public void run() {
                long userId = UserSession.getCurrentUserId();
                Integer percent = loader.loadFromMemory(filmId, userId);
                if (percent == null) {
                    loader.updateDatabaseAndMemory(recommendationPercent, filmId, userId, null);
                }
            }
        });
    }


    /**
     * Returns null both on a miss and right after a user change, because the change empties the
     * cache first. Entries older than six hours count as misses but stay in the LRU until they are
     * replaced or evicted.
     */
    private Integer loadFromMemory(long filmId, long userId) {
        Integer percent = null;

        boolean cacheCleared = clearCacheIfRequired(userId);
        if (!cacheCleared) {
            UserFilmCompatibility ufc = localCache.get(filmId);

            if (ufc != null && !hasTimeElapsed(ufc.timestamp)) {
                percent = ufc.compatibility;
            }
        }

        return percent;
    }

    private Integer loadFromDatabaseAndUpdateMemory(
            final long filmId,
            final long currentUserId) {
        Integer percent = null;
        percent = OrmLiteTemplate.doHelperAction(new OrmLiteHelperAction<Integer>() {
            @Override
            public Integer doWithHelper(FwOrmLiteHelper helper) throws SQLException {
                Dao<UserFilmCompatibility, ?> compatibilityDao = helper.getDao(UserFilmCompatibility.class);
                // Only the first matching row is examined; if it is stale, the method reports a
                // miss.
                List<UserFilmCompatibility> dbResult = compatibilityDao.queryBuilder().where().eq("userId", currentUserId).and().eq("filmId", filmId).query();
                Integer percent = null;
                if (!dbResult.isEmpty() && !hasTimeElapsed(dbResult.get(0).timestamp)) {
                    UserFilmCompatibility ufc = dbResult.get(0);
                    updateMemory(ufc);
                    percent = ufc.compatibility;
                }
                return percent;
            }
        });
        return percent;
    }

    /**
     * Synchronized so that pool threads missing on the same data queue here. The repeated memory
     * check lets a later thread reuse what an earlier thread just stored instead of downloading it
     * again.
     */
    private synchronized Integer loadFromApiAndUpdateDatabase(
            final long filmId,
            long currentUserId,
            Precedence precedence) {
        Integer percent = loadFromMemory(filmId, currentUserId);
        if (percent != null) {
            return percent;
        }

        Map<Long, Integer> map = null;
        switch (precedence) {
            case CINEMA:
                // A list is downloaded only when the user's oldest stored row of this kind is
                // missing or older than six hours. For example, a row 7 h old gives 25,200,000 >
                // 21,600,000, so the list is fetched again. If the list is still fresh, a memory
                // miss returns null without any request.
                if (hasTimeElapsed(getCompatibilityPrecedenceTimestamp(currentUserId, precedence))) {
                    map = getCompatibilitiesFromUrl(cinemaRacommendationsUrl);
                }
                break;
            case TV:
                if (hasTimeElapsed(getCompatibilityPrecedenceTimestamp(currentUserId, precedence))) {
                    map = getCompatibilitiesFromUrl(tvRacommendationsUrl);
                }
                break;
            case FILM:
                // Memory was checked just above, so this read normally misses, which leads to a
                // per-film request whose answer is stored with FILM precedence.
                UserFilmCompatibility ufc = localCache.get(filmId);
                if (ufc == null || hasTimeElapsed(ufc.timestamp)) {
                    percent = getCompatibilityFromApi(filmId);
                    updateDatabaseAndMemory(percent, filmId, currentUserId, precedence);
                }
                break;
        }

        // The whole list is saved, not just this film, so later lookups of other films hit memory
        // or the database. A failed download leaves map null, and a list without filmId gives null
        // too.
        if (map != null) {
            updateDatabaseAndMemory(map, currentUserId, precedence);
            percent = map.get(filmId);
        }

        return percent;
    }

    /**
     * Sorts ascending and takes one row, so the result is the oldest timestamp among the user's
     * rows of this precedence, or null when there are none.
     */
    private Long getCompatibilityPrecedenceTimestamp(
            final long currentUserId,
            final Precedence precedence) {
        return OrmLiteTemplate.doHelperAction(new OrmLiteHelperAction<Long>() {
            @Override
            public Long doWithHelper(FwOrmLiteHelper helper) throws SQLException {
                Dao<UserFilmCompatibility, ?> compatibilityDao = helper.getDao(UserFilmCompatibility.class);
                List<UserFilmCompatibility> queryResult = compatibilityDao.queryBuilder().
                        orderBy("timestamp", true).limit(1L).
                        where().eq("precedence", precedence).and().eq("userId", currentUserId).query();
                return queryResult.isEmpty() ? null : queryResult.get(0).timestamp;
            }
        });
    }

    private void updateMemory(List<UserFilmCompatibility> ufcs) {
        for (UserFilmCompatibility ufc : ufcs) {
            updateMemory(ufc);
        }
    }

    /**
     * Clearing first ensures that an entry for a new user never lands among the previous user's
     * entries.
     */
    private synchronized void updateMemory(UserFilmCompatibility ufc) {
        if (ufc != null) {
            clearCacheIfRequired(ufc.userId);
            localCache.put(ufc.filmId, ufc);
        }
    }

    /**
     * Returns true only when it has just emptied the cache; callers treat that as a miss.
     */
    private boolean clearCacheIfRequired(long currentUserId) {
        boolean cleared = false;
        if (compatibilityUserId != currentUserId) {
            compatibilityUserId = currentUserId;
            localCache.evictAll();
            cleared = true;
        }

        return cleared;
    }

    /**
     * Commits to the database first and touches memory only if the commit succeeds. A failure is
     * logged to Crittercism and swallowed, so callers still return the value they computed.
     */
    private void updateDatabaseAndMemory(final Integer percent, final long filmId,
                                         final long currentUserId, final Precedence precedence) {
        UserFilmCompatibilityCacheHelper helper = getHelper(currentUserId);
        UserFilmCompatibility data = new UserFilmCompatibility(filmId, currentUserId, percent, precedence);
        try {
            helper.commit(new UserFilmCompatibility[]{data}, -1, 0);
            updateMemory(data);
        } catch (Exception e) {
            Crittercism.logHandledException(e);
        }
    }

    /**
     * Bulk form: one commit for the whole list, after which every entry goes into the LRU, where
     * only the latest 100 remain.
     */
    private void updateDatabaseAndMemory(Map<Long, Integer> map, final long currentUserId, final Precedence precedence) {
        UserFilmCompatibilityCacheHelper helper = getHelper(currentUserId);
        List<UserFilmCompatibility> ufcs = new ArrayList<UserFilmCompatibility>(map.size());
        for (Long filmId : map.keySet()) {
            ufcs.add(new UserFilmCompatibility(filmId, currentUserId, map.get(filmId), precedence));
        }
        try {
            helper.commit(ufcs.toArray(new UserFilmCompatibility[ufcs.size()]), -1, 0);
            updateMemory(ufcs);
        } catch (Exception e) {
            Crittercism.logHandledException(e);
        }
    }

    /**
     * Reuses one helper per user id and replaces it when the id changes.
     */
    private synchronized UserFilmCompatibilityCacheHelper getHelper(long currentUserId) {
        if (helper == null || helperUserId != currentUserId) {
            helper = new UserFilmCompatibilityCacheHelper(currentUserId);
            helperUserId = currentUserId;
        }
        return helper;
    }

    /**
     * A null timestamp counts as expired. For example, a row written 5 h ago gives 18,000,000 ≤
     * 21,600,000, so it is still fresh.
     */
    private boolean hasTimeElapsed(Long timestamp) {
        return timestamp == null || System.currentTimeMillis() - timestamp > recommendationsCacheTime;
    }

    /**
     * Works only while the app's current activity is an ApiClientActivity, because the request
     * goes through that activity's service connection; otherwise it returns null. A null or
     * negative result from the request becomes 0.
     */
    private Integer getCompatibilityFromApi(long filmId) {
        Log.d(TAG, "retrieving from api: " + filmId);
        Integer result = null;
        Activity activity = Sytanor.getApp().currentActivity;
        if (activity != null && activity instanceof ApiClientActivity) {
            GetFilmUserRecommendation getFilmUserRecommendation = new GetFilmUserRecommendation(filmId);
            ((ApiClientActivity) activity).getApiServiceConnection().sendMethodsGet(getFilmUserRecommendation);
            result = getFilmUserRecommendation.getResult();
            if (result == null || result < 0) {
                result = 0;
            }
        }
        return result;
    }

    private Map<Long, Integer> getCompatibilitiesFromUrl(String url) {
        Map<Long, Integer> result = null;
        AndroidHttpClient client = null;
        BufferedReader reader = null;
        try {
            Log.d(TAG, "retrieving from url: " + url);
            client = ApiService.getNewHttpClient();
            HttpContext context = new BasicHttpContext();
            // The persistent cookie store goes with the request, so the stored cookies are sent
            // with the download.
            context.setAttribute(ClientContext.COOKIE_STORE, PersistentCookieStore.getInstance());
            HttpGet method = new HttpGet(url);
            HttpResponse response;
            response = client.execute(method, context);
            reader = new BufferedReader(new InputStreamReader(response.getEntity().getContent()));
            result = new HashMap<Long, Integer>();
            String line;
            // Each line holds rows separated by a backslash followed by a, and each row holds a
            // film id and a percent separated by a backslash followed by c. For example,
            // 12\c80\a34\c55 yields {12=80, 34=55}, and a repeated id keeps its last value.
            while ((line = reader.readLine()) != null) {
                String[] rows = line.split("\\\\a");
                for (String row : rows) {
                    String[] data = row.split("\\\\c");
                    result.put(Long.valueOf(data[0]), Integer.valueOf(data[1]));
                }
            }
        } catch (Exception ex) {
            Log.e("Recommendations", "can't load recommendations", ex);
            result = null;
        } finally {
            if (reader != null) {
                try {
                    reader.close();
                } catch (IOException e) {
                    Log.e("Recommendations", "can't close reader", e);
                }
            }
            if (client != null) {
                client.close();
            }
        }

        return result;
    }


    /**
     * Binds the generic updateable cache to compatibility rows and their cache hints for one user
     * id.
     */
    public static class UserFilmCompatibilityCacheHelper extends UpdateableCacheHelper<Long, CacheHintUserFilmCompatibility, UserFilmCompatibility> {

        public UserFilmCompatibilityCacheHelper(long userId) {
            super(userId, CacheHintUserFilmCompatibility.class, UserFilmCompatibility.class);
        }

    }

    /**
     * Serves as a Runnable for the pool and a Handler for the creating thread. run does the
     * blocking lookup on a worker, then the empty message carries control back to the Looper that
     * built the task.
     */
    static class GetCompatibility extends Handler implements Runnable {

        UserCompatibilityPercentLoader loader = getInstance();
        long filmId;
        Precedence precedence;
        UserCompatibilityPercentLoader.Callback callback;
        /**
         * Written on the worker before sendMessage and read in handleMessage on the creating
         * thread.
         */
        Integer result;

        public GetCompatibility(long filmId, Precedence precedence, UserCompatibilityPercentLoader.Callback callback) {
            this.filmId = filmId;
            this.precedence = precedence;
            this.callback = callback;
        }

        @Override
        public void run() {
            result = loader.getCompatibility(filmId, precedence);
            sendMessage(Message.obtain());
        }

        @Override
        public void handleMessage(Message msg) {
            callback.onGetCompatibility(result);
        }

    }

}
