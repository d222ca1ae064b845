/*
 * Loads a page of upcoming TV broadcasts for a film. A cache helper keyed by method name, film id
 * and page is created in onInit; it then decides whether a cached page is valid and stores the
 * parsed rows. Each response row becomes a FilmNearestBroadcast with film, channel, time, date and
 * id, and timestamps are computed just before committing.
 */
package com.sytanor.android.api.methods.get;

import com.sytanor.android.api.ApiMethodCallback;
import com.sytanor.android.api.cache.CacheHelperTwoTables;
import com.sytanor.android.api.methods.CommonGetMethodCall;
import com.sytanor.android.data.SimpleDate;
import com.sytanor.android.data.SimpleTime;
import com.sytanor.android.data.db.FilmNearestBroadcast;
import com.sytanor.android.data.db.cache.CacheHintFilmNearestBroadcast;

import org.json.JSONArray;

public class GetFilmsNearestBroadcasts  extends CommonGetMethodCall<FilmNearestBroadcast[]> {
	public static final String METHOD_NAME = "getFilmsNearestBroadcasts";
	public static final int PAGE_SIZE =100;
	
	private final long filmId;
	private final int pageNo;
	
	private FilmsNearestBroadcastsCacheHelper helper;
	
	/**
	 * Without a page number, the first page, 0, is requested.
	 */
	public GetFilmsNearestBroadcasts(long filmId, ApiMethodCallback ... callback) {
		this(filmId, 0, callback);
	}
	
	public GetFilmsNearestBroadcasts(long filmId, int pageNo, ApiMethodCallback ... callback) {
		super(METHOD_NAME, callback);
		this.filmId = filmId;
		this.pageNo = pageNo;
	}

	
	@Override
	protected void onInit() throws Exception {
		this.helper = new FilmsNearestBroadcastsCacheHelper(filmId, pageNo);
	}

	@Override
	protected String createApiSignature() {
		// The signature sends the start and end offsets of the page: film 42 at pageNo 1 gives
		// getFilmsNearestBroadcasts [[42,100,200]].
		return getMethodName() + " [[" + filmId + "," + pageNo * PAGE_SIZE + "," + (pageNo+1) * PAGE_SIZE +  "]]";
	}

	@Override
	protected boolean isCachedResultValid() {
		return helper.isAllreadyReady();
	}
	
	@Override
	protected FilmNearestBroadcast[] parseSuccessResponseData(String response) throws Exception {
		FilmNearestBroadcast[] values;
		// The comparison is case-sensitive. A literal "null" gives a null array, while an empty
		// JSON array gives a zero-length array.
		if ("null".equals(response)) {
			values = null;
		} else {
			JSONArray responseJson = new JSONArray(response);
			int length = responseJson.length();
			values = new FilmNearestBroadcast[length];
			for (int i = 0; i < length; i++) {
				JSONArray jsonEntry = responseJson.getJSONArray(i);
				FilmNearestBroadcast valueEntry = new FilmNearestBroadcast();
				valueEntry.filmId = jsonEntry.getLong(0);
				valueEntry.tvChannelId = jsonEntry.getLong(1);
				valueEntry.setTime(SimpleTime.fromString(jsonEntry.getString(2)));
				valueEntry.setDate(SimpleDate.fromString(jsonEntry.getString(3)));
				valueEntry.setId(jsonEntry.getLong(4));
				
				values[i] = valueEntry;
			}
		}
		return values;
	}

	@Override
	protected void saveSuccessResponseData(FilmNearestBroadcast[] values, int cacheMaxAge, int cacheFlag) throws Exception {
		// calculateTimestamps runs before the commit, so whatever it sets on the entries is
		// written with them; values is null here when the response was "null".
		FilmNearestBroadcast.calculateTimestamps(values);
		helper.commit(values, cacheMaxAge, cacheFlag);
	}

	public static class FilmsNearestBroadcastsCacheHelper extends CacheHelperTwoTables<String, CacheHintFilmNearestBroadcast, FilmNearestBroadcast> {

		FilmsNearestBroadcastsCacheHelper(long filmId, int pageNo) {
			super(GetFilmsNearestBroadcasts.METHOD_NAME + "_" + filmId + "_" + pageNo, CacheHintFilmNearestBroadcast.class, FilmNearestBroadcast.class);
		}

	}
}
