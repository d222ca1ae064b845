/*
 * Removes channel ids from a user's favorite TV channels. For an anonymous user, onInit edits the
 * local cache at once and sets allreadyReady, and isCachedResultValid then reports the call as
 * done. For a logged-in user, the same cache edit happens in parseSuccessResponse after the server
 * replies. Both paths clear that user's schedule recommendation cache and broadcast the removed
 * ids with the user id.
 */
package com.sytanor.android.api.methods.post;

import android.content.Intent;

import com.sytanor.android.api.ApiMethodCall;
import com.sytanor.android.api.ApiMethodCallback;
import com.sytanor.android.api.methods.get.GetTvScheduleRecommendations;
import com.sytanor.android.api.methods.get.GetUserFavoriteTvChannels;
import com.sytanor.android.data.db.UserFavoriteTvChannels;
import com.sytanor.android.data.flat.UserSession;
import com.sytanor.android.util.LongUtil;

import java.sql.SQLException;
import java.util.HashSet;

public class RemoveUserFavoriteChannels extends ApiMethodCall {

	private final static String METHOD_NAME = "removeUserFavouriteChannels";

	public final HashSet<Long> channelIds;
	public final long userId;
	private boolean allreadyReady;

	public RemoveUserFavoriteChannels(HashSet<Long> channelIds, ApiMethodCallback... callbacks) {
		super(METHOD_NAME, callbacks);
		// The ids reach the base call as its arguments; this class builds no signature of its own.
		setArguments(channelIds);
		this.channelIds = channelIds;

		// The user id is fixed at construction, so a later login or logout does not change whose
		// cache is edited.
		userId = UserSession.getCurrentUserId();
	}

	@Override
	protected void onInit() throws Exception {
		// jezeli user jest niezalogowany
		if (UserSession.isAnonymousUser(userId)) {
			// od razu zaznaczenie tego obiektu jako "sukces"...
			// 1. usuwamy kanaly z cache'u
			GetUserFavoriteTvChannels.UserFavoriteTvChannelsCacheHelper cache = new GetUserFavoriteTvChannels.UserFavoriteTvChannelsCacheHelper(userId);
			UserFavoriteTvChannels entity = (UserFavoriteTvChannels) cache.getOrCreateCacheEntity();
			entity.channelIds.removeAll(channelIds);
			// Only the anonymous path sets the cache version, to -1, before saving; the server
			// path keeps the stored version.
			cache.setVersion(-1L);
			cache.updateCache();
			clearAssociatedCache();
			sendBroadcast();
			// The flag is set last, so an exception in the cache steps leaves onInit before the
			// call is marked done.
			allreadyReady = true;
		}
	}

	@Override
	protected boolean isCachedResultValid() {
		return allreadyReady;
	}

	@Override
	protected int parseSuccessResponse(String jsonString) {
		try {

			// 1. usuwamy kanaly z cache'u
			GetUserFavoriteTvChannels.UserFavoriteTvChannelsCacheHelper cache = new GetUserFavoriteTvChannels.UserFavoriteTvChannelsCacheHelper(userId);
			UserFavoriteTvChannels entity = (UserFavoriteTvChannels) cache.getOrCreateCacheEntity();
			// removeAll skips ids that are not cached, so removing a channel twice is harmless.
			entity.channelIds.removeAll(channelIds);
			cache.updateCache();
			clearAssociatedCache();
			sendBroadcast();

			return STATUS_SUCCESS_ACTION_EXECUTED;

		} catch (Exception e) {
			// Cache or database errors after a successful server reply are reported as an action
			// error.
			failureException = e;
			return STATUS_FAILURE_ACTION_ERROR;
		}
	}

	private void clearAssociatedCache() throws SQLException {
		GetTvScheduleRecommendations.clearCacheByUserId(userId);
	}

	private void sendBroadcast() {
		final Intent i = new Intent("com.sytanor.android.action.USER_FAVORITE_TV_CHANNEL_REMOVE");
		i.putExtra("com.sytanor.android.extra.TV_CHANNEL_IDS", LongUtil.toPrimitiveArray(channelIds));
		i.putExtra("com.sytanor.android.extra.USER_ID", userId);
		// service is the base call's context used to send the broadcast.
		service.sendBroadcast(i);
	}
}
