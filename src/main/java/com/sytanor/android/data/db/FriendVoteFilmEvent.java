/*
 * Records that a friend voted on a film, as seen by a given user. The composite String id is built
 * from the user, film and friend ids, and a three-column uniqueCombo allows only one row per such
 * triple. The vote field carries related vote data in memory only.
 */
package com.sytanor.android.data.db;

import com.sytanor.android.data.db.cache.CacheHintString;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

/**
 *
 * Data transfer object.
 *
 */
@DatabaseTable(tableName = FriendVoteFilmEvent.TABLE_NAME)
public class FriendVoteFilmEvent extends CacheHintString {

	public final static String TABLE_NAME = "friendVoteFilmEvent";
	public final static String USER_ID = "userId";
	public final static String FRIEND_USER_ID = "friendUserId";
	public final static String FILM_ID = "filmId";
	public final static String FILM_TITLE = "filmTitle";
	public final static String FILM_TYPE = "filmType";
	public final static String TIMESTAMP = "timestamp";
	public final static String ISNEW = "isNew";

	/**
	 * Column name for otherFilmsCount; its value is uppercase, unlike the other column names.
	 */
	public final static String OTHER_FILMS_COUNT = "OTHER_FILMS_COUNT";

	/**
	 * Defaults to false both in a new object and when the value is read back.
	 */
	@DatabaseField(columnName = ISNEW)
	public boolean isNew = false;

	/**
	 * filmId, userId and friendUserId are each indexed and together form a unique triple.
	 */
	@DatabaseField(columnName = FILM_ID, index = true, canBeNull = false, uniqueCombo = true)
	public long filmId;

	@DatabaseField(columnName = USER_ID, index = true, canBeNull = false, uniqueCombo = true)
	public long userId;

	@DatabaseField(columnName = FRIEND_USER_ID, index = true, canBeNull = false, uniqueCombo = true)
	public long friendUserId;

	@DatabaseField(columnName = FILM_TITLE)
	public String filmTitle;

	@DatabaseField(columnName = FILM_TYPE)
	public String filmType;

	@DatabaseField(columnName = TIMESTAMP)
	public long timestamp;

	@DatabaseField(columnName = OTHER_FILMS_COUNT)
	public int otherFilmsCount;

	/**
	 * Not annotated, so it is not persisted.
	 */
	public UserFriendFilmVote vote;

	/**
	 * ORMLite needs a no-argument constructor to build rows it reads; the id stays unset here.
	 */
	public FriendVoteFilmEvent() {
	}

	/**
	 * Sets the three keys and derives the id at once, so the object is ready to store.
	 */
	public FriendVoteFilmEvent(long filmId, long userId, long friendUserId) {
		this.filmId = filmId;
		this.userId = userId;
		this.friendUserId = friendUserId;
		updateId();
	}

	/**
	 * The id order is user, film, friend: userId 2, filmId 5 and friendUserId 9 give "2,5,9". This
	 * must be called again after any of the three fields changes, because the id is not recomputed
	 * on its own.
	 */
	public void updateId() {
		setId(userId + "," + filmId + "," + friendUserId);
	}
}
