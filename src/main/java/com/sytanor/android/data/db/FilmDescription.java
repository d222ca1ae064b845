/*
 * Stores a film's long description text under the same filmId key as the film, so there is at most
 * one description per film.
 */
package com.sytanor.android.data.db;

import com.sytanor.android.data.db.cache.CacheHint;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

/**
 * 
 * Describes a film. Large text data
 * 
 */
@DatabaseTable(tableName = FilmDescription.TABLE_NAME)
public class FilmDescription extends CacheHint<Long> {

    public static final String TABLE_NAME = "filmDescription";

    public static final String FILM_ID = "filmId";
    public static final String DESCRIPTION = "description";

    @DatabaseField(columnName = FILM_ID, id = true)
    public long filmId;

    @DatabaseField(columnName = DESCRIPTION)
    public String description;

    public FilmDescription() {
        // ORMLite
    }

    /**
     * Leaves filmId at 0. Set it through setId or the field before saving, or rows for different
     * films collide on key 0.
     */
    public FilmDescription(String description) {
        this.description = description;
    }

    @Override
    public Long getId() {
        return filmId;
    }

    @Override
    public void setId(Long filmId) {
        this.filmId = filmId;
    }

}
