/*
 * Requests the ids of the user's favourite TV channels, sending the cached version. A "null"
 * answer means nothing changed. Any other answer replaces the cached set and is committed, after
 * which the user's cached schedule recommendations are cleared. Anonymous users get no helper and
 * are served locally.
 */
package com.sytanor.android.api.methods.get;

import android.content.Intent;

import com.sytanor.android.api.ApiMethodCallback;
import com.sytanor.android.api.cache.CacheHelperOneTable;
import com.sytanor.android.api.methods.CommonGetMethodCall;
import com.sytanor.android.data.db.UserFavoriteTvChannels;
import com.sytanor.android.data.flat.UserSession;

import java.sql.SQLException;
import java.util.HashSet;

import org.json.JSONArray;

/**
 * Gets the ids of the current user's favourite TV channels.
 */
public class GetUserFavoriteTvChannels extends CommonGetMethodCall<UserFavoriteTvChannels> {

	public static final String METHOD_NAME = "getUserFavouriteChannels";

	/**
	 * Taken when the call is built, so the helper key and broadcast stay with that user even if
	 * the session changes before the batch runs.
	 */
	final long userId;

	private UserFavoriteTvChannelsCacheHelper helper;

	public GetUserFavoriteTvChannels(ApiMethodCallback... callback) {
		super(METHOD_NAME, callback);
		this.userId = UserSession.getCurrentUserId();
	}

	@Override
	protected void onInit() throws Exception {
		// An anonymous user keeps favourites locally only, so there is no helper and nothing is
		// requested.
		if (!UserSession.isAnonymousUser(userId)) {
			helper = new UserFavoriteTvChannelsCacheHelper(userId);
		}
	}

	@Override
	protected String createApiSignature() {
		// e.g. "getUserFavouriteChannels [5]"
		return getMethodName() + " [" + helper.getVersion() + "]";
	}

	@Override
	protected boolean isCachedResultValid() {
		// A null helper makes the cache count as valid, which keeps the call from reaching
		// createApiSignature and its use of the helper.
		return helper == null || helper.isAllreadyReady();
	}

	@Override
	protected int parseSuccessResponse(String response, int cacheMaxAge, int cacheFlag) {
		// "null": the sent version is current.
		return "null".equalsIgnoreCase(response) ? STATUS_SUCCESS_NO_UPDATE_NEEDED : super.parseSuccessResponse(response, cacheMaxAge, cacheFlag);
	}

	@Override
	protected UserFavoriteTvChannels parseSuccessResponseData(String response) throws Exception {
		// Response: [version,channelId...], e.g. [6,1,4,17]
		JSONArray responseJson = new JSONArray(response);
		// For [6,1,4,17] the version is 6 and the channel ids are 1, 4 and 17.
		helper.setVersion(responseJson.getLong(0));
		UserFavoriteTvChannels favorites = helper.getOrCreateCacheEntity();
		// Rebuilt from scratch on each update, so channels no longer in the list are dropped and
		// duplicates merge.
		favorites.channelIds = new HashSet<Long>();
		for (int i = 1; i < responseJson.length(); i++) {
			favorites.channelIds.add(responseJson.getLong(i));
		}
		return favorites;
	}

	@Override
	protected void saveSuccessResponseData(UserFavoriteTvChannels favorites, int cacheMaxAge, int cacheFlag)
			throws SQLException {
		// The commit runs first; the recommendations cache for the same user is cleared only if it
		// succeeds without throwing.
		helper.commit(cacheMaxAge, cacheFlag);
		// Recommendations depend on the favourite channels, as in AddUserFavoriteChannels.
		GetTvScheduleRecommendations.clearCacheByUserId(userId);
	}

	@Override
	protected Intent getBroadcastIntent() {
		return prepareBroadcastIntent("com.sytanor.android.action.API_GET_USER_FAVORITE_TV_CHANNELS", userId);
	}

	public static class UserFavoriteTvChannelsCacheHelper extends CacheHelperOneTable<Long, UserFavoriteTvChannels> {

		public UserFavoriteTvChannelsCacheHelper(long userId) {
			super(userId, UserFavoriteTvChannels.class);
		}
	}

}
