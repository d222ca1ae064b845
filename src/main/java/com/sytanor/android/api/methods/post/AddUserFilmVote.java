/*
 * Saves one or more film votes of the current user. onInit rejects votes of any other user and
 * writes anonymous votes straight into the local vote cache, which makes isCachedResultValid skip
 * the server. For a logged-in user it records each film's previously stored vote in oldVotes, at
 * the same index. After a server reply, parseSuccessResponse updates the vote cache and clears the
 * want-to-see level of films rated for the first time. It also bumps the app-wide vote count, and
 * getBroadcastIntent announces the film ids and votes.
 */
package com.sytanor.android.api.methods.post;

import android.content.Intent;
import android.util.Log;

import com.sytanor.android.Sytanor;
import com.sytanor.android.api.ApiMethodCall;
import com.sytanor.android.api.ApiMethodCallback;
import com.sytanor.android.api.methods.get.GetUserFilmVotes;
import com.sytanor.android.api.methods.get.GetUserFilmWantToSee;
import com.sytanor.android.data.db.UserFilmVote;
import com.sytanor.android.data.db.UserFilmWantToSee;
import com.sytanor.android.data.flat.UserSession;
import com.sytanor.android.util.UserDataUtil;

import java.sql.SQLException;
import java.util.Collection;

import org.json.JSONArray;

public class AddUserFilmVote extends ApiMethodCall<Void> {
	private static final String METHOD_NAME = "addUserFilmVote";
	
	private final UserFilmVote[] votes;
	/**
	 * oldVotes is parallel to votes; an entry stays null when the user is not logged in or no vote
	 * was stored.
	 */
	private final UserFilmVote[] oldVotes;
	final long userId;
	
	private boolean allreadyRready;

	public AddUserFilmVote(UserFilmVote vote, ApiMethodCallback ...callbacks) {
		this(new UserFilmVote[] {vote}, callbacks);
	}
	
	public AddUserFilmVote(Collection<UserFilmVote> votes, ApiMethodCallback ...callbacks) {
		// The array is sized from the collection at this moment.
		this(votes.toArray(new UserFilmVote[votes.size()]), callbacks);
	}	

	public AddUserFilmVote(UserFilmVote[] votes, ApiMethodCallback ...callbacks) {
		super(METHOD_NAME, callbacks);
		this.votes = votes;
		this.oldVotes = new UserFilmVote[votes.length];
		this.userId = UserSession.getCurrentUserId();	
	}

	@Override
	protected void onInit() throws Exception {
		for (int i = 0; i < votes.length; i++) {
			UserFilmVote vote = votes[i];
			// A mismatch aborts onInit, after the votes before it have already been handled.
			if(userId != vote.userId) {
				throw new IllegalStateException("You can only save votes of currently logged user.");			
			}
			if( UserSession.isAnonymousUser(vote.userId) ) {
				allreadyRready = true;
				(new GetUserFilmVotes.UserFilmVotesCacheHelper(vote.userId)).update(vote, -1l);
			} 
			if(UserSession.isLoggedIn()) {
				oldVotes[i] = UserDataUtil.getUserFilmVote(vote.filmId, vote.userId);
			}			
		}
	}

	@Override
	protected String createApiSignature() {
		StringBuilder sb = new StringBuilder();
		sb.append(getMethodName());
		sb.append(" [");
		int i = 0;
		for (UserFilmVote vote : votes) {
			String comment = "";
			if(vote.comment != null) {
				String commentStr = vote.comment.trim();
				int workingLen = commentStr.length();
				// Comments are trimmed, cut to 160 characters, quoted, and have backslashes and
				// inner quotes escaped as \\ and \". A null comment leaves its slot empty, as in
				// [12,rate,,0].
				int maxLen = UserFilmVote.MAX_COMMENT_LENGTH;
				int len = workingLen > maxLen ? maxLen : workingLen;
				 comment = '\"' + vote.comment.trim().substring(0, len).replaceAll("\\\\", "\\\\\\\\").replaceAll("\"", "\\\\\"") + '\"';
			}
			
			// Each vote becomes [filmId,rate,comment,1 or 0 for favorite], joined by commas inside
			// one outer bracket, so two votes give the method name followed by " [[...],[...]]".
			sb.append((i++ > 0 ? ",[" : "[") + vote.filmId + "," + 
				vote.rate + "," + comment + "," + (vote.favorite ? 1 : 0) + "]");
		}
		sb.append("]");
		return sb.toString();
	}

	
	@Override
	protected boolean isCachedResultValid() {
		return allreadyRready;
	}



