/*
 * Runs a text search on a background thread: it sends the query as the "q" parameter of a GET to
 * SEARCH_URL, reads the whole body, splits it into records and fields, and turns each record into
 * a SearchResult according to the type code in field 0. Film, serial and game records share
 * parseFilmData, person records add a profession label chosen by getProfessionResId, and cinema
 * records get a fixed label. The static lastSearch holds the newest search so cancelSearch can
 * interrupt it, and cleanOnEnd clears it when that search reports back.
 */
package com.sytanor.android.search.helper;

import android.os.Handler;
import android.text.TextUtils;

import com.sytanor.android.ApplicationProperties;
import com.sytanor.android.Sytanor;
import com.sytanor.android.R;
import com.sytanor.android.api.ImageLoader;
import com.sytanor.android.api.client.HttpClientFactory;
import com.sytanor.android.common.logging.Log;
import com.sytanor.android.data.FilmType;
import com.sytanor.android.search.SearchResult;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.client.HttpResponseException;
import org.apache.http.client.utils.URLEncodedUtils;
import org.apache.http.message.BasicNameValuePair;

/**
 * Implements 'live search' against SEARCH_URL with the query passed as the
 * "q" parameter
 */
public class LiveSearchAction extends SearchAction {

	/**
	 * Regex matching the literal "\c" sequence separating fields within a
	 * single entry
	 */
	private static final String RECORD_FIELD_SEPARATOR = "\\\\c";

	/**
	 * Regex matching the literal "\a" sequence separating entries
	 */
	private static final String RECORD_SEPARATOR = "\\\\a";

	/**
	 * Compared ignoring case, so "NULL" or "Null" from the server also counts as a missing value.
	 */
	private static final String NULL_STRING = "null";
	
	private static final String FILM_TYPE = "f";
	private static final String PERSON_TYPE = "p";
	private static final String CINEMA_TYPE = "c";
	private static final String SERIAL_TYPE = "s";
	private static final String GAME_TYPE = "g";
	
	public static final String SEARCH_URL = ApplicationProperties.getString("api.baseUrl", "http://www.moviedb.example") + "/search/live";

	private static final int THUMB_SIZE_FILM = 4;
	private static final int THUMB_SIZE_PERSON = 2;

	/**
	 * The newest search, written on the caller's thread and cleared in cleanOnEnd on the handler's
	 * thread. Starting a new search does not interrupt the one it replaces, so the older thread
	 * keeps running and still posts its outcome.
	 */
	private static LiveSearchAction lastSearch;
	
	/**
	 * Interrupts only the search held in lastSearch, which then posts onSearchCancel at its next
	 * maybeInterrupted check. Because the field is already null, that search's cleanOnEnd has
	 * nothing to clear.
	 */
	public static void cancelSearch() {
		if (lastSearch != null) {
			lastSearch.interrupt();
			lastSearch = null;
		}
	}

	/**
	 * new Handler() binds to the calling thread's Looper, so this overload needs a thread that has
	 * one, and the callbacks then run on that thread.
	 */
	public static void search(String query, SearchActionCallback callback) {
		search(query, callback, new Handler());
	}

	public static void search(String query, SearchActionCallback callback, Handler handler) {
		lastSearch = new LiveSearchAction(query, callback, handler);
		lastSearch.start();
	}

	private LiveSearchAction(String query, SearchActionCallback callback, Handler handler) {
		super(query, callback, handler);
	}
	
