/*
 * Stores an upcoming film entry: film id, title, year, poster, two person names and a premiere
 * date kept as an integer. The premiere date is parsed from a string on the way in and wrapped in
 * a new SimpleDate on the way out, and the poster serves as the image for the ImageHolder methods.
 */
package com.sytanor.android.data.db;

import com.sytanor.android.data.ImageHolder;
import com.sytanor.android.data.SimpleDate;
import com.sytanor.android.data.db.cache.CacheHintUpcommingFilm;
import com.sytanor.android.data.db.cache.CachedEntity;
import com.sytanor.android.util.StringUtil;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

@DatabaseTable(tableName = UpcommingFilm.TABLE_NAME)
public class UpcommingFilm extends CachedEntity.StringImplWithAutoId<CacheHintUpcommingFilm> implements ImageHolder {
	public final static String TABLE_NAME = "upcommingFilms";
	public final static String FILM_ID = "filmId";
	public final static String FILM_TITLE = "filmTitle";
	public final static String FILM_YEAR = "filmYear";
	public final static String FILM_POSTER = "filmPoster";
	public final static String PERSON_NAME_1 = "personName1";
	public final static String PERSON_NAME_2 = "personName2";
	public final static String PREMIERE_DATE = "premiereDate";

	/**
	 * Holds the SimpleDate.asInteger form of the date; the column is not nullable, so it must be
	 * set before the row is saved.
	 */
	@DatabaseField(canBeNull = false, columnName = PREMIERE_DATE)
	public Integer premiereDate;

	@DatabaseField(columnName = FILM_ID)
	public long filmId;

	@DatabaseField(columnName = FILM_TITLE)
	public String filmTitle;

	@DatabaseField(columnName = FILM_YEAR)
	public int filmYear;

	@DatabaseField(columnName = FILM_POSTER)
	public String filmPoster;

	@DatabaseField(columnName = PERSON_NAME_1)
	public String personName1;

	@DatabaseField(columnName = PERSON_NAME_2)
	public String personName2;

	public UpcommingFilm() {

	}

	public SimpleDate getPremiereDate() {
		// A new SimpleDate is built on every call; nothing is cached.
		return new SimpleDate(premiereDate);
	}
	
	public void setPremiereDate(String date) {
		premiereDate = SimpleDate.fromString(date).asInteger();
	}
	
	@Override
	public String getImagePath() {
		return filmPoster;
	}

	@Override
	public String getImagePath(int size) {
		return StringUtil.getImagePath(filmPoster, size);
	}
	
	@Override
	public String getUrlPrefix() {
		// A fixed key naming this holder's image kind, unlike TvChannel's channel key.
		return "filmImageUrl";
	}
	
}
