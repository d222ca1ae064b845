/*
 * Keeps one process-wide HTTP cookie store whose cookies are saved to a JSON file in the app's
 * files directory, so they survive restarts. The first getInstance call builds the store, reads
 * the file back and turns each JSON object into a cookie. The static lookup helpers all go through
 * that shared instance and match names without regard to case. saveCookies writes the current
 * cookies back to the same file, and does nothing until an instance has been created.
 * preloadInstance lets callers do the first, file-reading creation on a background thread instead
 * of the caller's.
 */
package com.sytanor.android.api;

import android.os.AsyncTask;

import com.sytanor.android.Sytanor;
import com.sytanor.android.common.KillableAsyncCallback;
import com.sytanor.android.common.logging.Log;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.http.cookie.Cookie;
import org.apache.http.impl.client.BasicCookieStore;
import org.apache.http.impl.cookie.BasicClientCookie;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * BasicCookieStore that can persist itself so cookies can be kept across app restarts.
 *
 */

public class PersistentCookieStore extends BasicCookieStore {

    private static final String LOG_TAG = "PersistentCookieStore";

    /**
     * Volatile so the unlocked null check in getInstance sees a fully built store published by
     * another thread.
     */
    private static volatile PersistentCookieStore instance;
    private static final Object lock = new Object();

    private static final String DUMP_FILE_NAME = "serializedCookies";

    public static void preloadInstance() {
        preloadInstance(null);
    }

    /**
     * When no instance exists yet, the file read runs in an AsyncTask and the callback fires later
     * on the main thread. When the store already exists, the callback runs at once on the calling
     * thread. Either way, a callback reporting isDead is skipped.
     */
    public static void preloadInstance(final KillableAsyncCallback<PersistentCookieStore> onInstance) {
        if (instance == null) {
            new AsyncTask<Void, Void, PersistentCookieStore>() {
                @Override
                protected PersistentCookieStore doInBackground(Void... params) {
                    return getInstance();
                }

                @Override
                protected void onPostExecute(PersistentCookieStore persistentCookieStore) {
                    super.onPostExecute(persistentCookieStore);
                    if (onInstance != null && !onInstance.isDead()) {
                        onInstance.onFinish(persistentCookieStore);
                    }
                }
            }.execute();
        } else {
            if (onInstance != null && !onInstance.isDead()) {
                onInstance.onFinish(instance);
            }
        }
    }

    /**
     * Double-checked locking on lock, so the file is read and parsed at most once per process. A
     * missing file, bad JSON or read error is only logged. The store is still published, holding
     * whatever cookies were added before the failure.
     */
    public static PersistentCookieStore getInstance() {
        if (instance == null) {
            synchronized (lock) {
                if (instance == null) {
                    final PersistentCookieStore cookieTarget = new PersistentCookieStore(Sytanor.getApp().getFilesDir());
                    try {
                        String serialized = cookieTarget.restoreSerialized();
                        cookieTarget.deserializeCookies(serialized);
                    } catch (JSONException e) {
                        Log.i(LOG_TAG, e.getMessage());
                    } catch (IOException e) {
                        Log.i(LOG_TAG, e.getMessage());
                    }
                    // Assigned only after restoring finishes, so other threads never see a
                    // half-loaded store through the volatile field.
                    instance = cookieTarget;
                }
            }
        }
        return instance;
    }

    /**
     * Unlike getCookieValues, this does not check expiry, so an expired cookie's value is still
     * returned.
     */
    public static String getCookieValue(String key) {
        Cookie cookie = getCookie(key);
        return cookie == null ? null : cookie.getValue();
    }

