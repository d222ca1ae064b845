/*
 * Long-keyed cache hint stored in its own table, whose getId and setId read and write the boxed
 * cacheId column. That column is the primary key but is declared nullable, so getId can return
 * null.
 */
package com.sytanor.android.data.db.cache;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

@DatabaseTable(tableName = CacheHintNewsLead.TABLE_NAME)
public class CacheHintNewsLead extends CacheHint<Long> {

  public static final String TABLE_NAME = "cacheHintNewsLead";

  @DatabaseField(columnName = CACHE_ID, id = true, canBeNull = true)
  public Long cacheId;

  @Override
  public Long getId() {
    return cacheId;
  }

  @Override
  public void setId(final Long id) {
    this.cacheId = id;
  }

}
