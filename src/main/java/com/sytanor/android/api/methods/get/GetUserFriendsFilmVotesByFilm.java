/*
 * Fetches all friends' votes on one film for the logged-in user and keeps the local table in step
 * by direct DAO work. onInit loads a CacheHintString row keyed by method, user and film.
 * isCachedResultValid checks that hint and each stored vote's freshness, loading the stored votes
 * into oldValues on the way. Saving runs in one transaction: it refreshes the hint, writes each
 * received vote and deletes stored votes that did not come back. Deletion depends on oldValues
 * having been loaded by isCachedResultValid beforehand.
 */
package com.sytanor.android.api.methods.get;

import android.text.Html;

import com.sytanor.android.api.ApiMethodCallback;
import com.sytanor.android.api.methods.CommonGetMethodCall;
import com.sytanor.android.data.db.UserFriendFilmVote;
import com.sytanor.android.data.db.cache.CacheHintString;
import com.sytanor.android.data.flat.UserSession;
import com.sytanor.android.util.UserDataUtil;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.misc.TransactionManager;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import org.json.JSONArray;

public class GetUserFriendsFilmVotesByFilm extends CommonGetMethodCall<List<UserFriendFilmVote>> {

	public static final String	METHOD_NAME	= "getUserFriendsFilmVotesByFilm";

	private Long				userId;
	private final long			filmId;

	CacheHintString				cacheHint	= null;
	/**
	 * Stored votes from before the request. Save removes each received vote from this list and
	 * deletes whatever remains.
	 */
	List<UserFriendFilmVote>	oldValues;

	Dao<UserFriendFilmVote, String> valuesDao;
	Dao<CacheHintString, String> cacheDao;

	public GetUserFriendsFilmVotesByFilm( long filmId, ApiMethodCallback... callback) {
		super( METHOD_NAME, callback );
		this.filmId = filmId;
	}

	@Override
	protected void onInit() throws Exception {
		if (UserSession.isLoggedIn()) {
			userId = UserSession.getCurrentUserId();

			try {
				cacheDao = service.getOrmLiteHelper().getDao( CacheHintString.class );
				// Any failure is swallowed and leaves cacheHint null, which later forces a
				// refresh.
				cacheHint = cacheDao.queryForId( getCacheId() );
			} catch (Exception e) {}
		}
	}

	@Override
	protected String createApiSignature() {
		// Only the film id varies. The second slot is the literal text null.
		return getMethodName() + " [" + filmId + ",null]";
	}

	@Override
	protected boolean isCachedResultValid() {
		// With no logged-in user the cache is reported valid, so nothing is fetched.
		if (userId == null) {
			return true;
		}

		if (cacheHint == null || cacheHint.needsUpdate()) {
			try {
				// Stored votes are still loaded when a refresh is needed, so rows missing from the
				// new response can be deleted on save.
				oldValues = UserDataUtil.getUserFriendsFilmVotesForFilm( service.getOrmLiteHelper(), filmId, userId );
			} catch (SQLException e) {
				//some cache error
			}
			return false;
		}

		try {
			oldValues = UserDataUtil.getUserFriendsFilmVotesForFilm( service.getOrmLiteHelper(), filmId, userId );

			if (oldValues != null) {
				for( UserFriendFilmVote v : oldValues) {
					// A single stale vote is enough to refetch the whole list.
					if (v.needsUpdate()) {
						return false;
					}
			    }
			} else {
				return false;
			}
		} catch (SQLException e) {
			//some cache error
			return false;
		}

		return true;
	}

	private String getCacheId( ) {
		// Example: user 7 and film 10 give "getUserFriendsFilmVotesByFilm,7,10".
		return METHOD_NAME + "," + userId + "," + filmId;
	}

	@Override
	protected List<UserFriendFilmVote> parseSuccessResponseData(String response) throws Exception {

		List<UserFriendFilmVote> result = null;
		// A "null" response yields a null list. Save then writes no votes but still deletes every
		// stored one in oldValues.
		if (! "null".equalsIgnoreCase( response )) {
			JSONArray array = new JSONArray( response );
			final int length = array.length();

			UserFriendFilmVote v;
			JSONArray jsonEntry;
			result = new ArrayList<UserFriendFilmVote>( length );

			for (int i = 0; i < length; i++) {

				jsonEntry = array.getJSONArray( i );
				v = new UserFriendFilmVote();
				v.userId = userId;
				v.filmId = filmId;
				v.friendUserId = jsonEntry.getLong( 0 );
				v.rate = jsonEntry.optInt( 1, 0 );
				v.comment = jsonEntry.isNull( 2 ) ? null : Html.fromHtml( jsonEntry.getString( 2 ) ).toString();
				v.timestamp = jsonEntry.optLong( 3, -1 );
				v.likesCount = jsonEntry.optInt( 4, 0 );
				v.commentsCount = jsonEntry.optInt( 5, 0 );
				// Index 6 is optional and defaults to 0. Index 7, the favourite flag, is read with
				// getInt and must be present.
				v.iLike = jsonEntry.optInt( 6 ) > 0;
				v.favourite = jsonEntry.getInt( 7 ) > 0;

				v.updateId();
				result.add( v );
			}
		}

		return result;
	}

	@Override
	protected void saveSuccessResponseData(final List<UserFriendFilmVote> values, final int cacheMinutes,
			final int cacheFlags) throws Exception {

		// ORMLite rolls back the transaction if the callable throws, so the hint and the votes are
		// written together or not at all.
		TransactionManager.callInTransaction( service.getOrmLiteHelper().getConnectionSource(), new Callable<Void>() {

			@Override
			public Void call() throws Exception {

				saveCacheHint( cacheMinutes, cacheFlags );
				saveValues( values, cacheMinutes, cacheFlags );

				return null;
			}
		} );

	}

	protected void saveValues( final List<UserFriendFilmVote> voteList, int cacheMinutes,
			int cacheFlags) throws SQLException {

		Dao<UserFriendFilmVote, ?> dao = service.getOrmLiteHelper().getDao( UserFriendFilmVote.class );

		if (voteList != null && voteList.size() > 0) {
			for( UserFriendFilmVote v : voteList) {
				v.setFlags( cacheMinutes, cacheFlags );
				dao.createOrUpdate( v );
				if (oldValues != null) {
					// The removal matches by equals, so a received vote leaves oldValues only if
					// it equals a stored one, and only then does it escape deletion.
					oldValues.remove( v );
				}
			}
		}

		if (oldValues != null) {
			dao.delete( oldValues );
		}

	}

	protected void saveCacheHint( int cacheMinutes, int cacheFlags) throws SQLException {

		// The first save creates the hint under the same id that onInit queried.
		if (cacheHint == null) {
			cacheHint = new CacheHintString();
			cacheHint.setId( getCacheId() );
		}
		cacheHint.setFlags( cacheMinutes, cacheFlags );
		cacheDao.createOrUpdate( cacheHint );
	}
}
