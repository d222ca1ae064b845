/*
 * Requests the want-to-see entries of the current user or another user, sending the cached
 * version. A "null" answer means that version is current. Otherwise each array entry becomes a
 * UserFilmWantToSee that the helper commits, and for the user's own entries the stored count is
 * recomputed. When logged out, own entries come only from local data, and another user's entries
 * are refused at init.
 */
package com.sytanor.android.api.methods.get;

import android.content.Intent;

import com.sytanor.android.api.ApiMethodCallback;
import com.sytanor.android.api.cache.UpdateableCacheHelper;
import com.sytanor.android.api.methods.CommonGetMethodCall;
import com.sytanor.android.data.db.UserFilmWantToSee;
import com.sytanor.android.data.db.cache.CacheHintUserFilmWantToSee;
import com.sytanor.android.data.flat.UserSession;
import com.sytanor.android.util.UserDataUtil;

import java.sql.SQLException;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * Gets all want-to-see entries of the user.
 */
public class GetUserFilmWantToSee extends CommonGetMethodCall<UserFilmWantToSee[]> {

	public static final String METHOD_NAME = "getUserFilmWantToSee";

	/**
	 * The user whose entries are wanted, fixed when the call is built.
	 */
	final long userId;

	private boolean requestOwnEntries;

	private UserFilmWantToSeeCacheHelper helper;

	public GetUserFilmWantToSee(ApiMethodCallback... callback) {
		this(UserSession.getCurrentUserId(), callback);
	}

	public GetUserFilmWantToSee(long userId, ApiMethodCallback... callback) {
		super(METHOD_NAME, callback);
		this.userId = userId;
	}

	@Override
	protected void onInit() throws Exception {
		// As in GetUserPersonVotes: logged out, only the own (local) entries may be asked for, and
		// they are never requested.
		requestOwnEntries = userId == UserSession.getCurrentUserId();
		// When logged out no helper exists, so the cache counts as valid and the call is not sent;
		// asking for another user throws, and the call ends with a prepare failure.
		if (!UserSession.isLoggedIn()) {
			if (!requestOwnEntries) {
				throw new IllegalStateException("Not logged user cannot ask for other user want to see!");
			}
		} else {
			helper = new UserFilmWantToSeeCacheHelper(userId);
		}
	}

	@Override
	protected String createApiSignature() {
		// e.g. "getUserFilmWantToSee [null,88]" for own entries, "getUserFilmWantToSee [12,-1]" for
		// user 12.
		return getMethodName() + " [" + (requestOwnEntries ? "null" : userId) + "," + helper.getVersion() + "]";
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
	protected UserFilmWantToSee[] parseSuccessResponseData(final String response) throws JSONException,
			InstantiationException, IllegalAccessException {
		UserFilmWantToSee[] data = null;
		// A "null" response returns null data.
		if (!"null".equalsIgnoreCase(response)) {
			// Response: [version,[filmId,timestamp|null,level (-1 or 1..5),type]...]
			// Example: [89,[1920496,1336000000000,4,0],[6281304,null,-1,1]]
			JSONArray responseJson = new JSONArray(response);
			int size = responseJson.length();
			// An empty array also returns null and leaves the version as it was.
			if (size > 0) {
				helper.setVersion(responseJson.getLong(0));
				// Element 0 is the version and entry i is read from index i + 1. For
				// [89,[1920496,1336000000000,4,0],[6281304,null,-1,1]] this gives version 89, then
				// film 1920496 with timestamp 1336000000000, level 4 and type 0, then film 6281304
				// with no timestamp, level -1 and type 1.
				data = new UserFilmWantToSee[size - 1];
				for (int i = 0; i < size - 1; i++) {
					JSONArray jsonEntry = responseJson.getJSONArray(i + 1);
					UserFilmWantToSee entry = new UserFilmWantToSee(jsonEntry.getLong(0), userId);
					// A JSON null timestamp is kept as null rather than read as a number.
					entry.timestamp = jsonEntry.isNull(1) ? null : jsonEntry.getLong(1);
					entry.level = jsonEntry.getInt(2);
					entry.type = jsonEntry.getInt(3);
					data[i] = entry;
				}
			}
		}
		return data;
	}

	@Override
	protected void saveSuccessResponseData(UserFilmWantToSee[] data, int cacheMaxAge, int cacheFlag)
			throws SQLException, InstantiationException, Exception {
		helper.commit(data, cacheMaxAge, cacheFlag);
		// Only the user's own entries trigger the recount, which runs after the commit.
		if (requestOwnEntries) {
			// Recounts userWantToSeeCount.
			UserDataUtil.getCurrentUserFilmWantToSeeCount(service.getOrmLiteHelper());
		}
	}

	@Override
	protected Intent getBroadcastIntent() {
		return prepareBroadcastIntent("com.sytanor.android.action.API_GET_USER_FILM_WANT_TO_SEE", userId);
	}

	public static class UserFilmWantToSeeCacheHelper extends
			UpdateableCacheHelper<Long, CacheHintUserFilmWantToSee, UserFilmWantToSee> {

		public UserFilmWantToSeeCacheHelper(long userId) {
			super(userId, CacheHintUserFilmWantToSee.class, UserFilmWantToSee.class);
		}
	}

}
