/*
 * Receives the outcome of one search along with its query: the results, the error that ended it,
 * or its cancellation.
 */
package com.sytanor.android.search.helper;

import com.sytanor.android.search.SearchResult;

import java.util.List;

public interface SearchActionCallback {

	public void onSearchSuccess(String query, List<SearchResult> results);
	
	public void onSearchError(String query, Throwable e);
	
	public void onSearchCancel(String query);
	
}
