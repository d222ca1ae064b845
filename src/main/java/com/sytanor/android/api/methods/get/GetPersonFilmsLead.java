/*
 * Fetches a limited list of a person's leading film associations, maps each JSON row to a
 * PersonFilmsLead and commits the array through a two-table cache helper keyed by person id, with
 * the limit passed to the helper as well. onInit must create the helper before the cache check or
 * the save. The body must be a JSON array; any other text makes the JSONArray constructor throw
 * JSONException.
 */
package com.sytanor.android.api.methods.get;

import android.content.Intent;

import com.sytanor.android.api.ApiMethodCallback;
import com.sytanor.android.api.cache.CacheHelperTwoTablesWithLimit;
import com.sytanor.android.api.methods.CommonGetMethodCall;
import com.sytanor.android.data.db.PersonFilmsLead;
import com.sytanor.android.data.db.cache.CacheHintPersonFilmsLead;

import java.sql.SQLException;

import org.json.JSONArray;
import org.json.JSONException;

@SuppressWarnings("rawtypes")
public class GetPersonFilmsLead extends CommonGetMethodCall<PersonFilmsLead[]> {
	
	final long personId;
	final int limit;
	private PersonFilmsLeadHelper helper;
	
	public static final String METHOD_NAME = "getPersonFilmsLead";	
	
	public GetPersonFilmsLead(long personId, int limit, ApiMethodCallback ... callbacks) {
		super(METHOD_NAME, callbacks);
		this.personId = personId;
		this.limit = limit;
	}
	
	@Override
	protected void onInit() throws Exception {
		helper = new PersonFilmsLeadHelper(personId, limit);
	}
	
	@Override
	protected String createApiSignature() {
		return getMethodName() + " [" + personId + "," + limit + "]";
	}
	
	@Override
	protected boolean isCachedResultValid() {
		return helper.isAllreadyReady();
	}
	
	@Override
	protected PersonFilmsLead[] parseSuccessResponseData(String response) throws JSONException {
		JSONArray json = new JSONArray(response);
		int length = json.length();
		PersonFilmsLead[] items = new PersonFilmsLead[length];
		for (int i = 0; i < length; i++) {
			JSONArray data = json.getJSONArray(i);
			PersonFilmsLead item = new PersonFilmsLead();
			item.personId = personId;
			// Here film type comes from each row, in slot 0, and defaults to 0 when that slot is
			// absent or not a number; slot 1 is the association type and slot 2 the film id, both
			// required.
			item.filmType = data.optInt(0, 0);
			item.assocType = data.getInt(1);
			item.filmId = data.getLong(2);
			item.assocName = data.isNull(3) ? null : data.getString(3);
			// Optional slots 3 to 7 hold name, title, image path, year and attributes, in that
			// order; a JSON null becomes Java null.
			item.assocAttributes = data.isNull(7) ? null : data.getString(7);
			item.filmTitle = data.isNull(4) ? null : data.getString(4);
			item.filmImagePath = data.isNull(5) ? null : data.getString(5);
			item.filmYear = data.isNull(6) ? null : data.getInt(6);
			items[i] = item;
		}
		return items;
	}
	
	@Override
	protected void saveSuccessResponseData(PersonFilmsLead[] values, int dataTypeId, int dataVer) throws SQLException,
			InstantiationException, IllegalAccessException {
		helper.commit(values, dataTypeId, dataVer);
	}
	
	@Override
	protected Intent getBroadcastIntent() {
		return prepareBroadcastIntent("com.sytanor.android.action.API_GET_PERSON_FILMS_LEAD", personId, limit);
	}	
	
	static class PersonFilmsLeadHelper extends CacheHelperTwoTablesWithLimit<Long, CacheHintPersonFilmsLead , PersonFilmsLead > {
		PersonFilmsLeadHelper(long personId, int limit) {
			// The person id is the cache key, while the limit is handed to the helper separately
			// rather than folded into the key.
			super(personId, limit, CacheHintPersonFilmsLead.class, PersonFilmsLead.class);
		}
	}
}
