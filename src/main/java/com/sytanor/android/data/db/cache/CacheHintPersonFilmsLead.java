/*
 * Takes everything from ForeignCacheHintLongWithLimit and adds only the name of its own table.
 */
package com.sytanor.android.data.db.cache;

import com.j256.ormlite.table.DatabaseTable;

@DatabaseTable(tableName = CacheHintPersonFilmsLead.TABLE_NAME)
public class CacheHintPersonFilmsLead extends ForeignCacheHintLongWithLimit {

  public static final String TABLE_NAME = "cacheHintPersonFilmsLead";

}
