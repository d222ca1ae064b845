/*
 * Caches key-value settings, read from Configuration rows whose confName is urlPrefixes, in a
 * static map that loads on demand. preload starts the load on a background AsyncTask. The getters
 * load synchronously on the calling thread while the map is still null, and reLoad replaces the
 * map. load builds a new map and publishes it with a single assignment, so readers see either the
 * old map or the complete new one.
 */
package com.sytanor.android.common;

import android.os.AsyncTask;

import com.sytanor.android.data.FwOrmLiteHelper;
import com.sytanor.android.data.OrmLiteHelperAction;
import com.sytanor.android.data.OrmLiteTemplate;
import com.sytanor.android.data.db.Configuration;

import java.sql.SQLException;
import java.util.HashMap;
import java.util.List;

public final class UrlPrefixes {

    public static final String CONF_NAME = "urlPrefixes";

    public static final String CHANNEL_IMAGE_URL = "channelImageUrl";
    public static final String FILM_IMAGE_URL = "filmImageUrl";
    public static final String FILM_PHOTO_URL = "filmPhotoUrl";
    public static final String FB_CONNECT_APP_ID = "fbConnectAppId";
    public static final String FORUM_URL = "forumUrl";
    public static final String USER_IMAGE_URL = "userImageUrl";
    public static final String PERSON_IMAGE_URL = "personImageUrl";
    public static final String NEWS_IMAGE_URL = "newsImageUrl";
    public static final String CAPTCHA_IMAGE_URL = "captchaImageUrl";

    private static final Object lock = new Object();
    /**
     * Null until the first load finishes; volatile so the unlocked check in loadIfEmpty sees a
     * fully built map.
     */
    private static volatile HashMap<String, String> map;

    private UrlPrefixes() {
    }

    public static void preload() {
        if (map == null) {
            new AsyncTask<Void, Void, Void>() {
                @Override
                protected Void doInBackground(Void... params) {
                    loadIfEmpty();
                    return null;
                }
            }.execute();
        }
    }

    public static void loadIfEmpty() {
        if (map == null) {
            // The second null check inside the lock stops a thread that waited for the lock from
            // loading again.
            synchronized (lock) {
                if (map == null) {
                    load();
                }
            }
        }
    }

    public static void reLoad() {
        synchronized (lock) {
            load();
        }
    }

    public static String get(String key) {
        loadIfEmpty();
        return map.get(key);
    }

    public static Integer getInt(String key) {
        loadIfEmpty();
        String val = map.get(key);
        // A missing key gives null, and a non-numeric value throws NumberFormatException.
        return val == null ? null : Integer.parseInt(val);
    }

    public static Long getLong(String key) {
        loadIfEmpty();
        String val = map.get(key);
        return val == null ? null : Long.parseLong(val);
    }

    private static void load() {
        HashMap<String, String> tempMap = new HashMap<>();

        List<Configuration> list = OrmLiteTemplate.doHelperAction(new OrmLiteHelperAction<List<Configuration>>() {
            @Override
            public List<Configuration> doWithHelper(FwOrmLiteHelper helper) throws SQLException {
                return helper.getDao(Configuration.class).queryForEq("confName", CONF_NAME);
            }
        });

        for (Configuration conf : list) {
            // If two rows share a key, the later row's value wins.
            tempMap.put(conf.key, conf.value);
        }

        map = tempMap;
    }
}
