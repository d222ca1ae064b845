/*
 * Fetches one page of images for a film, turns the server's positional JSON arrays into FilmImage
 * objects and stores them through a two-table cache helper keyed by film and page. The base call
 * lifecycle drives it: onInit builds the helper, and isCachedResultValid asks that helper whether
 * a stored page can be reused. On a fresh response, parseSuccessResponseData builds the array,
 * then saveSuccessResponseData commits it, and getBroadcastIntent announces completion with the
 * film ID and page number. The helper is created in onInit, so the other overrides depend on that
 * having run first.
 */
package com.sytanor.android.api.methods.get;

import android.content.Intent;

import com.sytanor.android.api.ApiMethodCallback;
import com.sytanor.android.api.cache.CacheHelperTwoTables;
import com.sytanor.android.api.methods.CommonGetMethodCall;
import com.sytanor.android.data.db.FilmImage;
import com.sytanor.android.data.db.cache.CacheHintFilmImage;

import java.sql.SQLException;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * "Get film images by film ID" method
 */
public class GetFilmImages extends CommonGetMethodCall<FilmImage[]> {

	public static final String METHOD_NAME = "getFilmImages";
	public static final int PAGE_SIZE = 100;
	
	/**
	 * Film and page are fixed at construction; both go into the cache key, the API signature and
	 * the broadcast extras.
	 */
	final long filmId;
	final int pageNo;
	
	public static class FilmImagesCacheHelper extends CacheHelperTwoTables<String, CacheHintFilmImage, FilmImage> {
		FilmImagesCacheHelper(long id, int pageNo) {
			// Each film and page pair gets its own cache key, e.g. film 42, page 1 gives
			// "getFilmImages_42_1".
			super(METHOD_NAME+"_"+id+"_"+pageNo, CacheHintFilmImage.class, FilmImage.class);
		}
	}
	private FilmImagesCacheHelper helper;
	
	/**
	 * Creates instance of this method call.
	 *
	 * @param filmId Film ID.
	 * @param callback Callback object which will be triggered after method execution finished
	 */
	public GetFilmImages(long filmId, int pageNo, ApiMethodCallback ...callback) {
		super(METHOD_NAME, callback);
		this.filmId = filmId;
		this.pageNo = pageNo;
	}
	
	@Override protected void onInit() throws Exception {
		helper = new FilmImagesCacheHelper(filmId, pageNo);
	}
	
	@Override protected String createApiSignature() {
		// The page becomes an index range of PAGE_SIZE images, e.g. film 42, page 2 gives
		// "getFilmImages [42,200,300]".
		return getMethodName()+" ["+filmId+","+(pageNo*PAGE_SIZE)+","+((pageNo+1)*PAGE_SIZE)+"]";
	}
	
	@Override protected boolean isCachedResultValid() {
		return helper.isAllreadyReady();
	}

	/**
	 * Parses response data. Returned data are then passed to the method's callback.
	 */
	@Override protected FilmImage[] parseSuccessResponseData(String responseData) throws JSONException {
		// A literal "null" body, in any letter case, yields an empty array rather than null, so
		// save and callback always get an array.
		if ("null".equalsIgnoreCase(responseData))
			return new FilmImage[0];
		
	    JSONArray json = new JSONArray(responseData);
	    int imagesCount = json.length();
	    if (imagesCount <= 0)
	    	return new FilmImage[0];
	    	
	    FilmImage[] result = new FilmImage[imagesCount];
	    
	    for (int i=0; i<result.length; i++) {
	    	// Each image is a nested array: index 0 is the image path (required, a missing one
	    	// throws), index 1 optional persons, index 2 optional sources.
	    	JSONArray entry = json.getJSONArray(i);
	    	FilmImage image = new FilmImage();
	    	
	    	image.filmId = filmId;
	    	image.imagePath = entry.getString(0);
	    	
	    	if (entry.length() > 1) {
	    		// optJSONArray returns null for a missing or non-array element, and the update
	    		// helpers return early on null, leaving those fields unset.
	    		updatePersons(image, entry.optJSONArray(1) );
	    		
	    		if (entry.length() > 2)
	    			updateSources(image, entry.optJSONArray(2) );
	    	}
	    	
	    	result[i] = image;
	    }
	    
	    return result;
	}

	/**
	 * Saves returned data in database before they will be passed to the callback.
	 */
	@Override protected void saveSuccessResponseData(FilmImage[] result, int cacheMaxAge, int cacheFlag) throws SQLException, InstantiationException, IllegalAccessException {
		helper.commit(result, cacheMaxAge, cacheFlag);
	}

	/**
	 * Prepare the intent with a broadcastable event that the method finished.
	 */
	@Override protected Intent getBroadcastIntent() {
		return prepareBroadcastIntent("com.sytanor.android.action.API_GET_FILM_IMAGES", filmId, pageNo);
	}

	
	private void updatePersons(FilmImage image, JSONArray jpersons) throws JSONException {
		if (jpersons == null)
			return;
		
    	int personsCount = jpersons.length();
    	if (jpersons.length() <= 0)
    		return;

    	// Both arrays are sized to the full list and filled by the same index, so a person's ID
    	// and name share a position; an empty person entry leaves 0 and null in its slot.
    	long[] personsPids = new long[personsCount];
    	String[] personsNames = new String[personsCount];
    	
    	for (int i=0; i<personsCount; i++) {
    		JSONArray jperson = jpersons.getJSONArray(i);
    		
    		if (jperson.length() > 0) {
	    		personsPids[i] = jperson.getLong(0);
	    		personsNames[i] = jperson.getString(1);
    		}
    	}
    	
    	image.personsIds = personsPids;
    	image.personsNames = personsNames;
	}
	
	private void updateSources(FilmImage image, JSONArray jsources) throws JSONException {
		if (jsources == null)
			return;
		
    	int sourcesCount = jsources.length();
    	if (sourcesCount <= 0)
    		return;

    	String[] sources = new String[sourcesCount];
    	
    	for (int i=0; i<sources.length; i++)
    		sources[i] = jsources.getString(i);
    	
    	image.photoSources = sources;
	}
}
