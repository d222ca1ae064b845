/*
 * Loads one person's biography text through the API and keeps it in a one-table cache keyed by the
 * person id. onInit must run before the cache check, parse and save steps, since each of them uses
 * the helper it creates. Parsing only fills or marks the cached entity, and saving commits it with
 * the data type and version. The broadcast intent carries the person id.
 */
package com.sytanor.android.api.methods.get;

import android.content.Intent;

import com.sytanor.android.api.ApiMethodCallback;
import com.sytanor.android.api.cache.CacheHelperOneTable;
import com.sytanor.android.api.methods.CommonGetMethodCall;
import com.sytanor.android.data.db.PersonBiography;

import java.sql.SQLException;

import org.json.JSONArray;
import org.json.JSONException;

public class GetPersonBiography extends CommonGetMethodCall<Void> {

	public static final String METHOD_NAME = "getPersonBiography";
	
	final long personId;
	private CacheHelperOneTable<Long, PersonBiography> cacheHelper;

	public GetPersonBiography(long personId, ApiMethodCallback... callbacks) {
		super(METHOD_NAME, callbacks);
		this.personId = personId;
	}
	
	@Override
	protected void onInit() throws Exception {
		cacheHelper = new CacheHelperOneTable<Long, PersonBiography>(personId, PersonBiography.class);
	}

	@Override
	protected String createApiSignature() {
		return (getMethodName() + " [" + personId + "]");
	}

	@Override
	protected boolean isCachedResultValid() {
		return cacheHelper.isAllreadyReady();
	}

	@Override
	protected Void parseSuccessResponseData(String response) throws JSONException, InstantiationException, IllegalAccessException {
		// A literal "null" body means there is no biography, so the cached row is marked for
		// removal rather than filled; otherwise the text is the first element of the JSON array.
		if ("null".equals(response))
			cacheHelper.markToRemove();
		else {
			PersonBiography biography = cacheHelper.getOrCreateCacheEntity();
			biography.biography = new JSONArray(response).getString(0);
		}
		return null;
	}

	@Override
	protected void saveSuccessResponseData(Void values, int dataTypeId, int dataVer) throws SQLException {
		cacheHelper.commit(dataTypeId, dataVer);
	}
	
	@Override
	protected Intent getBroadcastIntent() {
		return prepareBroadcastIntent("com.sytanor.android.action.API_GET_PERSON_BIOGRAPHY", personId);
	}	
}
