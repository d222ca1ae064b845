package com.sytanor.android.api.methods.get;

import android.content.Intent;

import com.sytanor.android.api.ApiMethodCallback;
import com.sytanor.android.api.cache.CacheHelperTwoTables;
import com.sytanor.android.api.methods.CommonGetMethodCall;
import com.sytanor.android.data.db.FilmPerson;
import com.sytanor.android.data.db.cache.CacheHintFilmPerson;

import java.sql.SQLException;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * "Get film persons by ID" method
 */
public class GetFilmPersons extends CommonGetMethodCall<FilmPerson[]> {

	public static final String METHOD_NAME = "getFilmPersons";
	public static final int PAGE_SIZE = 50;
	
	private final long filmId;
	private final int pageNo;
	private final int type;
	
	/**
	 * Creates instance of this method call.
	 * @param filmId Film ID.
	 * @param type Person association type.
	 * @param pageNo Page number where the page size is taken from {@link #PAGE_SIZE}.
	 * @param callback Callback object which will be triggered after method execution finished
	 */
	public GetFilmPersons(long filmId, int type, int pageNo, ApiMethodCallback ...callback) {
		super(METHOD_NAME, callback);
		this.filmId = filmId;
		this.pageNo = pageNo;
		this.type = type;
	}
	
	static class FilmPersonsCacheHelper extends CacheHelperTwoTables<String, CacheHintFilmPerson, FilmPerson> {
		FilmPersonsCacheHelper(long filmId, int type, int pageNo) {
			// The association type is part of the key, e.g. film 7, type 2, page 0 gives
			// "getFilmPersons_7_2_0".
			super(METHOD_NAME+"_"+filmId+"_"+type+"_"+pageNo, CacheHintFilmPerson.class, FilmPerson.class);
		}
	}
	private FilmPersonsCacheHelper helper;
	
	@Override protected void onInit() throws Exception {
		helper = new FilmPersonsCacheHelper(filmId, type, pageNo);
	}
	
	@Override protected String createApiSignature() {
		// Sends the offset and the page size, e.g. pageNo 3 gives "[filmId,type,150,50]".
		return getMethodName()+" ["+filmId+","+type+","+(pageNo*PAGE_SIZE)+","+PAGE_SIZE+"]";
	}
	
	@Override protected boolean isCachedResultValid() {
		return helper.isAllreadyReady();
	}

	/**
	 * Parses response data. 
	 */
	@Override protected FilmPerson[] parseSuccessResponseData(String responseData) throws JSONException {
		// Only an exact, case-sensitive "null" response gives null. That null result is then
		// passed to commit.
		FilmPerson[] result = null;
		
		if (!"null".equals(responseData)) {
			JSONArray json = new JSONArray(responseData);
			result = new FilmPerson[json.length()];
			
		    for (int i=0; i<result.length; i++) {
		    	JSONArray entry = json.getJSONArray(i);
		    	FilmPerson fpr = new FilmPerson();
		    	
		    	fpr.filmId = filmId;
		    	// Every entry gets the association type from the request, not from the response.
		    	fpr.assocType = type;
		    	
		    	// Person id at index 0 and person name at index 3 are required; getLong and
		    	// getString throw if they are missing. Indices 1, 2 and 4 may be null.
		    	fpr.personId = entry.getLong(0);
		    	fpr.assocName = entry.isNull(1)? null : entry.getString(1);
		    	fpr.assocAttributes = entry.isNull(2)? null : entry.getString(2);
		    	fpr.personName = entry.getString(3);
		    	fpr.personImagePath = entry.isNull(4)? null : entry.getString(4);

		    	result[i] = fpr;
		    }
		}
	    
	    return result;
	}

	/**
	 * Saves returned data in database before they will be passed to the callback.
	 */
	@Override protected void saveSuccessResponseData(FilmPerson[] result, int cacheMaxAge, int cacheFlag) throws SQLException, InstantiationException, IllegalAccessException {
		helper.commit(result, cacheMaxAge, cacheFlag);
	}

	/**
	 * Prepare the intent with a broadcastable event that the method finished.
	 */
	@Override protected Intent getBroadcastIntent() {
		return prepareBroadcastIntent("com.sytanor.android.action.API_GET_FILM_PERSONS", filmId, type, pageNo);
	}
}
