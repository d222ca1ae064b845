/*
 * Lets an entity expose a friend id and carry that friend's UserFriendInfo.
 */
package com.sytanor.android.data;

import com.sytanor.android.data.db.UserFriendInfo;

public interface HasFriend {

	long getFriendId();

	void updateFriendInfo(UserFriendInfo friendInfo);

	UserFriendInfo getFriendInfo();
}
