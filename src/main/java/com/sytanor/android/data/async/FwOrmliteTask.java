/*
 * Binds an ORM query task to the manager that launches it and runs it on a shared pool of threads.
 * The manager passes itself to fire, which stores it and starts execution. Both ending callbacks
 * then report back to that manager, so fire must run before the task can finish.
 */
package com.sytanor.android.data.async;

import android.annotation.SuppressLint;
import android.os.Build;

import java.util.concurrent.Executor;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

@SuppressLint("NewApi")
public abstract class FwOrmliteTask<R> extends FwOrmliteBaseTask<R> {

    private FwOrmLiteAsyncQueryManager host;

    @Override
    protected void onPostExecute(R _result) {
        host.notifyTaskEnd(this);
        super.onPostExecute(_result);
    }

    /**
     * AsyncTask calls this instead of onPostExecute once the task is cancelled, so the host is
     * still told about the end, but afterQuery never runs.
     */
    @Override
    protected void onCancelled() {
        host.notifyTaskEnd(this);
    }

    private static final ThreadFactory sThreadFactory = new ThreadFactory() {
        private final AtomicInteger mCount = new AtomicInteger(1);

        @Override
        public Thread newThread(Runnable r) {
            return new Thread(r, "AsyncTask #" + mCount.getAndIncrement());
        }
    };

    /**
     * Static, so tasks from every manager share these 20 threads. They are named "AsyncTask #1",
     * "#2" and so on from the factory's counter.
     */
    public static final Executor FIXED_THREAD_POOL_EXECUTOR = Executors.newFixedThreadPool(20, sThreadFactory);

    protected void fire(FwOrmLiteAsyncQueryManager host) {
        this.host = host;
        // For multi core runs. We are creating our own fixed thread pool for
        // concurrent queries.
        // AsyncTask default (and sequential executor) is only single thread.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            try {
                this.executeOnExecutor(FwOrmliteTask.FIXED_THREAD_POOL_EXECUTOR);
            } catch (RejectedExecutionException e) {
                // Falls back to the default executor when the pool refuses the task.
                this.execute();
            }
        } else {
            this.execute();
        }
    }
}
