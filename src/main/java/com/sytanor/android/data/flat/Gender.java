/*
 * Turns a one-letter gender code, taken from a string or from a JSON array slot, into one of the
 * three int constants below.
 */
package com.sytanor.android.data.flat;

import android.text.TextUtils;

import org.json.JSONArray;
import org.json.JSONException;

public final class Gender {

    public static final int UNKNOWN = 0;
    public static final int MALE = 1;
    public static final int FEMALE = 2;

    public static int fromJsonArrayEntry(JSONArray a, int index) throws JSONException {
        // A JSON null at the index gives UNKNOWN.
        return fromString(a.isNull(index) ? null : a.getString(index));
    }

    /**
     * Case-insensitive, so "m" gives MALE; null, empty and any other text give UNKNOWN.
     */
    public static int fromString(String stringGender) {
        if (!TextUtils.isEmpty(stringGender)) {
            if ("M".equalsIgnoreCase(stringGender)) {
                return MALE;
            }
            if ("F".equalsIgnoreCase(stringGender)) {
                return FEMALE;
            }
        }
        return UNKNOWN;
    }

}
