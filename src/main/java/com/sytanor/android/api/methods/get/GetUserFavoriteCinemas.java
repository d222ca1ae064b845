/*
 * Requests the ids of the user's favourite cinemas, sending the cached version. The server answers
 * "null" when nothing changed, or else a new version with the full list, which replaces the cached
 * entity and is committed with the cache age and flag. Anonymous users get no helper.
 */
package com.sytanor.android.api.methods.get;

import android.content.Intent;

import com.sytanor.android.api.ApiMethodCallback;
import com.sytanor.android.api.ApiService;
import com.sytanor.android.api.cache.CacheHelperOneTable;
import com.sytanor.android.api.methods.CommonGetMethodCall;
import com.sytanor.android.data.db.UserFavoriteCinemas;
import com.sytanor.android.data.flat.UserSession;

import java.sql.SQLException;
import java.util.HashSet;

import org.json.JSONArray;

/**
 * Gets the ids of the current user's favourite cinemas.
 */
public class GetUserFavoriteCinemas extends CommonGetMethodCall<UserFavoriteCinemas> {

	public static final String METHOD_NAME = "getUserFavouriteCinemas";

	/**
	 * Fixed at construction, so the cache key and broadcast follow the user who was current then,
	 * even if the session changes before the batch runs.
	 */
	final long userId;

	private UserFavoriteCinemasCacheHelper helper;

	public GetUserFavoriteCinemas(ApiMethodCallback... callback) {
		super(METHOD_NAME, callback);
		this.userId = UserSession.getCurrentUserId();
	}

	@Override
	protected void onInit() throws Exception {
		// An anonymous user keeps favourites locally only, so there is no helper and nothing is
		// requested.
		if (!UserSession.isAnonymousUser(userId)) {
			helper = new UserFavoriteCinemasCacheHelper(userId, service);
		}
	}

	@Override
	protected String createApiSignature() {
		// e.g. "getUserFavouriteCinemas [5]"
		return getMethodName() + " [" + helper.getVersion() + "]";
	}

	@Override
	protected boolean isCachedResultValid() {
		// Without a helper (anonymous user) the cache always counts as valid, so ApiService tries
		// it rather than calling createApiSignature, which needs the helper.
		return helper == null || helper.isAllreadyReady();
	}

	@Override
	protected int parseSuccessResponse(String response, int cacheMaxAge, int cacheFlag) {
		// "null": the sent version is current.
		return "null".equalsIgnoreCase(response) ? STATUS_SUCCESS_NO_UPDATE_NEEDED : super.parseSuccessResponse(response, cacheMaxAge, cacheFlag);
	}

	@Override
	protected UserFavoriteCinemas parseSuccessResponseData(String response) throws Exception {
		// Response: [version,cinemaId...], e.g. [6,12,345]
		JSONArray responseJson = new JSONArray(response);
		// For [6,12,345] the version becomes 6 and the ids 12 and 345.
		helper.setVersion(responseJson.getLong(0));
		UserFavoriteCinemas favorites = helper.getOrCreateCacheEntity();
		// A fresh set replaces the old ids, so removed favourites drop out and repeated ids
		// collapse into one.
		favorites.cinemaIds = new HashSet<Long>();
		for (int i = 1; i < responseJson.length(); i++) {
			favorites.cinemaIds.add(responseJson.getLong(i));
		}
		return favorites;
	}

	@Override
	protected void saveSuccessResponseData(UserFavoriteCinemas favorites, int cacheMaxAge, int cacheFlag)
			throws SQLException {
		// The argument itself is not used; the helper commits the entity it handed out during
		// parsing.
		helper.commit(cacheMaxAge, cacheFlag);
	}

	@Override
	protected Intent getBroadcastIntent() {
		return prepareBroadcastIntent("com.sytanor.android.action.API_GET_USER_FAVORITE_CINEMAS", userId);
	}

	public static class UserFavoriteCinemasCacheHelper extends CacheHelperOneTable<Long, UserFavoriteCinemas> {

		/**
		 * The service is not needed: the cache is reached through the app-wide ORM helper.
		 */
		public UserFavoriteCinemasCacheHelper(long userId, ApiService service) {
			super(userId, UserFavoriteCinemas.class);
		}
	}

}
