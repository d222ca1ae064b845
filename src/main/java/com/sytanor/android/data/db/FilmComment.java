/*
 * One comment row tied to a film by the required filmId. The author, rating and text columns are
 * all nullable, so a row may carry a rating with no text, or text with no rating.
 */
package com.sytanor.android.data.db;

import com.sytanor.android.data.db.cache.CacheHintFilmComment;
import com.sytanor.android.data.db.cache.CachedEntity;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

/**
 * User comment on a film.
 * 
 */
@DatabaseTable(tableName = FilmComment.TABLE_NAME)
public class FilmComment extends CachedEntity.StringImplWithAutoId<CacheHintFilmComment> {

    public static final String TABLE_NAME = "filmComment";

    public static final String FILM_ID = "filmId";
    /**
     * These constants are named USER_* but hold the author column names. Use the constants, not
     * the Java field names, in queries.
     */
    public static final String USER_ID = "authorId";
    public static final String USER_NAME = "authorName";
    public static final String USER_IMAGE_URL = "userImageUrl";
    public static final String RATE = "rate";
    public static final String COMMENT_TEXT = "commentText";

    @DatabaseField(canBeNull = false, columnName = FILM_ID)
    public long filmId;

    @DatabaseField(columnName = USER_ID)
    public Long authorUserId;

    @DatabaseField(columnName = USER_NAME)
    public String authorName;

    @DatabaseField(columnName = USER_IMAGE_URL)
    public String authorImagePath;

    /**
     * A boxed Double, so a comment without a rating stores null instead of 0.
     */
    @DatabaseField(columnName = RATE)
    public Double rate;

    @DatabaseField(columnName = COMMENT_TEXT)
    public String commentText;
}