	/**
	 * The interrupt flag is only checked at the maybeInterrupted points, so a connect or read that
	 * is blocking finishes before a cancel takes effect. A non-200 status, a bad URL or an I/O
	 * failure goes to publishError, and an interrupt goes to onInterrupted.
	 */
	@Override
	public void run() {
		InputStream inputStream = null;
		try {
			List<NameValuePair> params = new ArrayList<NameValuePair>();
			params.add(new BasicNameValuePair("q", query));

			// Form encoding turns the query "star wars" into a URL ending in ?q=star+wars.
			URL url = new URL(SEARCH_URL + "?" + URLEncodedUtils.format(params, "UTF-8"));
			HttpURLConnection connection = (HttpURLConnection) url.openConnection();
			connection.addRequestProperty("User-Agent", HttpClientFactory.USER_AGENT + " (gzip)");
			connection.setUseCaches(true);
			
			maybeInterrupted();
			
			int statusCode = connection.getResponseCode();
			if (statusCode != 200) {
				throw new HttpResponseException(statusCode, "");
			}
			
			maybeInterrupted();
			
			inputStream = connection.getInputStream();

			BufferedReader br = new BufferedReader(new InputStreamReader(inputStream));
			StringBuffer sb = new StringBuffer();
			String line;

			// readLine drops line terminators, so a body of several lines is joined without
			// newlines before parsing.
			while ((line = br.readLine()) != null) {
				maybeInterrupted();
				sb.append(line);
			}
			String response = sb.toString();

			maybeInterrupted();
			
			List<SearchResult> results = parseSearchResponse(response);

			maybeInterrupted();
			
			publishResults(results);
			
		} catch (HttpResponseException e) {
			publishError(e);
		} catch (MalformedURLException e) {
			publishError(e);
		} catch (IOException e) {
			publishError(e);
		} catch (InterruptedException e) {
			onInterrupted();
		} finally {
			if (inputStream != null) {
				try {
					// drain remaining bytes before closing
					while (inputStream.read() != -1) {}
					inputStream.close();
				} catch (IOException e) {
					// swallow
				}
			}
		}
	}

	@Override
	protected void cleanOnEnd() {
		// Runs on the handler thread just before the callback. The identity check stops an older
		// search that finishes late from clearing a newer one.
		if (lastSearch == this) {
			lastSearch = null;
		}
	}

	/**
	 * Returns null, not an empty list, when the body is empty, is "null" or gives no records, and
	 * publishResults passes that null on to onSearchSuccess. Records of an unknown type are
	 * skipped.
	 */
	private List<SearchResult> parseSearchResponse(String response) throws InterruptedException {
		List<SearchResult> results = null;
		if (!isEmptyOrNullString(response)) {
			
			String[] records = response.split(RECORD_SEPARATOR);
			int entries = records.length;
			
			maybeInterrupted();
			
			// A body made only of separators, such as a lone \a, splits into zero elements because
			// String.split drops trailing empty strings, so this check can fail.
			if (entries > 0) {
				results = new ArrayList<SearchResult>();
				
				maybeInterrupted();
				
				for (int i = 0; i < entries; i++) {
					String fields[] = records[i].split(RECORD_FIELD_SEPARATOR);
					
					String resultType = getEntryString(fields, 0);
					SearchResult result = getSearchResultForResultType(resultType, fields);
					if (result != null) {
						results.add(result);
					}
					
					maybeInterrupted();
				}
			}
		}
		return results;
	}
	
	/**
	 * The film, serial and game branches pass 0, 1 and 2 to parseFilmData, which uses that number
	 * for the fallback secondInfo. An unknown code is logged and returns null, so the caller skips
	 * that record.
	 */
	private SearchResult getSearchResultForResultType(String resultType, String[] fields) {
		SearchResult result;
		
		if (resultType.equalsIgnoreCase(FILM_TYPE)) {
			result = parseFilmData(fields, 0);
		} else if (resultType.equalsIgnoreCase(SERIAL_TYPE)) {
			result = parseFilmData(fields, 1);
		} else if (resultType.equalsIgnoreCase(PERSON_TYPE)) {
			result = parsePersonData(fields);
		} else if (resultType.equalsIgnoreCase(CINEMA_TYPE)) {
			result = parseCinemaData(fields);
		} else if (resultType.equalsIgnoreCase(GAME_TYPE)) {
			result = parseFilmData(fields, 2);
		} else {
			String logMsg = "Unsupported result type: " + resultType;
			Log.w("Search:getSearchResultForResultType()", logMsg);
			result = null;
		}
		
		return result;
	}
	
