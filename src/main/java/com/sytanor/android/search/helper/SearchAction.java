/*
 * Base thread for a single search: subclasses do the work in run, check maybeInterrupted between
 * steps, and end by calling publishResults, publishError or onInterrupted. Each of these posts a
 * Runnable to the handler that first calls the subclass's cleanOnEnd and then the callback, if it
 * is not null, so both run on the handler's thread.
 */
package com.sytanor.android.search.helper;

import android.os.Handler;

import com.sytanor.android.search.SearchResult;

import java.util.List;

public abstract class SearchAction extends Thread {
	
	protected final String query;
	protected final SearchActionCallback callback;
	protected final Handler handler;
	
	protected SearchAction(String query, SearchActionCallback callback, Handler handler) {
		super();
		this.query = query;
		this.callback = callback;
		this.handler = handler;
	}

	/**
	 * isInterrupted leaves the flag set.
	 */
	protected void maybeInterrupted() throws InterruptedException {
		if (isInterrupted()) {
			throw new InterruptedException();
		}
	}
	
	protected void publishError(final Throwable error) {
		handler.post(new Runnable() {
			@Override
			public void run() {
				cleanOnEnd();
				if (callback != null) {
					callback.onSearchError(query, error);
				}
			}
		});
	}
	
	protected void publishResults(final List<SearchResult> results) {
		handler.post(new Runnable() {
			@Override
			public void run() {
				cleanOnEnd();
				if (callback != null) {
					callback.onSearchSuccess(query, results);
				}
			}
		});
	}
	
	protected void onInterrupted() {
		handler.post(new Runnable() {
			@Override
			public void run() {
				cleanOnEnd();
				if (callback != null) {
					callback.onSearchCancel(query);
				}
			}
		});
	}
	
	protected abstract void cleanOnEnd();
	
}
