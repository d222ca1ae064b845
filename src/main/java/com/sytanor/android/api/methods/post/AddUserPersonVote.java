/*
 * Saves a logged-in user's vote on a person. The rate and favourite mark are sent to the API. On
 * success the vote is stamped with the current time and merged into the GetUserPersonVotes cache,
 * and the app-wide count of rated or favourite votes is rebuilt from that cache. The user id is
 * captured at construction, so onInit rejects a vote whose owner differs from the user who was
 * current then, and it also rejects anonymous users.
 */
package com.sytanor.android.api.methods.post;

import android.content.Intent;

import com.sytanor.android.Sytanor;
import com.sytanor.android.api.ApiMethodCall;
import com.sytanor.android.api.ApiMethodCallback;
import com.sytanor.android.api.methods.get.GetUserPersonVotes;
import com.sytanor.android.data.db.UserPersonVote;
import com.sytanor.android.data.flat.UserSession;

import java.util.Calendar;

import org.json.JSONArray;

public class AddUserPersonVote extends ApiMethodCall<Void> {

	private static final String METHOD_NAME = "addUserPersonVote";

	final private UserPersonVote vote;
    /**
     * Session user at construction time; it is also the user id sent in the broadcast.
     */
    private final long userId;
	
	public AddUserPersonVote(UserPersonVote vote,
			ApiMethodCallback... callbacks) {
		super(METHOD_NAME, callbacks);
		this.vote = vote;
        this.userId = UserSession.getCurrentUserId();
	}
	
	@Override
	protected void onInit() throws Exception {
		if (userId != vote.userId)
			throw new IllegalStateException("You can only save votes of currently logged user.");
		if (UserSession.isAnonymousUser(vote.userId))
			throw new IllegalStateException("You can only save votes for logged user.");
	}
	
	@Override
	protected String createApiSignature() {
		StringBuilder sb = new StringBuilder();
		sb.append(getMethodName());
		sb.append(" [");
		sb.append(vote.personId);
		sb.append(",");
		// A rate of zero or less is sent as null. For example, person 5 with rate 0 and favourite
		// set gives addUserPersonVote [5,null,1].
		sb.append(vote.rate > 0 ? vote.rate : "null");
		sb.append(",");
		sb.append(vote.favourite ? 1 : 0);
		sb.append("]");
		return sb.toString();
	}

	@Override
	protected boolean isCachedResultValid() {
		return false;
	}

	@Override
	protected int parseSuccessResponse(String response) {
		// Stamped before the cache update, so the stored vote carries the time the response was
		// handled.
		vote.timestamp = Calendar.getInstance().getTimeInMillis();
		try {
			GetUserPersonVotes.UserPersonVotesCacheHelper voteHelper = new GetUserPersonVotes.UserPersonVotesCacheHelper(vote.userId);
			// A "null" body updates the cache without an id; otherwise the first element of the
			// JSON array is read as an int.
			if ("null".equalsIgnoreCase(response))
				voteHelper.update(vote);
			else
				voteHelper.update(vote, new JSONArray(response).getInt(0));
			
			// count votes that carry a rate or a favourite mark
			int c = 0;
			for (UserPersonVote v : voteHelper.getCachedValues()) {
				if (v.rate > 0 || v.favourite) c++;
			}
			
			// The count is taken over the whole cached set, so it includes votes other than the
			// one just saved.
			Sytanor.getApp().userPersonVotesCount.set(c);
		} catch (Exception e) {
			failureException = e;
		}
		// The result depends only on failureException, which the catch above fills; an exception
		// inside the try never escapes this method.
		return failureException == null ?	104
				:									240;
	}

	@Override
	protected Intent getBroadcastIntent() {
		Intent intent = prepareBroadcastIntent("com.sytanor.android.action.API_ADD_USER_PERSON_VOTE");
		intent.putExtra("com.sytanor.android.extra.USER_ID", userId);
		intent.putExtra("com.sytanor.android.extra.PERSON_ID", vote.personId);
		return intent;
	}

}
