package com.sytanor.android.data.async;

import android.os.AsyncTask;

import com.sytanor.android.common.Disposable;

import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * Tracks async ORM tasks by caller-chosen integer id, with at most one task per id. It is disposed
 * by cancelling every unfinished task.
 */
public class FwOrmLiteAsyncQueryManager implements Disposable {

    private Map<Integer, FwOrmliteTask<?>> runningTasks;

    public FwOrmLiteAsyncQueryManager() {
        // Wrapped so single get, put and remove calls from different threads do not corrupt the
        // map. A get followed by a put is still two separate steps.
        runningTasks = Collections.synchronizedMap(new HashMap<Integer, FwOrmliteTask<?>>());
    }

    /**
     * Called by every task started through fire, both after a normal end and after a cancel.
     */
    public void notifyTaskEnd(FwOrmliteTask<?> task) {
    }

    /**
     * Checks if the task defined by id has been run and is finished. It will
     * return false in case we don't have anything running with the specific id.
     * 
     * @param taskId
     * @return
     */
    public boolean isReady(int taskId) {
        FwOrmliteTask<?> runningTask = runningTasks.get(taskId);
        return runningTask != null && AsyncTask.Status.FINISHED.equals(runningTask.getStatus());
    }

    /**
     * Runs passed task. It will not check for task duplication (so you can run
     * duplicate queries). In case we have running task with same id as passed
     * one, the old one will be canceled (regardless of its completion status)
     * and therefore isReady will return false.
     * 
     * @param taskId
     * @param task
     */
    public void runTask(int taskId, FwOrmliteTask<?> task) {
        // The old task is cancelled before the new one starts, so only the newest task under an id
        // ever delivers afterQuery.
        FwOrmliteTask<?> oldTask = runningTasks.get(taskId);
        if (oldTask != null) {
            oldTask.cancel(true);
        }
        // If fire throws, the new task is not stored and the cancelled old task stays under the
        // id.
        task.fire(this);
        runningTasks.put(taskId, task);
    }

    /**
     * Cancels a task with given id. Returns true if a task with given id was
     * running and was canceled. False if there was no running task with given
     * id or the task was completed and we don't have its data. Be careful when
     * using this function in combination with
     * {@link #notifyTaskEnd(FwOrmliteTask)} mechanism.
     * 
     * @param taskId
     * @return
     */
    public boolean cancelTask(int taskId) {
        boolean cancel = false;
        FwOrmliteTask<?> task = runningTasks.get(taskId);
        if (task != null && !task.isCancelled() && !AsyncTask.Status.FINISHED.equals(task.getStatus())) {
            task.cancel(true);
            // cancel task will never end with run method being run, therefore we remove it
            runningTasks.remove(taskId);
            cancel = true;
        }
        return cancel;
    }

    /**
     * Cancels all unfinished tasks currently managed by us and stops managing
     * them.
     */
    public void cancelAllTasks() {
        Iterator<FwOrmliteTask<?>> it = runningTasks.values().iterator();
        while (it.hasNext()) {
            FwOrmliteTask<?> task = it.next();
            // Finished or already cancelled tasks are kept, so isReady still returns true for
            // finished ones after this call.
            if (!AsyncTask.Status.FINISHED.equals(task.getStatus()) && !task.isCancelled()) {
                task.cancel(true);
                it.remove();
            }
        }
    }

    @Override
    public void dispose() {
        cancelAllTasks();
    }

    /**
     * Clears the task from managed tasks. In case the task is still running it
     * is canceled.
     * 
     * Returns true if there was a running task under given id.
     * 
     * @param taskId
     */
    public boolean clear(int taskId) {
        boolean clear = false;
        // The entry is removed even when the task already finished, but then false is returned.
        FwOrmliteTask<?> task = runningTasks.remove(taskId);
        if (task != null && !task.isCancelled() && !AsyncTask.Status.FINISHED.equals(task.getStatus())) {
            task.cancel(true);
            clear = true;
        }
        return clear;
    }

    /**
     * Cancels all unfinished tasks and clears all tasks currently managed by
     * us.
     */
    public void clearAll() {
        Iterator<FwOrmliteTask<?>> it = runningTasks.values().iterator();
        while (it.hasNext()) {
            FwOrmliteTask<?> task = it.next();
            if (!AsyncTask.Status.FINISHED.equals(task.getStatus()) && !task.isCancelled()) {
                task.cancel(true);
            }
        }
        // Unlike cancelAllTasks, finished tasks are dropped too, so isReady is false for every id
        // afterwards.
        runningTasks.clear();
    }

}
