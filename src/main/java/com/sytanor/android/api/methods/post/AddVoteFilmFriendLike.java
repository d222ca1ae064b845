/*
 * Adds the current user's like to a friend's film vote. The call reuses AddVoteFilmFriendComment's
 * API method with a null comment and the 'LIKE' tag, and on success it marks the wall entry as
 * liked and saves it. The entry is either passed in or looked up in onInit by current user, friend
 * and film. A missing row or an anonymous user stops the call there. If saving fails, the like is
 * taken back on the in-memory entry.
 */
package com.sytanor.android.api.methods.post;

import android.content.Intent;

import com.sytanor.android.api.ApiMethodCall;
import com.sytanor.android.api.ApiMethodCallback;
import com.sytanor.android.data.db.UserFriendFilmVote;
import com.sytanor.android.data.flat.UserSession;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.QueryBuilder;

import java.sql.SQLException;

/**
 * Uses the same API method as {@link AddVoteFilmFriendComment}.
 */
public class AddVoteFilmFriendLike extends ApiMethodCall<Void> {
	
	public static final String METHOD_NAME = AddVoteFilmFriendComment.METHOD_NAME;
	
	final long friendUserId;
	final long filmId;
	/**
	 * Taken from the session at construction; it is used both for the lookup and for the
	 * broadcast.
	 */
	final long userId;
	/**
	 * Null until onInit when built from ids; parseSuccessResponse relies on it having been set by
	 * then.
	 */
	private UserFriendFilmVote wallEntry;

	public AddVoteFilmFriendLike(long friendUserId, long filmId,
			ApiMethodCallback... callbacks) {
		super(METHOD_NAME, callbacks);
		this.friendUserId = friendUserId;
		this.filmId = filmId;
		this.userId = UserSession.getCurrentUserId();
	}
	
	public AddVoteFilmFriendLike(UserFriendFilmVote wallEntry,
			ApiMethodCallback... callbacks) {
		// The ids come from the given entry, and setting the field makes onInit skip the database
		// lookup.
		this(wallEntry.friendUserId, wallEntry.filmId, callbacks);
		this.wallEntry = wallEntry;
	}
	
	@Override
	protected void onInit() throws Exception {
		if (wallEntry == null) {
			Dao<UserFriendFilmVote, ?> dao = service.getOrmLiteHelper().getDao(UserFriendFilmVote.class);
			QueryBuilder<UserFriendFilmVote, ?> b = dao.queryBuilder();
			// At most one matching row is needed, since only the first match is used.
			b.limit(1l);
			b.where().eq("userId", userId).and().eq("friendUserId", friendUserId).and()
						.eq("filmId", filmId);
			wallEntry = dao.queryForFirst(b.prepare());
			if (wallEntry == null)
				throw new IllegalStateException("You cannot add like to non-existing friendsVote!");
		}
		if (UserSession.isAnonymousUser(userId))
			throw new IllegalStateException("Not logged users cannot add likes!");
	}
	
	@Override
	protected String createApiSignature() {
		return getMethodName()+" ["+friendUserId+", "+filmId+
				",null,'LIKE']";
	}

	/**
	 * The signature then reads, for example, addWallEntryComment [12, 34,null,'LIKE'].
	 */
	@Override
	public String getMethodName() {
		return METHOD_NAME;
	}

	@Override
	protected boolean isCachedResultValid() {
		return false;
	}

	@Override
	protected int parseSuccessResponse(String response) {
		try {
			wallEntry.like();
			service.getOrmLiteHelper().getDao(UserFriendFilmVote.class).createOrUpdate(wallEntry);
			return STATUS_SUCCESS_ACTION_EXECUTED;
		} catch (SQLException e) {
			// Reverses like() so the object again matches the row that failed to save.
			wallEntry.unlike();
			return STATUS_FAILURE_ACTION_ERROR;
		}
	}

	@Override
	protected Intent getBroadcastIntent() {
		Intent i = prepareBroadcastIntent("com.sytanor.android.action.API_ADD_VOTE_FILM_FRIEND_LIKE");
		i.putExtra("com.sytanor.android.extra.FILM_ID", filmId);
		i.putExtra("com.sytanor.android.extra.USER_ID", userId);
		i.putExtra("com.sytanor.android.extra.FRIEND_USER_ID", friendUserId);
		return i;
	}

}
