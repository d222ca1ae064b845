/*
 * Fetches the list of video categories and caches it through a two-table helper whose hint is
 * keyed by the method name. Validity and cached reads both go through that helper, so a fresh hint
 * returns the stored categories without a network call. Each response row becomes a VideoCategory,
 * and the whole list replaces the cached set in one commit.
 */
package com.sytanor.android.api.methods.get;

import com.sytanor.android.api.cache.CacheHelperTwoTables;
import com.sytanor.android.api.methods.CommonGetMethodCall;
import com.sytanor.android.data.db.CacheHintVideoCategory;
import com.sytanor.android.data.db.VideoCategory;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;

/**
 * Fetches the list of video categories.
 */
public class GetVideoConfiguration extends CommonGetMethodCall<List<VideoCategory>> {

	public static final String METHOD_NAME = "getVideoConfiguration";

	private CacheHelperTwoTables<String, CacheHintVideoCategory, VideoCategory> cacheHelper;

	public GetVideoConfiguration() {
		super(METHOD_NAME);
	}

	@Override
	protected void onInit() throws Exception {
		cacheHelper = new CacheHelperTwoTables<String, CacheHintVideoCategory, VideoCategory>(METHOD_NAME,
				CacheHintVideoCategory.class, VideoCategory.class);
	}

	@Override
	protected String createApiSignature() {
		// Takes no parameters, so the signature is the same on every call.
		return getMethodName() + " []";
	}

	@Override
	protected boolean isCachedResultValid() {
		return cacheHelper.isAllreadyReady();
	}

	@Override
	public List<VideoCategory> loadCachedResult() throws Exception {
		// Overridden so a cache hit returns the helper's stored category list.
		return cacheHelper.getCachedValues();
	}

	@Override
	protected List<VideoCategory> parseSuccessResponseData(String response) throws Exception {
		List<VideoCategory> newValues;
		// A bare "null" body is not parsed as JSON.
		if ("null".equalsIgnoreCase(response)) {
			// No categories: an empty list, which empties the cache.
			newValues = new ArrayList<VideoCategory>();
		} else {
			JSONArray responseJson = new JSONArray(response);
			int size = responseJson.length();
			newValues = new ArrayList<VideoCategory>(size);
			for (int i = 0; i < size; i++) {
				JSONArray jsonEntry = responseJson.getJSONArray(i);
				VideoCategory newCat = new VideoCategory();
				// Each row is [categoryId, name, description], read with getString, so a missing
				// field throws and fails the parse.
				newCat.setCategoryId(jsonEntry.getString(0));
				newCat.setName(jsonEntry.getString(1));
				newCat.setDescription(jsonEntry.getString(2));
				newValues.add(newCat);
			}
		}
		return newValues;
	}

	@Override
	protected void saveSuccessResponseData(List<VideoCategory> values, int cacheMaxAge, int cacheFlag) throws SQLException,
			InstantiationException, IllegalAccessException {
		// The list is never null here, because parsing returns an empty list for a "null" body, so
		// an empty array is committed in that case.
		cacheHelper.commit(values.toArray(new VideoCategory[values.size()]), cacheMaxAge, cacheFlag);
	}

}