    /**
     * Result keys are the names as requested, not the cookies' own spelling. Names with no match,
     * and cookies expired at the current time, are left out, so the map may be smaller than keys.
     */
    public static HashMap<String, String> getCookieValues(String[] keys) {
        HashMap<String, Cookie> cookies = getCookies(keys);
        int cookiesSize = cookies.size();
        
        HashMap<String, String> cookieValues = new HashMap<>(cookiesSize);
        Date now = new Date();
        
        if (cookiesSize > 0) {
            for (Map.Entry<String, Cookie> entry : cookies.entrySet()) {
                Cookie cookie = entry.getValue();
                if (!cookie.isExpired(now)) {
                    cookieValues.put(entry.getKey(), cookie.getValue()); 
                }            
            }
        }
        return cookieValues;
    }

    /**
     * Shortcut for getting a cookie object from persistent store.
     *
     * @param name Name of the cookie
     * @return Cookie instance or null if not found
     */
    public static Cookie getCookie(String name) {
        BasicCookieStore store = getInstance();

        List<Cookie> cookies;
        // Iteration runs over a local list taken while holding the store's monitor.
        synchronized (store) {
            cookies = new ArrayList<>(store.getCookies());
        }

        // The first cookie whose name equals the argument, ignoring case, is returned, even if
        // later cookies share that name.
        for (Cookie c : cookies) {
            if (c.getName().equalsIgnoreCase(name)) {
                return c;
            }
        }

        return null;
    }

    /**
     * Shortcut for bulk getting a cookie objects from persistent store.
     *
     * @param names Names of the cookies
     * @return Collection of Cookie instances
     */
    public static HashMap<String, Cookie> getCookies(String[] names) {
        HashMap<String, Cookie> foundCookies = new HashMap<>();
        
        ArrayList<String> namesList = new ArrayList<>(Arrays.asList(names));

        List<Cookie> cookies = getInstance().getCookies();
        for (Cookie c : cookies) {
            // Each requested name is removed once matched, so the first matching cookie wins for
            // it. Example: names {"SID", "lang"} with cookies sid and LANG give {"SID"→sid,
            // "lang"→LANG}. The method returns as soon as every name is found.
            for (Iterator<String> nameIter = namesList.iterator(); nameIter.hasNext();) {
            	String name = nameIter.next();
            	
            	if (c.getName().equalsIgnoreCase(name)) {
            		foundCookies.put(name, c);
            		
            		nameIter.remove();
            		
            		if (namesList.size() <= 0) {
            			return foundCookies;
            		}
            		
            		// One cookie fills at most one requested name; the break moves on to the next
            		// cookie.
            		break;
            	}
            }
        }

        return foundCookies;
    }

    /**
     * Returns false when no instance has been created yet, or when serializing or writing fails.
     * An empty store serializes to "[]", which is not empty, so the file is still overwritten.
     */
    public static boolean saveCookies() {
        if (instance != null) {
            try {
                instance.dumpSerialized(instance.serializeCookies(instance.getCookies()));
                return true;
            } catch (IOException e) {
                Log.i(LOG_TAG, e.getMessage());
            } catch (JSONException e) {
                Log.i(LOG_TAG, e.getMessage());
            }
        }
        return false;
    }


    // Cookie keys
    private static final String COOKIE_NAME = "name";
    private static final String COOKIE_VALUE = "value";
    private static final String COOKIE_DOMAIN = "domain";
    private static final String COOKIE_EXPIRY_DATE = "expiryDate";
    private static final String COOKIE_PATH = "path";

    /**
     * Directory holding the dump file; getInstance passes the app's files directory.
     */
    private final File dumpDir;

    private PersistentCookieStore(File dumpDir) {
        this.dumpDir = dumpDir;
    }

