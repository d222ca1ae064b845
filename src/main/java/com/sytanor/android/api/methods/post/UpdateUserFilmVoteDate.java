/*
 * Sends the date on which the current user saw a film and updates that vote in the local vote
 * cache. onInit checks that the vote belongs to the current user and, for an anonymous user,
 * updates the cache right away. For other users, parseSuccessResponse updates the cache after the
 * server answers, using the new id when the response contains one.
 */
package com.sytanor.android.api.methods.post;

import com.sytanor.android.api.ApiMethodCall;
import com.sytanor.android.api.ApiMethodCallback;
import com.sytanor.android.api.methods.get.GetUserFilmVotes;
import com.sytanor.android.data.db.UserFilmVote;
import com.sytanor.android.data.flat.UserSession;
import com.sytanor.android.util.DateTimeUtil;

import org.json.JSONArray;

public class UpdateUserFilmVoteDate extends ApiMethodCall<Void> {

	private static final String METHOD_NAME = "updateUserFilmVoteDate";

	private UserFilmVote vote;

	public UpdateUserFilmVoteDate(UserFilmVote vote, ApiMethodCallback... errorReceivers) {
		super(METHOD_NAME, errorReceivers);
		this.vote = vote;
		// The film id and the seen date, built from the vote's year, month and day, become the
		// call arguments in that order.
		setArguments(vote.filmId, DateTimeUtil.toIncompleteDateString(vote.seenYear, vote.seenMonth, vote.seenDay));
	}

	@Override
	protected void onInit() throws Exception {
		// This prevents changing another user's vote through the current session.
		if (UserSession.getCurrentUserId() != vote.userId)
			throw new IllegalStateException("You can only save votes of currently logged user.");

		if (UserSession.isAnonymousUser(vote.userId)) {
			// Anonymous votes are updated only in the local cache here.
			new GetUserFilmVotes.UserFilmVotesCacheHelper(vote.userId).update(vote, -1L);
		}
	}

	@Override
	protected boolean isCachedResultValid() {
		return false;
	}

	@Override
	protected int parseSuccessResponse(String response) {
		GetUserFilmVotes.UserFilmVotesCacheHelper voteHelper = new GetUserFilmVotes.UserFilmVotesCacheHelper(vote.userId);
		try {
			// A literal "null" body updates the vote as is; any other body must be a JSON array
			// whose first element is the id, for example "[7]" gives 7.
			if ("null".equalsIgnoreCase(response)) {
				voteHelper.update(vote);
			} else {
				JSONArray array = new JSONArray(response);
				int newId = array.getInt(0);
				voteHelper.update(vote, newId);
			}

		} catch (Exception e) {
			failureException = e;
			// A parse or cache error is stored and reported with the plain STATUS_FAILURE code
			// rather than STATUS_FAILURE_ACTION_ERROR.
			return STATUS_FAILURE;
		}

		return STATUS_SUCCESS_ACTION_EXECUTED;
	}

}
