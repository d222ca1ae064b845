/*
 * Reads configuration values from two classpath property files, loaded once when the class
 * initializes. Entries in the override file take precedence over the base file. String lookups
 * check the override bundle, then the base bundle, then fall back to the caller's default. The
 * boolean and integer getters convert that resolved string. A file that cannot be found or read
 * leaves its bundle null, and lookups skip it.
 */
package com.sytanor.android;

import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.util.PropertyResourceBundle;

public class ApplicationProperties {

    private static final String LOG_TAG = "ApplicationProperties";

    private static PropertyResourceBundle props = getProperties("cfg/application.properties");

    private static PropertyResourceBundle overrideProps = getProperties("cfg/application.override.properties");


    /**
     * Returns null when the resource is absent or fails to load; the stream is closed in every
     * case.
     */
    private static PropertyResourceBundle getProperties(String resourceName) {
        InputStream is = null;
        try {
            is = ApplicationProperties.class.getClassLoader().getResourceAsStream(resourceName);
            if (is != null) {
                return new PropertyResourceBundle(is);
            }

        } catch (IOException e) {
            Log.w(LOG_TAG, "Faile to load property file: '" + resourceName + "'", e);
        } finally {
            try {
                if (is != null) {
                    is.close();
                }
            } catch (IOException e) {
                // tego typu wyjatki chyba nie maja jakichs istotnych znaczen
            }
        }
        return null;
    }

    public static String getString(String key) {
        return getString(key, null);
    }

    public static String getString(String key, String defaultValue) {
        String value = defaultValue;

        // The override bundle is checked first, so a key present in both files takes the override
        // value.
        if (overrideProps != null && overrideProps.containsKey(key)) {
            value = overrideProps.getString(key);
        } else if (props != null && props.containsKey(key)) {
            value = props.getString(key);
        }

        return value;
    }

    public static boolean getBoolean(String key) {
        return getBoolean(key, false);
    }

    public static boolean getBoolean(String key, boolean defaultValue) {
        String strVal = getString(key);
        // Boolean.valueOf gives true only for "true" in any case, so a set value such as "yes"
        // yields false, not the default.
        return strVal != null ? Boolean.valueOf(strVal) : defaultValue;
    }

    public static Integer getInteger(String key) {
        return getInteger(key, null);
    }

    public static Integer getInteger(String key, Integer defaultValue) {
        String strValue = getString(key);
        // Blank or whitespace-only values give the default. Other values are passed untrimmed to
        // Integer.valueOf, which throws NumberFormatException on non-numeric text.
        return strValue != null && strValue.trim().length() != 0 ? Integer.valueOf(strValue) : defaultValue;
    }
}
