/*
 * Defines the contract for rows that point to the cache hint they were stored under, keeping that
 * hint's id in a cacheId column. The four nested base classes cover Long or String hint ids, with
 * or without extending AutoId. Each setCacheHint copies only the hint's id and stores null for a
 * null hint, so the row holds a key rather than the hint object. The key type of the hint must
 * match the base class chosen, since the generic bound ties them together.
 */
package com.sytanor.android.data.db.cache;

import com.sytanor.android.data.db.AutoId;
import com.sytanor.android.data.db.HasId;
import com.j256.ormlite.field.DatabaseField;

public interface CachedEntity<T extends CacheHint<?>> extends HasId<Long> {

  public static abstract class LongImplWithAutoId<T extends CacheHint<Long>> extends AutoId implements CachedEntity<T> {

    /**
     * Private, and written only by setCacheHint. ORMLite reads and writes it as the cacheId column
     * of the entity's own table.
     */
    @DatabaseField(columnName = CACHE_ID)
    private Long cacheHintId;

    @Override
    public void setCacheHint(final T cacheHint) {
      this.cacheHintId = cacheHint == null ? null : cacheHint.getId();
    }

  }

  public static abstract class LongImpl<T extends CacheHint<Long>> implements CachedEntity<T> {

    @DatabaseField(columnName = CACHE_ID)
    private Long cacheHintId;

    @Override
    public void setCacheHint(final T cacheHint) {
      this.cacheHintId = cacheHint == null ? null : cacheHint.getId();
    }

  }

  public static abstract class StringImplWithAutoId<T extends CacheHint<String>> extends AutoId implements
                                                                                              CachedEntity<T> {

    @DatabaseField(columnName = CACHE_ID)
    private String cacheHintId;

    @Override
    public void setCacheHint(final T cacheHint) {
      this.cacheHintId = cacheHint == null ? null : cacheHint.getId();
    }

  }

  public static abstract class StringImpl<T extends CacheHint<String>> implements CachedEntity<T> {

    @DatabaseField(columnName = CACHE_ID)
    private String cacheHintId;

    @Override
    public void setCacheHint(final T cacheHint) {
      this.cacheHintId = cacheHint == null ? null : cacheHint.getId();
    }

  }

  public static final String CACHE_ID = "cacheId";

  public void setCacheHint(T cacheHint);

}
