/*
 * Per-city counterpart of CinemaRepertoireDay, with the same layout and constraints but keyed by
 * city instead of cinema.
 */
package com.sytanor.android.data.db;

import com.sytanor.android.data.db.cache.CacheHintCityRepertoireDay;
import com.sytanor.android.data.db.cache.CachedEntity;
import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

/**
 * City repertoire day entity. It holds the films shown in a city on a given
 * day.
 */
@DatabaseTable(tableName = CityRepertoireDay.TABLE_NAME)
public class CityRepertoireDay extends CachedEntity.LongImplWithAutoId<CacheHintCityRepertoireDay> {

    public static final String TABLE_NAME = "cityRepertoireDay";

    public static final String CITY_ID = "cityId";
    public static final String REPERTOIRE_DAY = "repertoireDay";
    public static final String FILM_IDS = "filmIds";

    /**
     * Together with day this forms a unique pair, so a city has at most one row per day and
     * inserting a duplicate fails.
     */
    @DatabaseField(canBeNull = false, columnName = CITY_ID, uniqueCombo = true)
    public long cityId;

    @DatabaseField(canBeNull = false, columnName = REPERTOIRE_DAY, uniqueCombo = true)
    public int day;

    /**
     * The whole array is written with Java serialization, so an empty array and null are stored
     * differently.
     */
    @DatabaseField(columnName = FILM_IDS, dataType = DataType.SERIALIZABLE)
    public long[] filmIds;

}
