/*
 * Loads the full details of one film and splits the server's single positional JSON array between
 * two cached rows: the short Film record shared with GetFilmsInfoShort, and the extended FilmInfo
 * record. onInit must run first to create both helpers. A cached result is reused only when both
 * helpers report ready, and a "null" response marks both rows for removal instead of filling them.
 * The Boolean result records whether film data arrived. Both rows are then committed together in
 * saveSuccessResponseData, and a broadcast carries the film ID.
 */
package com.sytanor.android.api.methods.get;

import android.content.Intent;

import com.sytanor.android.api.ApiMethodCallback;
import com.sytanor.android.api.cache.CacheHelperOneTable;
import com.sytanor.android.api.methods.CommonGetMethodCall;
import com.sytanor.android.data.SimpleDate;
import com.sytanor.android.data.db.Film;
import com.sytanor.android.data.db.FilmInfo;

import java.sql.SQLException;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * "Get film info full by ID" method
 */
public class GetFilmInfoFull extends CommonGetMethodCall<Boolean> {

	public static final String METHOD_NAME = "getFilmInfoFull";

	/**
	 * Creates instance of this method call.
	 * @param filmId Film ID.
	 * @param callback Callback object which will be triggered after method execution finished
	 */
	public GetFilmInfoFull(long filmId, ApiMethodCallback ...callback) {
		super(METHOD_NAME, callback);
		this.setArguments(filmId);
		this.filmId = filmId;
	}

	final long filmId;

	static class FilmInfoCacheHelper extends CacheHelperOneTable<Long, FilmInfo> {
		FilmInfoCacheHelper(long id) {
			super(id, FilmInfo.class);
		}
		public long getFilmId() {
			// Exposes the cache key, which for this helper is the film ID.
			return cacheEntityId;
		}
	}
	private FilmInfoCacheHelper filmInfoHelper;
	/**
	 * The short-info helper keeps the Film entity in the same cache row that GetFilmsInfoShort
	 * fills for this ID, so both calls update one record.
	 */
	private GetFilmsInfoShort.SingleFilmHelper singleFilmHelper;

	@Override protected void onInit() throws Exception {
		filmInfoHelper = new FilmInfoCacheHelper(filmId);
		singleFilmHelper = new GetFilmsInfoShort.SingleFilmHelper(filmId);
	}

	@Override public String getMethodName() {
		return METHOD_NAME;
	}

	
	@Override protected boolean isCachedResultValid() {
		// Both parts must be cached and ready; if either is missing the call goes to the server.
		return filmInfoHelper.isAllreadyReady() && singleFilmHelper.isAllreadyReady();
	}

	/**
	 * Parses response data. 
	 */
	@Override protected Boolean parseSuccessResponseData(String responseData) throws JSONException, InstantiationException, IllegalAccessException {
		// A "null" body means the film has no data: both rows are flagged for removal and false is
		// returned instead of parsing.
		if ("null".equalsIgnoreCase(responseData)) {
			singleFilmHelper.markToRemove();
			filmInfoHelper.markToRemove();			
			return false;
		}
	    JSONArray json = new JSONArray(responseData);
	    
	    Film film = singleFilmHelper.getOrCreateCacheEntity();
	    film.title = json.getString(0);
	    film.avgRate = json.optDouble(2, 0.0);
	    film.votesCount = json.optInt(3);
	    // Nullable integer fields use isNull first, because getInt on a JSON null throws instead
	    // of giving null.
	    film.year = json.isNull(5) ? null : json.getInt(5);
	    film.duration = json.isNull(6) ? null : json.getInt(6);
	    film.imagePath = json.isNull(11) ? null : json.optString(11);
	    
	    FilmInfo info = filmInfoHelper.getOrCreateCacheEntity();
	    info.originalTitle = json.isNull(1) ? null : json.optString(1, "");
	    // Genres come as one comma-separated string, e.g. "Drama,Comedy" becomes two entries.
	    info.genres = json.isNull(4) ? null : json.optString(4, "").split(",");
	    info.commentsCount = json.optInt(7);
	    info.forumUrl = json.isNull(8) ? null : json.getString(8);
	    info.hasReview = json.optInt(9) > 0;
	    info.hasDescription = json.optInt(10) > 0;
	    
	    JSONArray jvideo = json.optJSONArray(12);
	    // Video data is read only when the sub-array has at least two elements; isNull also
	    // returns true for indexes past the end, so shorter arrays leave the later video fields
	    // null.
	    if (jvideo!=null && jvideo.length() > 1) {
	    	info.videoImageUrl = jvideo.getString(0);
	    	info.videoUrl = jvideo.isNull(1) ? null : jvideo.getString(1);
	    	info.videoHDUrl = jvideo.isNull(2) ? null : jvideo.getString(2);;
	    	info.video480pUrl = jvideo.isNull(3) ? null : jvideo.getString(3);
	    	info.ageRestriction = jvideo.isNull(4) ? null : jvideo.getInt(4);
	    }
	    
	    // Premiere dates arrive as strings and are stored in SimpleDate's integer form.
	    info.premiereWorld = json.isNull(13) ? null : SimpleDate.fromString(json.getString(13)).asInteger();
	    info.premiereCountry = json.isNull(14) ? null : SimpleDate.fromString(json.getString(14)).asInteger();
	    
	    info.filmType = json.optInt(15);
	    info.seasonsCount = json.optInt(16);
	    info.episodesCount = json.optInt(17);
	    info.countriesString = json.isNull(18) ? null : json.getString(18);
	    info.synopsis = json.isNull(19) ? null : json.getString(19).trim();
	    info.recommends = json.optInt(23) > 0;
	    info.premiereWorldPublic = json.isNull(28) ? null : SimpleDate.fromString(json.getString(28)).asInteger();
	    info.premiereCountryPublic = json.isNull(29) ? null : SimpleDate.fromString(json.getString(29)).asInteger();
	    
	    
	    return true;
	}

	@Override protected void saveSuccessResponseData(Boolean result, int cacheMaxAge, int cacheFlag) throws SQLException, InstantiationException, IllegalAccessException {
		// Both helpers are committed whatever the result, so the removal flags set on a "null"
		// body go through the same commit calls.
		singleFilmHelper.commit(cacheMaxAge, cacheFlag);
		filmInfoHelper.commit(cacheMaxAge, cacheFlag);
		if (!result) {
		}
	}

	/**
	 * Prepare the intent with a broadcastable event that the method finished.
	 */
	@Override protected Intent getBroadcastIntent() {
		return prepareBroadcastIntent("com.sytanor.android.action.API_GET_FILM_INFO_FULL", filmId);
	}
}
