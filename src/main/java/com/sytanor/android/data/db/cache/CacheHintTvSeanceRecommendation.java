/*
 * Adds only a table name to CacheHintString, keeping these string-keyed cache hints in their own
 * table.
 */
package com.sytanor.android.data.db.cache;

import com.j256.ormlite.table.DatabaseTable;

@DatabaseTable(tableName = CacheHintTvSeanceRecommendation.TABLE_NAME)
public class CacheHintTvSeanceRecommendation extends CacheHintString {

  public static final String TABLE_NAME = "cacheHintTvSeanceRecommendation";

}
