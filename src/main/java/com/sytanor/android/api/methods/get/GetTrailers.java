/*
 * Fetches one page of trailers through the cached list call and turns the server's JSON array of
 * positional arrays into Trailer objects. The constructor passes offset and limit as call
 * arguments and keeps offset, so that parsing can give each entry its absolute position in the
 * whole list.
 */
package com.sytanor.android.api.methods.get;

import com.sytanor.android.data.db.CacheHintTrailer;
import com.sytanor.android.data.db.Trailer;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;

public class GetTrailers extends CachedListMethodCall<Trailer> {
	
	private final int offset;

	public static final String METHOD_NAME = "getTrailers";

	public GetTrailers(int offset, int limit) {
		super(Trailer.class, CacheHintTrailer.class, METHOD_NAME);
		setArguments(offset, limit);
		this.offset = offset;
	}

	@Override
	protected List<Trailer> parseSuccessResponseData(String response)
			throws Exception {
		List<Trailer> values = null;
		// A literal "null" body, in any letter case, yields a null list rather than an empty one.
		if ("null".equalsIgnoreCase(response)) {
			values = null;
		} else {
			// Index 1 must be a yyyy-MM-dd date; an unparsable value throws out of the method.
			SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
			JSONArray responseJson = new JSONArray(response);
			int length = responseJson.length();
			values = new ArrayList<Trailer>(length);
			for (int i = 0; i < length; i++) {
				JSONArray jsonEntry = responseJson.getJSONArray(i);
				Trailer trailer = new Trailer();
				trailer.setTitle(jsonEntry.getString(0));
				trailer.setCreationTime(sdf.parse(jsonEntry.getString(1)));
				trailer.setFilmId(jsonEntry.getLong(2));
				trailer.setVideoImageUrl(jsonEntry.getString(3));
				trailer.setVideoUrl(jsonEntry.isNull(4) ? null : jsonEntry
						.getString(4));
				trailer.setFilmPosterUrl(jsonEntry.isNull(5) ? null : jsonEntry
						.getString(5));
				// Index 6 of each entry is never read.
				trailer.setVideoHDUrl(jsonEntry.isNull(7) ? null : jsonEntry
						.getString(7));
				trailer.setVideo480pUrl(jsonEntry.isNull(8) ? null : jsonEntry
						.getString(8));
				trailer.setAgeRestriction(jsonEntry.isNull(9) ? null
						: jsonEntry.getInt(9));
				trailer.setRecommended(false);
				// Position counts from the requested offset: with offset 20, the entry at i = 2
				// gets position 22.
				trailer.setPosition(offset + i);
				values.add(trailer);
			}
		}
		return values;
	}

}
