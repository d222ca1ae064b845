/*
 * Requests one page of recommended trailers by offset and limit and parses the server's positional
 * rows into Trailer entities for a list cache over Trailer and CacheHintTrailer. Every parsed
 * trailer is marked recommended and positioned at the offset plus its row index.
 */
package com.sytanor.android.api.methods.get;

import com.sytanor.android.common.logging.Log;
import com.sytanor.android.data.db.CacheHintTrailer;
import com.sytanor.android.data.db.Trailer;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;

public class GetRecommendedTrailers extends CachedListMethodCall<Trailer> {

	public static final String LOG_CAT = "trailers"; 
	public static final String METHOD_NAME = "getRecommendedTrailers";

	/**
	 * Used only to number parsed rows; the limit goes to the request arguments alone.
	 */
	private final int offset;
	
	public GetRecommendedTrailers(int offset, int limit, boolean acceptExpiredCache) {
		super(Trailer.class, CacheHintTrailer.class, METHOD_NAME);
		setArguments(offset, limit);
		this.offset = offset;
		setExpiredCachedResultAllowed(acceptExpiredCache);
	}

	@Override
	protected List<Trailer> parseSuccessResponseData(String response) throws Exception {
	
		// A case-insensitive "null" body gives a null list.
		if ("null".equalsIgnoreCase(response)) return null;
		// Made per call so no SimpleDateFormat state is shared; dates not in yyyy-MM-dd form make
		// parse throw.
		final SimpleDateFormat ISO_DATE_FORMATTER = new SimpleDateFormat("yyyy-MM-dd");
		final JSONArray jsonResponse = new JSONArray(response);

		final int size = jsonResponse.length();
		Log.d(LOG_CAT, METHOD_NAME+", size: "+size);

		final List<Trailer> result = new ArrayList<Trailer>(size);
		for(int i=0; i<size; i++) {
			final JSONArray jsonArray = jsonResponse.getJSONArray(i);
			final Trailer trailer = new Trailer();
			trailer.setTitle(jsonArray.getString(0));
			trailer.setCreationTime(ISO_DATE_FORMATTER.parse(jsonArray.getString(1)));
			trailer.setFilmId(jsonArray.getLong(2));
			trailer.setVideoImageUrl(jsonArray.getString(3));
			trailer.setVideoUrl(jsonArray.getString(4));
			trailer.setFilmPosterUrl(jsonArray.getString(5));
			// Indexes 7, 8 and 9 may hold JSON null, which becomes Java null.
			trailer.setVideoHDUrl(jsonArray.isNull(7) ? null : jsonArray.getString(7));
			trailer.setVideo480pUrl(jsonArray.isNull(8) ? null : jsonArray.getString(8));
			trailer.setAgeRestriction(jsonArray.isNull(9) ? null : jsonArray.getInt(9));
			trailer.setRecommended(true);
			// With offset 10, row i = 0 gets position 10 and row i = 1 gets 11.
			trailer.setPosition(offset+i);

			result.add(trailer);
		}
		return result;
	}
}
