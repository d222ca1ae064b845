/*
 * Maps the gustometerFilm table, one row per film keyed by filmId, holding the film type and a
 * creation timestamp in milliseconds.
 */
package com.sytanor.android.data.db;

import com.sytanor.android.data.db.cache.CacheHint;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

@DatabaseTable(tableName = GustometerFilm.TABLE_NAME)
public class GustometerFilm extends CacheHint<Long> {

	public final static String TABLE_NAME = "gustometerFilm";

	//@Formatter:off
	public final static String FILM_ID = "filmId";
	public final static String FILM_TYPE = "filmType";
	public final static String TIMESTAMP = "timestamp";
	//@Formatter:on

	@DatabaseField(id = true, columnName = FILM_ID)
	public long filmId;

	@DatabaseField(columnName = FILM_TYPE)
	public int filmType;

	/**
	 * A nullable Long: rows created through the no-argument constructor have no timestamp until
	 * one is set.
	 */
	@DatabaseField(columnName = TIMESTAMP)
	public Long timestamp;

	/**
	 * Used by ORMLite when it builds objects from rows.
	 */
	public GustometerFilm() {
	}

	public GustometerFilm(long filmId, int filmType) {
		this.filmId = filmId;
		this.filmType = filmType;
		// Stamps the moment of creation in epoch milliseconds from the system clock.
		this.timestamp = System.currentTimeMillis();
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
