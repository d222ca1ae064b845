/*
 * Compares two references for equality, treating two nulls as equal and exactly one null as
 * unequal.
 */
package com.sytanor.android.util;

public final class ObjectUtil {

    private ObjectUtil() {
    }

    public static boolean nullSafeEquals(Object o1, Object o2) {
        if (o1 == o2) {
            return true;
        } else if (o1 == null || o2 == null) {
            return false;
        }

        return o1.equals(o2);
    }
}
