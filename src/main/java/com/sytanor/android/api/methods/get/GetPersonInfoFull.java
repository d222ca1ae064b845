/*
 * Fetches a person's full profile, writes it into the cached Person entity for that id and commits
 * it through a one-table cache helper created in onInit. The response is a flat JSON array read by
 * position. A literal "null" body marks the cached person for removal instead of filling it.
 */
package com.sytanor.android.api.methods.get;

import android.content.Intent;

import com.sytanor.android.api.ApiMethodCallback;
import com.sytanor.android.api.cache.CacheHelperOneTable;
import com.sytanor.android.api.methods.CommonGetMethodCall;
import com.sytanor.android.data.db.Person;

import java.sql.SQLException;

import org.json.JSONArray;
import org.json.JSONException;

@SuppressWarnings("rawtypes")
public class GetPersonInfoFull extends CommonGetMethodCall<Void> {

	public static final String METHOD_NAME = "getPersonInfoFull";

	final long personId;
	private CacheHelperOneTable<Long, Person> helper;
	
	public GetPersonInfoFull(long personId, ApiMethodCallback... callbacks) {
		super(METHOD_NAME, callbacks);
		this.personId = personId;
	}

	@Override
	protected void onInit() throws Exception {
		helper = new CacheHelperOneTable<Long, Person>(personId, Person.class);
	}
	
	@Override
	protected String createApiSignature() {
		return getMethodName() + " [" + personId + "]";
	}

	@Override
	protected boolean isCachedResultValid() {
		return helper.isAllreadyReady();
	}

	@Override
	protected Void parseSuccessResponseData(String response) throws JSONException, InstantiationException, IllegalAccessException {
		if ("null".equals(response))
			helper.markToRemove();
		else {
			JSONArray json = new JSONArray(response);
			Person item = helper.getOrCreateCacheEntity();
			item.personId = personId;
			// Name (0) is read without a null check.
			item.name = json.getString(0);
			// Columns: 0 name, 1 birth date, 2 birth place, 3 votes, 4 average rate, 5 image, 6
			// biography flag, 7 known-for film, 8 sex, 9 real name, 10 death date, 11 height.
			item.realName = json.isNull(9) ? null : json.getString(9);
			item.birthDate = json.isNull(1) ? null : json.getString(1);
			item.birthPlace = json.isNull(2) ? null : json.getString(2);
			item.deathDate = json.isNull(10) ? null : json.getString(10);
			// Votes, rate and the biography flag fall back to 0 or false when the slot is missing
			// or of the wrong type, whereas the nullable fields become null only on an explicit
			// JSON null.
			item.votesCount = json.optInt(3, 0);
			item.avgRate = json.optDouble(4, 0);
			item.imagePath = json.isNull(5) ? null : json.getString(5);
			item.hasBiography = json.optBoolean(6, false);
			item.filmKnownFor = json.isNull(7) ? null : json.optLong(7);
			item.height = json.isNull(11) ? null : json.optInt(11);
			// Sex falls back to 0, not null, when its slot holds a JSON null.
			item.sex = json.isNull(8) ? 0 : json.optInt(8);
		}
		return null;				
	}

	@Override
	protected void saveSuccessResponseData(Void values, int dataTypeId, int dataVer) throws SQLException {
		helper.commit(dataTypeId, dataVer);
	}
	
	@Override
	protected Intent getBroadcastIntent() {
		return prepareBroadcastIntent("com.sytanor.android.action.API_GET_PERSON_INFO_FULL", personId);
	}	
}
