/*
 * Removes the current user's like from a friend's film vote through the removeWallEntryLike API
 * call. The vote is either passed in or looked up in the local database in onInit by user, friend
 * and film. After the server answers, the vote is marked unliked and written back, and the
 * broadcast carries all three ids.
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

public class RemoveVoteFilmFriendLike extends ApiMethodCall {

	public static final String METHOD_NAME = "removeWallEntryLike";
	final long friendUserId;
	final long filmId;
	final long userId;

	private UserFriendFilmVote friendsVote;

	public RemoveVoteFilmFriendLike(long friendUserId, long filmId, ApiMethodCallback... errorReceivers) {
		super(METHOD_NAME, errorReceivers);
		this.friendUserId = friendUserId;
		this.filmId = filmId;
		this.userId = UserSession.getCurrentUserId();
	}

	/**
	 * Passing the vote object lets onInit skip the database lookup.
	 */
	public RemoveVoteFilmFriendLike(UserFriendFilmVote friendsVote, ApiMethodCallback... errorReceivers) {
		this(friendsVote.friendUserId, friendsVote.filmId, errorReceivers);
		this.friendsVote = friendsVote;
	}

	@Override
	protected void onInit() throws Exception {
		// The lookup runs before the anonymous-user check, so an anonymous user with no stored
		// vote gets the non-existing vote error.
		if (friendsVote == null) {
			Dao<UserFriendFilmVote, ?> dao = service.getOrmLiteHelper().getDao(UserFriendFilmVote.class);
			QueryBuilder<UserFriendFilmVote, ?> qb = dao.queryBuilder();
			// At most one row is needed because the three ids pick out a single vote.
			qb.limit(Long.valueOf(1L));
			qb.where().eq("userId", userId).and().eq("friendUserId", friendUserId).and().eq("filmId", filmId);
			friendsVote = dao.queryForFirst(qb.prepare());
			if (friendsVote == null)
				throw new IllegalStateException("You cannot remove like on non-existing friendsVote!");
		}

		if (UserSession.isAnonymousUser(userId)) {
			throw new IllegalStateException("Not logged users cannot add/remove likes!");
		}
	}

	@Override
	protected String createApiSignature() {
		return getMethodName() + " [" + friendUserId + ", " + filmId + "]";
	}

	@Override
	protected boolean isCachedResultValid() {
		return false;
	}

	@Override
	protected int parseSuccessResponse(String response) {
		try {
			// The vote is changed in memory first; if saving it fails, like() restores the
			// in-memory state so it still matches the database.
			friendsVote.unlike();
			service.getOrmLiteHelper().getDao(UserFriendFilmVote.class).createOrUpdate(friendsVote);
		} catch (SQLException e) {
			friendsVote.like();
			return STATUS_FAILURE_ACTION_ERROR;
		}
		return STATUS_SUCCESS_ACTION_EXECUTED;
	}

	@Override
	protected Intent getBroadcastIntent() {
		Intent intent = prepareBroadcastIntent("com.sytanor.android.action.API_REMOVE_VOTE_FILM_FRIEND_LIKE");
		intent.putExtra("com.sytanor.android.extra.FILM_ID", filmId);
		intent.putExtra("com.sytanor.android.extra.USER_ID", userId);
		intent.putExtra("com.sytanor.android.extra.FRIEND_USER_ID", friendUserId);
		return intent;
	}

}
