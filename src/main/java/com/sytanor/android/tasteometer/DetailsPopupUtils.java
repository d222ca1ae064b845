/*
 * Static helpers for popup detail text: they turn null values into empty strings, wrap non-null
 * values in parentheses, and join film people's names into one string through StringUtil.toCsv.
 */
package com.sytanor.android.tasteometer;

import com.sytanor.android.data.db.FilmPersonsLead;
import com.sytanor.android.util.StringUtil;

import java.util.List;
import java.util.Set;
import java.util.TreeSet;

public class DetailsPopupUtils {

    public static String printIfNotNull(String value) {
        return value == null ? "" : value;
    }

    public static String printIfNotNullInBrackets(Object value) {
        return value != null ? " (" + value.toString() + ")" : "";
    }

    public static String toCsv(List<FilmPersonsLead> persons) {
        if (persons != null) {
            // The TreeSet drops repeated names and sorts the rest, so [Bob, Ann, Bob] is joined as
            // Ann then Bob; a null list returns null, not an empty string.
            Set<String> names = new TreeSet<String>();
            for (FilmPersonsLead fpl : persons) {
                names.add(fpl.personName);
            }
            return StringUtil.toCsv(names.toArray());
        }
        else {
            return null;
        }
    }
}
