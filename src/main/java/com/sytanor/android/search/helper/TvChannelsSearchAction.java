/*
 * Searches TV channels on a background thread: TvUtil.getTvChannelsMatchingQuery does the
 * matching, each channel becomes a SearchResult with a fixed secondInfo string, and the list is
 * posted through publishResults. The static lastSearch works as in LiveSearchAction: cancelSearch
 * interrupts the newest search, and cleanOnEnd clears the field only while it still points at this
 * instance.
 */
package com.sytanor.android.search.helper;

import android.os.Handler;

import com.sytanor.android.Sytanor;
import com.sytanor.android.R;
import com.sytanor.android.data.OrmLiteTemplate;
import com.sytanor.android.data.db.TvChannel;
import com.sytanor.android.search.SearchResult;
import com.sytanor.android.util.TvUtil;

import java.util.ArrayList;
import java.util.List;

public class TvChannelsSearchAction extends SearchAction {

	private static TvChannelsSearchAction lastSearch;
	
	public static void cancelSearch() {
		if (lastSearch != null) {
			lastSearch.interrupt();
			lastSearch = null;
		}
	}

	public static void search(String query, SearchActionCallback callback) {
		search(query, callback, new Handler());
	}

	public static void search(String query, SearchActionCallback callback, Handler handler) {
		lastSearch = new TvChannelsSearchAction(query, callback, handler);
		lastSearch.start();
	}

	private TvChannelsSearchAction(String query, SearchActionCallback callback, Handler handler) {
		super(query, callback, handler);
	}
	
	@Override
	public void run() {
		try {
			// An OrmLiteTemplateException from the lookup goes to publishError. An interrupt seen
			// at any check posts onSearchCancel instead of results.
			List<TvChannel> channels = TvUtil.getTvChannelsMatchingQuery(query);
			maybeInterrupted();
			List<SearchResult> results = new ArrayList<SearchResult>(channels.size());
			
			maybeInterrupted();
			
			for (TvChannel tvChannel : channels) {
				results.add(asSearchResult(tvChannel));
				maybeInterrupted();
			}
			
			publishResults(results);
		} catch (InterruptedException e) {
			onInterrupted();
		} catch (OrmLiteTemplate.OrmLiteTemplateException e) {
			publishError(e);
		}
		
	}

	private SearchResult asSearchResult(TvChannel channel) {
		SearchResult result = new SearchResult(4);
		result.linkedEntityId = channel.getId();
		result.name = channel.name;
		result.secondInfo = Sytanor.getApp().getString(R.string.search_result_tv_channel);
		// The channel's imagePath is used as is, without an ImageLoader.imageSize step.
		result.imagePath = channel.imagePath;
		result.urlPrefix = "channelImageUrl";
		return result;
	}

	@Override
	protected void cleanOnEnd() {
		if (lastSearch == this) {
			lastSearch = null;
		}
	}

}
