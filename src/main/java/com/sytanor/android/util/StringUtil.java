/*
 * Static string helpers: text checks, resource lookup, date and plural formatting, image-path
 * rewriting, joining values, dotted version comparison, and gathering diagnostic text (stack
 * traces, logcat output, device and app version) for reports. The methods share no mutable state;
 * the constants hold the JSON null word, the accepted version shape and the platform line
 * separator used for multi-line output.
 */
package com.sytanor.android.util;

import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.text.TextUtils;

import com.sytanor.android.Sytanor;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Iterator;
import java.util.Locale;
import java.util.regex.Pattern;

import org.json.JSONObject;

public class StringUtil {

    private static final String JSON_NULL_STRING = JSONObject.NULL.toString();

    private static final Pattern FACEBOOK_APP_VERSION_PATTERN = Pattern.compile("\\d+|\\d+\\.\\d+|\\d+\\.\\d+\\.\\d+|\\d+\\.\\d+\\.\\d+\\.\\d+");

    public static final String LINE_SEPARATOR = System.getProperty("line.separator");

    /**
     * Escapes backslashes and double quotes for a quoted API argument, e.g. a"b\c gives a\"b\\c.
     */
    public static String escapeQuoted(String value) {
        return value.replace("\\", "\\\\").replace("\"", "\\\"");
    }

    /**
     * Returns false for null, for text that trims to nothing, and for the literal word that
     * JSONObject.NULL prints as. That last check uses String.equals, so it matches only when text
     * is a String holding exactly that word with no surrounding spaces.
     */
    public static boolean hasText(CharSequence text) {
        if (text != null) {
            if (text.toString().trim().length() == 0) {
                return false;
            }

            if (JSON_NULL_STRING.equals(text)) {
                return false;
            }

            return true;
        }

        return false;
    }

    public static String getString(int resId){
        return Sytanor.getApp().getString(resId);
    }

    public static String getString(int resId, Object... formatArgs){
        return Sytanor.getApp().getString(resId, formatArgs);
    }

    public static String formatIncompleteDate(String date, Locale locale) {
        // Length alone picks the format: four characters are returned unchanged, seven are read as
        // year-month and become the locale's full month name and year, and any other length is
        // read as year-month-day. Parse failures are rethrown as RuntimeException; a null date
        // throws NullPointerException.
        if (date.length() == 4) { /// YYYY
            // Do nothing
        } else if (date.length() == 7) { /// YYYY-MM
            try {
                SimpleDateFormat sf = new SimpleDateFormat("yyyy-MM", locale);
                Date d = sf.parse(date);
                SimpleDateFormat df = new SimpleDateFormat("MMMM yyyy", locale);
                date = df.format(d);
            } catch (ParseException e) {
                throw new RuntimeException("Invalid date: '" + date + "'",e);
            }
        } else { /// YYYY-MM-DD
            try {
                SimpleDateFormat sf = new SimpleDateFormat("yyyy-MM-dd", locale);
                Date d = sf.parse(date);
                SimpleDateFormat df = new SimpleDateFormat("dd MMMM yyyy", locale);
                date = df.format(d);
            } catch (ParseException e) {
                throw new RuntimeException("Invalid date: '" + date + "'",e);
            }
        }
        return date;
    }


    /**
     * Picks one of three word forms for a count. Only num equal to 1 returns the zero argument;
     * last two digits 11 to 14 return other; otherwise a last digit of 2 to 4 returns one. So 22
     * gives one, while 12 and 21 give other.
     */
    public static String declension(int num, String zero, String one, String other) {
        if (num == 1) { /// 1 hour
            return zero;
        }

        int lastTwo = num % 100; /// 11 hours
        int lastOne = lastTwo % 10;

        if (lastTwo >= 11 && lastTwo <= 14) { /// 12, 13 hours
            return other;
        }

        if (lastOne > 1 && lastOne < 5) { /// 42, 34 hours
            return one;
        }

        return other;
    }

    public static String getImagePath(String template, int size) {
        if (template == null) {
            return null;
        }
        // Replaces every dot, optional digits and .jpg with the new size, so a.100.jpg with size
        // 300 becomes a.300.jpg; a.jpg has no such segment and comes back unchanged.
        return template.replaceAll("\\.\\d*\\.jpg", "." + size + ".jpg");
    }

    /**
     * Joins with a comma and a space, while the Iterable overload uses a bare comma; a null array
     * gives an empty string and null elements print as null.
     */
    public static String toCsv(Object [] strings) {
        String s;
        if (strings != null) {
            StringBuilder sb = new StringBuilder();
            for (int i =0; i< strings.length; ++i) {
                if (i > 0) {
                    sb.append(", ");
                }
                sb.append(strings[i]);
            }
            s = sb.toString();
        } else {
            s = "";
        }
        return s;
    }

    public static String toCsv(Iterable<? extends Object> iterable) {
        StringBuilder csv = new StringBuilder();

        if (iterable != null) {
            Iterator<?> iterator = iterable.iterator();

            while (iterator.hasNext()) {
                Object element = iterator.next();

                csv.append(String.valueOf(element));

                if (iterator.hasNext()) {
                    csv.append(',');
                }
            }
        }

        return csv.toString();
    }