	@Override
	protected int parseSuccessResponse(String response) {
		for (int i = 0; i < votes.length; i++) {
			UserFilmVote vote = votes[i], oldVote = oldVotes[i];
			try {
				UserFilmWantToSee wantToSeeEntry = null;
				try {
					wantToSeeEntry = UserDataUtil.getUserFilmWantToSee(service.getOrmLiteHelper(), vote.filmId, vote.userId);
				} catch (SQLException ex) {
					Log.w("AddUserFilmVote", "Obtaining WantToSee from cache failed", ex);
				}
				GetUserFilmVotes.UserFilmVotesCacheHelper voteHelper = new GetUserFilmVotes.UserFilmVotesCacheHelper(vote.userId);
				
				long[] limits = null;
				// A "null" body gives no extra values; otherwise the first array element goes to
				// the vote cache update and the second to the want-to-see update.
				if ("null".equalsIgnoreCase(response)) {
					limits = null;
				} else {
					JSONArray res = new JSONArray(response);
					limits = new long[] { res.getLong(0), res.getLong(1) };
				}
				if( limits == null ) {
					voteHelper.update(vote);
				} else {
					voteHelper.update(vote, limits[0]);
				}
				
				// A film counts as newly rated when it had no old vote or an old rate below 1; for
				// example, an old rate of 0 with a want-to-see level of 2 resets the level to 0.
				if((oldVote == null || oldVote.rate < 1) && wantToSeeEntry != null && wantToSeeEntry.level > 0) {
					GetUserFilmWantToSee.UserFilmWantToSeeCacheHelper helper = new GetUserFilmWantToSee.UserFilmWantToSeeCacheHelper(vote.userId);
					wantToSeeEntry.level = 0;	
					if( limits == null ) {
						helper.update(wantToSeeEntry);		
					}
					else {
						helper.update(wantToSeeEntry, limits[1]);
					}
				}	
				
				// Incremented once for each film rated for the first time; a changed rating keeps the count.
				if (oldVote == null || oldVote.rate < 1) {
					Sytanor.getApp().userFilmVotesCount.incrementAndGet();
				}
			}
			catch(Exception ex) {
				failureException = ex;
			}
			// The first failure stops the loop: votes already cached stay cached, and later ones
			// are not cached.
			if (failureException != null) {
				break;
			}
		}
		
		return failureException != null ? STATUS_FAILURE_ACTION_ERROR : STATUS_SUCCESS_ACTION_EXECUTED;
	}	
	
	@Override
	protected Intent getBroadcastIntent() {
		Intent broadcastIntent = prepareBroadcastIntent("com.sytanor.android.action.API_ADD_USER_FILM_VOTE");
		broadcastIntent.addCategory("com.sytanor.android.category.API_METHOD_RETURN");
		broadcastIntent.putExtra("com.sytanor.android.extra.USER_ID", userId);
		// The film ids array is parallel to the votes array sent alongside it.
		long[] filmIds = new long[votes.length];
		for(int i = 0; i < votes.length; i++) filmIds[i] = votes[i].filmId;
		broadcastIntent.putExtra("com.sytanor.android.extra.FILM_IDS_ARRAY", filmIds);
		broadcastIntent.putExtra("com.sytanor.android.extra.FILM_VOTES_ARRAY", votes);
		return broadcastIntent;
	}		
}
