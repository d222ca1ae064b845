package com.sytanor.android.api.methods.get;

import android.content.Intent;

import com.sytanor.android.api.ApiMethodCallback;
import com.sytanor.android.api.cache.CacheHelperOneTable;
import com.sytanor.android.api.methods.CommonGetMethodCall;
import com.sytanor.android.data.db.FilmReview;

import java.sql.SQLException;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * "Get film review by film ID" method
 */
public class GetFilmReview extends CommonGetMethodCall<Void> {

	public static final String METHOD_NAME = "getFilmReview";
	
	final long filmId;

	/**
	 * Creates instance of this method call.
	 * @param filmId Film ID.
	 * @param callback Callback object which will be triggered after method execution finished
	 */
	public GetFilmReview(long filmId, ApiMethodCallback ...callback) {
		super(METHOD_NAME, callback);
		this.setArguments(filmId);
		this.filmId = filmId;
	}

	private CacheHelperOneTable<Long, FilmReview> cacheHelper;
	
	@Override protected void onInit() throws Exception {
		cacheHelper = new CacheHelperOneTable<Long, FilmReview>(filmId, FilmReview.class);
	}
	
	@Override protected boolean isCachedResultValid() {
		return cacheHelper.isAllreadyReady();
	}

	@Override protected Void parseSuccessResponseData(String responseData) throws JSONException, InstantiationException, IllegalAccessException {
		// A "null" response marks the cached review for removal; the commit in
		// saveSuccessResponseData applies it.
		if ("null".equals(responseData)) {
			cacheHelper.markToRemove();
			return null;
		}
		FilmReview review = cacheHelper.getOrCreateCacheEntity();
		JSONArray json = new JSONArray(responseData);
		// Exactly five elements are accepted. Any other length throws JSONException.
		if (json.length() != 5)
			throw new JSONException("Unexpected JSONArray length");
		
		
		// Author name, review text and title are required. Author user id and image path may be
		// null.
		review.authorName = json.getString(0);
		review.authorUserId = json.isNull(1)? null : json.getLong(1);
		review.authorImagePath = json.isNull(2)? null : json.getString(2);
		review.review = json.getString(3);
		review.title = json.getString(4);
	    
	    return null;
	}

	/**
	 * Saves returned data in database before they will be passed to the callback.
	 */
	@Override protected void saveSuccessResponseData(Void result, int cacheMaxAge, int cacheFlag) throws SQLException {
		cacheHelper.commit(cacheMaxAge, cacheFlag);
	}

	/**
	 * Prepare the intent with a broadcastable event that the method finished.
	 */
	@Override protected Intent getBroadcastIntent() {
		return prepareBroadcastIntent("com.sytanor.android.action.API_GET_FILM_REVIEW", filmId);
	}
}
