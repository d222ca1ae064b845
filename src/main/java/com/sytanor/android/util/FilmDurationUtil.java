/*
 * Formats a duration as localized hours-and-minutes text and leaves out any part that is zero.
 */
package com.sytanor.android.util;

import com.sytanor.android.Sytanor;
import com.sytanor.android.R;

public class FilmDurationUtil {

    public static String getDurationText(int duration) {
        // Splits the value into units of 60; 135 gives 2 and 15, and 60 gives hours only. For
        // negative input such as -5, the parts are -1 and -5, so the result is an empty string.
        return getDurationText((int) Math.floor(duration / 60.0), duration % 60);
    }

    public static String getDurationText(int hours, int minutes) {
        StringBuilder formattedDuration = new StringBuilder();

        if (hours > 0) {
            formattedDuration
                .append(hours).append(" ").append(getString(R.string.film_duration_hour));
        }

        // The space is added only after an hours part, so minutes alone start with no leading
        // space, and 0 yields "".
        if (minutes > 0) {
            if (formattedDuration.length() > 0) {
                formattedDuration.append(" ");
            }
            formattedDuration.append(minutes).append(" ").append(getString(R.string.film_duration_minute));
        }

        return formattedDuration.toString();
    }

    private static String getString(int resId) {
        return Sytanor.getApp().getString(resId);
    }
}
