/*
 * Records a want-to-see entry for the logged-in user. The entry is sent to the API, and on success
 * it is written into the cache kept by GetUserFilmWantToSee's cache helper, after which the user's
 * want-to-see count is recomputed. For an anonymous user, onInit writes the entry into that cache
 * straight away with -1L and sets the flag that makes isCachedResultValid return true. The
 * broadcast intent carries the film, the user, the level and the entry itself.
 */
package com.sytanor.android.api.methods.post;

import android.content.Intent;

import com.sytanor.android.Sytanor;
import com.sytanor.android.api.ApiMethodCall;
import com.sytanor.android.api.ApiMethodCallback;
import com.sytanor.android.api.methods.get.GetUserFilmWantToSee;
import com.sytanor.android.data.db.UserFilmWantToSee;
import com.sytanor.android.data.flat.UserSession;
import com.sytanor.android.util.UserDataUtil;

import org.json.JSONArray;

public class AddUserFilmWantToSee extends ApiMethodCall<Void> {
	
	public static final String
		EXTRA_WTS = "wts";
	public static final String METHOD_NAME = "addUserFilmWantToSee";

	final private UserFilmWantToSee wantToSee;
	/**
	 * Set only in onInit, and only when the entry's owner is anonymous; otherwise it stays false.
	 */
	private boolean allreadyReady;
	
	public AddUserFilmWantToSee(UserFilmWantToSee wantToSee,
			ApiMethodCallback... callbacks) {
		super(METHOD_NAME, callbacks);
		this.wantToSee = wantToSee;
	}
	
	@Override
	protected void onInit() throws Exception {
		// The entry must belong to the current session user; any other userId stops the call
		// before anything is sent or cached.
		if (UserSession.getCurrentUserId() != wantToSee.userId)
			throw new IllegalStateException("You can only save wantToSees of currently logged user.");
		if (UserSession.isAnonymousUser(wantToSee.userId)) {
			allreadyReady = true;
			new GetUserFilmWantToSee.UserFilmWantToSeeCacheHelper(wantToSee.userId).update(wantToSee, -1L);
		}
	}
	
	@Override
	protected String createApiSignature() {
		return getMethodName()+" ["+wantToSee.filmId+", "+wantToSee.level+"]";
	}

	@Override
	protected boolean isCachedResultValid() {
		return allreadyReady;
	}

	@Override
	protected int parseSuccessResponse(String response) {
		try {
			GetUserFilmWantToSee.UserFilmWantToSeeCacheHelper cacheHelper = new GetUserFilmWantToSee.UserFilmWantToSeeCacheHelper(wantToSee.userId);
			// A literal "null" body, in any case, updates the cache without an id. Any other body
			// is read as a JSON array whose first element is taken as a long, so [42] passes 42L.
			if ("null".equalsIgnoreCase(response))
				cacheHelper.update(wantToSee);
			else
				cacheHelper.update(wantToSee, new JSONArray(response).getLong(0));
			UserDataUtil.getCurrentUserFilmWantToSeeCount(Sytanor.getOrmLiteHelper());
			return STATUS_SUCCESS_ACTION_EXECUTED;
		} catch (Exception e) {
			// Any failure, including a malformed body, is kept in failureException and reported as
			// an error status rather than thrown.
			failureException = e;
			return STATUS_FAILURE_ACTION_ERROR;
		}
	}

	@Override
	protected Intent getBroadcastIntent() {
		Intent i = prepareBroadcastIntent("com.sytanor.android.action.API_ADD_USER_FILM_WANT_TO_SEE");
		i.putExtra("com.sytanor.android.extra.FILM_ID", wantToSee.filmId);
		i.putExtra("com.sytanor.android.extra.USER_ID", wantToSee.userId);
		i.putExtra("level", wantToSee.level);
		i.putExtra(EXTRA_WTS, wantToSee);
		return i;
	}

}
