/*
 * Loads the repertoire days of one cinema, each with the sorted ids of the films shown that day.
 * The days are cached in a two-table cache keyed by the cinema id. onInit creates the helper that
 * the validity check and the commit later rely on. The response is a flat array alternating a date
 * string and an id array, folded into one day object per pair. The broadcast intent carries the
 * cinema id.
 */
package com.sytanor.android.api.methods.get;

import android.content.Intent;

import com.sytanor.android.api.ApiMethodCallback;
import com.sytanor.android.api.cache.CacheHelperTwoTables;
import com.sytanor.android.api.methods.CommonGetMethodCall;
import com.sytanor.android.data.SimpleDate;
import com.sytanor.android.data.db.CinemaRepertoireDay;
import com.sytanor.android.data.db.cache.CacheHintCinemaRepertoireDay;

import java.util.Arrays;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * Client API method for getting cinema repertoire dates with identifiers
 * of films played in that dates. <br/>
 *
 * Remarks: returned array has pairs: date, identifiers array. <br/>
 *
 */
public class GetCinemaRepertoireDays extends CommonGetMethodCall<CinemaRepertoireDay[]> {

	public static final String METHOD_NAME="getCinemaRepertoireDays";

	public final long cinemaId;

	private CacheHelperTwoTables<Long, CacheHintCinemaRepertoireDay, CinemaRepertoireDay> cacheHelper;

	public GetCinemaRepertoireDays(long cinemaId, ApiMethodCallback... callbacks) {
		super(METHOD_NAME, callbacks);
		// The cinema id serves both as the call argument and as the cache key.
		setArguments(cinemaId);
		this.cinemaId = cinemaId;
	}

	@Override
	protected void onInit() throws Exception {
		cacheHelper = new CacheHelperTwoTables<Long, CacheHintCinemaRepertoireDay, CinemaRepertoireDay>(
				cinemaId, CacheHintCinemaRepertoireDay.class, CinemaRepertoireDay.class);
	}

	@Override
	protected boolean isCachedResultValid() {
		return cacheHelper.isAllreadyReady();
	}

	@Override
	protected CinemaRepertoireDay[] parseSuccessResponseData(
			String responseContent) throws Exception {
		CinemaRepertoireDay[] result;

		if( ! "null".equalsIgnoreCase(responseContent)) {

			JSONArray jsonArray = new JSONArray(responseContent);
			final int electsCount = jsonArray.length();
			// Only a non-empty, even-length array is parsed. An odd length such as 3, an empty
			// array or a literal null all return an empty array rather than a partial one.
			if(electsCount>0 && ((electsCount%2)==0)) {

				result = new CinemaRepertoireDay[electsCount/2];

				if(electsCount > 1) {

					// traverse date-filmArray pairs
					for(int i=0, j=0; i<(electsCount-1) && j<result.length; i+=2, j++) {

						// Day j is built from indexes 2j and 2j+1: with four elements, indexes 0
						// and 1 make day 0 and indexes 2 and 3 make day 1.
						CinemaRepertoireDay day = new CinemaRepertoireDay();
						day.cinemaId = cinemaId;
						// The date string is stored in SimpleDate's integer form.
						day.day = SimpleDate.fromString(jsonArray.getString(i)).asInteger();
						day.filmIds = readFilmIds(jsonArray.getJSONArray(i+1));
						result[j]=day;

					}
				}
				return result;
			}
		}

		result = new CinemaRepertoireDay[0];
		return result;
	}

	@Override
	protected void saveSuccessResponseData(CinemaRepertoireDay[] responseData,
			int contentResultFlag, int cacheStatus) throws Exception {
		cacheHelper.commit(responseData, contentResultFlag, cacheStatus);
	}

	@Override
	protected Intent getBroadcastIntent() {
		return prepareBroadcastIntent("com.sytanor.android.action.API_GET_CINEMA_REPRTOIRE_DAYS",
				cinemaId);
	}

	/**
	 * Copies the ids into a long array and sorts it ascending, so [5,2,9] becomes [2,5,9]. A
	 * non-numeric item makes getLong throw.
	 */
	long[] readFilmIds(JSONArray jsonFilms) throws JSONException {
		// jsonIds array -> long[]
		final int filmsCount = jsonFilms.length();
		long[] result = new long[filmsCount];
		for(int i=0; i<filmsCount; i++) {
			result[i]=jsonFilms.getLong(i);
		}
		Arrays.sort(result);
		return result;
	}
}
