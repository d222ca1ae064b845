/*
 * Fetches which friends of the logged-in user want to see a film and caches them through a
 * two-table helper keyed by user and film. The helper exists only for a logged-in user, and
 * without one the cached result is treated as valid. Parsing maps each entry to a friend id and a
 * level, and saving hands the whole array to the helper.
 */
package com.sytanor.android.api.methods.get;

import com.sytanor.android.api.ApiMethodCallback;
import com.sytanor.android.api.cache.CacheHelperTwoTables;
import com.sytanor.android.api.methods.CommonGetMethodCall;
import com.sytanor.android.data.db.UserFriendFilmWantToSee;
import com.sytanor.android.data.db.cache.CacheHintUserFriendsFilmWantToSee;
import com.sytanor.android.data.flat.UserSession;

import org.json.JSONArray;

public class GetUserFriendsFilmWantToSeeByFilm extends CommonGetMethodCall<UserFriendFilmWantToSee[]> {

	public static final String	METHOD_NAME	= "getUserFriendsFilmWantToSeeByFilm";

	private long				userId;
	private final long			filmId;

	private UserFriendsFilmWantToSeeCacheHelper helper;

	public GetUserFriendsFilmWantToSeeByFilm( long filmId, ApiMethodCallback... callback) {
		super( METHOD_NAME, callback );
		this.filmId = filmId;
	}

	@Override
	protected void onInit() throws Exception {
		// The current user id is read on every init, whether or not the user is logged in.
		userId = UserSession.getCurrentUserId();

		if (UserSession.isLoggedIn())
			helper = new UserFriendsFilmWantToSeeCacheHelper( userId, filmId );
	}

	@Override
	protected String createApiSignature() {
		// The signature holds only the film id, not the user.
		return getMethodName() + " [" + filmId + "]";
	}

	@Override
	protected boolean isCachedResultValid() {
		return helper == null || helper.isAllreadyReady();
	}

	@Override
	protected UserFriendFilmWantToSee[] parseSuccessResponseData(String response) throws Exception {

		UserFriendFilmWantToSee[] resultArray = null;
		if (! "null".equalsIgnoreCase( response )) {
			JSONArray array = new JSONArray( response );

			UserFriendFilmWantToSee v;
			JSONArray jsonEntry;
			final int length = array.length();
			// A "null" body gives a null array, while "[]" gives a zero-length array, and that
			// array is what the helper commits.
			resultArray = new UserFriendFilmWantToSee[length];
			if (length > 0) {

				for (int i = 0; i < length; i++) {
					jsonEntry = array.getJSONArray( i );
					v = new UserFriendFilmWantToSee();
					v.userId = userId;
					v.filmId = filmId;
					// Index 0, the friend id, is required. Index 1, the level, defaults to 0.
					v.userFriendId = jsonEntry.getLong( 0 );
					v.level = jsonEntry.optInt( 1, 0 );
					resultArray[i] = v;
				}
			}
		}

		return resultArray;
	}

	@Override
	protected void saveSuccessResponseData(UserFriendFilmWantToSee[] values, int cacheMinutes, int cacheFlags)
			throws Exception {
		helper.commit( values, cacheMinutes, cacheFlags );
	}

	public static class UserFriendsFilmWantToSeeCacheHelper extends CacheHelperTwoTables<String, CacheHintUserFriendsFilmWantToSee, UserFriendFilmWantToSee> {

		public UserFriendsFilmWantToSeeCacheHelper( long userId, long filmId ) {
			// Example: user 7 and film 10 give the key "7_10".
			super(userId + "_" + filmId, CacheHintUserFriendsFilmWantToSee.class, UserFriendFilmWantToSee.class);
		}
	}

}