    public static String getStacktrace(Throwable ex) {
        StringWriter writer = null;
        PrintWriter pw = null;

        try {
            writer = new StringWriter();
            pw = new PrintWriter(writer);
            ex.printStackTrace(pw);
        } catch (Exception e) {
            // Silence
        } finally {
            IOUtil.close(pw);
            IOUtil.close(writer);
        }

        // Null comes back only when the StringWriter was never created; otherwise its text is
        // returned, possibly partial if printing threw.
        String stackTrace = null;
        if (writer != null) {
            stackTrace = writer.toString();
        }

        return stackTrace;
    }

    public static void readLogCat(StringBuilder stringBuilder, int maxLength) {
        StringBuilder sbInternal = new StringBuilder();

        Process process = null;
        InputStream inputStream = null;
        InputStreamReader streamReader = null;
        BufferedReader bufferedReader = null;

        try {
            // -d dumps the current log and exits, so the read loop below reaches end of stream; -v
            // threadtime adds date, time and thread ids to each line.
            process = Runtime.getRuntime().exec("logcat -d -v threadtime com.sytanor.android:d");

            inputStream = process.getInputStream();
            streamReader = new InputStreamReader(inputStream);
            bufferedReader = new BufferedReader(streamReader);

            String line;
            while ((line = bufferedReader.readLine()) != null) {
                sbInternal.append(line);
                sbInternal.append(LINE_SEPARATOR);
            }
        } catch (Exception e) {
        } finally {
            IOUtil.close(bufferedReader);
            IOUtil.close(streamReader);
            IOUtil.close(inputStream);
            if (process != null) {
                IOUtil.close(process.getErrorStream());
                IOUtil.close(process.getOutputStream());
                process.destroy();
            }
        }

        // Keeps only the newest maxLength characters: 5000 collected with maxLength 2000 gives
        // offset 3000, so the first 3000 are dropped; output that already fits is left whole.
        int keepOffset = Math.max(sbInternal.length() - maxLength, 0);
        if (keepOffset > 0) {
            sbInternal.delete(0, keepOffset);
        }

        stringBuilder.append(sbInternal);
    }

    public static void readStacktrace(StringBuilder sb, Throwable throwed) {
        sb.append(getStacktrace(throwed));
    }

    public static String getSystemInfo() {
        String ls = LINE_SEPARATOR;
        Sytanor app = Sytanor.getApp();

        String appVersion = " ";
        try {
            PackageInfo pInfo = app.getPackageManager().getPackageInfo(app.getPackageName(), 0);
            appVersion += "Version: " + pInfo.versionName + "(" + pInfo.versionCode + ")";
        } catch (PackageManager.NameNotFoundException e) {
            // Never happens
        }

        String systemInfo = "Debug-infos:";
        systemInfo += ls + " OS Version: " + Build.VERSION.RELEASE + " (" + Build.VERSION.INCREMENTAL + " - " + System.getProperty("os.version") + ")";
        systemInfo += ls + " OS API Level: " + android.os.Build.VERSION.SDK_INT;
        systemInfo += ls + " Device: " + android.os.Build.DEVICE;
        systemInfo += ls + " Model (and Product): " + android.os.Build.MODEL + " (" + android.os.Build.PRODUCT + ")";
        systemInfo += ls + appVersion;

        return ls + ls + systemInfo;
    }

    public static String trimLines(String s) {
        if (!TextUtils.isEmpty(s)) {
            // Strips only spaces, tabs, carriage returns and line feeds at both ends; inner line
            // breaks and other whitespace stay, and null or empty input is returned as is.
            return s.replaceFirst("^[ \\t\\r\\n]+", "").replaceFirst("[ \\t\\r\\n]+$", "");
        }
        else {
            return s;
        }
    }

    public static boolean checkIfFacebookAppInstalledAndHasSupportedVersion(String supportedVersion, String installedVersion) {
        if (!FACEBOOK_APP_VERSION_PATTERN.matcher(supportedVersion).matches()) {
            throw new FacebookVersionStringException("Unsupported facebook version string: " + supportedVersion);
        }
        if (!FACEBOOK_APP_VERSION_PATTERN.matcher(installedVersion).matches()) {
            throw new FacebookVersionStringException("Unsupported app facebook version string: " + installedVersion);
        }

        // Parts are compared numerically from the left, a missing part counting as 0, and the
        // result is true when installed is equal to or newer than supported: supported 1.9 against
        // installed 1.10 gives true at the second part, and 1.2 against 1.2.0 ends equal and gives
        // true. A part beyond int range makes parseInt throw NumberFormatException.
        String [] supportedVerParts = supportedVersion.split("\\.");
        String [] installedVerParts = installedVersion.split("\\.");

        int length = Math.max(supportedVerParts.length, installedVerParts.length);

        for (int i = 0; i < length; ++i) {
            int supportedVerPart = i < supportedVerParts.length ? Integer.parseInt(supportedVerParts[i]) : 0;
            int installedVerPart = i < installedVerParts.length ? Integer.parseInt(installedVerParts[i]) : 0;

            if (installedVerPart > supportedVerPart) {
                return true;
            }
            if (installedVerPart < supportedVerPart) {
                return false;
            }
        }

        return true;
    }
}
