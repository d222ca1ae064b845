/*
 * Fetches how many associations of each type a person has in films, serials and games, flattens
 * the three JSON groups into one PersonProfessionCount array tagged by film type, and commits it
 * through a two-table cache keyed by person id. Each group is optional, and a missing or non-array
 * group counts as empty. A literal "null" body yields a null array.
 */
package com.sytanor.android.api.methods.get;

import android.content.Intent;

import com.sytanor.android.api.ApiMethodCallback;
import com.sytanor.android.api.cache.CacheHelperTwoTables;
import com.sytanor.android.api.methods.CommonGetMethodCall;
import com.sytanor.android.data.db.PersonProfessionCount;
import com.sytanor.android.data.db.cache.CacheHintPersonProfessionCount;

import java.sql.SQLException;

import org.json.JSONArray;
import org.json.JSONException;

@SuppressWarnings("rawtypes")
public class GetPersonProfessionCounts extends CommonGetMethodCall<PersonProfessionCount[]> {
	
	public static final String METHOD_NAME = "getPersonProfessionCounts";

	final long personId;
	private PersonProfessionCountsCacheHelper helper;	

	public GetPersonProfessionCounts(long personId, ApiMethodCallback ... callbacks) {
		super(METHOD_NAME, callbacks);
		this.personId = personId;
	}
	
	@Override
	protected void onInit() throws Exception {
		helper = new PersonProfessionCountsCacheHelper(personId);
	}
	
	@Override
	protected String createApiSignature() {
		return (getMethodName() + " [" + personId + "]");
	}

	@Override
	protected boolean isCachedResultValid() {
		return helper.isAllreadyReady();
	}
	
	@Override
	protected PersonProfessionCount[] parseSuccessResponseData(String response) throws JSONException {
		PersonProfessionCount[] values;
		
		if ("null".equals(response)) {
			values = null;
		} else {
			JSONArray json = new JSONArray(response);
			JSONArray jsonFilms = json.optJSONArray(0);
			JSONArray jsonSerials = json.optJSONArray(1);
			JSONArray jsonGames = json.optJSONArray(2);
			
			int filmsLength, serialsLength, gameLength;
			
			filmsLength = jsonFilms == null ? 0 : jsonFilms.length();
			serialsLength = jsonSerials == null ? 0 : jsonSerials.length();
			gameLength = jsonGames == null ? 0 : jsonGames.length();
			
			// The array is sized to the sum of the three group lengths and filled in the order
			// films, serials, games through one shared write position; for example, groups of 2, 0
			// and 1 give a 3-element array with film types 0, 0, 2.
			values = new PersonProfessionCount[filmsLength + serialsLength + gameLength];
			int arrayPointer = 0;
			
			// film types: 0 = films, 1 = serials, 2 = games
			for (int i = 0; i < filmsLength; i++)
				addValues(values, arrayPointer++, jsonFilms.getJSONArray(i), 0);
			
			for (int i = 0; i < serialsLength; i++)
				addValues(values,  arrayPointer++, jsonSerials.getJSONArray(i), 1);
			
			for (int i = 0; i < gameLength; i++)
				addValues(values, arrayPointer++, jsonGames.getJSONArray(i), 2);
		}		
		return values;
	}

	/**
	 * Each entry is an [association type, count] pair, both required; personId and filmType come
	 * from the request and from the group being read.
	 */
	private void addValues(PersonProfessionCount[] items, int pos, JSONArray json, int filmType) throws JSONException {
		PersonProfessionCount item = new PersonProfessionCount();
		item.personId = personId;
		item.filmType = filmType;
		item.assocType = json.getInt(0);
		item.assocCount = json.getInt(1);
		items[pos] = item;
		
	}

	@Override
	protected void saveSuccessResponseData(PersonProfessionCount[] values, int dataTypeId, int dataVer) throws SQLException, InstantiationException, IllegalAccessException {
		helper.commit(values, dataTypeId, dataVer);
	}
	
	@Override
	protected Intent getBroadcastIntent() {
		return prepareBroadcastIntent("com.sytanor.android.action.API_GET_PERSON_PROFESSION_COUNTS", personId);
	}

	/**
	 * The person id alone is the cache key, so one cached result covers all three groups.
	 */
	static class PersonProfessionCountsCacheHelper extends CacheHelperTwoTables<Long, CacheHintPersonProfessionCount, PersonProfessionCount> {
		PersonProfessionCountsCacheHelper(long personId) {
			super(personId, CacheHintPersonProfessionCount.class, PersonProfessionCount.class);
		}
	}
	
}
