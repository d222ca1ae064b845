/*
 * Fetches short info (title, year, rating, votes, duration, image) for several films in one call,
 * asking only for films not already cached. onInit creates a single-row cache helper per id and
 * keeps those whose cache is not ready. The signature lists only those ids, and an empty helper
 * list means the cached result is valid. Parsing pairs response rows with the helpers in order,
 * and saving commits each helper. onInit must run first, since the signature, validity check and
 * parse all read the helper list.
 */
package com.sytanor.android.api.methods.get;

import android.content.Intent;

import com.sytanor.android.api.ApiMethodCallback;
import com.sytanor.android.api.cache.CacheHelperOneTable;
import com.sytanor.android.api.methods.CommonGetMethodCall;
import com.sytanor.android.data.db.Film;

import java.io.Serializable;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;

public class GetFilmsInfoShort extends CommonGetMethodCall<Void> {
	public final static String METHOD_NAME = "getFilmsInfoShort";
	
	public final long[] filmIds;	
	private List<SingleFilmHelper> helpers;
	
	public GetFilmsInfoShort(long[] filmIds, ApiMethodCallback... callback) {
		super(METHOD_NAME, callback);
		this.filmIds = filmIds;
	}
	
	
	public GetFilmsInfoShort(long filmId, ApiMethodCallback... callback) {
		super(METHOD_NAME, callback);
		this.filmIds = new long[]{filmId};
	}

	public GetFilmsInfoShort(Collection<Long> filmIds, ApiMethodCallback... callback) {
		super(METHOD_NAME, callback);
		this.filmIds = new long[filmIds.size()];
		int i = 0;
		// Unboxing each Long throws NullPointerException if the collection contains a null.
		for (long filmId : filmIds) {
			this.filmIds[i] = filmId;
			i++;
		}
	}
	
	@Override
	protected void onInit() throws Exception {
		// Because of the null check, a repeated onInit keeps the first helper list instead of
		// rebuilding it.
		if (helpers == null) {
			helpers = new ArrayList<GetFilmsInfoShort.SingleFilmHelper>();
			for (long id : filmIds) {
				SingleFilmHelper helper = new SingleFilmHelper(id);
				if (!helper.isAllreadyReady())
					helpers.add(helper);
			}
		}
	}

	@Override
	protected String createApiSignature() {
		StringBuffer sb = new StringBuffer();
		// Ids are joined with ", ": helpers for 5 and 9 give getFilmsInfoShort [[5, 9]], and with
		// no helpers the brackets are empty.
		if (helpers.size() > 0) {
			Iterator<SingleFilmHelper> it = helpers.iterator();
			sb.append(it.next().getFilmId());
			while (it.hasNext()) {
				sb.append(", ").append(it.next().getFilmId());
			}
		}
		return getMethodName() + " [[" + sb.toString() + "]]";
	}

	@Override
	protected boolean isCachedResultValid() {
		return helpers.size() == 0;
	}

	@Override
	protected Void parseSuccessResponseData(String response) throws JSONException, InstantiationException, IllegalAccessException {
		JSONArray jArray = new JSONArray(response);
		int listSize = jArray.length();
		// Rows are matched to helpers by position, so the row count must equal the number of ids
		// that were requested.
		if (listSize != helpers.size())
			throw new IllegalStateException("Response lines count does not match count of sent filmIds!");
		
		Iterator<SingleFilmHelper> it = helpers.iterator();
		
		for (int i = 0; i < listSize && it.hasNext(); i++) {
			JSONArray jsonFilm = jArray.optJSONArray(i);
			// A row that is not an array, such as JSON null, marks that film for removal; the
			// iterator still advances, so later rows stay aligned.
			if (jsonFilm == null) {
				SingleFilmHelper helper = it.next();
				helper.markToRemove();
				continue;
			}
			
			// The entity is filled in place and stored later by saveSuccessResponseData; rating
			// and votes default to 0 when absent.
			Film film = it.next().getOrCreateCacheEntity();
			
			film.title = jsonFilm.getString(0);
			film.year = jsonFilm.getInt(1);
			film.avgRate = jsonFilm.optDouble(2, 0);
			film.votesCount = jsonFilm.optInt(3, 0);
			film.duration = jsonFilm.isNull(4) ? null : jsonFilm.getInt(4);
			film.imagePath = jsonFilm.isNull(5) ? null : jsonFilm.getString(5);
		}
		return null;
	}

	@Override
	protected void saveSuccessResponseData(Void values, int cacheMaxAge, int cacheFlag) throws SQLException {
		for (SingleFilmHelper helper : helpers)
			helper.commit(cacheMaxAge, cacheFlag);
	}
	
	@Override
	protected Intent getBroadcastIntent() {
		// The broadcast carries every id given to the constructor, including ids that were already
		// cached.
		return prepareBroadcastIntent("com.sytanor.android.action.API_GET_FILMS_INFO_SHORT", new Serializable[]{filmIds});
	}

	static class SingleFilmHelper extends CacheHelperOneTable<Long, Film> {

		SingleFilmHelper(long filmId) {
			super(filmId, Film.class);
		}
		
		public long getFilmId() {
			return cacheEntityId;
		}
	}
}
