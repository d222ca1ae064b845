/*
 * Maps one photo of a person to the personImage table, along with its optional film, its photo
 * sources and the other people shown in it. The picture is served through ImageHolder under the
 * filmPhotoUrl prefix.
 */
package com.sytanor.android.data.db;

import com.sytanor.android.data.ImageHolder;
import com.sytanor.android.data.db.cache.CacheHintPersonImage;
import com.sytanor.android.data.db.cache.CachedEntity;
import com.sytanor.android.util.StringUtil;
import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

@DatabaseTable(tableName = PersonImage.TABLE_NAME)
public class PersonImage  extends CachedEntity.StringImplWithAutoId<CacheHintPersonImage> 
		implements ImageHolder {
	
	public static final String TABLE_NAME = "personImage";
	
	public static final String PERSON_ID = "personId";
	public static final String IMAGE_URL = "imageUrl";
	public static final String FILM_ID = "filmId";
	public static final String FILM_TITLE = "filmTitle";
	public static final String PHOTO_SOURCES = "photoSources";
	public static final String OTHER_PERSONS_IDS = "otherPersonsIds";
	public static final String OTHER_PERSONS_NAMES = "otherPersonsNames";
	
	@DatabaseField(columnName = PERSON_ID, canBeNull = false)
	public long personId;
	
	@DatabaseField(columnName = IMAGE_URL, canBeNull = false)
	public String imagePath;
	
	/**
	 * -1 is both the Java initial value and the column default, so a row whose film id was never
	 * set holds -1 whether it was built in Java or inserted without this column.
	 */
	@DatabaseField(columnName = FILM_ID, defaultValue = "-1")
	public long filmId = -1 ;
	
	@DatabaseField(columnName = FILM_TITLE)
	public String filmTitle;
	
	/**
	 * The three arrays are each stored as a serialized Java object in a single column, so they can
	 * only be read back whole and cannot be queried element by element.
	 */
	@DatabaseField(columnName = PHOTO_SOURCES, dataType = DataType.SERIALIZABLE)
	public String[] photoSources;

	@DatabaseField(columnName = OTHER_PERSONS_IDS, dataType = DataType.SERIALIZABLE)
	public long[] otherPersonsIds;
	
	@DatabaseField(columnName = OTHER_PERSONS_NAMES, dataType = DataType.SERIALIZABLE)
	public String[] otherPersonsNames;
	
	@Override
	public String getUrlPrefix() {
		return "filmPhotoUrl";
	}

	@Override
	public String getImagePath() {
		return imagePath;
	}

	@Override
	public String getImagePath(int size) {
		return StringUtil.getImagePath(imagePath, size);
	}

}
