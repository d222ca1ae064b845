/*
 * Removes the current user's vote for a film. For an anonymous user, onInit deletes the cached
 * vote with -1 as the extra argument and marks the call done, so no request is needed. For a
 * logged-in user, parseSuccessResponse deletes the cached vote after the reply, then recounts the
 * remaining rated films into the app-wide counter. The broadcast carries the film id and user id.
 */
package com.sytanor.android.api.methods.post;

import android.content.Intent;

import com.sytanor.android.Sytanor;
import com.sytanor.android.api.ApiMethodCall;
import com.sytanor.android.api.ApiMethodCallback;
import com.sytanor.android.api.methods.get.GetUserFilmVotes;
import com.sytanor.android.data.db.UserFilmVote;
import com.sytanor.android.data.flat.UserSession;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;

public class RemoveUserFilmVote extends ApiMethodCall{

	private static final String METHOD_NAME = "removeUserFilmVote";

	public final long filmId;
	public final long userId;
	private boolean allreadyRready;

	public RemoveUserFilmVote(long filmId, ApiMethodCallback... callbacks) {
		super(METHOD_NAME, callbacks);
		this.filmId = filmId;
		userId = UserSession.getCurrentUserId();
	}

	@Override
	protected void onInit() throws Exception {
		if(UserSession.isAnonymousUser(userId)) {
			allreadyRready = true;
			GetUserFilmVotes.UserFilmVotesCacheHelper cache = new GetUserFilmVotes.UserFilmVotesCacheHelper(userId);
			// The film and user ids from getWhereArgs select which cached vote to delete.
			cache.remove(getWhereArgs(), -1L);
		}
	}

	@Override
	protected String createApiSignature() {
		return getMethodName() + " [" + filmId + "]";
	}

	@Override
	protected boolean isCachedResultValid() {
		return allreadyRready;
	}

	@Override
	protected int parseSuccessResponse(String jsonString) {
		try {
			GetUserFilmVotes.UserFilmVotesCacheHelper cache = new GetUserFilmVotes.UserFilmVotesCacheHelper(userId);
			// A literal "null" body deletes with no extra value; otherwise the first number of the
			// returned array is passed along with the deletion.
			if("null".equalsIgnoreCase(jsonString)) {
				cache.remove(getWhereArgs());

			} else {
				JSONArray votesDistribution = new JSONArray(jsonString);
				cache.remove(getWhereArgs(), votesDistribution.getInt(0));
			}
			
			// Only votes with a rate above zero are counted; for example, cached rates 5, 0 and 8
			// give 2.
			int votesCount = 0;
			for(UserFilmVote userVote : cache.getCachedValues()) {
				if(userVote.rate > 0) {
					++votesCount;
				}
			}
			
			// The global counter is set to the rated films that remain.
			Sytanor.getApp().userFilmVotesCount.set(votesCount);
			
			return STATUS_SUCCESS_ACTION_EXECUTED;
		} catch (Exception e) {
			// Any failure, including bad JSON or a cache error, is kept and reported as an action
			// error.
			failureException = e;
			return STATUS_FAILURE_ACTION_ERROR;
		}
	}

	@Override
	protected Intent getBroadcastIntent() {
		final Intent i = prepareBroadcastIntent("com.sytanor.android.action.API_REMOVE_USER_FILM_VOTE");
		// The extra category plus the film and user ids let receivers match this result to the
		// film they show.
		i.addCategory("com.sytanor.android.category.API_METHOD_RETURN");
		i.putExtra("com.sytanor.android.extra.FILM_ID", filmId);
		i.putExtra("com.sytanor.android.extra.USER_ID", userId);
		return i;
	}

	/**
	 * A fresh map on each call, holding filmId and userId keys, serves as the deletion filter in
	 * both paths.
	 */
	private Map<String, Object> getWhereArgs() {
		final Map<String, Object> args = new HashMap<String, Object>();
		args.put("filmId", filmId);
		args.put("userId", userId);
		return args;
	}
}