    /**
     * Convert the string of JSON blobs saved before to Cookie objects and add them to the store.
     *
     * @param cookies JSON blobs
     * @throws JSONException
     */
    private void deserializeCookies(String cookies) throws JSONException {
        if (cookies == null || cookies.length() == 0)
            return;

        // Expects the array of objects produced by serializeCookies.
        JSONArray jsonCookies = new JSONArray(cookies);

        for (int i = 0, cnt = jsonCookies.length(); i < cnt; i++) {
            JSONObject jsonCookie = jsonCookies.getJSONObject(i);

            // A missing name throws JSONException and stops the loop. Cookies already added in
            // earlier iterations stay in the store.
            BasicClientCookie cookie = new BasicClientCookie(jsonCookie.getString(COOKIE_NAME), jsonCookie.optString(COOKIE_VALUE, null));

            cookie.setDomain(jsonCookie.optString(COOKIE_DOMAIN, null));
            cookie.setPath(jsonCookie.optString(COOKIE_PATH, null));

            // A missing expiry means a session cookie with no expiry date. A missing value, domain
            // or path (saved as null, e.g. a cookie cleared at logout) reads back as null.
            long expiryDate = jsonCookie.optLong(COOKIE_EXPIRY_DATE, -1L);
            // Expiry is stored as epoch milliseconds, as written by serializeCookies.
            if (expiryDate != -1L) {
                cookie.setExpiryDate(new Date(expiryDate));
            }

            addCookie(cookie);
        }
    }

    /**
     * Produces the same JSON that saveCookies writes, without touching the file.
     */
    public String getSerializedCookies() throws JSONException {
        return serializeCookies(getCookies());
    }

    /**
     * Generate JSON blob for each Cookie, and return all of them in an array.
     *
     * @param cookies Collection of Cookies
     * @return JSON blobs
     * @throws JSONException
     */
    private String serializeCookies(List<Cookie> cookies) throws JSONException {
        // Only name, value, expiry, domain and path are written; any other cookie attributes are
        // not persisted.
        JSONArray jsonCookies = new JSONArray();

        if (cookies != null && cookies.size() > 0) {
            for (Cookie cookie : cookies) {
                JSONObject jsonCookie = new JSONObject();

                jsonCookie.put(COOKIE_NAME, cookie.getName());
                jsonCookie.put(COOKIE_VALUE, cookie.getValue());
                // A session cookie has no expiry date, so the key is left out and reads back as
                // having no expiry.
                if (cookie.getExpiryDate() != null) {
                    jsonCookie.put(COOKIE_EXPIRY_DATE, cookie.getExpiryDate().getTime());
                }
                jsonCookie.put(COOKIE_DOMAIN, cookie.getDomain());
                jsonCookie.put(COOKIE_PATH, cookie.getPath());

                jsonCookies.put(jsonCookie);

            }
        }

        return jsonCookies.toString();
    }

    /**
     * File dumping.
     *
     * @param cookiesString String of JSON blobs to save in a file
     * @throws IOException
     */
    private void dumpSerialized(String cookiesString) throws IOException {
        if (cookiesString == null || cookiesString.length() == 0) {
            return;
        }

        // FileWriter replaces any earlier dump and uses the platform's default charset.
        File dumpFile = new File(dumpDir, DUMP_FILE_NAME);
        FileWriter writer = new FileWriter(dumpFile);
        try {
            writer.write(cookiesString);
            writer.flush();
        } finally {
            // Closed in finally so the file handle is released even if the write throws.
            writer.close();
        }

        Log.i(LOG_TAG, "dumpSerialized: " + cookiesString.length() + " chars");
    }

    /**
     * File restoring.
     *
     * @return JSON blobs read from a file
     * @throws IOException
     */
    private String restoreSerialized() throws IOException {
        File dumpFile = new File(dumpDir, DUMP_FILE_NAME);
        String cookiesString = null;

        // Returns null when the file is absent or has no lines; deserializeCookies treats both as
        // nothing to restore.
        if (dumpFile.exists()) {
            BufferedReader reader = new BufferedReader(new FileReader(dumpFile));
            try {
                cookiesString = reader.readLine();
                // Append any further lines of the file
                if (cookiesString != null) {
                    String line;
                    while ((line = reader.readLine()) != null) {
                        // Lines are joined with no separator between them, so line breaks in the
                        // file are dropped.
                        cookiesString += line;
                    }
                }
            } finally {
                reader.close();
            }

            Log.i(LOG_TAG, "restoreSerialized: " + (cookiesString == null ? 0 : cookiesString.length()) + " chars");
        }

        return cookiesString;
    }
}
