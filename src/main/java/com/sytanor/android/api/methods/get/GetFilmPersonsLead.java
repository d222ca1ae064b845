package com.sytanor.android.api.methods.get;

import android.content.Intent;

import com.sytanor.android.api.ApiMethodCallback;
import com.sytanor.android.api.cache.CacheHelperTwoTablesWithLimit;
import com.sytanor.android.api.methods.CommonGetMethodCall;
import com.sytanor.android.data.db.FilmPersonsLead;
import com.sytanor.android.data.db.cache.CacheHintFilmPersonsLead;

import java.sql.SQLException;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * "Get film persons lead by ID" method
 */
public class GetFilmPersonsLead extends CommonGetMethodCall<FilmPersonsLead[]> {

	public static final String METHOD_NAME = "getFilmPersonsLead";
	
	private final long filmId;
	private final int limit;

	/**
	 * Creates instance of this method call.
	 * @param filmId Film ID.
	 * @param limit Limit of items to return.
	 * @param callback Callback object which will be triggered after method execution finished
	 */
	public GetFilmPersonsLead(long filmId, int limit, ApiMethodCallback ...callback) {
		super(METHOD_NAME, callback);
		this.filmId = filmId;
		this.limit = limit;
	}
	
	/**
	 * Keyed by the film id. The limit is passed to the helper as a separate argument.
	 */
	static class FilmPersonsLeadCacheHelper extends CacheHelperTwoTablesWithLimit<Long, CacheHintFilmPersonsLead, FilmPersonsLead> {
		FilmPersonsLeadCacheHelper(long filmId, int limit) {
			super(filmId, limit, CacheHintFilmPersonsLead.class, FilmPersonsLead.class);
		}
	}
	private FilmPersonsLeadCacheHelper helper;
	
	@Override protected void onInit() throws Exception {
		helper = new FilmPersonsLeadCacheHelper(filmId, limit);
	}
	
	@Override protected String createApiSignature() {
		// e.g. film 5 with limit 10 gives "getFilmPersonsLead [5,10]".
		return getMethodName()+" ["+filmId+","+limit+"]";
	}
	
	@Override protected boolean isCachedResultValid() {
		return helper.isAllreadyReady();
	}

	/**
	 * Parses response data. 
	 */
	@Override protected FilmPersonsLead[] parseSuccessResponseData(String responseData) throws JSONException {
		// Only an exact, case-sensitive "null" response gives null. That null result is then
		// passed to commit.
		FilmPersonsLead[] result = null;
		
		if (!"null".equals(responseData)) {
			JSONArray json = new JSONArray(responseData);
			result = new FilmPersonsLead[json.length()];
		    for (int i=0; i<result.length; i++) {
		    	JSONArray entry = json.getJSONArray(i);
		    	FilmPersonsLead fpl = new FilmPersonsLead();
		    	
		    	fpl.filmId = filmId;
		    	// Each entry carries its own association type at index 0, so the other fields sit
		    	// one index later than in GetFilmPersons. Only type and person id are required.
		    	fpl.assocType = entry.getInt(0); 
		    	fpl.personId = entry.getLong(1);
		    	fpl.assocName = entry.isNull(2)? null : entry.getString(2);
		    	fpl.assocAttributes = entry.isNull(3)? null : entry.getString(3);
		    	fpl.personName = entry.isNull(4)? null : entry.getString(4);
		    	fpl.personImagePath = entry.isNull(5)? null : entry.getString(5);
		    	
		    	result[i] = fpl;
		    }
		}
	    
	    return result;
	}

	/**
	 * Saves returned data in database before they will be passed to the callback.
	 */
	@Override protected void saveSuccessResponseData(FilmPersonsLead[] result, int cacheMaxAge, int cacheFlag) throws SQLException, InstantiationException, IllegalAccessException {
		helper.commit(result, cacheMaxAge, cacheFlag);
	}

	/**
	 * Prepare the intent with a broadcastable event that the method finished.
	 */
	@Override protected Intent getBroadcastIntent() {
		return prepareBroadcastIntent("com.sytanor.android.action.API_GET_FILM_PERSONS_LEAD", filmId, limit);
	}
}