	/**
	 * Fields: 1 id, 2 thumbnail, 3 to 5 titles, 6 year, 7 onward names. If field 4 is present it
	 * becomes the name, and field 3, or else field 5, becomes the original title; otherwise field
	 * 3 is the name. Example: f, 12, img, Orig, Local, blank, 2001, A, B gives name "Local", info
	 * "Orig (2001)" and secondInfo "A, B".
	 */
	private SearchResult parseFilmData(String[] fields, int filmType) {
		SearchResult film = new SearchResult(0);
		
		film.linkedEntityId = getEntryLong(fields, 1);
		String thumbImageUri = getEntryString(fields, 2);
		
		String originalTitle = null;
		String polishTitle = getEntryString(fields, 4);
		if (polishTitle != null) {
			originalTitle = getEntryString(fields, 3); 
			if (originalTitle == null) {
				originalTitle = getEntryString(fields, 5); 
			}
		} else {
			polishTitle = getEntryString(fields, 3);
		}
		Integer year = getEntryInt(fields, 6);
		
		film.name = polishTitle;
		// Without a year, info stays unset even when there is an original title. With a year but
		// no original title, info is just "(2001)".
		if (year != null) {
			StringBuilder info = new StringBuilder(TextUtils.isEmpty(originalTitle) ? "(" : originalTitle + " (");
			info.append(year);
			info.append(")");
			film.info = info.toString();
		}
		
		film.imagePath = ImageLoader.imageSize(thumbImageUri, THUMB_SIZE_FILM);
		film.urlPrefix = "filmImageUrl";
		
		StringBuilder associated = new StringBuilder();
		for (int fieldCount = 7; fieldCount < fields.length; fieldCount++) {
			String artistName = getEntryString(fields, fieldCount);
			if (artistName != null) {
				if (associated.length() > 0) {
					associated.append(", ");
				}
				associated.append(artistName);
			}
		}
		
		film.secondInfo = TextUtils.isEmpty(associated) ? FilmType.getDescriptionForOneQuantity(filmType) : associated.toString();
		
		return film;
	}
	
	/**
	 * Fields: 1 id, 2 thumbnail, 3 name, 4 sex, 5 occupation, 6 film title. Occupation 0 or missing
	 * gives no profession label. secondInfo is the label and the film joined by ", ", or whichever
	 * of the two is present.
	 */
	private SearchResult parsePersonData(String[] fields) {
		SearchResult person = new SearchResult(1);
		
		int fieldCount = 1;
		
		person.linkedEntityId = getEntryLong(fields, fieldCount++);
		String thumbImageUri = getEntryString(fields, fieldCount++);
		person.name = getEntryString(fields, fieldCount++);
		Integer sex = getEntryInt(fields, fieldCount++);
		Integer occupation = getEntryInt(fields, fieldCount++);
		
		StringBuilder info;
		// A missing sex counts as 2 here. An occupation and sex pair that getProfessionResId does
		// not map ends in the catch with no label, so the film alone, if present, becomes
		// secondInfo.
		try {
			info = occupation == null || occupation == 0 ? new StringBuilder() : new StringBuilder(Sytanor.getApp().getResources().getString(getProfessionResId(occupation, sex == null ? 2 : sex)));
		} catch (IllegalArgumentException e) {
			Log.w("Search:parsePersonData()", "Unsupported occupation: " + occupation);
			info = new StringBuilder();
		}
		String film = getEntryString(fields, fieldCount++);
		if (!TextUtils.isEmpty(film)) {
			if (!TextUtils.isEmpty(info)) {
				info.append(", ");
			}
			info.append(film);
		}
		person.secondInfo = info.toString();
		
		person.imagePath = ImageLoader.imageSize(thumbImageUri, THUMB_SIZE_PERSON);
		person.urlPrefix = "personImageUrl";
		
		return person;
	}
	
