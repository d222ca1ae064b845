/*
 * Maps one recommended film for a user and city to the recommendedFilms table. Each row carries a
 * score value, cinema, premiere, TV and serial flags, and a cinema date kept as an integer and
 * converted through SimpleDate.
 */
package com.sytanor.android.data.db;

import com.sytanor.android.data.SimpleDate;
import com.sytanor.android.data.db.cache.CacheHintString;
import com.sytanor.android.data.db.cache.CachedEntity;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

@DatabaseTable(tableName = RecommendedFilm.TABLE_NAME)
public class RecommendedFilm  extends CachedEntity.StringImplWithAutoId<CacheHintString> {
	
	public static final String TABLE_NAME = "recommendedFilms";
		
	public static final String USER_ID = "userId";
	public static final String FILM_ID = "filmId";
	public static final String CITY_ID = "cityId";
	public static final String VALUE = "value";
	public static final String IN_CINEMAS = "inCinemas";
	public static final String CINEMA_DATE = "cinemaDate";
	public static final String IS_PREMIERE = "isPremiere";
	public static final String IN_TV = "inTv";
	public static final String IS_SERIAL = "isSerial";
	
	@DatabaseField(columnName = USER_ID)
	public long userId;

	@DatabaseField(columnName = FILM_ID)
	public long filmId;

	@DatabaseField(columnName = CITY_ID)
	public long cityId;

	@DatabaseField(columnName = VALUE)
	public int value;

	@DatabaseField(columnName = IN_CINEMAS)
	public boolean inCinemas;

	/**
	 * Nullable. getCinemaDate unboxes it, so that getter should only be called once a date has
	 * been set.
	 */
	@DatabaseField(columnName = CINEMA_DATE, canBeNull = true)
	public Integer cinemaDate;
	
	public SimpleDate getCinemaDate() {
		return new SimpleDate(cinemaDate.intValue());
	}
	
	public void setCinemaDate(String date) {
		// Parses the string with SimpleDate.fromString and keeps its integer form, which is the
		// same form getCinemaDate turns back into a SimpleDate.
		cinemaDate = SimpleDate.fromString(date).asInteger();
	}
	
	@DatabaseField(columnName = IS_PREMIERE)
	public boolean isPremiere;

	@DatabaseField(columnName = IN_TV)
	public boolean inTv;

	@DatabaseField(columnName = IS_SERIAL)
	public boolean isSerial;

}
