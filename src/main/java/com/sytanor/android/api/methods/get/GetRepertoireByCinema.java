/*
 * Loads one cinema's repertoire for a date and caches it through a repertoire helper keyed by
 * cinema and date, together with one film helper per film in the response. The helper is created
 * in isCachedResultValid, so that check must run before saveSuccessResponseData commits through
 * it. The response has the city-wide layout, seance rows followed by one film array, except that
 * rows omit the cinema id. The nested RepertoireCacheHelper is shared with GetRepertoire, which
 * builds one per cinema.
 */
package com.sytanor.android.api.methods.get;

import android.content.Intent;

import com.sytanor.android.api.ApiMethodCallback;
import com.sytanor.android.api.cache.CacheHelperTwoTables;
import com.sytanor.android.api.methods.CommonGetMethodCall;
import com.sytanor.android.data.SimpleDate;
import com.sytanor.android.data.db.Film;
import com.sytanor.android.data.db.Repertoire;
import com.sytanor.android.data.db.cache.CacheHintRepertoire;

import java.sql.SQLException;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;

public class GetRepertoireByCinema extends CommonGetMethodCall<Repertoire[]> {

	public static final String METHOD_NAME = "getRepertoireByCinema";

	final SimpleDate date;
	final long cinemaId;
	
	/**
	 * Null until isCachedResultValid runs; each later call replaces it.
	 */
	private RepertoireCacheHelper cacheHelper;
	/**
	 * Appended to on every parse and committed after the seances.
	 */
	private final ArrayList<GetFilmsInfoShort.SingleFilmHelper> filmHelpers = new ArrayList<GetFilmsInfoShort.SingleFilmHelper>();
	
	public GetRepertoireByCinema(long cinemaId, SimpleDate date, ApiMethodCallback... callbacks) {
		super(METHOD_NAME, callbacks);
		this.cinemaId = cinemaId;
		this.date = date;
	}

	@Override
	protected String createApiSignature()
	{
		return getMethodName() + " [" + cinemaId + ", " + date+ "]";
	}
	
	@Override
	protected boolean isCachedResultValid() {
		// A fresh helper on every check, so commit uses the one from the latest validity check.
		cacheHelper = new RepertoireCacheHelper(cinemaId, date);
		return cacheHelper.isAllreadyReady();
	}
	
	@Override
	protected Repertoire[] parseSuccessResponseData(String response) throws JSONException, InstantiationException, IllegalAccessException {
		
		if ("null".equalsIgnoreCase(response))
			return null;

		// the last element holds the films, the ones before it the seances
		JSONArray responseArray = new JSONArray(response);
		// The last element is the film array; a response holding only it, or nothing, returns
		// null.
		int lengthWithoutFilms = responseArray.length() - 1;
		JSONArray filmArr, infoArr;
		
		if(lengthWithoutFilms > 0)
		{			
			int filmNumber;
			filmArr = responseArray.getJSONArray(lengthWithoutFilms);	
		
			filmNumber = filmArr.length();
			for(int i=0; i<filmNumber; ++i) 
			{
				infoArr = filmArr.getJSONArray(i);
				
				// Film id at index 6; the other fields are written onto the entity the helper
				// returns.
				GetFilmsInfoShort.SingleFilmHelper filmHelper = new GetFilmsInfoShort.SingleFilmHelper(infoArr.getLong(6));				
				Film film = filmHelper.getOrCreateCacheEntity();
				film.title = infoArr.getString(0);
				film.year = infoArr.getInt(1);
				// Rating and votes default to 0 when missing; duration and image path map JSON
				// null to null.
				film.avgRate = infoArr.optDouble(2, 0.0);
				film.votesCount = infoArr.optInt(3, 0);				
				film.duration = infoArr.isNull(4) ? null : infoArr.getInt(4);
				film.imagePath = infoArr.isNull(5) ? null : infoArr.getString(5);
				filmHelpers.add(filmHelper);			
			}
			
			// One Repertoire per seance row, in response order.
			Repertoire[] arr = new Repertoire[lengthWithoutFilms];		
			for(int i=0; i<lengthWithoutFilms; ++i)
			{
				JSONArray entry = responseArray.getJSONArray(i);
				
				Repertoire r = new Repertoire();
				r.cinemaId = cinemaId;
				// Row layout is film id, showtimes, attributes, notes, dubbing locale, subtitle
				// locale; the cinema id comes from the constructor.
				r.filmId = entry.getLong(0);
				r.day = date.asInteger();
				// Reuses GetRepertoire's parser, so a string of two space-separated times yields
				// two entries.
				r.showtimes = GetRepertoire.getShowtimes(entry.getString(1).split(" "));
				r.attributes = entry.getInt(2);				
				r.isPremiere = ((r.attributes & Repertoire.ATTR_PREMIERE) > 0);
				r.notes = entry.isNull(3) ? null : entry.getString(3);
				r.dubbingLocale = entry.isNull(4) ? null : entry.getString(4);
				r.subtitlesLocale = entry.isNull(5) ? null : entry.getString(5);
				
				arr[i] = r;
			}			
			
			return arr;	
		}
		
		return null;
	}
	
	@Override
	protected void saveSuccessResponseData(Repertoire[] arr, int cacheMaxAge, int cacheFlag) throws SQLException, InstantiationException, IllegalAccessException {
		// Seances are committed first, then each film helper, all with the same age and flag.
		cacheHelper.commit(arr, cacheMaxAge, cacheFlag);
		
		for(GetFilmsInfoShort.SingleFilmHelper filmHelper : filmHelpers)
			filmHelper.commit(cacheMaxAge, cacheFlag);
	}

	@Override
	protected Intent getBroadcastIntent() {
		return prepareBroadcastIntent("com.sytanor.android.action.API_GET_REPERTOIRE_BY_CINEMA", cinemaId, date);
	}

	/**
	 * The cache key joins cinema id and date with an underscore, so cinema 7 gives "7_" followed
	 * by the date's string form. The stored cinema id lets GetRepertoire match each helper to its
	 * map entry.
	 */
	static class RepertoireCacheHelper extends CacheHelperTwoTables<String, CacheHintRepertoire, Repertoire> {
		
		final long cinemaId;
		final SimpleDate date;
		
		public RepertoireCacheHelper(final long cinemaId, final SimpleDate date) {
			super(cinemaId + "_" + date, CacheHintRepertoire.class, Repertoire.class);
			this.cinemaId = cinemaId;
			this.date = date;
		}
	}
}
