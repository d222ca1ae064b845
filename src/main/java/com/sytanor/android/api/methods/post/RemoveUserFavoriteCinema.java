/*
 * Removes one cinema from a user's favorite cinemas. For an anonymous user, onInit edits the
 * cached list right away and sets allreadyReady, which isCachedResultValid returns. For a
 * logged-in user, the request carries the cinema id, and the cache is edited only after the server
 * reply. Neither path sends its own broadcast; getBroadcastIntent supplies the cinema id and user
 * id to the base call.
 */
package com.sytanor.android.api.methods.post;

import android.content.Intent;

import com.sytanor.android.api.ApiMethodCall;
import com.sytanor.android.api.ApiMethodCallback;
import com.sytanor.android.api.methods.get.GetUserFavoriteCinemas;
import com.sytanor.android.data.db.UserFavoriteCinemas;
import com.sytanor.android.data.flat.UserSession;

public class RemoveUserFavoriteCinema extends ApiMethodCall {

	private static final String METHOD_NAME = "removeUserFavouriteCinema";

	public final long userId;
	public final long cinemaId;
	private boolean allreadyReady;

	public RemoveUserFavoriteCinema(long cinemaId, ApiMethodCallback callback) {
		super(METHOD_NAME, callback);
		this.cinemaId = cinemaId;
		// The user id is captured once here and used by both the anonymous and the server path.
		userId = UserSession.getCurrentUserId();
	}

	@Override
	protected void onInit() throws Exception {
		// jezeli user jest niezalogowany
		if (UserSession.isAnonymousUser(userId)) {
			// od razu zaznaczenie tego obiektu jako "sukces"...
			// usuwamy dane z cache
			GetUserFavoriteCinemas.UserFavoriteCinemasCacheHelper cache = new GetUserFavoriteCinemas.UserFavoriteCinemasCacheHelper(userId, service);
			UserFavoriteCinemas entity = (UserFavoriteCinemas) cache.getOrCreateCacheEntity();
			entity.cinemaIds.remove(cinemaId);
			// Only the anonymous path sets the cache version, to -1; the server path keeps the
			// stored version.
			cache.setVersion(-1L);
			cache.updateCache();
			allreadyReady = true;
		}
	}

	@Override
	protected String createApiSignature() {
		// For example, cinema 7 gives: removeUserFavouriteCinema [7].
		return getMethodName() + " [" + cinemaId + "]";
	}

	@Override
	protected boolean isCachedResultValid() {
		return allreadyReady;
	}

	@Override
	protected int parseSuccessResponse(String jsonString) {
		try {
			// usuwamy dane z cache
			GetUserFavoriteCinemas.UserFavoriteCinemasCacheHelper cache = new GetUserFavoriteCinemas.UserFavoriteCinemasCacheHelper(userId, service);
			UserFavoriteCinemas entity = (UserFavoriteCinemas) cache.getOrCreateCacheEntity();
			entity.cinemaIds.remove(cinemaId);
			cache.updateCache();

			return STATUS_SUCCESS_ACTION_EXECUTED;

		} catch (Exception e) {
			// A cache failure after the server reply becomes an action error.
			failureException = e;
			return STATUS_FAILURE_ACTION_ERROR;
		}
	}

	@Override
	protected Intent getBroadcastIntent() {
		return prepareBroadcastIntent("com.sytanor.android.action.API_REMOVE_USER_FAVORITE_CINEMA", cinemaId, userId);
	}
}
