/*
 * Adds only a table name to ForeignCacheHintLong, giving these Long-keyed hints their own separate
 * table.
 */
package com.sytanor.android.data.db.cache;

import com.j256.ormlite.table.DatabaseTable;

@DatabaseTable(tableName = CacheHintPersonProfessionCount.TABLE_NAME)
public class CacheHintPersonProfessionCount extends ForeignCacheHintLong {

  public static final String TABLE_NAME = "cacheHintPersonProfessionCount";

}
