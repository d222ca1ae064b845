/*
 * Fetches upcoming films grouped by premiere date and builds a map from each date to its films.
 * All the films are stored flattened in a two-table cache, keyed by the premiere date string or by
 * "null" when no date is given. When no date is given and that cache is not ready, the constructor
 * first deletes every row of both tables. The parsed map is also kept on the instance for
 * getValues.
 */
package com.sytanor.android.api.methods.get;

import com.sytanor.android.api.ApiMethodCallback;
import com.sytanor.android.api.cache.CacheHelperTwoTables;
import com.sytanor.android.api.methods.CommonGetMethodCall;
import com.sytanor.android.common.logging.Log;
import com.sytanor.android.data.FwOrmLiteHelper;
import com.sytanor.android.data.OrmLiteTemplate;
import com.sytanor.android.data.SimpleDate;
import com.sytanor.android.data.VoidOrmLiteHelperAction;
import com.sytanor.android.data.db.UpcommingFilm;
import com.sytanor.android.data.db.cache.CacheHintUpcommingFilm;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;

public class GetUpcommingFilms extends
		CommonGetMethodCall<Map<SimpleDate, UpcommingFilm[]>> {
	public static final String METHOD_NAME = "getUpcommingFilms";
	public static final boolean DEBUG = false;

	/**
	 * Two-table cache helper with an added step that empties both tables whatever their key.
	 */
	class CacheHelperUpcommingFilms
			extends
			CacheHelperTwoTables<String, CacheHintUpcommingFilm, UpcommingFilm> {

		public CacheHelperUpcommingFilms(String cacheId) {
			super(cacheId, CacheHintUpcommingFilm.class, UpcommingFilm.class);
		}

		/**
		 * Runs in one transaction. It uses raw deletes and then resets the inherited notRead flag
		 * to true.
		 */
		public void dropAll() throws SQLException {
			OrmLiteTemplate
					.doTransactionalHelperAction(new VoidOrmLiteHelperAction() {

						@Override
						protected void doWithHelperInternal(
								FwOrmLiteHelper helper) throws SQLException {
							Log.i(METHOD_NAME,
									"delete all from upcommingFilms");
							getCacheDao(helper).executeRaw(
									"delete from cacheHintUpcommingFilm");
							getValuesDao(helper).executeRaw(
									"delete from upcommingFilms");
							// The raw SQL bypasses the DAOs, so their object caches are cleared to
							// stop them from returning deleted rows.
							getCacheDao(helper).clearObjectCache();
							getValuesDao(helper).clearObjectCache();
							notRead = true;
						}
					});

		}
	};

	private SimpleDate premiereDate;
	private Map<SimpleDate, UpcommingFilm[]> values;
	CacheHelperUpcommingFilms cacheHelper;

	public GetUpcommingFilms(SimpleDate premiereDate,
			ApiMethodCallback... callbacks) {
		super(METHOD_NAME, callbacks);
		this.premiereDate = premiereDate;
		// A missing date uses the literal key "null".
		this.cacheHelper = new CacheHelperUpcommingFilms(
				(premiereDate == null) ? "null" : premiereDate.toString());

		// Only the call without a date clears the cache, and it removes rows cached for specific
		// dates as well.
		if (premiereDate == null && !cacheHelper.isAllreadyReady()) {
			try {
				cacheHelper.dropAll();
			} catch (SQLException e) {
			}
		}
	}

	@Override
	protected String createApiSignature() {
		// Example: this gives getUpcommingFilms [ null] without a date, or getUpcommingFilms [
		// 'D'] with date string D.
		return new StringBuilder().append(getMethodName()).append(" [ ")
				.append(premiereDate == null ? "null" : "'"+premiereDate.toString()+"'")
				.append("]").toString();
	}

	@Override
	public boolean isCachedResultValid() {
		return cacheHelper.isAllreadyReady();
	}

	@Override
	protected int parseSuccessResponse(String response, int cacheMaxAge,
			int cacheFlag) {
		int resultCode;
		// A "null" body is reported as needing no update, so the cached films stay as they are.
		if ("null".equalsIgnoreCase(response)) {
			resultCode = STATUS_SUCCESS_NO_UPDATE_NEEDED;
		} else {
			resultCode = super.parseSuccessResponse(response, cacheMaxAge,
					cacheFlag);
		}
		return resultCode;
	}

	@Override
	protected Map<SimpleDate, UpcommingFilm[]> parseSuccessResponseData(
			String response) throws Exception {
		Map<SimpleDate, UpcommingFilm[]> values = null;
		if ("null".equalsIgnoreCase(response)) {
			values = null;
		} else {
			JSONArray responseJson = new JSONArray(response);
			int length = responseJson.length();
			values = new HashMap<SimpleDate, UpcommingFilm[]>();

			// Each entry is [date string, [films]], and each film row is [id, title, year, poster,
			// two person names]. If a date appears twice, the later entry replaces the earlier one
			// in the map.
			for (int idx = 0; idx < length; idx++) {
				String premiereDateString = responseJson.getJSONArray(idx)
						.getString(0);
				SimpleDate premiereDate = SimpleDate
						.fromString(premiereDateString);
				JSONArray upcommingFilms = responseJson.getJSONArray(idx)
						.getJSONArray(1);
				UpcommingFilm[] films = new UpcommingFilm[upcommingFilms
						.length()];

				for (int f = 0; f < upcommingFilms.length(); f++) {
					JSONArray jsonFilm = upcommingFilms.getJSONArray(f);
					UpcommingFilm film = new UpcommingFilm();
					film.filmId = jsonFilm.getLong(0);
					// Every film keeps its premiere date, so the grouping can be rebuilt from the
					// flattened cache.
					film.premiereDate = premiereDate.asInteger();
					film.filmTitle = jsonFilm.getString(1);
					film.filmYear = jsonFilm.getInt(2);
					film.filmPoster = jsonFilm.getString(3);
					film.personName1 = jsonFilm.getString(4);
					film.personName2 = jsonFilm.getString(5);
					films[f] = film;
				}

				values.put(premiereDate, films);
			}

			// Set only for a non-null response.
			this.values = values;
		}
		return values;
	}

	@Override
	protected void saveSuccessResponseData(
			Map<SimpleDate, UpcommingFilm[]> values, int cacheMaxAge,
			int cacheFlag) throws Exception {

		// Films from all dates go into one array, in the map's iteration order.
		List<UpcommingFilm> cacheValues = new ArrayList<UpcommingFilm>();
		for (UpcommingFilm[] filmsArray : values.values()) {
			cacheValues.addAll(Arrays.asList(filmsArray));
		}
		cacheHelper.commit(
				cacheValues.toArray(new UpcommingFilm[cacheValues.size()]),
				cacheMaxAge, cacheFlag);

	}

	/**
	 * Returns null until a non-null response has been parsed.
	 */
	public Map<SimpleDate, UpcommingFilm[]> getValues() {
		return values;
	}
}
