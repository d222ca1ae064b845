/*
 * Loads a whole city's repertoire for one date in one request and splits it into per-cinema cache
 * entries. onInit builds one repertoire cache helper per cinema in the city, and the cached result
 * is valid only when every helper is ready. Parsing turns the trailing film list into film cache
 * helpers and groups the seance rows by cinema id. Saving then commits each cinema's rows, an
 * empty array for cinemas absent from the response, and afterwards every film helper, so the
 * helper lists carry state from parse to save.
 */
package com.sytanor.android.api.methods.get;

import android.content.Intent;

import com.sytanor.android.api.ApiMethodCallback;
import com.sytanor.android.api.methods.CommonGetMethodCall;
import com.sytanor.android.data.SimpleDate;
import com.sytanor.android.data.SimpleTime;
import com.sytanor.android.data.db.Film;
import com.sytanor.android.data.db.Repertoire;
import com.sytanor.android.util.CinemaCityUtil;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;

public class GetRepertoire extends CommonGetMethodCall<HashMap<Long, ArrayList<Repertoire>>> {

	public static final String METHOD_NAME = "getRepertoire";	
	final SimpleDate date;
	final long cityId;
	
	/**
	 * One helper per cinema of the city, filled in onInit; saving walks this list rather than the
	 * map keys.
	 */
	private final ArrayList<GetRepertoireByCinema.RepertoireCacheHelper> seanceHelpers = new ArrayList<GetRepertoireByCinema.RepertoireCacheHelper>();
	/**
	 * Filled during parsing and committed on save; nothing clears it, so every parse appends.
	 */
	private final ArrayList<GetFilmsInfoShort.SingleFilmHelper> filmHelpers = new ArrayList<GetFilmsInfoShort.SingleFilmHelper>();
	
	public GetRepertoire(long cityId, SimpleDate date, ApiMethodCallback... callbacks) {
		super(METHOD_NAME, callbacks);
		this.cityId = cityId;
		this.date = date;
	}

	@Override
	protected void onInit() throws Exception
	{
		// An empty cinema list leaves no helpers, and isCachedResultValid then returns true.
		List<Long> cinemaIds = CinemaCityUtil.getCinemaIdsByCityId(cityId);
		for(long cinemaId : cinemaIds)
		{
			GetRepertoireByCinema.RepertoireCacheHelper seanceHelper = new GetRepertoireByCinema.RepertoireCacheHelper(cinemaId, date);
			seanceHelpers.add(seanceHelper);
		}
	}
	
	@Override
	protected String createApiSignature()
	{
		return getMethodName() + " [" + cityId + ", " + date.toString()+ "]";
	}
	
	@Override
	protected boolean isCachedResultValid() {
		// One cinema that is not ready invalidates the whole city result, so all cinemas are
		// requested again together.
		for(GetRepertoireByCinema.RepertoireCacheHelper seanceHelper : seanceHelpers)
		{
			if(!seanceHelper.isAllreadyReady())
				return false;
		}
		
		return true;
	}
	
