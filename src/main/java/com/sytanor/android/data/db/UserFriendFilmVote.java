/*
 * ORMLite row holding a friend's vote on a film as seen by one user: rating, favourite flag,
 * comment, like and comment counts, and whether this user liked it. Its string key, built by
 * updateId as userId, filmId and friendUserId joined with commas, mirrors the unique (filmId,
 * friendUserId, userId) combination. The friend's profile is attached at run time through the
 * HasFriend methods and is not stored in the row. like, unlike and comment only change the
 * counters in memory.
 */
package com.sytanor.android.data.db;

import com.sytanor.android.data.HasFriend;
import com.sytanor.android.data.db.cache.CacheHintString;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

@DatabaseTable(tableName = UserFriendFilmVote.TABLE_NAME)
public class UserFriendFilmVote extends CacheHintString implements HasFriend {
	public static final String TABLE_NAME = "userFriendFilmVote";

	public static final String FILM_ID = "filmId";
	public static final String FRIEND_USER_ID = "friendUserId";
	public static final String USER_ID = "userId";

	public static final String RATE = "rate";
	public static final String ILIKE = "iLike";
	public static final String LIKES_COUNT = "likesCount";
	public static final String COMMENTS_COUNT = "commentsCount";
	public static final String FAVOURITE = "favourite";
	public static final String COMMENT = "comment";
	public static final String TIMESTAMP = "timestamp";

	@DatabaseField(canBeNull = false, columnName = FILM_ID, index = true, uniqueCombo = true)
	public long filmId;

	@DatabaseField(canBeNull = false, columnName = FRIEND_USER_ID, index = true, uniqueCombo = true)
	public long friendUserId;

	@DatabaseField(canBeNull = false, columnName = USER_ID, index = true, uniqueCombo = true)
	public long userId;

	@DatabaseField(columnName = RATE)
	public int rate;

	@DatabaseField(columnName = ILIKE, canBeNull = false)
	public boolean iLike;

	@DatabaseField(columnName = LIKES_COUNT, defaultValue = "0", canBeNull = false)
	public int likesCount;

	@DatabaseField(columnName = COMMENTS_COUNT, defaultValue = "0", canBeNull = false)
	public int commentsCount;

	@DatabaseField(columnName = FAVOURITE)
	public boolean favourite;

	@DatabaseField(columnName = COMMENT)
	public String comment;

	/**
	 * -1 marks a vote with no timestamp, both in the database default and for new objects.
	 */
	@DatabaseField(columnName = TIMESTAMP, defaultValue = "-1", canBeNull = false)
	public long timestamp = -1;

	@DatabaseField(columnName = "likeUsers")
	public String likeUsers;
	
	/**
	 * Not a column, so it is null after loading until updateFriendInfo is called.
	 */
	private UserFriendInfo friendInfo;
	
	public UserFriendFilmVote() {
	}

	public UserFriendFilmVote(final long filmId, final long userId, final long friendUserId) {
		this.filmId = filmId;
		this.userId = userId;
		this.friendUserId = friendUserId;
		// The key is built from the ids right away; if any of the three ids changes later,
		// updateId has to be called again or the key no longer matches them.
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
		// Example: userId 7, filmId 42 and friendUserId 9 give the key "7,42,9".
		setId(userId + "," + filmId + "," + friendUserId);
	}

	/**
	 * Clears this user's like and lowers the count, stopping at 0; the count drops whenever it is
	 * positive, whether or not iLike was set before.
	 */
	public void unlike() {
		iLike = false;
		if (likesCount > 0) {
			likesCount--;
		}
	}

	/**
	 * Adds one to likesCount on every call, even when iLike was already true.
	 */
	public void like() {
		iLike = true;
		likesCount++;
	}

	public void comment() {
		commentsCount++;
	}
}
