/*
 * Downloads the popular films list and parses each positional JSON row into a Film, with caching
 * of the raw response left to the base class; the constructor allows an expired cached result to
 * be used.
 */
package com.sytanor.android.api.methods.get;

import com.sytanor.android.api.cache.CachedRawResponseMethodCall;
import com.sytanor.android.common.logging.Log;
import com.sytanor.android.data.db.Film;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;

public class GetPopularFilms extends CachedRawResponseMethodCall<List<Film>> {
	public static final String METHOD_NAME = "getPopularFilms";

	public static final String LOG_CAT = "films";
	
	public GetPopularFilms() {
		super(METHOD_NAME);
		setExpiredCachedResultAllowed(true);
	}

	@Override
	protected List<Film> parseSuccessResponseData(String response) throws Exception {
		JSONArray json = new JSONArray(response);
		int length = json.length();

		Log.d(LOG_CAT, METHOD_NAME + ", size: " + length);
		
		List<Film> films = new ArrayList<Film>(length);
		
		for (int i = 0; i < length; i++) {
			JSONArray data = json.getJSONArray(i);
			Film film = new Film();
			// Title, year and id (slots 0, 1 and 6) are required and throw if absent; rate and
			// votes default to 0, and duration and image path become null on a JSON null.
			film.title = data.getString(0);
			film.year = data.getInt(1);
			film.avgRate = data.optDouble(2, 0);
			film.votesCount = data.optInt(3, 0);
			film.duration = data.isNull(4) ? null : data.getInt(4);
			film.imagePath = data.isNull(5) ? null : data.getString(5);
			film.setId(data.getLong(6));

			films.add(film);
		}
		
		return films;
	}
}
