/*
 * Fetches a page of gustometer films, builds one GustometerFilm per response row from a long at
 * index 0 and an int at index 1, and stores them through an ORMLite DAO. onInit must run before
 * saving, because it looks up the DAO that saveSuccessResponseData writes through. Parsing also
 * keeps the built array so that getResult can return it afterwards.
 */
package com.sytanor.android.api.methods.get;

import com.sytanor.android.api.ApiMethodCallback;
import com.sytanor.android.api.methods.CommonGetMethodCall;
import com.sytanor.android.data.db.GustometerFilm;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.misc.TransactionManager;

import java.util.concurrent.Callable;

import org.json.JSONArray;

public class GetGustometerFilms extends CommonGetMethodCall<GustometerFilm[]> {

	/**
	 * Set by parseSuccessResponseData and read by getResult; it is volatile so a read from another
	 * thread sees the array once parsing has assigned it, and it is null until a response has been
	 * parsed.
	 */
	private volatile GustometerFilm[] result;
	boolean isReady = false;

	private Dao<GustometerFilm, ?> dao;
	private int offset;
	private int limit;

	public GetGustometerFilms(int offset, int limit, ApiMethodCallback... callback) {
		super("getGustometerFilms", callback);
		this.offset = offset;
		this.limit = limit;
	}

	@Override
	protected void onInit() throws Exception {
		super.onInit();
		this.dao = service.getOrmLiteHelper().getDao(GustometerFilm.class);
	}

	@Override
	protected GustometerFilm[] parseSuccessResponseData(String response) throws Exception {
		JSONArray responseJson = new JSONArray(response);

		GustometerFilm[] r = new GustometerFilm[responseJson.length()];

		for (int i = 0; i < responseJson.length(); i++) {
			JSONArray jsonGF = responseJson.getJSONArray(i);

			r[i] = new GustometerFilm(
					jsonGF.getLong(0),
					jsonGF.getInt(1)
					);
		}

		result = r;
		return r;
	}

	@Override
	protected void saveSuccessResponseData(final GustometerFilm[] values, final int cacheMaxAge, final int cacheFlag) throws Exception {
		if (values != null && values.length > 0) {
			// All rows are written in one transaction, so an exception from any createOrUpdate
			// means none of the page is saved; a null or empty array skips the database entirely.
			TransactionManager.callInTransaction(service.getOrmLiteHelper().getConnectionSource(),
					new Callable<Void>() {

						@Override
						public Void call() throws Exception {
							for (GustometerFilm gf : values)
								dao.createOrUpdate(gf);

							return null;
						}
					});
		}
	}

	@Override
	protected String createApiSignature() {
		// Offset and limit make each page's signature distinct, e.g. offset 20 and limit 10 give
		// "getGustometerFilms [20,10]".
		return "getGustometerFilms ["+ offset + "," + limit + "]";
	}

	@Override
	protected boolean isCachedResultValid() {
		return isReady;
	}

	public GustometerFilm[] getResult() {
		return result;
	}


}
