/*
 * Stores, for one film, how many people it has in a given association type, with an automatically
 * assigned Long id. The uniqueCombo flags on filmId and assocType allow only one count row per
 * film and type pair.
 */
package com.sytanor.android.data.db;

import com.sytanor.android.data.db.cache.CacheHintFilmProfessionCount;
import com.sytanor.android.data.db.cache.CachedEntity;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

@DatabaseTable(tableName = FilmProfessionCount.TABLE_NAME)
public class FilmProfessionCount extends CachedEntity.LongImplWithAutoId<CacheHintFilmProfessionCount> {

	public final static String TABLE_NAME = "filmProfessionCount";

	//@Formatter:off
	public final static String FILM_ID = "filmId";
	public final static String ASSOC_COUNT = "assocCount";
	public final static String ASSOC_TYPE = "assocType";
	//@Formatter:on

	@DatabaseField(columnName = FILM_ID, uniqueCombo = true, canBeNull = false)
	public long filmId;

	/**
	 * Defaults to 0 and is never null.
	 */
	@DatabaseField(columnName = ASSOC_COUNT, defaultValue = "0", canBeNull = false)
	public int assocCount;

	/**
	 * Forms a unique pair with filmId, so a second row for the same film and type is rejected by
	 * the database.
	 */
	@DatabaseField(columnName = ASSOC_TYPE, uniqueCombo = true, canBeNull = false)
	public int assocType;

}
