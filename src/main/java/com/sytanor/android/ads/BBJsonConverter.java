/*
 * Turns the ad server's JSON body into a Commercial, or into null when the body is null, empty or
 * exactly a CRLF. adMovieUrl and redirectUrl are required, and a missing one throws JSONException
 * out of the whole conversion. allowSkip and onloadReport are optional nested objects; each is
 * read in its string form and parsed again.
 */
package com.sytanor.android.ads;

import org.json.JSONException;
import org.json.JSONObject;

public class BBJsonConverter {

    /**
     * Matched exactly, so a body with any other whitespace is parsed as JSON and fails.
     */
    public static final String EMPTY_RESPONSE = "\r\n";

    public static Commercial convertResponseToCommercial(String response) throws JSONException {
        Commercial commercial = null;

        if(!responseEmpty(response)) {
            JSONObject jsonObject = new JSONObject(response);
            commercial = new Commercial();
            commercial.setAdMovieUrl(jsonObject.getString("adMovieUrl"));
            commercial.setRedirectUrl(jsonObject.getString("redirectUrl"));
            setAllowSkipElementsOptional(commercial, jsonObject);
            setFrameReportsOptional(commercial, jsonObject);
            setOnloadReportUrlOptional(commercial, jsonObject);
        }

        return commercial;
    }

    private static boolean responseEmpty(String response) {
        return response == null || response.isEmpty() || EMPTY_RESPONSE.equals(response);
    }

    private static void setOnloadReportUrlOptional(Commercial commercial, JSONObject jsonObject) throws JSONException {
        // The null default means a missing key skips the field; a nested object comes back as its
        // JSON text and is parsed again on the next line.
        String onLoadReport = jsonObject.optString("onloadReport", null);
        if (onLoadReport != null) {
            // When onloadReport is present it must contain "url"; otherwise JSONException aborts
            // the conversion.
            commercial.setOnloadReportUrl(new JSONObject(onLoadReport).getString("url"));
        }
    }

    private static void setFrameReportsOptional(Commercial commercial, JSONObject jsonObject) {
        // TODO implement parsing
    }

    private static void setAllowSkipElementsOptional(Commercial commercial, JSONObject jsonObject) throws JSONException {
        String allowSkipString = jsonObject.optString("allowSkip", null);
        if (allowSkipString != null) {
            JSONObject allowSkipElem = new JSONObject(allowSkipString);
            Commercial.AllowSkip allowSkip = new Commercial.AllowSkip();
            // When allowSkip is present, "enabled" is required; a missing afterSecond becomes 0
            // through optInt, and missing strings become "" through optString.
            allowSkip.setEnabled(allowSkipElem.getBoolean("enabled"));
            allowSkip.setAfterSecond(allowSkipElem.optInt("afterSecond"));
            allowSkip.setSkipSecondReplaceToken(allowSkipElem.optString("skipSecondReplaceToken"));
            allowSkip.setReportUrl(allowSkipElem.optString("reportUrl"));
            commercial.setAllowSkip(allowSkip);
        }
    }

}
