package com.sytanor.android.api.methods.get;

import android.content.Intent;

import com.sytanor.android.api.ApiMethodCallback;
import com.sytanor.android.api.cache.CacheHelperTwoTables;
import com.sytanor.android.api.methods.CommonGetMethodCall;
import com.sytanor.android.data.db.FilmProfessionCount;
import com.sytanor.android.data.db.cache.CacheHintFilmProfessionCount;

import java.sql.SQLException;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * "Get profession counts by film ID" method
 */
public class GetFilmProfessionCounts extends CommonGetMethodCall<FilmProfessionCount[]> {

	public static final String METHOD_NAME = "getFilmProfessionCounts";
	
	final long filmId;
	
	/**
	 * Creates instance of this method call.
	 * @param filmId Film ID.
	 * @param callback Callback object which will be triggered after method execution finished
	 */
	public GetFilmProfessionCounts(long filmId, ApiMethodCallback ...callback) {
		super(METHOD_NAME, callback);
		this.filmId = filmId;
	}

	/**
	 * One cache entry per film id.
	 */
	static class FilmProfessionCountsCacheHelper extends CacheHelperTwoTables<Long, CacheHintFilmProfessionCount, FilmProfessionCount> {
		FilmProfessionCountsCacheHelper(long filmIds) {
			super(filmIds, CacheHintFilmProfessionCount.class, FilmProfessionCount.class);
		}
	}
	private FilmProfessionCountsCacheHelper helper;
	
	@Override protected void onInit() throws Exception {
		helper = new FilmProfessionCountsCacheHelper(filmId);
	}
	
	@Override protected String createApiSignature() {
		// e.g. film 9 gives "getFilmProfessionCounts [9]".
		return getMethodName()+" ["+filmId+"]";
	}
	
	@Override protected boolean isCachedResultValid() {
		return helper.isAllreadyReady();
	}

	/**
	 * Parses response data. 
	 */
	@Override protected FilmProfessionCount[] parseSuccessResponseData(String responseData) throws JSONException {
		// Only an exact, case-sensitive "null" response gives null, and commit receives that null.
		if ("null".equals(responseData))
			return null;
		
	    JSONArray json = new JSONArray(responseData);
	    FilmProfessionCount[] result = new FilmProfessionCount[json.length()];
	    for (int i=0; i<result.length; i++) {
	    	JSONArray entry = json.getJSONArray(i);
	    	FilmProfessionCount fpc = new FilmProfessionCount();
	    	
	    	fpc.filmId = filmId;
	    	// Each entry is [type, count]. The type is required; the count falls back to 0.
	    	fpc.assocType = entry.getInt(0);
	    	fpc.assocCount = entry.optInt(1);

	    	result[i] = fpc;
	    }
	    
	    return result;
	}

	/**
	 * Saves returned data in database before they will be passed to the callback.
	 */
	@Override protected void saveSuccessResponseData(FilmProfessionCount[] result, int cacheMaxAge, int cacheFlag) throws SQLException, InstantiationException, IllegalAccessException {
		helper.commit(result, cacheMaxAge, cacheFlag);
	}

	/**
	 * Prepare the intent with a broadcastable event that the method finished.
	 */
	@Override protected Intent getBroadcastIntent() {
		return prepareBroadcastIntent("com.sytanor.android.action.API_GET_FILM_PROFESSION_COUNTS", filmId);
	}
}
