/*
 * Film entity keyed by an assigned filmId. It stores the title, rating, duration and image path
 * and formats the duration lazily. It is itself a CacheHint and an ImageHolder.
 */
package com.sytanor.android.data.db;

import com.sytanor.android.data.ImageHolder;
import com.sytanor.android.data.db.cache.CacheHint;
import com.sytanor.android.util.FilmDurationUtil;
import com.sytanor.android.util.StringUtil;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

/**
 * A single film meta data.
 * 
 */

@DatabaseTable(tableName = Film.TABLE_NAME)
public class Film extends CacheHint<Long> implements ImageHolder {

    public static final String TABLE_NAME = "film";

    public static final String FILM_ID = "filmId";
    public static final String TITLE = "title";
    public static final String YEAR = "year";
    public static final String AVG_RATE = "avgRate";
    public static final String VOTES_COUNT = "votesCount";
    public static final String IMAGE_PATH = "imagePath";
    public static final String DURATION = "duration";

    @DatabaseField(columnName = FILM_ID, id = true)
    private long filmId;

    @DatabaseField(canBeNull = false, columnName = TITLE)
    public String title;

    @DatabaseField(columnName = YEAR)
    public Integer year;

    /**
     * A schema default of 0 plus a primitive type means rows never hold a null rating or vote
     * count.
     */
    @DatabaseField(canBeNull = false, columnName = AVG_RATE, defaultValue = "0")
    public double avgRate;

    @DatabaseField(canBeNull = false, columnName = VOTES_COUNT, defaultValue = "0")
    public int votesCount;

    @DatabaseField(columnName = DURATION)
    public Integer duration;

    @DatabaseField(columnName = IMAGE_PATH)
    public String imagePath;

    /**
     * Not a database column. It is filled on the first getDurationText call and reused after that,
     * so changing duration later does not change the text.
     */
    private String durationText;

    public Film() {
    }

    @Override
    public Long getId() {
        return filmId;
    }

    /**
     * Unboxes the argument, so null throws NullPointerException.
     */
    @Override
    public void setId(Long filmId) {
        this.filmId = filmId;
    }

    /**
     * Returns the formatted duration, or an empty string when the duration is
     * unknown.
     * 
     * @return
     */
    public String getDurationText() {
        if (durationText == null) {
            durationText = this.duration == null ? "" : FilmDurationUtil.getDurationText(this.duration);
        }
        return durationText;
    }

    /**
     * Returns the rounded average rate, 0 when not defined.
     * 
     * @return
     */
    public int getRoundedAvgRate() {
        // Math.round rounds half up, so 7.5 gives 8 and 7.4 gives 7. Zero or negative rates give
        // 0.
        return avgRate > 0 ? (int) Math.round(avgRate) : 0;
    }

    @Override
    public String getImagePath() {
        return imagePath;
    }

    @Override
    public String getImagePath(int size) {
        return StringUtil.getImagePath(imagePath, size);
    }

    /**
     * Returns a fixed key name, not a URL. FilmImage returns "filmPhotoUrl" for its photos
     * instead.
     */
    @Override
    public String getUrlPrefix() {
        return "filmImageUrl";
    }

}
