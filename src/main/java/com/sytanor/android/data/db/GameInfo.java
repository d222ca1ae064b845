/*
 * Maps the gameInfo table, holding the platform list of a film entry. The row is keyed by filmId,
 * which getId and setId expose as a Long.
 */
package com.sytanor.android.data.db;

import android.text.TextUtils;

import com.sytanor.android.data.db.cache.CacheHint;
import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

/**
 * Data transfer object.
 */
@DatabaseTable(tableName = GameInfo.TABLE_NAME)
public class GameInfo extends CacheHint<Long> {

	public final static String TABLE_NAME = "gameInfo";

	public final static String FILM_ID = "filmId";
	public final static String PLATFORMS = "platforms";

	@DatabaseField(id = true, columnName = FILM_ID)
	public long filmId;

	/**
	 * Stored as a serialized Java array and may be null.
	 */
	@DatabaseField(columnName = PLATFORMS, dataType = DataType.SERIALIZABLE)
	public String[] platforms;

	@Override
	public Long getId() {
		return filmId;
	}

	@Override
	public void setId(Long id) {
		this.filmId = id;
	}

	public String getPlatforms() {
		// Joins the platforms with ", " and returns an empty string when the array is null.
		return platforms == null ? "" : TextUtils.join(", ", platforms);
	}

}
