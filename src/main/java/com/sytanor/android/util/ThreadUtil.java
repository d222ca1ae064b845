/*
 * Reports whether the calling thread is the main looper's thread.
 */
package com.sytanor.android.util;

import android.os.Looper;

public class ThreadUtil {

    public static boolean isUIThread () {
        return Looper.getMainLooper().getThread() == Thread.currentThread();
    }
}
