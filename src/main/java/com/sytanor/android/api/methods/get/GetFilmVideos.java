/*
 * Loads one page of video entries for a film. onInit builds a two-table cache helper named after
 * the method, film and page. isCachedResultValid then asks that helper whether the page is already
 * stored, and saveSuccessResponseData commits the parsed array through it. onInit must run before
 * either of them, since both use the helper it creates.
 */
package com.sytanor.android.api.methods.get;

import android.content.Intent;

import com.sytanor.android.api.ApiMethodCallback;
import com.sytanor.android.api.cache.CacheHelperTwoTables;
import com.sytanor.android.api.methods.CommonGetMethodCall;
import com.sytanor.android.data.db.FilmVideo;
import com.sytanor.android.data.db.cache.CacheHintFilmVideo;

import java.sql.SQLException;

import org.json.JSONArray;
import org.json.JSONException;

public class GetFilmVideos extends CommonGetMethodCall<FilmVideo[]> {
	public static final String METHOD_NAME = "getFilmVideos";
	public static final int PAGE_SIZE =100;
	
	final long filmId;
	final int pageNo;
	
	private FilmVideosCacheHelper helper;
	
	public GetFilmVideos(long filmId, int pageNo, ApiMethodCallback ... callback) {
		super(METHOD_NAME, callback);
		this.filmId = filmId;
		this.pageNo = pageNo;
	}

	@Override
	protected void onInit() throws Exception {
		this.helper = new FilmVideosCacheHelper(filmId, pageNo);
	}
	
	@Override
	protected FilmVideo[] parseSuccessResponseData(String response) throws JSONException {
		JSONArray responseJson = new JSONArray(response);
		int length = responseJson.length();
		// An empty response array yields null rather than a zero-length array, so the commit may
		// receive null.
		FilmVideo[] filmVideos = length > 0 ? new FilmVideo[length] : null;

		for (int i = 0; i < length; i++) {
			JSONArray entryJson = responseJson.getJSONArray(i);
			FilmVideo filmVideo = new FilmVideo();

			filmVideo.filmId = filmId;
			// The image path may be JSON null and then becomes Java null; the video path at index
			// 1 is required, and getString throws if it is missing.
			filmVideo.imagePath = entryJson.isNull(0)? null:entryJson.optString(0, null); // = row[0]
			filmVideo.videoPath = entryJson.getString(1); // = row[1]

			filmVideos[i] = filmVideo;
		}
		return filmVideos;
	}

	@Override
	protected void saveSuccessResponseData(FilmVideo[] values, int cacheMaxAge, int cacheFlag) throws SQLException, InstantiationException, IllegalAccessException {
		helper.commit(values, cacheMaxAge, cacheFlag);
	}

	@Override
	protected String createApiSignature() {
		// The signature sends the start and end offsets of the page: film 42 at pageNo 2 gives
		// getFilmVideos [42,200,300].
		return getMethodName() + " [" + filmId + "," + pageNo * PAGE_SIZE + "," + (pageNo+1) * PAGE_SIZE + "]";
	}

	@Override
	protected boolean isCachedResultValid() {
		return helper.isAllreadyReady();
	}
	
	@Override
	protected Intent getBroadcastIntent() {
		return prepareBroadcastIntent("com.sytanor.android.action.API_GET_FILM_VIDEOS", filmId, pageNo);
	}

	static class FilmVideosCacheHelper extends CacheHelperTwoTables<String, CacheHintFilmVideo, FilmVideo> {

		FilmVideosCacheHelper(long filmId, int pageNo) {
			super(GetFilmVideos.METHOD_NAME + "_" + filmId + "_" + pageNo, CacheHintFilmVideo.class, FilmVideo.class);
		}
	}
}
