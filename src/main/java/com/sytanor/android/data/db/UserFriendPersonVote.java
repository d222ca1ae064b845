/*
 * ORMLite row holding a friend's rating and favourite flag for a person, as seen by one user,
 * unique per (person, friend, user). The string key set by updateId joins userId, personId and
 * friendUserId with commas to match that combination, and the friend's profile is attached at run
 * time through HasFriend.
 */
package com.sytanor.android.data.db;

import com.sytanor.android.data.HasFriend;
import com.sytanor.android.data.db.cache.CacheHintString;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

@DatabaseTable(tableName = UserFriendPersonVote.TABLE_NAME)
public class UserFriendPersonVote extends CacheHintString implements HasFriend {
	public static final String TABLE_NAME = "userFriendPersonVote";

	public static final String PERSON_ID = "personId";
	public static final String FRIEND_USER_ID = "friendUserId";
	public static final String USER_ID = "userId";

	public static final String RATE = "rate";
	public static final String FAVOURITE = "favourite";

	@DatabaseField(canBeNull = false, columnName = PERSON_ID, index = true, uniqueCombo = true)
	public long personId;

	@DatabaseField(canBeNull = false, columnName = FRIEND_USER_ID, index = true, uniqueCombo = true)
	public long friendUserId;

	@DatabaseField(canBeNull = false, columnName = USER_ID, index = true, uniqueCombo = true)
	public long userId;

	@DatabaseField(columnName = RATE)
	public int rate;

	@DatabaseField(columnName = FAVOURITE)
	public boolean favourite;

	/**
	 * Not a column, so it is null after loading until updateFriendInfo is called.
	 */
	private UserFriendInfo friendInfo;
	
	public UserFriendPersonVote() {
	}

	public UserFriendPersonVote(long personId, long userId, long friendUserId) {
		this.personId = personId;
		this.userId = userId;
		this.friendUserId = friendUserId;
		// The key is built from the three ids here; call updateId again after changing any of them
		// so the key keeps matching.
		updateId();
	}

	@Override
	public long getFriendId() {
		return friendUserId;
	}

	@Override
	public void updateFriendInfo(UserFriendInfo friendInfo) {
		this.friendInfo = friendInfo;
	}

	@Override
	public UserFriendInfo getFriendInfo() {
		return friendInfo;
	}

	public void updateId() {
		// Example: userId 7, personId 3 and friendUserId 9 give the key "7,3,9".
		setId(userId + "," + personId + "," + friendUserId);
	}
}
