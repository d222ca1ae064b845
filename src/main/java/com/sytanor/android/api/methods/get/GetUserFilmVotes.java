/*
 * Requests the film votes of the current user or of another user, sending the cached version so
 * the server can answer "null" when nothing changed. Otherwise the JSON array becomes UserFilmVote
 * entries that the helper commits, and for the user's own votes the stored vote count is then
 * recomputed. When logged out, own votes come only from local data, and asking for another user's
 * votes fails at init.
 */
package com.sytanor.android.api.methods.get;

import android.content.Intent;

import com.sytanor.android.api.ApiMethodCallback;
import com.sytanor.android.api.cache.UpdateableCacheHelper;
import com.sytanor.android.api.methods.CommonGetMethodCall;
import com.sytanor.android.data.db.UserFilmVote;
import com.sytanor.android.data.db.cache.CacheHintUserFilmVote;
import com.sytanor.android.data.flat.UserSession;
import com.sytanor.android.util.DateTimeUtil;
import com.sytanor.android.util.UserDataUtil;

import java.sql.SQLException;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * Gets all film votes of the user.
 */
public class GetUserFilmVotes extends CommonGetMethodCall<UserFilmVote[]> {

	public static final String METHOD_NAME = "getUserFilmVotes";

	/**
	 * The user whose votes are wanted; the one-argument constructor takes the user current when
	 * the call is built.
	 */
	final long userId;

	private boolean requestOwnVotes;

	private UserFilmVotesCacheHelper helper;

	public GetUserFilmVotes(ApiMethodCallback... callback) {
		this(UserSession.getCurrentUserId(), callback);
	}

	public GetUserFilmVotes(long userId, ApiMethodCallback... callback) {
		super(METHOD_NAME, callback);
		this.userId = userId;
	}

	@Override
	protected void onInit() throws Exception {
		// As in GetUserPersonVotes: logged out, only the own (local) votes may be asked for, and
		// they are never requested.
		requestOwnVotes = userId == UserSession.getCurrentUserId();
		// When logged out no helper is made, so the cache counts as valid and nothing is sent; for
		// another user the exception makes ApiService finish the call with a prepare failure.
		if (!UserSession.isLoggedIn()) {
			if (!requestOwnVotes) {
				throw new IllegalStateException("Not logged user cannot ask for other user votes!");
			}
		} else {
			helper = new UserFilmVotesCacheHelper(userId);
		}
	}

	@Override
	protected String createApiSignature() {
		// e.g. "getUserFilmVotes [null,473]" for own votes, "getUserFilmVotes [12,-1]" for user 12.
		return getMethodName() + " [" + (requestOwnVotes ? "null" : userId) + "," + helper.getVersion() + "]";
	}

	@Override
	protected boolean isCachedResultValid() {
		return helper == null || helper.isAllreadyReady();
	}

	@Override
	protected int parseSuccessResponse(String response, int cacheMaxAge, int cacheFlag) {
		// "null": the sent version is current.
		return "null".equalsIgnoreCase(response) ? STATUS_SUCCESS_NO_UPDATE_NEEDED : super.parseSuccessResponse(response, cacheMaxAge, cacheFlag);
	}

	@Override
	protected UserFilmVote[] parseSuccessResponseData(final String response) throws JSONException, InstantiationException,
			IllegalAccessException {
		UserFilmVote[] data = null;
		// A "null" response leaves data null.
		if (!"null".equalsIgnoreCase(response)) {
			// Response: [version,[filmId,rate,comment|null,favorite 0/1,seen "yyyy[-mm[-dd]]"|null,filmType]...]
			// Example: [474,[1920496,8,"Great",1,"2012-05",0],[6281304,6,null,0,null,1]]
			JSONArray responseJson = new JSONArray(response);
			int size = responseJson.length();
			// An empty array "[]" also leaves data null and the version untouched.
			if (size > 0) {
				helper.setVersion(responseJson.getLong(0));
				// Element 0 is the version, so there is one entry fewer than the array length. For
				// [474,[1920496,8,"Great",1,"2012-05",0]] this gives version 474 and one vote:
				// film 1920496, rate 8, comment "Great", favourite, type 0.
				data = new UserFilmVote[size - 1];
				for (int i = 0; i < size - 1; i++) {
					JSONArray jsonEntry = responseJson.getJSONArray(i + 1);
					// The film type comes from index 5 and goes to the constructor together with
					// the film id and user.
					UserFilmVote entry = new UserFilmVote(jsonEntry.getLong(0), userId, jsonEntry.getInt(5));
					entry.rate = jsonEntry.getInt(1);
					entry.comment = jsonEntry.isNull(2) ? null : jsonEntry.getString(2);
					// Only 1 means favourite, and any other number gives false.
					entry.favorite = jsonEntry.getInt(3) == 1;
					// With a null seen date the seen fields are not set here.
					if (!jsonEntry.isNull(4)) {
						Integer[] seen = DateTimeUtil.parseIncompleteDate(jsonEntry.getString(4));
						entry.seenYear = seen[0];
						entry.seenMonth = seen[1];
						entry.seenDay = seen[2];
					}
					data[i] = entry;
				}
			}
		}
		return data;
	}

	@Override
	protected void saveSuccessResponseData(UserFilmVote[] data, int cacheMaxAge, int cacheFlag) throws SQLException,
			InstantiationException, Exception {
		helper.commit(data, cacheMaxAge, cacheFlag);
		// The recount runs only for the user's own votes, after the commit.
		if (requestOwnVotes) {
			// Recounts userFilmVotesCount.
			UserDataUtil.getCurrentUserFilmVotesCount(service.getOrmLiteHelper());
		}
	}

	@Override
	protected Intent getBroadcastIntent() {
		return prepareBroadcastIntent("com.sytanor.android.action.API_GET_USER_FILM_VOTES", userId);
	}

	public static class UserFilmVotesCacheHelper extends
			UpdateableCacheHelper<Long, CacheHintUserFilmVote, UserFilmVote> {

		public UserFilmVotesCacheHelper(long userId) {
			super(userId, CacheHintUserFilmVote.class, UserFilmVote.class);
		}
	}

}
