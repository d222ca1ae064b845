/*
 * Maps a row linking a person to a film, with the person's name, image and association details. It
 * has an automatically assigned Long id from CachedEntity.LongImplWithAutoId and serves the
 * person's image to ImageHolder consumers.
 */
package com.sytanor.android.data.db;

import com.sytanor.android.data.ImageHolder;
import com.sytanor.android.data.db.cache.CacheHintFilmPersonsLead;
import com.sytanor.android.data.db.cache.CachedEntity;
import com.sytanor.android.util.StringUtil;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

/**
 * Data transfer object.
 */
@DatabaseTable(tableName = FilmPersonsLead.TABLE_NAME)
public class FilmPersonsLead extends CachedEntity.LongImplWithAutoId<CacheHintFilmPersonsLead> implements ImageHolder {

	public final static String TABLE_NAME = "filmPersonsLead";
	public static final String FILM_ID = "filmId";
	public static final String PERSON_NAME = "personName";
	public static final String PERSON_ID = "personId";
	public static final String PERSON_IMAGE_URL = "personImageUrl";
	public static final String ASSOC_ATTRIBUTES = "assocAttributes";
	public static final String ASSOC_TYPE = "assocType";
	public static final String ASSOC_NAME = "assocName";

	/**
	 * Every row must name its film; the column rejects null.
	 */
	@DatabaseField(canBeNull = false, columnName = FILM_ID)
	public long filmId;

	@DatabaseField(columnName = PERSON_NAME)
	public String personName;

	/**
	 * personId is a primitive long and so never null, whereas assocType below is a nullable
	 * Integer.
	 */
	@DatabaseField(columnName = PERSON_ID)
	public long personId;

	/**
	 * Stored under the column personImageUrl despite the field name.
	 */
	@DatabaseField(columnName = PERSON_IMAGE_URL)
	public String personImagePath;

	@DatabaseField(columnName = ASSOC_ATTRIBUTES)
	public String assocAttributes;

	@DatabaseField(columnName = ASSOC_TYPE)
	public Integer assocType;

	@DatabaseField(columnName = ASSOC_NAME)
	public String assocName;

	@Override
	public String getImagePath() {
		return personImagePath;
	}

	@Override
	public String getImagePath(int number) {
		// Delegates to StringUtil to derive a numbered variant of the stored path.
		return StringUtil.getImagePath(personImagePath, number);
	}

	@Override
	public String getUrlPrefix() {
		// Returns the column-name constant "personImageUrl" as the prefix key.
		return PERSON_IMAGE_URL;
	}
}
