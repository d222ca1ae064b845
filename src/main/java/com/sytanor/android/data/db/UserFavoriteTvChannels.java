/*
 * ORMLite row, keyed by user id, holding one set of channel ids per user; getId and setId expose
 * that user id as the Long key required by the CacheHint base.
 */
package com.sytanor.android.data.db;

import com.sytanor.android.data.db.cache.CacheHint;
import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.util.HashSet;

@DatabaseTable(tableName = UserFavoriteTvChannels.TABLE_NAME)
public final class UserFavoriteTvChannels extends CacheHint<Long> {
	public static final String TABLE_NAME = "userFavoriteChannels";

	public static final String USER_ID = "userId";
	public static final String CHANNEL_IDS = "channelIds";

	@DatabaseField(columnName = USER_ID, id = true)
	public long userId;

	/**
	 * Written with Java serialization as a single value, so the whole set is stored and loaded at
	 * once and cannot be filtered by channel id in SQL.
	 */
	@DatabaseField(columnName = CHANNEL_IDS, dataType = DataType.SERIALIZABLE)
	public HashSet<Long> channelIds;

	/**
	 * Starts with an empty set so callers can add ids without a null check; a loaded row replaces
	 * it with the stored set.
	 */
	public UserFavoriteTvChannels() {
		this.channelIds = new HashSet<Long>();
	}

	public UserFavoriteTvChannels(final long userId) {
		this();
		this.userId = userId;
	}

	@Override
	public Long getId() {
		return userId;
	}

	@Override
	public void setId(final Long id) {
		userId = id;
	}
}
