/*
 * Posts a comment on a friend's film wall entry. Once the API accepts it, the comment is stored
 * locally and the entry's comment counter is raised. The signature carries the wall owner, the
 * film and the escaped comment tagged 'COMMENT'. parseSuccessResponse hands the local write to
 * doSave, which builds the comment row with the current session user as author and saves it
 * together with the updated entry in one database transaction. Only a logged-in session gets past
 * onInit.
 */
package com.sytanor.android.api.methods.post;

import android.content.Intent;

import com.sytanor.android.api.ApiMethodCall;
import com.sytanor.android.api.ApiMethodCallback;
import com.sytanor.android.data.FwOrmLiteHelper;
import com.sytanor.android.data.db.UserFriendFilmVote;
import com.sytanor.android.data.db.VoteFilmFriendComment;
import com.sytanor.android.data.flat.UserSession;
import com.sytanor.android.util.UserDataUtil;
import com.j256.ormlite.misc.TransactionManager;

import java.sql.SQLException;
import java.util.Calendar;
import java.util.concurrent.Callable;

public class AddVoteFilmFriendComment extends ApiMethodCall<Void> {
	
	public static final String METHOD_NAME = "addWallEntryComment";
	
	/**
	 * Owner of the wall entry being commented on; the author is the session user, read in doSave.
	 */
	final long userId;
	final long filmId;
	final String comment;

	public AddVoteFilmFriendComment(long userId, long filmId, String comment,
			ApiMethodCallback... callbacks) {
		super(METHOD_NAME, callbacks);
		this.userId = userId;
		this.filmId = filmId;
		this.comment = comment;
	}
	
	@Override
	protected void onInit() throws Exception {
		if (!UserSession.isLoggedIn())
			throw new IllegalStateException("Not logged users cannot add comments!");
	}
	
	@Override
	protected String createApiSignature() {
		// Backslashes and double quotes in the comment are escaped so the quoted argument stays
		// closed. For example, userId 7, filmId 9 and a"b give addWallEntryComment
		// [7, 9,"a\"b",'COMMENT']. The comment must not be null.
		return getMethodName()+" ["+userId+", "+filmId+
				",\""+comment.replaceAll("\\\\", "\\\\\\\\").replaceAll("\"", "\\\\\"")+"\",'COMMENT']";
	}

	@Override
	protected boolean isCachedResultValid() {
		return false;
	}

	@Override
	protected int parseSuccessResponse(String response) {
		try {
			// Only SQLException is turned into an error status; other runtime exceptions from
			// doSave propagate out of this method.
			doSave();
			return STATUS_SUCCESS_ACTION_EXECUTED;
		} catch (SQLException e) {
			return STATUS_FAILURE_ACTION_ERROR;
		}
	}
	
	@Override
	protected Intent getBroadcastIntent() {
		Intent intent = prepareBroadcastIntent("com.sytanor.android.action.API_ADD_VOTE_FILM_FRIEND_COMMENT");
		intent.putExtra("com.sytanor.android.extra.USER_ID", userId);
		intent.putExtra("com.sytanor.android.extra.FILM_ID", filmId);
		return intent;
	}
	
	void doSave() throws SQLException {
		final FwOrmLiteHelper helper = service.getOrmLiteHelper();
		
		final VoteFilmFriendComment wallEntryComment = new VoteFilmFriendComment();
		wallEntryComment.userId = userId;
		// The author is whoever is logged in when the response is handled, not when the call was
		// built.
		wallEntryComment.friendUserId = UserSession.getCurrentUserId();
		wallEntryComment.filmId = filmId;
		wallEntryComment.comment = comment;
		wallEntryComment.timestamp = Calendar.getInstance().getTimeInMillis();
		wallEntryComment.updateId();
		
		final UserFriendFilmVote wallEntry = UserDataUtil.getOrCreateCurrentUserWallEntry(helper, filmId, userId);
		// A friend's entry that is not stored has no counter to raise: only the comment is kept.
		if (wallEntry == null) {
			helper.getDao(VoteFilmFriendComment.class).createOrUpdate(wallEntryComment);
			return;
		}
		// Kept so the in-memory counter can be put back if the transaction fails. For example, 3
		// becomes 4 inside the callable and returns to 3 on SQLException, matching the rows the
		// transaction left unchanged.
		int countBefore = wallEntry.commentsCount;
		try {
			// Both writes run in one transaction, so the comment row and the raised counter are
			// saved together or not at all.
			TransactionManager.callInTransaction(helper.getConnectionSource(), new Callable<Void>() {
				@Override
				public Void call() throws Exception {
					wallEntry.commentsCount++;
					helper.getDao(VoteFilmFriendComment.class).createOrUpdate(wallEntryComment);
					helper.getDao(UserFriendFilmVote.class).createOrUpdate(wallEntry);
					return null;
				}
			});
		} catch (SQLException e) {
			wallEntry.commentsCount = countBefore;
			throw e;
		}
	}

}
