/*
 * Fetches a film's description text into a one-table cache keyed by film id. Parsing returns
 * nothing; it edits the helper's cached entity in place or marks it for removal. The later commit
 * persists that change, so parse must run before save on the same instance. The broadcast intent
 * carries the film id.
 */
package com.sytanor.android.api.methods.get;

import android.content.Intent;

import com.sytanor.android.api.ApiMethodCallback;
import com.sytanor.android.api.cache.CacheHelperOneTable;
import com.sytanor.android.api.methods.CommonGetMethodCall;
import com.sytanor.android.data.db.FilmDescription;

import java.sql.SQLException;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * Client API method for collecting film description data. <br/>
 *
 */
public class GetFilmDescription extends CommonGetMethodCall<Void> {

	public static final String METHOD_NAME="getFilmDescription";
	
	final long filmId;
	
	private CacheHelperOneTable<Long, FilmDescription> cacheHelper;
	
	public GetFilmDescription(long filmId, ApiMethodCallback... callbacks) {
		super(METHOD_NAME, callbacks);
		this.filmId = filmId;
	}

	@Override
	protected void onInit() throws Exception {
		cacheHelper = new CacheHelperOneTable<Long, FilmDescription>(filmId, FilmDescription.class);
	}
	
	@Override
	protected String createApiSignature() {
		return new StringBuilder(getMethodName())
			.append(" [")
			.append(filmId)
			.append("]")
			.toString();	
	}
	
	@Override
	protected boolean isCachedResultValid() {
		return cacheHelper.isAllreadyReady();
	}

	@Override
	protected Void parseSuccessResponseData(
			String responseContent) throws JSONException, InstantiationException, IllegalAccessException {
		// This match is case-sensitive, unlike the other methods here. A null body marks the
		// cached entry for removal.
		if ("null".equals(responseContent)) {
			cacheHelper.markToRemove();	
		}
		else {
			// The description is written into the helper's existing or new entity rather than
			// returned. It reaches storage only through the commit in saveSuccessResponseData.
			FilmDescription entity = cacheHelper.getOrCreateCacheEntity();
			JSONArray jsonArray = new JSONArray(responseContent);
			entity.description = jsonArray.getString(0);
		}
		return null;
	}

	@Override
	protected void saveSuccessResponseData(Void responseData, int contentResultFlag, int cacheStatus) throws SQLException {
		// Commits whatever the parse step left in the helper: the updated entity or the pending
		// removal.
		cacheHelper.commit(contentResultFlag, cacheStatus);
	}

	@Override
	protected Intent getBroadcastIntent() {
        return prepareBroadcastIntent("com.sytanor.android.action.API_GET_FILM_DESCRIPTION", filmId);
	}
}
