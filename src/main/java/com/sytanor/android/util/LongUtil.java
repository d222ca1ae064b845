/*
 * Converts between primitive long arrays, boxed Long arrays and collections, and supplies an
 * ORMLite raw-row mapper that turns the first column of each raw query row into a Long.
 */
package com.sytanor.android.util;

import com.j256.ormlite.dao.RawRowMapper;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class LongUtil {
    /**
     * Reads only the first result column and parses it as a decimal long; a null or non-numeric
     * value makes Long.parseLong throw NumberFormatException.
     */
    public static final RawRowMapper<Long> LONG_ROW_MAPPER = new RawRowMapper<Long>() {
        @Override
        public Long mapRow(String[] columnNames, String[] resultColumns) throws SQLException {
            return Long.parseLong(resultColumns[0]);
        }
    };

    public static final Long[] EMPTY_LONG_ARRAY = new Long[0];

    public static Long[] toObjectArray(long[] longs) {
        Long[] objectArray = new Long[longs.length];

        for (int i = 0; i < longs.length; i++) {
            objectArray[i] = longs[i];
        }

        return objectArray;
    }

    public static List<Long> toList(long[] longs) {
        List<Long> list = new ArrayList<Long>(longs.length);

        for (int i = 0; i < longs.length; i++) {
            list.add(i, longs[i]);
        }

        return list;
    }

    /**
     * Unboxes each element, so a null element makes the assignment throw NullPointerException.
     */
    public static long[] toPrimitiveArray(Long[] longs) {
        long[] longArray = new long[longs.length];

        for (int i = 0; i < longs.length; i++) {
            longArray[i] = longs[i];
        }

        return longArray;
    }

    /**
     * Fills the array in the collection's iteration order, with the same rule for null elements.
     */
    public static long[] toPrimitiveArray(Collection<Long> longs) {
        long[] longArray = new long[longs.size()];

        int i = 0;
        for (Long l: longs) {
            longArray[i] = l;
            i++;
        }

        return longArray;
    }
}
