package com.sytanor.android.data.db.cache;

import com.sytanor.android.data.db.HasLimit;
import com.j256.ormlite.field.DatabaseField;

/**
 * ForeignCacheHintLong that also records how many items were loaded for it (column "loadAmount").
 * Like its parent it has no table of its own; subclasses name the table.
 */
public class ForeignCacheHintLongWithLimit extends ForeignCacheHintLong implements HasLimit {

  @DatabaseField(columnName = LIMIT)
  private int limit;

  @Override
  public int getLimit() {
    return limit;
  }

  @Override
  public void setLimit(final int limit) {
    this.limit = limit;
  }

}
