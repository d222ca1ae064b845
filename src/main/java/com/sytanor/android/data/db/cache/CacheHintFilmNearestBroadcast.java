/*
 * Adds only a table name to CacheHintString, keeping these string-keyed cache hints in their own
 * table.
 */
package com.sytanor.android.data.db.cache;

import com.j256.ormlite.table.DatabaseTable;

@DatabaseTable(tableName = CacheHintFilmNearestBroadcast.TABLE_NAME)
public class CacheHintFilmNearestBroadcast extends CacheHintString {

  public static final String TABLE_NAME = "cacheHintFilmNearestBroadcast";

}
