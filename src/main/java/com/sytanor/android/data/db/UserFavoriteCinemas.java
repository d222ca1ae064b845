/*
 * Stores one user's favourite cinemas as a single row keyed by the user id, with the whole set of
 * cinema ids serialized into one column, so the set is always read and rewritten as a unit.
 */
package com.sytanor.android.data.db;

import com.sytanor.android.data.db.cache.CacheHint;
import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.util.HashSet;

@DatabaseTable(tableName = UserFavoriteCinemas.TABLE_NAME)
public final class UserFavoriteCinemas extends CacheHint<Long> {
	public final static String TABLE_NAME = "userFavoriteCinemas";
	public final static String USER_ID = "userId";
	public final static String CINEMA_IDS = "cinemaIds";
	
	@DatabaseField(columnName = USER_ID, id = true)
	private long userId;

	@DatabaseField(columnName = CINEMA_IDS, dataType = DataType.SERIALIZABLE)
	public HashSet<Long> cinemaIds = new HashSet<Long>();
	
	public UserFavoriteCinemas() { }
	
	public UserFavoriteCinemas(long userId) {
		this();
		this.userId = userId;
	}

	@Override
	public Long getId() {
		return userId;
	}

	@Override
	public void setId(Long id) {
		this.userId = id;
	}
	
}
