/*
 * Downloads the current user's friend list and caches it through a two-table helper (a hint row
 * plus friend rows), with a broadcast intent for listeners. An anonymous user gets no helper, so
 * the cached result is treated as valid. Otherwise the cache is used only when it is ready and the
 * call was not forced. A "null" body returns a no-update status before data parsing runs. Each
 * data parse also writes the number of parsed friends into an app-wide counter.
 */
package com.sytanor.android.api.methods.get;

import android.content.Intent;

import com.sytanor.android.Sytanor;
import com.sytanor.android.api.ApiMethodCallback;
import com.sytanor.android.api.cache.CacheHelperTwoTables;
import com.sytanor.android.api.methods.CommonGetMethodCall;
import com.sytanor.android.data.db.UserFriendInfo;
import com.sytanor.android.data.db.cache.CacheHintUserFriendsInfo;
import com.sytanor.android.data.flat.UserSession;

import org.json.JSONArray;

public class GetUserFriends extends CommonGetMethodCall<UserFriendInfo[]> {

	public static final String METHOD_NAME = "getUserFriends";

	UserFriendsInfoCacheHelper helper;

	private final long userId;

	/**
	 * When true, a ready cache is ignored and the list is fetched anyway.
	 */
	boolean force = false;

	public GetUserFriends(boolean isForced, ApiMethodCallback... callback) {

		super( METHOD_NAME, callback );

		// The user is fixed at construction and reused for the helper, each row and the broadcast.
		userId = UserSession.getCurrentUserId();

		this.force = isForced;

	}

	@Override
	protected void onInit() throws Exception {
		if (! UserSession.isAnonymousUser( userId ))
			helper = new UserFriendsInfoCacheHelper( userId );
	}

	@Override
	protected boolean isCachedResultValid() {
		return helper == null || (helper.isAllreadyReady() && ! force);
	}

	@Override
	protected int parseSuccessResponse(String resultStr, int cacheMinutes, int cacheFlags) {

		if ("null".equalsIgnoreCase( resultStr )) {
			// a "null" response is reported with its own status code
			return STATUS_SUCCESS_NO_UPDATE_NEEDED;
		} else {
			// let the superclass parse the result
			return super.parseSuccessResponse( resultStr, cacheMinutes, cacheFlags );
		}

	}

	@Override
	protected UserFriendInfo[] parseSuccessResponseData(String response) throws Exception {

		UserFriendInfo[] resultArray = null;
		JSONArray array = new JSONArray( response );
		UserFriendInfo info;
		JSONArray jsonEntry;
		int len = array.length();
		int validsLen = 0;
		if (len > 0) {
			resultArray = new UserFriendInfo[len];
			for (int i = 0; i < len; i++) {
				// An entry that is not an array is skipped. It leaves a null slot in the result
				// and is not counted, so for three entries with the middle one a number, the array
				// has length 3 and the count is 2.
				jsonEntry = array.optJSONArray( i );
				if (jsonEntry == null) continue;
				info = new UserFriendInfo();
				info.friendNick = jsonEntry.isNull( 0 ) ? null : jsonEntry.getString( 0 );
				info.imagePath = jsonEntry.isNull( 1 ) ? null : jsonEntry.getString( 1 );
				info.similarity = jsonEntry.isNull( 2 ) ? null : Integer.valueOf( jsonEntry.getInt( 2 ) );
				info.friendFirstAndLastName = jsonEntry.isNull( 3 ) ? null : jsonEntry.getString( 3 );
				// Index 4, the friend user id, is read with getLong, which throws if it is missing
				// or not numeric.
				info.friendUserId = jsonEntry.getLong( 4 );
				info.userId = userId;
				info.facebookUserId = jsonEntry.isNull( 5 ) ? null : Long.valueOf( jsonEntry.getLong( 5 ) );
				info.sex = jsonEntry.isNull( 6 ) ? null : Character.valueOf( jsonEntry.getString( 6 ).charAt( 0 ) );
				// A null follow flag becomes false, and any positive value becomes true.
				info.follow = jsonEntry.isNull( 7 ) ? false : jsonEntry.getInt( 7 ) > 0;
				resultArray[i] = info;
				validsLen++;
			}
		}

		// The shared friend count is updated on every parse. An empty array sets it to zero and
		// returns null.
		Sytanor.getApp().userFriendsCount.set( validsLen );

		return resultArray;
	}

	@Override
	protected void saveSuccessResponseData(UserFriendInfo[] values, int cacheMinutes, int cacheFlags)
			throws Exception {
		helper.commit( values, cacheMinutes, cacheFlags );
	}

	@Override
	protected Intent getBroadcastIntent() {
		// The broadcast carries the current user id along with the action string.
		return prepareBroadcastIntent( "com.sytanor.android.action.API_GET_USER_FRIENDS", userId );
	}

	/**
	 * Keyed by the current user id alone.
	 */
	static class UserFriendsInfoCacheHelper extends CacheHelperTwoTables<Long, CacheHintUserFriendsInfo, UserFriendInfo> {

		UserFriendsInfoCacheHelper(long userId) {
			super(userId, CacheHintUserFriendsInfo.class, UserFriendInfo.class);
		}
	}

}
