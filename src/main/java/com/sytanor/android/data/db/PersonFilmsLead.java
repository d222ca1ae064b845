/*
 * Maps person-to-film rows to the personFilmsLead table and serves the film poster through
 * ImageHolder. The rows carry the same film and association fields as PersonFilm except the
 * original title, and the class extends the Long auto-id base instead of the String one.
 */
package com.sytanor.android.data.db;

import com.sytanor.android.data.ImageHolder;
import com.sytanor.android.data.db.cache.CacheHintPersonFilmsLead;
import com.sytanor.android.data.db.cache.CachedEntity;
import com.sytanor.android.util.StringUtil;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

@DatabaseTable(tableName = PersonFilmsLead.TABLE_NAME)
public class PersonFilmsLead  extends CachedEntity.LongImplWithAutoId<CacheHintPersonFilmsLead>
	implements ImageHolder 
{
	
	public static final String TABLE_NAME = "personFilmsLead";	
	
	/**
	 * Columns are named verbatim by these constants, pesronId and fimId included. Queries must use
	 * the constants, and the person column here is not named like PersonFilm's personId column.
	 */
	public static final String PERSON_ID = "pesronId";	
	public static final String FILM_ID = "fimId";
	public static final String FILM_TYPE = "filmType";
	public static final String ASSOC_TYPE = "assocType";
	public static final String FILM_TITLE = "filmTitle";
	public static final String FILM_YEAR = "filmYear";
	public static final String ASSOC_NAME = "assocName";
	public static final String ASSOC_ATTRIBUTES = "assocAttr";	
	public static final String FILM_IMAGE_URL = "filmImageUrl";
	
	@DatabaseField(columnName = PERSON_ID)
	public long personId;
	
	@DatabaseField(columnName = FILM_ID)
	public long filmId;
	
	@DatabaseField(columnName = FILM_TYPE)
	public int filmType;
	
	@DatabaseField(columnName = ASSOC_TYPE)
	public int assocType;
	
	@DatabaseField(columnName = FILM_TITLE)
	public String filmTitle;
	
	/**
	 * Boxed, so a film without a year is stored as null rather than 0.
	 */
	@DatabaseField(columnName = FILM_YEAR)
	public Integer filmYear;
	
	@DatabaseField(columnName = ASSOC_NAME)
	public String assocName;
	
	@DatabaseField(columnName = ASSOC_ATTRIBUTES)
	public String assocAttributes;
	
	@DatabaseField(columnName = FILM_IMAGE_URL)
	public String filmImagePath;

	@Override
	public String getImagePath() {
		return filmImagePath;
	}

	@Override
	public String getImagePath(int size) {
		return StringUtil.getImagePath(filmImagePath, size);
	}

	@Override
	public String getUrlPrefix() {
		return "filmImageUrl";
	}

}
