/*
 * ORMLite row with one user's vote on one film: rating, favourite flag, comment and an optional
 * date seen, unique per (user, film). The seen date is split over three nullable columns so a year
 * alone, or a year and month, can be kept; setSeen splits an epoch-millisecond value into them and
 * getSeen rebuilds an instant. seen() reports whether any rating, favourite or comment is present.
 */
package com.sytanor.android.data.db;

import android.text.TextUtils;

import com.sytanor.android.data.db.cache.CacheHintUserFilmVote;
import com.sytanor.android.data.db.cache.CachedEntity;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.io.Serializable;
import java.util.Calendar;

@DatabaseTable(tableName = UserFilmVote.TABLE_NAME)
public final class UserFilmVote extends CachedEntity.LongImplWithAutoId<CacheHintUserFilmVote> implements Serializable {
	public static final int MAX_COMMENT_LENGTH = 160;
	private static final long serialVersionUID = 1L;
	public static final String TABLE_NAME = "userFilmVote";

	public static final String FILM_ID = "filmId";
	public static final String USER_ID = "userId";
	public static final String FILM_TYPE = "filmType";
	public static final String RATE = "rate";
	public static final String FAVORITE = "favorite";
	public static final String COMMENT = "comment";
	
	public static final String SEEN_YEAR = "seenYear";
	public static final String SEEN_MONTH = "seenMonth";
	public static final String SEEN_DAY = "seenDay";
	
	
	@DatabaseField(columnName = RATE)
	public int rate;

	@DatabaseField(columnName = USER_ID, canBeNull = false, uniqueCombo = true)
	public long userId;

	@DatabaseField(columnName = FILM_ID, canBeNull = false, uniqueCombo = true)
	public long filmId;

	/**
	 * Non-null with database default 0; the two-argument constructor also passes 0.
	 */
	@DatabaseField(columnName = FILM_TYPE, canBeNull = false, defaultValue = "0")
	public int filmType = 0;

	@DatabaseField(columnName = FAVORITE)
	public boolean favorite;

	@DatabaseField(columnName = COMMENT)
	public String comment;
	
	@DatabaseField(columnName = SEEN_YEAR)
	public Integer seenYear;
	
	@DatabaseField(columnName = SEEN_MONTH)
	public Integer seenMonth;
	
	@DatabaseField(columnName = SEEN_DAY)
	public Integer seenDay;

	public UserFilmVote() {
	}

	public UserFilmVote(final long filmId, final long userId, final int filmType) {
		super();
		this.filmId = filmId;
		this.userId = userId;
		this.filmType = filmType;
	}

	public UserFilmVote(final long filmId, final long userId) {
		this(filmId, userId, 0);
	}

	/**
	 * True when the rate is above 0, the favourite flag is set or the comment has text; a rate of
	 * 0 or below counts as unrated, and the seen date fields are not consulted.
	 */
	public boolean seen() {
		return (rate > 0) || favorite || !TextUtils.isEmpty(comment);
	}


	/**
	 * Null clears all three parts. Otherwise the instant is read in the default time zone, and
	 * because Calendar months run 0 to 11 one is added, so an instant in the third month stores
	 * seenMonth 3.
	 */
	public void setSeen(Long fullDate)
	{
		if(fullDate == null)
		{
			seenYear = null;
			seenMonth = null;
			seenDay = null;
		}
		else
		{
			final Calendar calendar = Calendar.getInstance();
			calendar.setTimeInMillis(fullDate);
			seenYear = calendar.get(Calendar.YEAR);
			seenMonth = calendar.get(Calendar.MONTH) + 1;
			seenDay = calendar.get(Calendar.DAY_OF_MONTH);
		}
	}
	 
	/**
	 * Returns null when no year is stored. Otherwise it starts from epoch 0 in the default time
	 * zone and overwrites only the stored parts, so fields left unset, including the time of day,
	 * keep their epoch-0 values there.
	 */
	public Long getSeen()
	{
		final Long result;
		
		if(seenYear == null)
		{
			result = null;
		}
		else
		{
			final Calendar calendar = Calendar.getInstance();
			calendar.setTimeInMillis(0);
			
			calendar.set(Calendar.YEAR, seenYear);

			if(seenMonth != null)
			{
				// Stored months are 1-based and Calendar expects 0-based, so seenMonth 3 becomes
				// 2.
				calendar.set(Calendar.MONTH, seenMonth - 1);
			
				// A day is applied only when a month is present; a day stored without a month is
				// ignored.
				if(seenDay != null)
					calendar.set(Calendar.DAY_OF_MONTH, seenDay);
			}
			
			result = calendar.getTimeInMillis();
		}
		
		return result;
	}
	
}
