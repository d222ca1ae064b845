/*
 * ORMLite row holding an integer count for a (film, user) pair, with at most one row per pair
 * through the uniqueCombo columns. Neither constructor sets the string key kept by the
 * CacheHintString base, unlike the friend vote classes that build theirs in updateId.
 */
package com.sytanor.android.data.db;

import com.sytanor.android.data.db.cache.CacheHintString;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

@DatabaseTable(tableName = UserFilmConnectionsCount.TABLE_NAME)
public class UserFilmConnectionsCount extends CacheHintString {
	public static final String TABLE_NAME = "userFilmConnectionsCount";
	public static final String FILM_ID = "filmId";
	public static final String USER_ID = "userId";
	public static final String COUNT = "count";

	@DatabaseField(columnName = FILM_ID, canBeNull = false, uniqueCombo = true)
	public long filmId;

	@DatabaseField(columnName = USER_ID, canBeNull = false, uniqueCombo = true)
	public long userId;

	/**
	 * New objects start at 0; the column has no database default of its own.
	 */
	@DatabaseField(columnName = COUNT)
	public int count = 0;

	public UserFilmConnectionsCount() {
	}

	public UserFilmConnectionsCount(final long filmId, final long userId, final int count) {
		super();
		this.filmId = filmId;
		this.userId = userId;
		this.count = count;
	}

}
