package com.sytanor.android.data.db;

import com.sytanor.android.api.FilmGenre;
import com.sytanor.android.common.UrlPrefixes;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * Util class for obtaining information about application configuration items.
 * 
 * 
 */
public class ConfigurationUtils {

	private ConfigurationUtils() {
	}

	/**
	 * Parsed once per process and then reused; the same list instance is returned to every caller.
	 */
	private static List<FilmGenre> mainGenres;

	/**
	 * Obtains top genres for films from the configuration.
	 * 
	 * @return
	 */
	public static synchronized List<FilmGenre> getMainGenres() {
		if (mainGenres != null) {
			return mainGenres;
		} else {
			// Assigned only after parsing succeeds, so after a JSON error the next call
			// parses again.
			List<FilmGenre> genres = new ArrayList<FilmGenre>();
			String genresFromConf = UrlPrefixes.get("mainGenres");
			try {
				JSONArray jsonArray = new JSONArray(genresFromConf);
				for (int i = 0; i < jsonArray.length(); i++) {
					// Each element is an [id, name] pair. For example, [[3,"x"]] yields
					// FilmGenre(3, "x").
					long genreId = jsonArray.getJSONArray(i).getLong(0);
					String name = jsonArray.getJSONArray(i).getString(1);
					genres.add(new FilmGenre(genreId, name));
				}
			} catch (JSONException e) {
				throw new RuntimeException(e);
			}

			mainGenres = genres;
			return mainGenres;
		}
	}

}
