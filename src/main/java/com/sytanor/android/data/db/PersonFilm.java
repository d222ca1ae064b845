/*
 * Maps one link between a person and a film to the personFilm table. Each row carries the film's
 * type, the association's type, name and attributes, the film title in both its shown and original
 * form, and the year. The film poster is exposed through ImageHolder under the filmImageUrl
 * prefix.
 */
package com.sytanor.android.data.db;

import com.sytanor.android.data.ImageHolder;
import com.sytanor.android.data.db.cache.CacheHintPersonFilm;
import com.sytanor.android.data.db.cache.CachedEntity;
import com.sytanor.android.util.StringUtil;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

@DatabaseTable(tableName = PersonFilm.TABLE_NAME)
public class PersonFilm  extends CachedEntity.StringImplWithAutoId<CacheHintPersonFilm> 
		implements ImageHolder {
	
	public static final String TABLE_NAME = "personFilm";	
	
	public static final String PERSON_ID = "personId";	
	/**
	 * Column names are the literal strings given here, fimId included, so queries against this
	 * table must use these constants rather than retyped names.
	 */
	public static final String FILM_ID = "fimId";
	public static final String FILM_TYPE = "filmType";
	public static final String ASSOC_TYPE = "assocType";
	public static final String FILM_TITLE = "filmTitle";
	public static final String FILM_YEAR = "filmYear";
	public static final String ASSOC_NAME = "assocName";
	public static final String ASSOC_ATTRIBUTES = "assocAttr";	
	public static final String FILM_IMAGE_URL = "filmImageUrl";
	public static final String ORIGINAL_FILM_TITLE = "originalFilmTitle";	
	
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
	 * Read and written through ORIGINAL_FILM_TITLE; the field name and the column name are spelled
	 * differently.
	 */
	@DatabaseField(columnName = ORIGINAL_FILM_TITLE)
	public String oryginalFilmTitle;
	
	/**
	 * Boxed, so a film with no year can be stored as null instead of 0.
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
		// Returns the same prefix constant as PersonFilmsLead.
		return "filmImageUrl";
	}

}
