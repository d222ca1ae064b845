/*
 * ORMLite row holding a friend's want-to-see level for a film, scoped to the user viewing it, with
 * at most one row per (film, friend, user) through the uniqueCombo columns. The key comes from the
 * StringImplWithAutoId base, and the friend's profile is attached at run time through HasFriend
 * rather than stored.
 */
package com.sytanor.android.data.db;

import com.sytanor.android.data.HasFriend;
import com.sytanor.android.data.db.cache.CacheHintUserFriendsFilmWantToSee;
import com.sytanor.android.data.db.cache.CachedEntity;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

@DatabaseTable(tableName = UserFriendFilmWantToSee.TABLE_NAME)
public class UserFriendFilmWantToSee extends CachedEntity.StringImplWithAutoId<CacheHintUserFriendsFilmWantToSee> implements HasFriend {
	public static final String TABLE_NAME = "userFriendFilmWantToSee";
	public static final String FILM_ID = "filmId";
	public static final String USER_FRIEND_ID = "userFriendId";
	public static final String USER_ID = "userId";
	public static final String LEVEL = "level";

	@DatabaseField(canBeNull = false, columnName = FILM_ID, index = true, uniqueCombo = true)
	public long filmId;

	@DatabaseField(canBeNull = false, columnName = USER_FRIEND_ID, index = true, uniqueCombo = true)
	public long userFriendId;

	@DatabaseField(canBeNull = false, columnName = USER_ID, index = true, uniqueCombo = true)
	public long userId;

	/**
	 * Non-null in the database with default 0; new objects also start at 0.
	 */
	@DatabaseField(canBeNull = false, columnName = LEVEL, defaultValue = "0")
	public int level;
	
	/**
	 * Not a column, so it is null after loading until updateFriendInfo sets it.
	 */
	private UserFriendInfo friendInfo;

	@Override
	public void updateFriendInfo(UserFriendInfo friendInfo) {
		this.friendInfo = friendInfo;
	}

	@Override
	public long getFriendId() {
		return userFriendId;
	}
	
	@Override
	public UserFriendInfo getFriendInfo() {
		return friendInfo;
	}

}
