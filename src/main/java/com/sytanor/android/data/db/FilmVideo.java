/*
 * Maps a row linking a video URL and its preview image to a film. The row has an automatically
 * assigned String id from CachedEntity.StringImplWithAutoId.
 */
package com.sytanor.android.data.db;

import com.sytanor.android.data.db.cache.CacheHintFilmVideo;
import com.sytanor.android.data.db.cache.CachedEntity;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

/**
 * Data transfer object.
 */
@DatabaseTable(tableName = FilmVideo.TABLE_NAME)
public class FilmVideo extends CachedEntity.StringImplWithAutoId<CacheHintFilmVideo> {

	public final static String TABLE_NAME = "filmVideo";

	//@Formatter:off
	public final static String VIDEO_URL = "videoUrl";
	public final static String VIDEO_IMAGE_URL = "videoImageUrl";
	public final static String FILM_ID = "filmId";
	//@Formatter:on

	@DatabaseField(columnName = VIDEO_URL)
	public String videoPath;

	/**
	 * Stored under the column videoImageUrl.
	 */
	@DatabaseField(columnName = VIDEO_IMAGE_URL)
	public String imagePath;

	/**
	 * Every video row must name its film; null is rejected.
	 */
	@DatabaseField(canBeNull = false, columnName = FILM_ID)
	public long filmId;
}
