/*
 * Removes one film from the current user's want-to-see list through the removeUserFilmWantToSee
 * API call and keeps the local want-to-see cache in step. For an anonymous user, onInit deletes
 * the cached entry at once and sets the flag that isCachedResultValid returns. For other users the
 * entry is deleted in parseSuccessResponse once the server answers, and the user's want-to-see
 * count is then recomputed from the database.
 */
package com.sytanor.android.api.methods.post;

import android.content.Intent;

import com.sytanor.android.Sytanor;
import com.sytanor.android.api.ApiMethodCall;
import com.sytanor.android.api.ApiMethodCallback;
import com.sytanor.android.api.methods.get.GetUserFilmWantToSee;
import com.sytanor.android.data.flat.UserSession;
import com.sytanor.android.util.UserDataUtil;

import java.util.HashMap;
import java.util.Map;

/**
 * <p>Removes film from user's want to see list.</p>
 */
public class RemoveUserFilmWantToSee extends ApiMethodCall<Void> {

	private static final String METHOD_NAME = "removeUserFilmWantToSee";
	public final long filmId;
	public final long userId;

	/** set when the removal was already done locally for an anonymous user */
	private boolean allreadyRready;

	/**
	 * Creates new instance to call API method.
	 * 
	 * @param filmId
	 *            film to remove from the want to see list
	 * @param callback
	 *            callback which will be notified about the result
	 */
	public RemoveUserFilmWantToSee(long filmId, ApiMethodCallback callback) {
		super(METHOD_NAME, callback);
		this.filmId = filmId;
		// The user id is read once here, so a session change after construction does not alter
		// which user's entry this call removes.
		this.userId = UserSession.getCurrentUserId();
	}

	@Override
	protected void onInit() throws Exception {
		if (UserSession.isAnonymousUser(userId)) {
			this.allreadyRready = true;
			// The entry is matched by the film and user ids from getWhereArgs.
			new GetUserFilmWantToSee.UserFilmWantToSeeCacheHelper(userId).remove(getWhereArgs(), -1L);
		}
	}

	@Override
	protected String createApiSignature() {
		return getMethodName() + "[" + filmId + "]";
	}

	@Override
	protected boolean isCachedResultValid() {
		return allreadyRready;
	}

	@Override
	protected int parseSuccessResponse(String response) {
		try {
			GetUserFilmWantToSee.UserFilmWantToSeeCacheHelper wantHelper = new GetUserFilmWantToSee.UserFilmWantToSeeCacheHelper(userId);
			// A literal "null" body removes the entry without an id; any other body must parse as
			// a long, or parseLong throws and the catch below reports an action error.
			if ("null".equalsIgnoreCase(response)) {
				wantHelper.remove(getWhereArgs());
			} else {
				wantHelper.remove(getWhereArgs(), Long.parseLong(response));
			}
			// Recomputes the count after the removal; the returned value is not used here.
			UserDataUtil.getCurrentUserFilmWantToSeeCount(Sytanor.getOrmLiteHelper());
		} catch (Exception e) {
			failureException = e;
			return STATUS_FAILURE_ACTION_ERROR;
		}

		return STATUS_SUCCESS_ACTION_EXECUTED;
	}

	@Override
	protected Intent getBroadcastIntent() {
		Intent intent = prepareBroadcastIntent("com.sytanor.android.action.API_REMOVE_USER_FILM_WANT_TO_SEE");
		intent.putExtra("com.sytanor.android.extra.FILM_ID", filmId);
		intent.putExtra("com.sytanor.android.extra.USER_ID", userId);
		return intent;
	}

	/**
	 * The map keys are the field names that the cache helper matches on, so the pair filmId and
	 * userId selects a single list entry.
	 */
	private Map<String, Object> getWhereArgs() {
		Map<String, Object> vals = new HashMap<String, Object>();
		vals.put("filmId", filmId);
		vals.put("userId", userId);
		return vals;
	}

}
