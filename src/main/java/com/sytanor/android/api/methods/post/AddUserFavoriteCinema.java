/*
 * Adds one cinema to the favourites of the user who was current at construction. For an anonymous
 * user, onInit adds it to the local favourites cache with version -1 and marks the call ready, so
 * the server is skipped. Otherwise, after a successful server reply, parseSuccessResponse adds it
 * to the same cache without setting the version. The broadcast intent carries the cinema id and
 * user id.
 */
package com.sytanor.android.api.methods.post;

import android.content.Intent;

import com.sytanor.android.api.ApiMethodCall;
import com.sytanor.android.api.ApiMethodCallback;
import com.sytanor.android.api.methods.get.GetUserFavoriteCinemas;
import com.sytanor.android.data.db.UserFavoriteCinemas;
import com.sytanor.android.data.flat.UserSession;

public class AddUserFavoriteCinema extends ApiMethodCall<Void>{

	private static final String METHOD_NAME = "addUserFavouriteCinema";
	
	final long cinemaId;
	final long userId;

	/**
	 * Set only on the anonymous path in onInit.
	 */
	private boolean allreadyReady;

	public AddUserFavoriteCinema(long cinemaId, ApiMethodCallback ...callbacks) {
		super(METHOD_NAME, callbacks);
		this.cinemaId = cinemaId;
		this.userId = UserSession.getCurrentUserId();
	}

	@Override
	protected void onInit() throws Exception {
		if( UserSession.isAnonymousUser(userId) ) {
			GetUserFavoriteCinemas.UserFavoriteCinemasCacheHelper helper = new GetUserFavoriteCinemas.UserFavoriteCinemasCacheHelper(userId, service);
			((UserFavoriteCinemas) helper.getOrCreateCacheEntity()).cinemaIds.add(cinemaId);
			helper.setVersion(-1l);
			helper.updateCache();
			allreadyReady = true;
		}
	}

	@Override
	protected String createApiSignature() {
		// For example, cinema 9 gives the method name followed by " [9]".
		return getMethodName() + " [" + cinemaId + "]";
	}

	@Override
	protected boolean isCachedResultValid() {
		return allreadyReady;
	}

	@Override
	protected int parseSuccessResponse(String response) {
		try {
			GetUserFavoriteCinemas.UserFavoriteCinemasCacheHelper helper = new GetUserFavoriteCinemas.UserFavoriteCinemasCacheHelper(userId, service);
			((UserFavoriteCinemas) helper.getOrCreateCacheEntity()).cinemaIds.add(cinemaId);
			helper.updateCache();
			return STATUS_SUCCESS_ACTION_EXECUTED;
		}
		catch(Exception ex) {
			// Errors are kept in failureException and reported as a failure status instead of
			// being thrown.
			failureException = ex;
			return STATUS_FAILURE_ACTION_ERROR;
		}
	}
	
	@Override
	protected Intent getBroadcastIntent() {
		return prepareBroadcastIntent("com.sytanor.android.action.API_ADD_USER_FAVORITE_CINEMA", cinemaId, userId);
	}
}
