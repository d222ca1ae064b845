/*
 * Filters the current user's friends by the query on a background thread through UserDataUtil,
 * turns each friend into a SearchResult, and posts the list through publishResults, or posts an
 * SQLException through publishError. The static lastSearch and cleanOnEnd follow the same pattern
 * as the other search actions, so only the newest search can be cancelled.
 */
package com.sytanor.android.search.helper;

import android.os.Handler;

import com.sytanor.android.Sytanor;
import com.sytanor.android.R;
import com.sytanor.android.data.db.UserFriendInfo;
import com.sytanor.android.search.SearchResult;
import com.sytanor.android.user.view.UserImageHelper;
import com.sytanor.android.util.UserDataUtil;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

public class UserFriendsSearchAction extends SearchAction {

	private static UserFriendsSearchAction lastSearch;
	
	public static void cancelSearch() {
		if (lastSearch != null) {
			lastSearch.interrupt();
			lastSearch = null;
		}
	}

	public static void search(String query, SearchActionCallback callback) {
		search(query, callback, new Handler());
	}

	public static void search(String query, SearchActionCallback callback, Handler handler) {
		lastSearch = new UserFriendsSearchAction(query, callback, handler);
		lastSearch.start();
	}

	private UserFriendsSearchAction(String query, SearchActionCallback callback, Handler handler) {
		super(query, callback, handler);
	}

	@Override
	public void run() {
		try {
			List<UserFriendInfo> userFriendsInfo = UserDataUtil.getFilteredCurrentUserFriendsInfo(query);
			
			maybeInterrupted();
			
			List<SearchResult> results = new ArrayList<SearchResult>(userFriendsInfo.size());
			
			maybeInterrupted();
			
			for (UserFriendInfo userFriendInfo : userFriendsInfo) {
				results.add(asSearchResult(userFriendInfo));
				maybeInterrupted();
			}
			
			publishResults(results);
		} catch (InterruptedException e) {
			onInterrupted();
		} catch (SQLException e) {
			publishError(e);
		}	
	}

	private SearchResult asSearchResult(UserFriendInfo userFriendInfo) {
		SearchResult result = new SearchResult(3);
		result.linkedEntityId = userFriendInfo.friendUserId;
		// When the query equals the nick, ignoring case, the nick becomes the name and the full
		// name the info; otherwise the two swap. Example: the query "kitty" with the nick "Kitty"
		// shows "Kitty" as the name.
		boolean queryEqualsNick = query.equalsIgnoreCase(userFriendInfo.friendNick);
		if (queryEqualsNick) {
			result.name = userFriendInfo.friendNick;
			result.info = userFriendInfo.friendFirstAndLastName;
		} else {
			result.name = userFriendInfo.friendFirstAndLastName;
			result.info = userFriendInfo.friendNick;
		}
		result.secondInfo = Sytanor.getApp().getString(R.string.search_result_friend);
		result.imagePath = userFriendInfo.imagePath;
		// A friend without an imagePath gets the URL from getUserFacebookImageUrl and a null
		// urlPrefix. A stored path has ".0.jpg" replaced by ".2.jpg", so a/b.0.jpg becomes
		// a/b.2.jpg, and gets the "userImageUrl" prefix.
		if (result.imagePath == null) {
			result.urlPrefix = null;
			result.imagePath = UserImageHelper.getUserFacebookImageUrl(userFriendInfo.facebookUserId);
		} else {
			result.imagePath = result.imagePath.replace(".0.jpg", ".2.jpg");
			result.urlPrefix = "userImageUrl";
		}
		return result;
	}

	@Override
	protected void cleanOnEnd() {
		if (lastSearch == this) {
			lastSearch = null;
		}
	}

}
