/*
 * Requests one page of a person's film associations for a given film type and association type,
 * parses each JSON row into a PersonFilm and commits the array through a two-table cache helper.
 * The helper is keyed by a string built from every request parameter, so each distinct page is
 * cached separately. onInit must create the helper before the cache check or the save runs. The
 * API signature, cache key and broadcast intent all carry the same five parameters.
 */
package com.sytanor.android.api.methods.get;

import android.content.Intent;

import com.sytanor.android.api.ApiMethodCallback;
import com.sytanor.android.api.cache.CacheHelperTwoTables;
import com.sytanor.android.api.methods.CommonGetMethodCall;
import com.sytanor.android.data.db.PersonFilm;
import com.sytanor.android.data.db.cache.CacheHintPersonFilm;

import java.sql.SQLException;

import org.json.JSONArray;
import org.json.JSONException;

@SuppressWarnings("rawtypes")
public class GetPersonFilms extends CommonGetMethodCall<PersonFilm[]> {

	public static final String METHOD_NAME = "getPersonFilms";

	final long personId;
	final int filmType;
	final int type;
	final int offset;
	final int limit;
	private PersonFilmsCacheHelper helper;
	
	public GetPersonFilms(long personId, int filmType, int type, int offset, int limit, ApiMethodCallback... callbacks) {
		super(METHOD_NAME, callbacks);
		this.personId = personId;
		this.filmType = filmType;
		this.type = type;
		this.offset = offset;
		this.limit = limit;
	}
	
	@Override
	protected void onInit() throws Exception {
		helper = new PersonFilmsCacheHelper(personId, filmType, type, offset, limit);
	}

	@Override
	protected String createApiSignature() {
		return getMethodName() + " [" + personId + "," + filmType + "," + type + "," + offset + "," + limit + "]";
	}

	@Override
	protected boolean isCachedResultValid() {
		return helper.isAllreadyReady();
	}

	@Override
	protected PersonFilm[] parseSuccessResponseData(String response) throws JSONException {	
		PersonFilm[] values = null;
		// A literal "null" body yields a null array, and that null is what gets passed on to the
		// cache commit.
		if (!"null".equals(response)) {
			JSONArray json = new JSONArray(response);
			int length = json.length();
			values = new PersonFilm[length];
			for (int i = 0; i < length; i++) {
				PersonFilm item = new PersonFilm();
				JSONArray data = json.getJSONArray(i);
				item.personId = personId;
				// Film type and association type are not in the row; they are copied from the
				// request.
				item.filmType = filmType;
				item.assocType = type;
				item.filmId = data.getLong(0);
				item.assocName = data.isNull(1) ? null : data.getString(1);
				// Columns are read by position: 0 film id, 1 name, 2 title (required), 3 image
				// path, 4 year, 5 attributes, 6 original title. A JSON null in an optional column
				// becomes Java null.
				item.assocAttributes = data.isNull(5) ? null : data.getString(5);
				item.filmTitle = data.getString(2);
				item.filmImagePath = data.isNull(3) ? null : data.getString(3);
				item.filmYear = data.isNull(4) ? null : data.getInt(4);
				item.oryginalFilmTitle = data.isNull(6) ? null : data.getString(6);
				values[i] = item;
			}
		}		
		return values;
	}

	@Override
	protected void saveSuccessResponseData(PersonFilm[] values, int dataTypeId, int dataVer) throws SQLException, InstantiationException, IllegalAccessException {
		helper.commit(values, dataTypeId, dataVer);
	}
	
	@Override
	protected Intent getBroadcastIntent() {
		return prepareBroadcastIntent("com.sytanor.android.action.API_GET_PERSON_FILMS", personId, filmType, type, offset, limit);
	}	
	
	static class PersonFilmsCacheHelper extends CacheHelperTwoTables<String, CacheHintPersonFilm, PersonFilm> {
		PersonFilmsCacheHelper(long personId, int filmType, int type, int offset, int limit) {
			// For example, person 7, film type 1, type 2, offset 0 and limit 20 give the key
			// getPersonFilms_7_1_2_0_20.
			super(METHOD_NAME + "_" + personId + "_" + filmType + "_" + type + "_" + offset + "_" + limit, CacheHintPersonFilm.class, PersonFilm.class);
		}
	}
}
