/*
 * String-keyed cache hint stored in its own table, whose getId and setId read and write the
 * cacheId column. That column is the primary key but is declared nullable, and it is declared here
 * rather than inherited from CacheHintString.
 */
package com.sytanor.android.data.db.cache;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

@DatabaseTable(tableName = CacheHintNewsComment.TABLE_NAME)
public class CacheHintNewsComment extends CacheHint<String> {

  public static final String TABLE_NAME = "cacheHintNewsComment";

  @DatabaseField(columnName = CACHE_ID, id = true, canBeNull = true)
  public String cacheId;

  @Override
  public String getId() {
    return cacheId;
  }

  @Override
  public void setId(final String id) {
    this.cacheId = id;
  }

}
