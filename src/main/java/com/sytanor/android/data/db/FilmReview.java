/*
 * Maps the filmReview table, holding a film's review text, title and author. The row is keyed by
 * filmId, which allows at most one review row per film.
 */
package com.sytanor.android.data.db;

import com.sytanor.android.data.db.cache.CacheHint;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

/**
 * Data transfer object.
 */
@DatabaseTable(tableName = FilmReview.TABLE_NAME)
public class FilmReview extends CacheHint<Long>{

	public final static String TABLE_NAME = "filmReview";

	//@Formatter:off
	public final static String FILM_ID = "filmId";
	public final static String REVIEW_TITLE = "reviewTitle";
	public final static String REVIEW_TEXT = "reviewText";
	public final static String AUTHOR_NAME = "authorName";
	/**
	 * The stored column name is exactly this string; changing it points the field at a different
	 * column.
	 */
	public final static String AUTHOR_USER_ID = "authorAserId";
	public final static String USER_IMAGE_URL = "userImageUrl";
	//@Formatter:on

	@DatabaseField(id = true, columnName = FILM_ID)
	public long filmId;

	/**
	 * The Java field names title and review differ from their column names reviewTitle and
	 * reviewText.
	 */
	@DatabaseField(columnName = REVIEW_TITLE)
	public String title;

	@DatabaseField(columnName = REVIEW_TEXT)
	public String review;

	@DatabaseField(columnName = AUTHOR_NAME)
	public String authorName;

	/**
	 * A nullable Long, so a review with no linked user id can be stored.
	 */
	@DatabaseField(columnName = AUTHOR_USER_ID)
	public Long authorUserId;

	@DatabaseField(columnName = USER_IMAGE_URL)
	public String authorImagePath;

	@Override
	public Long getId() {
		return filmId;
	}

	@Override
	public void setId(Long id) {
		// Auto-unboxing means a null id throws NullPointerException.
		this.filmId = id;

	}
}
