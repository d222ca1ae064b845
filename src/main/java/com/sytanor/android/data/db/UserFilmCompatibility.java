/*
 * ORMLite row caching one compatibility percentage for a (film, user) pair, together with the
 * precedence value it came with and the time the object was built. The row id comes from the
 * LongImplWithAutoId base, and the uniqueCombo flags on filmId and userId allow at most one row
 * per pair. A compatibility of -1 stands for no value, both as the column default and when the
 * constructor is given null.
 */
package com.sytanor.android.data.db;

import com.sytanor.android.cinema.UserCompatibilityPercentLoader;
import com.sytanor.android.data.db.cache.CacheHintUserFilmCompatibility;
import com.sytanor.android.data.db.cache.CachedEntity;
import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

@DatabaseTable(tableName = UserFilmCompatibility.TABLE_NAME)
public class UserFilmCompatibility extends CachedEntity.LongImplWithAutoId<CacheHintUserFilmCompatibility> {
	public static final String TABLE_NAME = "userFilmCompatibility";
	public static final String FILM_ID = "filmId";
	public static final String USER_ID = "userId";
	public static final String COMPATIBILITY = "compatibility";
	public static final String PRECEDENCE = "precedence";
	public static final String TIMESTAMP = "timestamp";

	@DatabaseField(columnName = FILM_ID, canBeNull = false, uniqueCombo = true)
	public long filmId;

	@DatabaseField(columnName = USER_ID, canBeNull = false, uniqueCombo = true)
	public long userId;

	@DatabaseField(columnName = COMPATIBILITY, defaultValue = "-1")
	public int compatibility = -1;

	/**
	 * Stored as the enum constant's name, so renaming a Precedence constant affects reading rows
	 * already stored under the old name.
	 */
	@DatabaseField(columnName = PRECEDENCE, dataType = DataType.ENUM_STRING)
	public UserCompatibilityPercentLoader.Precedence precedence;

	@DatabaseField(columnName = TIMESTAMP)
	public long timestamp;

	public UserFilmCompatibility() {
	}

	public UserFilmCompatibility(final long filmId, final long userId, final Integer compatibility, final UserCompatibilityPercentLoader.Precedence precedence) {
		super();
		this.filmId = filmId;
		this.userId = userId;
		this.precedence = precedence;
		// A null percentage is kept as -1, so the int column never needs to hold null.
		if (compatibility == null) {
			this.compatibility = -1;
		} else {
			this.compatibility = compatibility;
		}
		// Creation time in epoch milliseconds; the no-arg constructor used for loaded rows leaves
		// the stored value untouched.
		this.timestamp = System.currentTimeMillis();
	}

}
