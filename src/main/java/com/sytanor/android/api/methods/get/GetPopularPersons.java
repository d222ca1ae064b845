/*
 * Fetches the popular-persons list through the cached raw-response call and turns the server's
 * JSON array of rows into PopularPerson objects, reading id, name and poster from fixed positions
 * in each row.
 */
package com.sytanor.android.api.methods.get;

import com.sytanor.android.api.cache.CachedRawResponseMethodCall;
import com.sytanor.android.common.logging.Log;
import com.sytanor.android.data.PopularPerson;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;

public class GetPopularPersons extends CachedRawResponseMethodCall<List<PopularPerson>> {
	public static final String LOG_CAT = "persons"; 
	public static final String METHOD_NAME = "getPopularPersons";

	public GetPopularPersons() {
		super(METHOD_NAME);
		// Expired cached results are always accepted for this method; callers cannot choose
		// otherwise.
		setExpiredCachedResultAllowed(true);
	}

	@Override
	protected List<PopularPerson> parseSuccessResponseData(String response) throws Exception {
		final JSONArray jsonResponse = new JSONArray(response);
		final int size = jsonResponse.length();
		Log.d(LOG_CAT, METHOD_NAME+", size: "+size);
		
		final List<PopularPerson> list  = new ArrayList<PopularPerson>(size);
		// Each row must be an array of at least three elements, or the JSONArray getters throw and
		// the exception leaves the method. An empty outer array yields an empty list.
		for(int i=0; i<size; i++) {
			final JSONArray jsonArray = jsonResponse.getJSONArray(i);
			final PopularPerson person = new PopularPerson();
			person.id = jsonArray.getInt(0);
			person.name = jsonArray.getString(1);
			person.poster = jsonArray.getString(2);
			list.add(person);
		}
		return list;
	}
}