	@Override
	protected HashMap<Long, ArrayList<Repertoire>> parseSuccessResponseData(String response) throws JSONException, InstantiationException, IllegalAccessException {
		
		if ("null".equalsIgnoreCase(response))
			return null;
		
		// the last element holds the films, the ones before it the seances
		JSONArray responseArray = new JSONArray(response);		
		// A response of length 1 (films only) or 0 gives 0 or -1 here, and the method returns
		// null.
		int lengthWithoutFilms = responseArray.length() - 1;		
		JSONArray filmArr;

		if( lengthWithoutFilms > 0 )
		{
			filmArr = responseArray.getJSONArray(lengthWithoutFilms);
			
			JSONArray filmInfo;
			int filmNumber = filmArr.length();
			for(int i=0; i<filmNumber; ++i) 
			{
				filmInfo = filmArr.getJSONArray(i);
				
				// The film id sits at index 6, after the six displayed fields, which are written
				// onto the entity the helper returns.
				GetFilmsInfoShort.SingleFilmHelper filmHelper = new GetFilmsInfoShort.SingleFilmHelper(filmInfo.getLong(6));				
				Film film = filmHelper.getOrCreateCacheEntity();
				film.title = filmInfo.getString(0);
				film.year = filmInfo.getInt(1);
				// A missing rating or vote count defaults to 0; duration and image path become
				// null when JSON null.
				film.avgRate = filmInfo.optDouble(2, 0.0);
				film.votesCount = filmInfo.optInt(3, 0);				
				film.duration = filmInfo.isNull(4) ? null : filmInfo.getInt(4);
				film.imagePath = filmInfo.isNull(5) ? null : filmInfo.getString(5);
				filmHelpers.add(filmHelper);				
			}
			
			JSONArray seanceArr;
			HashMap<Long, ArrayList<Repertoire>> map = new HashMap<Long, ArrayList<Repertoire>>();			
			for(int i=0; i<lengthWithoutFilms; ++i)
			{
				seanceArr = responseArray.getJSONArray(i);	
				// City-wide rows start with the cinema id, so every later field sits one index
				// higher than in GetRepertoireByCinema rows.
				long cinemaId = seanceArr.getLong(0);
				
				// Rows of the same cinema collect into one list in response order.
				ArrayList<Repertoire> cinemaSeances = map.get(cinemaId);
				if( cinemaSeances == null )
				{
					cinemaSeances = new ArrayList<Repertoire>();
					map.put(cinemaId, cinemaSeances);
				}
				
				Repertoire r = new Repertoire();
				r.cinemaId = cinemaId;
				r.filmId = seanceArr.getLong(1);
				// Every row takes the requested date; the response carries none.
				r.day = date.asInteger();
				// Times are space-separated, so a string holding two times gives a two-element
				// array.
				r.showtimes = getShowtimes(seanceArr.getString(2).split(" "));
				r.attributes = seanceArr.getInt(3);
				// The premiere bit: attributes 3 give a premiere, attributes 5 do not.
				r.isPremiere = ((r.attributes & Repertoire.ATTR_PREMIERE) > 0);
				r.notes = seanceArr.isNull(4) ? null : seanceArr.getString(4);
				r.dubbingLocale = seanceArr.isNull(5) ? null : seanceArr.getString(5);
				r.subtitlesLocale = seanceArr.isNull(6) ? null : seanceArr.getString(6);
				cinemaSeances.add(r);
			}
			
			return map;
		}
		
		return null;
	}
	
	@Override
	protected void saveSuccessResponseData(HashMap<Long, ArrayList<Repertoire>> values, int cacheMaxAge, int cacheFlag) throws SQLException, InstantiationException, IllegalAccessException {
		// A null map, from a "null" or too-short response, saves neither seances nor films.
		if( values != null )
		{
			for(GetRepertoireByCinema.RepertoireCacheHelper seanceHelper : seanceHelpers)
			{
				// The long cinema id boxes to a Long key; remove takes each list out, and cinemas
				// the response didn't mention still get a commit with an empty array.
				ArrayList<Repertoire> valueList = values.remove(seanceHelper.cinemaId);				
				Repertoire[] valueArr = valueList == null 
										|| valueList.size() < 1 ? new Repertoire[0] : valueList.toArray(new Repertoire[valueList.size()]); 
				seanceHelper.commit(valueArr, cacheMaxAge, cacheFlag);	
			}
			
			for(GetFilmsInfoShort.SingleFilmHelper filmHelper : filmHelpers)
			{
				filmHelper.commit(cacheMaxAge, cacheFlag);
			}
		}
	}

	@Override
	protected Intent getBroadcastIntent() {
		// The broadcast carries the city id and the date.
		return prepareBroadcastIntent("com.sytanor.android.action.API_GET_REPERTOIRE", cityId, date);
	}
	
	/**
	 * Converts each string to a SimpleTime in order; null input gives null, though split never
	 * returns null.
	 */
	public static SimpleTime[] getShowtimes(String[] hours) {
		if(hours != null) {
			SimpleTime[] times = new SimpleTime[hours.length];
			int i=0, c=times.length;
			while(i<c) {
				times[i] = SimpleTime.fromString(hours[i]);
				i++;
			}
			return times;
		} else {
			return null;
		}
	}	
}
