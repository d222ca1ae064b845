/*
 * Removes the current user's vote for one person through the removeUserPersonVote API call, then
 * updates the cached votes and the app-wide count of person votes. onInit rejects anonymous users
 * before any request, and isCachedResultValid always returns false. A successful response both
 * removes the cached vote and recounts the remaining ones from the cache.
 */
package com.sytanor.android.api.methods.post;

import android.content.Intent;

import com.sytanor.android.Sytanor;
import com.sytanor.android.api.ApiMethodCall;
import com.sytanor.android.api.ApiMethodCallback;
import com.sytanor.android.api.methods.get.GetUserPersonVotes;
import com.sytanor.android.data.db.UserPersonVote;
import com.sytanor.android.data.flat.UserSession;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;

/**
 * Calls removeUserPersonVote for one person and removes the matching cached vote after the server
 * answers.
 */
public class RemoveUserPersonVote extends ApiMethodCall<Void> {

	private static final String METHOD_NAME = "removeUserPersonVote";
	public final long personId;
	public final long userId;

	/**
	 * Creates new instance to call API method.
	 * 
	 * @param personId
	 *            person whose vote you want to remove
	 * @param errorReceivers
	 *            error receivers which will be notified on failure
	 */
	public RemoveUserPersonVote(long personId, ApiMethodCallback... errorReceivers) {
		super(METHOD_NAME, errorReceivers);
		this.personId = personId;
		// The user id is captured at construction and is used both for the cache helper and in the
		// broadcast.
		this.userId = UserSession.getCurrentUserId();
	}

	@Override
	protected void onInit() throws Exception {
		// Votes exist only for logged users, so an anonymous id fails here instead of sending a
		// request.
		if (UserSession.isAnonymousUser(userId)) {
			throw new IllegalStateException("You can only save votes for logged user.");
		}
	}

	@Override
	protected String createApiSignature() {
		return getMethodName() + " [" + personId + "]";
	}

	@Override
	protected boolean isCachedResultValid() {
		return false;
	}

	@Override
	protected int parseSuccessResponse(String response) {
		try {
			GetUserPersonVotes.UserPersonVotesCacheHelper voteHelper = new GetUserPersonVotes.UserPersonVotesCacheHelper(userId);
			if ("null".equalsIgnoreCase(response)) {
				voteHelper.remove(getWhereArgs());
			} else {
				// A non-null body is a JSON array whose first element is an integer id, for
				// example "[42]" gives 42; a malformed body throws and becomes an action error.
				JSONArray array = new JSONArray(response);
				int newId = array.getInt(0);
				voteHelper.remove(getWhereArgs(), newId);
			}
			// Only votes with a positive rate or a favourite flag are counted, so a vote with rate
			// 0 that is not a favourite adds nothing.
			int count = 0;
			for (UserPersonVote v : voteHelper.getCachedValues()) {
				if (v.rate > 0 || v.favourite)
					count++;
			}
			// update count
			Sytanor.getApp().userPersonVotesCount.set(count);
		} catch (Exception e) {
			// Keeping the exception lets the caller inspect why the cache update failed.
			failureException = e;
			return STATUS_FAILURE_ACTION_ERROR;
		}

		return STATUS_SUCCESS_ACTION_EXECUTED;
	}

	@Override
	protected Intent getBroadcastIntent() {
		Intent intent = prepareBroadcastIntent("com.sytanor.android.action.API_REMOVE_USER_PERSON_VOTE");
		intent.putExtra("com.sytanor.android.extra.PERSON_ID", personId);
		intent.putExtra("com.sytanor.android.extra.USER_ID", userId);
		return intent;
	}

	private Map<String, Object> getWhereArgs() {
		Map<String, Object> vals = new HashMap<String, Object>();
		vals.put("personId", personId);
		vals.put("userId", userId);
		return vals;
	}

}
