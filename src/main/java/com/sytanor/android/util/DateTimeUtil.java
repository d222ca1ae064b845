package com.sytanor.android.util;

import com.sytanor.android.Sytanor;
import com.sytanor.android.R;

import java.util.Calendar;
import java.util.Date;
import java.util.StringTokenizer;

public final class DateTimeUtil {
    private DateTimeUtil() {

    }

    /**
     * These arrays are loaded once, at class initialization, from the application resources. The
     * Sytanor app must exist before this class is first used, and the names keep the locale that
     * was active at load time.
     */
    public static final String[] MONTH_NAMES_NOMINATIVE = Sytanor.getApp().getResources().getStringArray(R.array.months_nominative);
    public static final String[] MONTH_NAMES_GENITIVE = Sytanor.getApp().getResources().getStringArray(R.array.months_genitive);
    public static final String[] MONTH_NAMES_SHORT = Sytanor.getApp().getResources().getStringArray(R.array.months_short);

    /**
     * Uses the default time zone. Example result: [1991, 8, 30], with the month shifted to 1..12.
     */
    public static Integer[] toDateComponents(long dateTimeInMilis) {
        Integer[] ret = new Integer[3]; //  0 - year 1 - month 2 - day

        Calendar instance = Calendar.getInstance();
        instance.setTimeInMillis(dateTimeInMilis);

        ret[0] = instance.get(Calendar.YEAR);
        ret[1] = instance.get(Calendar.MONTH) + 1; //  because we want from 1-12 months (officials)
        ret[2] = instance.get(Calendar.DAY_OF_MONTH);

        return ret;
    }

    private static final String DATE_SEPARATOR = "-";

    /**
     * Parse the string of the following format: 1991-08-30, 1991-08 and 1991 respectively.
     *
     * @return array of integers of length 3, respectively for: year, month and day of month.
     */
    public static Integer[] parseIncompleteDate(final String date) {
        // Missing parts stay null, e.g. "1991-08" gives [1991, 8, null]. An empty string makes
        // nextToken throw, and non-numeric parts throw NumberFormatException.
        final Integer[] ret = new Integer[3];

        StringTokenizer t = new StringTokenizer(date, DATE_SEPARATOR);

        ret[0] = Integer.parseInt(t.nextToken());

        if (t.hasMoreTokens()) {
            ret[1] = Integer.parseInt(t.nextToken());
            if (t.hasMoreTokens()) {
                ret[2] = Integer.parseInt(t.nextToken());
            }
        }

        return ret;
    }
    
    /**
     * Produce the string of the following format: 1991-08-30, 1991-08 and 1991 respectively.
     *
     * @return String representation of the following format: 1991-08-30, 1991-08 and 1991 respectively.
     */
    public static String toIncompleteDateString(final int year, final Integer month, final Integer day) {
        // Month and day are zero-padded to two digits. Day is ignored when month is null, e.g.
        // (1991, 8, null) gives "1991-08".
        final StringBuilder sb = new StringBuilder(Integer.toString(year));


        if (month != null) {
            sb.append(DATE_SEPARATOR);
            if (month < 10) {
                sb.append('0');
            }
            sb.append(month);

            if (day != null) {
                sb.append(DATE_SEPARATOR);
                if (day < 10) {
                    sb.append('0');
                }
                
                sb.append(day);
            }
        }

        return sb.toString();
    }
    
    public static Date toDate(final int intDate) {
        // intDate is read as yyyyMMdd, e.g. 19910830 gives day 30, month 8, year 1991. Digits
        // above the eighth are dropped.
        final int day = intDate % 100;
        final int month = intDate % 10000 / 100;
        final int year = intDate % 100000000 / 10000;

        final Calendar c = Calendar.getInstance();
        // clear() zeroes the time fields, so the result is local midnight of that day.
        c.clear();
        c.set(year, month - 1, day);

        return c.getTime();
    }
}
