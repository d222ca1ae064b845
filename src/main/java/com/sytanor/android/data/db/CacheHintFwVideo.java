/*
 * Maps this CacheHintString subtype to its own table, so these hints are stored apart from other
 * hint kinds.
 */
package com.sytanor.android.data.db;

import com.sytanor.android.data.db.cache.CacheHintString;
import com.j256.ormlite.table.DatabaseTable;

@DatabaseTable(tableName = CacheHintFwVideo.TABLE_NAME)
public class CacheHintFwVideo extends CacheHintString {

    public static final String TABLE_NAME = "cacheHintFwVideo";

}
