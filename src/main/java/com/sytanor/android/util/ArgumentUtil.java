/*
 * Builds ORMLite SelectArg argument holders for LONG and INTEGER values, one at a time or from
 * arrays and iterables. It also splits a collection of long keys, turn by turn, into several lists
 * so that each list can feed its own IN query. The public typed helpers delegate to the generic
 * getArg or getArgs with a fixed SqlType.
 */
package com.sytanor.android.util;

import com.j256.ormlite.field.SqlType;
import com.j256.ormlite.stmt.ArgumentHolder;
import com.j256.ormlite.stmt.SelectArg;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class ArgumentUtil {
    /**
     * Divide collection of given {@code keys} into ({@code keys.size()/partitionsSize} + 1) subcollections,
     * distributing the keys among them in turn, in order to avoid exceptions caused by too many parameter
     * markers in case you query db after assembling {@code WHERE id IN ? } query.
     */
    public static SubCollection[] getSubCollections(Collection<Long> keys, int partitionsSize) {

        // The number of slots is size / partitionsSize + 1, so 250 keys with partitionsSize 100
        // give 3 lists of about 84 keys each. A partitionsSize of 0 throws ArithmeticException
        // here.
        int numOfSubCollections = keys.size() / partitionsSize + 1;
        SubCollection[] subCollections = new SubCollection[numOfSubCollections];

        int i = 0;
        for (Long key : keys) {
            // Key number i goes to slot i % length. Slots are created only when a key reaches
            // them, so unused slots stay null. Empty keys give one null slot, and partitionsSize 1
            // with n keys gives n + 1 slots, the last of them null.
            int subCollectionIndex = i % subCollections.length;
            SubCollection subCollection = subCollections[subCollectionIndex];
            if (subCollection == null) {
                // partitionsSize is only the initial capacity; a list can hold more or fewer keys
                // than that.
                subCollection = new SubCollection(partitionsSize);
                subCollections[subCollectionIndex] = subCollection;
            }
            subCollection.list.add(key);
            i++;
        }
        return subCollections;
    }

    public static class SubCollection {
        public List<Long> list;

        public SubCollection(int size) {
            list = new ArrayList<Long>(size);
        }
    }

    /**
     * Each element becomes one SelectArg, so an IN or NOT IN clause built from the result emits
     * one parameter marker per element, in iteration order.
     */
    private static <T> List<ArgumentHolder> getArgs(SqlType sqlType, Iterable<T> list) {
        List<ArgumentHolder> args = new ArrayList<ArgumentHolder>();
        for (T object : list) {
            args.add(new SelectArg(sqlType, object));
        }
        return args;
    }

    private static <T> List<ArgumentHolder> getArgs(SqlType sqlType, T[] list) {
        List<ArgumentHolder> args = new ArrayList<ArgumentHolder>();
        for (T object : list) {
            args.add(new SelectArg(sqlType, object));
        }
        return args;
    }
    
    public static ArgumentHolder getArg(SqlType type, Object obj) {
        return new SelectArg(type, obj);
    }
    
    public static ArgumentHolder getArg(Long obj) {
        return getArg(SqlType.LONG, obj);
    }

    public static List<ArgumentHolder> getArgs(Long[] array) {
        return getArgs(SqlType.LONG, array);
    }

    public static List<ArgumentHolder> getArgs(Iterable<Long> longs) {
        return getArgs(SqlType.LONG, longs);
    }
    
    public static ArgumentHolder getArgInt(Integer obj) {
        return getArg(SqlType.INTEGER, obj);
    }
    
    public static List<ArgumentHolder> getArgsInt(Integer[] array) {
        return getArgs(SqlType.INTEGER, array);
    }
    
    public static List<ArgumentHolder> getArgsInt(Iterable<Integer> ints) {
        return getArgs(SqlType.INTEGER, ints);
    }
}
