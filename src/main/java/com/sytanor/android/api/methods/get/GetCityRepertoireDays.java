/*
 * Fetches, for one city, the days of its repertoire together with the ids of the films shown on
 * each, and caches them per city id in a two-table cache. The helper made in onInit answers the
 * validity check and receives the parsed days at save time. Parsing walks the response as
 * date/id-array pairs. The city id is attached to each day and to the broadcast intent.
 */
package com.sytanor.android.api.methods.get;

import android.content.Intent;

import com.sytanor.android.api.ApiMethodCallback;
import com.sytanor.android.api.cache.CacheHelperTwoTables;
import com.sytanor.android.api.methods.CommonGetMethodCall;
import com.sytanor.android.data.SimpleDate;
import com.sytanor.android.data.db.CityRepertoireDay;
import com.sytanor.android.data.db.cache.CacheHintCityRepertoireDay;

import java.util.Arrays;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * Method call for getting city repertoire dates with identifiers
 * of films played in that dates.
 * 
 * Remarks: returned array has pairs: date, identifiers array.
 * 
 */
public class GetCityRepertoireDays extends CommonGetMethodCall<CityRepertoireDay[]> {

	public static final String METHOD_NAME="getCityRepertoireDays";
	
	private final long cityId;
	
	private CacheHelperTwoTables<Long, CacheHintCityRepertoireDay, CityRepertoireDay> cacheHelper;
	
	public GetCityRepertoireDays(long cityId, ApiMethodCallback... callbacks) {
		super(METHOD_NAME, callbacks);
		// The city id is sent as the sole argument and also keys the cache.
		setArguments(cityId);
		this.cityId = cityId;
	}

	@Override
	protected void onInit() throws Exception {
		cacheHelper = new CacheHelperTwoTables<Long, CacheHintCityRepertoireDay, CityRepertoireDay>(
				cityId, CacheHintCityRepertoireDay.class, CityRepertoireDay.class);
	}

	@Override
	protected boolean isCachedResultValid() {
		return cacheHelper.isAllreadyReady();
	}

	@Override
	protected CityRepertoireDay[] parseSuccessResponseData(
			String responseContent) throws Exception {
		CityRepertoireDay[] result;

		if( ! "null".equalsIgnoreCase(responseContent)) {
			
			JSONArray jsonArray = new JSONArray(responseContent);
			final int electsCount = jsonArray.length();
			// An odd or zero length, like a null body, falls through to the empty result below, so
			// a malformed array never produces half-filled days.
			if(electsCount>0 && ((electsCount%2)==0)) {
			
				result = new CityRepertoireDay[electsCount/2];
			
				// traverse date-filmArray pairs
				for(int i=0, j=0; i<(electsCount-1) && j<result.length; i+=2, j++) {
					
					// Result slot j takes the date at index 2j and the id array at 2j+1. A
					// six-element response therefore gives three days.
					CityRepertoireDay day = new CityRepertoireDay();
					day.cityId = cityId;
					// Dates are kept as SimpleDate integers, not strings.
					day.day = SimpleDate.fromString(jsonArray.getString(i)).asInteger();
					day.filmIds = readFilmIds(jsonArray.getJSONArray(i+1));
					result[j]=day;
					
				}
				return result;
			}
		}
		
		result = new CityRepertoireDay[0];
		return result;
	}

	@Override
	protected void saveSuccessResponseData(CityRepertoireDay[] responseData,
			int contentResultFlag, int cacheStatus) throws Exception {
		cacheHelper.commit(responseData, contentResultFlag, cacheStatus);
	}

	@Override
	protected Intent getBroadcastIntent() {
		return super.prepareBroadcastIntent("com.sytanor.android.action.API_GET_CITY_REPRTOIRE_DAYS",
				cityId);
	}

	/**
	 * Builds a sorted long array from the JSON ids, e.g. [8,1] becomes [1,8]. It throws
	 * JSONException on a non-numeric id.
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
