/*
 * Cache hint whose primary key is a Long cacheId. It declares no table itself, and each shown
 * subclass names one with @DatabaseTable.
 */
package com.sytanor.android.data.db.cache;

import com.j256.ormlite.field.DatabaseField;

public class ForeignCacheHintLong extends CacheHint<Long> {

  @DatabaseField(columnName = CACHE_ID, id = true)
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
