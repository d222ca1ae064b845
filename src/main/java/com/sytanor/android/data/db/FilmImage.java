/*
 * One film photo row: the required film id and raw image path, plus serialized arrays of the
 * people shown and the photo sources, exposed through ImageHolder.
 */
package com.sytanor.android.data.db;

import com.sytanor.android.data.ImageHolder;
import com.sytanor.android.data.db.cache.CacheHintFilmImage;
import com.sytanor.android.data.db.cache.CachedEntity;
import com.sytanor.android.util.StringUtil;
import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

@DatabaseTable(tableName = FilmImage.TABLE_NAME)
public class FilmImage extends CachedEntity.StringImplWithAutoId<CacheHintFilmImage> implements ImageHolder {

    public static final String TABLE_NAME = "filmImage";

    public static final String FILM_ID = "filmId";
    public static final String IMAGE_PATH = "imagePath";
    public static final String PERSONS_IDS = "personsIds";
    public static final String PERSONS_NAMES = "personsNames";
    public static final String PHOTO_SOURCES = "photoSources";

    @DatabaseField(canBeNull = false, columnName = FILM_ID)
    public long filmId;

    /**
     * Unresolved image path
     */
    @DatabaseField(canBeNull = false, columnName = IMAGE_PATH)
    public String imagePath;

    /**
     * Each array is serialized as a separate blob. Nothing here keeps personsIds and personsNames
     * the same length or in the same order.
     */
    @DatabaseField(columnName = PERSONS_IDS, dataType = DataType.SERIALIZABLE)
    public long[] personsIds;

    @DatabaseField(columnName = PERSONS_NAMES, dataType = DataType.SERIALIZABLE)
    public String[] personsNames;

    @DatabaseField(columnName = PHOTO_SOURCES, dataType = DataType.SERIALIZABLE)
    public String[] photoSources;

    @Override
    public String getImagePath() {
        return imagePath;
    }

    /**
     * Hands the stored path and size to StringUtil, the same way Film does.
     */
    @Override
    public String getImagePath(int size) {
        return StringUtil.getImagePath(imagePath, size);
    }

    /**
     * Fixed key name, which differs from the "filmImageUrl" key that Film returns.
     */
    @Override
    public String getUrlPrefix() {
        return "filmPhotoUrl";
    }

}
