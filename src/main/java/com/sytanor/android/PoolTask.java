/*
 * AsyncTask that adds itself to a shared collection when it starts and removes itself when it
 * finishes or is cancelled. The owner of that collection can then cancel every running task at
 * once with cancelAll. Each task receives the collection from its creator.
 */
package com.sytanor.android;

import android.os.AsyncTask;

import com.sytanor.android.common.Cancellable;

import java.util.Collection;

public abstract class PoolTask<Params, Progress, Result> extends AsyncTask<Params, Progress, Result> implements Cancellable {
	
	public static void cancelAll(Collection<PoolTask<?, ?, ?>> taskPool) {
		cancelAll(taskPool, false);
	}
	
	public static void cancelAll(Collection<PoolTask<?, ?, ?>> taskPool, boolean mayInterruptIfRunning) {
		// Loops over a copy and clears the pool first, so removals made by the tasks' own
		// callbacks never touch the collection being looped over.
		PoolTask<?, ?, ?>[] array = taskPool.toArray(new PoolTask[taskPool.size()]);
		taskPool.clear();
		for (PoolTask<?, ?, ?> item : array) {
			item.cancel(mayInterruptIfRunning);
		}
	}
		
	final Collection<PoolTask<?, ?, ?>> taskPool;
	
	public PoolTask(Collection<PoolTask<?, ?, ?>> taskPool) {
		this.taskPool = taskPool;
	}
	
	@Override
	public void cancel() {
		// Never interrupts a running background thread.
		cancel(false);
	}
	
	@Override
	protected void onPreExecute() {
		// Added on the UI thread just before background work begins; a task that is never executed
		// never enters the pool.
		taskPool.add(this);
	}
	
	/**
	 * Called if job was terminated gracefully.
	 */
	@Override
	protected void onPostExecute(Result result) {
		taskPool.remove(this);
	}
	
	/**
	 * Called if job was cancelled.
	 */
	@Override
	protected void onCancelled() {
		taskPool.remove(this);
	}

}
