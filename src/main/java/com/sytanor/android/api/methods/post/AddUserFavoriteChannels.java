/*
 * Adds a set of TV channels to the favourites of the user who was current at construction. For an
 * anonymous user, onInit writes the channels straight into the local favourites cache with version
 * -1, clears that user's cached schedule recommendations and broadcasts the change. It then marks
 * the call ready, so isCachedResultValid skips the server. Otherwise the server is asked, and on
 * success parseSuccessResponse makes the same local update, without setting the version, then
 * clears the cache and broadcasts.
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

public class AddUserFavoriteChannels extends ApiMethodCall<Void> {
	public static final String METHOD_NAME = "addUserFavouriteChannels";

	/**
	 * Set only on the anonymous path in onInit.
	 */
	private boolean allreadyReady;
	public final HashSet<Long> channelIds;
	public final long userId;

	public AddUserFavoriteChannels(HashSet<Long> channelIds, ApiMethodCallback... callbacks) {
		super(METHOD_NAME, callbacks);
		setArguments(channelIds);
		this.channelIds = channelIds;
		// The user is captured here, so a later change of session does not redirect the update.
		userId = UserSession.getCurrentUserId();
	}

	@Override
	protected void onInit() throws Exception {
		if (UserSession.isAnonymousUser(userId)) {
			GetUserFavoriteTvChannels.UserFavoriteTvChannelsCacheHelper helper = new GetUserFavoriteTvChannels.UserFavoriteTvChannelsCacheHelper(
					userId);
			((UserFavoriteTvChannels) helper.getOrCreateCacheEntity()).channelIds.addAll(channelIds);
			helper.setVersion(-1l);
			helper.updateCache();
			// Cached schedule recommendations of this user are cleared after each change to the
			// favourites.
			clearAssociatedCache();
			sendBroadcast();
			allreadyReady = true;
		}
	}

	@Override
	protected boolean isCachedResultValid() {
		return allreadyReady;
	}

	@Override
	protected int parseSuccessResponse(String response) {
		try {
			GetUserFavoriteTvChannels.UserFavoriteTvChannelsCacheHelper helper = new GetUserFavoriteTvChannels.UserFavoriteTvChannelsCacheHelper(
					userId);
			((UserFavoriteTvChannels) helper.getOrCreateCacheEntity()).channelIds.addAll(channelIds);
			helper.updateCache();
			clearAssociatedCache();
			sendBroadcast();
			return STATUS_SUCCESS_ACTION_EXECUTED;
		} catch (Exception ex) {
			// Errors are kept in failureException and reported as a failure status instead of
			// being thrown.
			failureException = ex;
			return STATUS_FAILURE_ACTION_ERROR;
		}
	}

	private void clearAssociatedCache() throws SQLException {
		GetTvScheduleRecommendations.clearCacheByUserId(userId);
	}

	private void sendBroadcast() {
		// The broadcast carries the added channel ids as a long array, along with the user id.
		Intent intent = new Intent("com.sytanor.android.action.USER_FAVORITE_TV_CHANNEL_ADD");
		intent.putExtra("com.sytanor.android.extra.TV_CHANNEL_IDS", LongUtil.toPrimitiveArray(channelIds));
		intent.putExtra("com.sytanor.android.extra.USER_ID", userId);
		service.sendBroadcast(intent);
	}
}
