/*
 * Base cache hint whose primary key is a string cacheId. Used directly, it maps to the cacheHint
 * table, while each subclass here names its own table with @DatabaseTable.
 */
package com.sytanor.android.data.db.cache;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

@DatabaseTable(tableName = "cacheHint")
public class CacheHintString extends CacheHint<String> {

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
