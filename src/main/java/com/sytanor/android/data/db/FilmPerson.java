/*
 * Maps a row linking a person to a film in some association (type, name and attributes), together
 * with the person's name and image. It has an automatically assigned String id from
 * CachedEntity.StringImplWithAutoId and serves its image to ImageHolder consumers.
 */
package com.sytanor.android.data.db;

import com.sytanor.android.data.ImageHolder;
import com.sytanor.android.data.db.cache.CacheHintFilmPerson;
import com.sytanor.android.data.db.cache.CachedEntity;
import com.sytanor.android.util.StringUtil;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

/**
 * Data transfer object.
 */
@DatabaseTable(tableName = FilmPerson.TABLE_NAME)
public class FilmPerson extends CachedEntity.StringImplWithAutoId<CacheHintFilmPerson> implements ImageHolder {

	public final static String TABLE_NAME = "filmPerson";

	//@Formatter:off
	public final static String PERSON_ID = "personId";
	public final static String PERSON_NAME = "personName";
	public final static String PERSON_IMAGE_URL = "personImageUrl";
	public final static String FILM_ID = "filmId";
	public final static String ASSOC_ATTR = "assocAttributes";
	public final static String ASSOC_TYPE = "assocType";
	public final static String ASSOC_NAME = "assocName";
	//@Formatter:on

	@DatabaseField(columnName = PERSON_ID)
	public Long personId;

	@DatabaseField(columnName = PERSON_NAME)
	public String personName;

	/**
	 * The Java field name differs from the column name personImageUrl; queries must use the
	 * constant, not the field name.
	 */
	@DatabaseField(columnName = PERSON_IMAGE_URL)
	public String personImagePath;

	@DatabaseField(columnName = FILM_ID)
	public long filmId;

	@DatabaseField(columnName = ASSOC_ATTR)
	public String assocAttributes;

	@DatabaseField(columnName = ASSOC_TYPE)
	public int assocType;

	@DatabaseField(columnName = ASSOC_NAME)
	public String assocName;

	@Override
	public String getImagePath() {
		// Returns the stored path as is, with no size variant applied.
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
