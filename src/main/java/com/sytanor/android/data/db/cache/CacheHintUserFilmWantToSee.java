/*
 * Adds only a table name to ForeignCacheHintLong, so these Long-keyed cache hints are stored in
 * their own table.
 */
package com.sytanor.android.data.db.cache;

import com.j256.ormlite.table.DatabaseTable;

@DatabaseTable(tableName = CacheHintUserFilmWantToSee.TABLE_NAME)
public class CacheHintUserFilmWantToSee extends ForeignCacheHintLong {

  public static final String TABLE_NAME = "cacheHintUserFilmWantToSee";

}