	/**
	 * Occupations 1, 2, 6 and 10 choose by sex: 1 gives the _female string, 2 the plain one and 3
	 * the _many one. Occupation 7 maps both 2 and 3 to the plain string. The other listed
	 * occupations ignore sex. Any other occupation, or a sex outside 1 to 3 for the sex-dependent
	 * ones, breaks out to the exception.
	 */
	private int getProfessionResId(int occupation, int sex) {
		switch (occupation) {
			case 1:
				switch (sex) {
					case 1: return R.string.assocType_screenwriter_female;
					case 2: return R.string.assocType_screenwriter;
					case 3: return R.string.assocType_screenwriter_many;
				}
				break;
			case 2:
				switch (sex) {
					case 1: return R.string.assocType_director_female;
					case 2: return R.string.assocType_director;
					case 3: return R.string.assocType_director_many;
				}
				break;
				
			case 3: return R.string.assocType_cinematographer;
				
			case 4: return R.string.assocType_music;
			case 5: return R.string.assocType_productionDesigner; 
			case 6:
				switch (sex) {
					case 1: return R.string.assocType_actor_female;
					case 2: return R.string.assocType_actor;
					case 3: return R.string.assocType_actor_many;
				}
				break;
			case 7: 
				switch (sex) {
					case 1: return R.string.assocType_producer_female;
					case 2:
					case 3: return R.string.assocType_producer;
				}
				break;
			case 10:
				switch (sex) {
					case 1: return R.string.assocType_montage_female;
					case 2: return R.string.assocType_montage;
					case 3: return R.string.assocType_montage_many;
				}
				break;
			case 12: return R.string.assocType_costume_designer;
			case 17: return R.string.assocType_originalMaterials;
			case 18: return R.string.assocType_sound;
			case 19: return R.string.assocType_archival_materials;
			case 20: return R.string.assocType_voice;
			case 21: return R.string.assocType_self;
			case 22: return R.string.assocType_guest;
		}
		
		throw new IllegalArgumentException("Unknown occupation / gender combination");
	}
	
	/**
	 * Field 3 is not read: the name comes from field 2 and the info from field 4.
	 */
	private SearchResult parseCinemaData(String[] fields) {
		SearchResult cinema = new SearchResult(2);
		
		cinema.secondInfo = Sytanor.getApp().getString(R.string.search_result_cinema);
		cinema.linkedEntityId = getEntryLong(fields, 1);
		String cinemaName = getEntryString(fields, 2);
		cinema.name = cinemaName;
		String address = getEntryString(fields, 4);
		cinema.info =  address;
		
		return cinema;
	}
	
	public static boolean isNullString(String s) {
		return NULL_STRING.equalsIgnoreCase(s);
	}

	public static boolean isEmptyOrNullString(String s) {
		return TextUtils.isEmpty(s) || isNullString(s);
	}

	/**
	 * Returns the trimmed field, or null when the index is past the end or the trimmed text is
	 * empty or "null" in any case, so " Null " reads as missing. The index must not be negative.
	 */
	public static String getEntryString(String[] fields, int entry) {
		String value = null;
		if (entry < fields.length) {
			value = fields[entry];
			if (value != null) {
				value = value.trim();
			}
			if (isEmptyOrNullString(value)) {
				value = null;
			}
		}
		return value;
	}

	/**
	 * This and the Int and Long variants return null both for a missing field and for text that
	 * does not parse, so callers cannot tell the two apart.
	 */
	public static Double getEntryDouble(String[] fields, int entry) {
		Double value = null;
		String stringEntry = getEntryString(fields, entry);
		if (stringEntry != null) {
			try {
				value = Double.parseDouble(stringEntry);
			} catch (NumberFormatException e) {
				// swallow
			}
		}
		return value;
	}

	public static Integer getEntryInt(String[] fields, int entry) {
		Integer value = null;
		String stringEntry = getEntryString(fields, entry);
		if (stringEntry != null) {
			try {
				value = Integer.parseInt(stringEntry);
			} catch (NumberFormatException e) {
				// swallow
			}
		}
		return value;
	}
	
	public static Long getEntryLong(String[] fields, int entry) {
		Long value = null;
		String stringEntry = getEntryString(fields, entry);
		if (stringEntry != null) {
			try {
				value = Long.parseLong(stringEntry);
			} catch (NumberFormatException e) {
				// swallow
			}
		}
		return value;
	}

}
