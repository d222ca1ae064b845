/*
 * ORMLite row recording a user's want-to-see entry for a film, with a level, a type and an
 * optional timestamp; the row id comes from the LongImplWithAutoId base. The static helpers turn a
 * level into a string resource id and then into display text. equals and hashCode look only at
 * filmId and userId, so two objects for the same user and film are equal in sets and maps whatever
 * their level, type, timestamp or id.
 */
package com.sytanor.android.data.db;

import android.content.Context;

import com.sytanor.android.R;
import com.sytanor.android.data.db.cache.CacheHintUserFilmWantToSee;
import com.sytanor.android.data.db.cache.CachedEntity;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.io.Serializable;

@DatabaseTable(tableName = UserFilmWantToSee.TABLE_NAME)
public final class UserFilmWantToSee extends CachedEntity.LongImplWithAutoId<CacheHintUserFilmWantToSee> implements Serializable {
	private static final long serialVersionUID = 1L;
	public static final String TABLE_NAME = "userFilmWantToSee";
	
	public static final String FILM_ID = "filmId";
	public static final String USER_ID = "userId";
	public static final String TIMESTAMP = "timestamp";
	public static final String LEVEL = "level";
	public static final String TYPE = "type";

	@DatabaseField(columnName = USER_ID)
	public long userId;
	
	@DatabaseField(columnName = FILM_ID)
	public long filmId;
	
	@DatabaseField(columnName = TIMESTAMP)
	public Long timestamp;

	@DatabaseField(columnName = LEVEL)
	public int level;

	@DatabaseField(columnName = TYPE)
	public int type;
	
	/**
	 * Accepts -1 and 1 to 5; any other value, including 0, throws IllegalArgumentException.
	 */
	public static int getLevelDescriptionResourceId(final int level) {
		int res = 0;
		
		switch(level) {
		case -1:
			res = R.string.wts_negative;
			break;
		case 1:
			res = R.string.wts_positive_1;
			break;
		case 2:
			res = R.string.wts_positive_2;
			break;
		case 3:
			res = R.string.wts_positive_3;
			break;
		case 4:
			res = R.string.wts_positive_4;
			break;
		case 5:
			res = R.string.wts_positive_5;
			break;
		default:
			throw new IllegalArgumentException("Invalid wanttosee level!");
		}
		
		return res;
	}

	/**
	 * Level 0 is caught here first and yields an empty string, since the resource lookup rejects
	 * it; values outside -1 and 1 to 5 still throw.
	 */
	public static String getLevelDescription(final Context context, final int level) {
		if(level == 0)
			return "";
		else
			return context.getResources().getString(getLevelDescriptionResourceId(level));
	}
	
	public UserFilmWantToSee() {
	}

	public UserFilmWantToSee(long filmId, long userId) {
		super();
		this.filmId = filmId;
		this.userId = userId;
	}
	
	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		// Each 64-bit id is folded to 32 bits by XOR of its high and low halves, then mixed in
		// with the usual factor 31.
		result = prime * result + (int) (filmId ^ (filmId >>> 32));
		result = prime * result + (int) (userId ^ (userId >>> 32));
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		// Exact class match is required, so a subclass instance never equals this class.
		if (getClass() != obj.getClass())
			return false;
		UserFilmWantToSee other = (UserFilmWantToSee) obj;
		if (filmId != other.filmId)
			return false;
		if (userId != other.userId)
			return false;
		return true;
	}

}
