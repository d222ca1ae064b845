/*
 * Caches which films one cinema shows on one day, with one row for each cinema and day pair.
 */
package com.sytanor.android.data.db;

import com.sytanor.android.data.db.cache.CacheHintCinemaRepertoireDay;
import com.sytanor.android.data.db.cache.CachedEntity;
import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

/**
 * Cinema repertoire in selected cinema in desired day
 */
@DatabaseTable(tableName = CinemaRepertoireDay.TABLE_NAME)
public class CinemaRepertoireDay extends CachedEntity.LongImplWithAutoId<CacheHintCinemaRepertoireDay> {

    public static final String TABLE_NAME = "cinemaRepertoireDay";

    public static final String CINEMA_ID = "cinemaId";
    public static final String REPERTOIRE_DAY = "repertoireDay";
    public static final String FILM_IDS = "filmIds";

    /**
     * uniqueCombo on both cinemaId and day makes the database reject a second row for the same
     * cinema and day.
     */
    @DatabaseField(canBeNull = false, columnName = CINEMA_ID, uniqueCombo = true)
    public long cinemaId;

    @DatabaseField(canBeNull = false, columnName = REPERTOIRE_DAY, uniqueCombo = true)
    public int day;

    /**
     * Stored as one serialized blob, so single film ids cannot be queried in SQL. Null is allowed.
     */
    @DatabaseField(columnName = FILM_IDS, dataType = DataType.SERIALIZABLE)
    public long[] filmIds;
}
