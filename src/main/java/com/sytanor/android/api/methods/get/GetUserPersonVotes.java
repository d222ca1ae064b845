/*
 * Fetches one user's person votes and stores them through a versioned cache helper keyed by that
 * user id. onInit must run first: it decides whether the request is for the caller's own votes and
 * creates the helper only for a logged-in session. The helper then decides cache validity and
 * supplies the version sent in the signature. Parsing reads the server's version number and vote
 * rows, and saving hands the parsed array to the helper in one commit.
 */
package com.sytanor.android.api.methods.get;

import android.content.Intent;

import com.sytanor.android.api.ApiMethodCallback;
import com.sytanor.android.api.cache.UpdateableCacheHelper;
import com.sytanor.android.api.methods.CommonGetMethodCall;
import com.sytanor.android.data.db.UserPersonVote;
import com.sytanor.android.data.db.cache.CacheHintUserPersonVote;
import com.sytanor.android.data.flat.UserSession;

import java.sql.SQLException;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * Gets all person votes of the user.
 */
public class GetUserPersonVotes extends CommonGetMethodCall<UserPersonVote[]> {

	public static final String METHOD_NAME = "getUserPersonVotes";

	final long userId;

	private boolean requestOwnVotes;

	private UserPersonVotesCacheHelper helper;

	public GetUserPersonVotes(ApiMethodCallback... callback) {
		this(UserSession.getCurrentUserId(), callback);
	}

	public GetUserPersonVotes(long userId, ApiMethodCallback... callback) {
		super(METHOD_NAME, callback);
		this.userId = userId;
	}

	@Override
	protected void onInit() throws Exception {
		// Computed before the login check so the guest case can be told apart from a request for
		// someone else's votes.
		requestOwnVotes = userId == UserSession.getCurrentUserId();
		if (!UserSession.isLoggedIn()) {
			if (!requestOwnVotes) {
				throw new IllegalStateException("Not logged user cannot ask for other user votes!");
			}
		} else {
			// Without a login the helper stays null, which isCachedResultValid treats as a valid
			// cache.
			helper = new UserPersonVotesCacheHelper(userId);
		}
	}

	@Override
	protected String createApiSignature() {
		// Own votes are sent with the literal "null" in place of the id, followed by the helper's
		// current version.
		return getMethodName() + " [" + (requestOwnVotes ? "null" : userId) + "," + helper.getVersion() + "]";
	}

	@Override
	protected boolean isCachedResultValid() {
		return helper == null || helper.isAllreadyReady();
	}

	@Override
	protected int parseSuccessResponse(String response, int cacheMaxAge, int cacheFlag) {
		// A bare "null" body is reported as no update needed and skips parsing and saving in the
		// superclass.
		return "null".equalsIgnoreCase(response) ? STATUS_SUCCESS_NO_UPDATE_NEEDED : super.parseSuccessResponse(response, cacheMaxAge, cacheFlag);
	}

	@Override
	protected UserPersonVote[] parseSuccessResponseData(final String response) throws JSONException, InstantiationException,
			IllegalAccessException {
		UserPersonVote[] data = null;
		if (!"null".equalsIgnoreCase(response)) {
			// Example response:
			// [473,[1920496,null,-1],[6281304,null,6],[3109519,null,-1]]
			JSONArray responseJson = new JSONArray(response);
			int size = responseJson.length();
			if (size > 0) {
				helper.setVersion(responseJson.getLong(0));
				// The first element is the version, so the array is one shorter: the sample
				// response gives version 473 and three votes. An empty JSON array leaves data
				// null, and one holding only a version gives an empty array.
				data = new UserPersonVote[size - 1];
				if (size > 1) {
					for (int i = 0; i < size - 1; i++) {
						JSONArray jsonEntry = responseJson.getJSONArray(i + 1);
						UserPersonVote entry = new UserPersonVote();
						// mandatory:
						entry.userId = userId;
						entry.personId = jsonEntry.getLong(0);
						entry.timestamp = jsonEntry.isNull(1) ? null : jsonEntry.getLong(1);
						entry.rate = jsonEntry.getInt(2);
						// The sample rows have no fourth element, so favourite falls back to false
						// there.
						entry.favourite = jsonEntry.optInt(3, 0) == 1;
						data[i] = entry;
					}
				}
			}
		}
		return data;
	}

	@Override
	protected void saveSuccessResponseData(UserPersonVote[] data, int cacheMaxAge, int cacheFlag) throws SQLException,
			InstantiationException, Exception {
		helper.commit(data, cacheMaxAge, cacheFlag);
	}

	@Override
	protected Intent getBroadcastIntent() {
		return prepareBroadcastIntent("com.sytanor.android.action.API_GET_USER_PERSON_VOTES", userId);
	}

	/**
	 * Binds the user id to the CacheHintUserPersonVote hint table and the UserPersonVote value
	 * table.
	 */
	public static class UserPersonVotesCacheHelper extends
			UpdateableCacheHelper<Long, CacheHintUserPersonVote, UserPersonVote> {

		public UserPersonVotesCacheHelper(long userId) {
			super(userId, CacheHintUserPersonVote.class, UserPersonVote.class);
		}
	}

}
