/*
 * Fetches one friend's vote on one film and caches it as a single UserFriendFilmVote row keyed by
 * logged user, film and target user. onInit creates the cache helper only for a logged-in user,
 * and without a helper the cached result is treated as valid. Parsing reads only the first
 * response entry into the helper's entity, and saving commits that helper.
 */
package com.sytanor.android.api.methods.get;

import android.text.Html;

import com.sytanor.android.api.ApiMethodCallback;
import com.sytanor.android.api.cache.CacheHelperOneTable;
import com.sytanor.android.api.methods.CommonGetMethodCall;
import com.sytanor.android.data.db.UserFriendFilmVote;
import com.sytanor.android.data.flat.UserSession;

import org.json.JSONArray;

public class GetUserFriendFilmVote extends CommonGetMethodCall<UserFriendFilmVote> {

	public static final String	METHOD_NAME	= "getUserFriendsFilmVotesByFilm";

	private long				userId;
	private final long			filmId;
	private long				loggedUserId;

	private UserFriendFilmVoteCacheHelper helper;

	public GetUserFriendFilmVote( long filmId, long userId, ApiMethodCallback... callback) {
		super( METHOD_NAME, callback );
		this.filmId = filmId;
		this.userId = userId;
		// The logged user id is captured when the call is constructed, not in onInit.
		this.loggedUserId = UserSession.getCurrentUserId();
	}

	@Override
	protected void onInit() throws Exception {
		
		if (UserSession.isLoggedIn())
			helper = new UserFriendFilmVoteCacheHelper( loggedUserId, filmId, userId );
	}

	@Override
	protected String createApiSignature() {
		return getMethodName() + " [" + filmId + "," + userId + "]";
	}

	@Override
	protected boolean isCachedResultValid() {
		return helper == null || helper.isAllreadyReady();
	}

	@Override
	protected UserFriendFilmVote parseSuccessResponseData(String response) throws Exception {

		UserFriendFilmVote o = null;

		if (! "null".equalsIgnoreCase( response )) {
			JSONArray array = new JSONArray( response );

			if (array.length() > 0) {

				// Only the first entry is used. Index 0 is the friend id, taken from the response
				// rather than the userId field. Index 1 is the rate, 2 a comment converted from
				// HTML, 3 a timestamp (-1 if absent), 4 the like count and 5 the comment count.
				JSONArray jsonEntry = array.getJSONArray( 0 );

				o = helper.getOrCreateCacheEntity();
				o.userId = loggedUserId;
				o.filmId = filmId;
				o.friendUserId = jsonEntry.getLong( 0 );
				o.rate = jsonEntry.optInt( 1, 0 );
				o.comment = jsonEntry.isNull( 2 ) ? null : Html.fromHtml( jsonEntry.getString( 2 ) ).toString();
				o.timestamp = jsonEntry.optLong( 3, -1 );
				o.likesCount = jsonEntry.optInt( 4, 0 );
				o.commentsCount = jsonEntry.optInt( 5, 0 );

				o.updateId();
			}

		}

		return o;
	}

	@Override
	protected void saveSuccessResponseData(UserFriendFilmVote value, int cacheMinutes, int cacheFlags) throws Exception {

		helper.commit( cacheMinutes, cacheFlags );

	}

	/**
	 * Cache helper for a single friend film vote, keyed by logged user, film and user ids.
	 **/
	public static class UserFriendFilmVoteCacheHelper extends CacheHelperOneTable<String, UserFriendFilmVote> {

		/**
		 * Exposed so GetUserFilmsWallEntries can build its signature and match votes per film.
		 */
		public final long filmId;

		public UserFriendFilmVoteCacheHelper( long loggedUserId, long filmId, long userId ) {
			// Example: logged user 5, film 10 and user 7 give the key "5,10,7".
			// GetUserFilmsWallEntries builds the same key, so both calls write the same row.
			super( loggedUserId + "," + filmId + "," + userId, UserFriendFilmVote.class );
			this.filmId = filmId;
		}

	}
}
