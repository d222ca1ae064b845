package com.sytanor.android.data.db;

import com.sytanor.android.data.db.cache.CacheHintUserPersonVote;
import com.sytanor.android.data.db.cache.CachedEntity;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

@DatabaseTable(tableName = UserPersonVote.TABLE_NAME)
public final class UserPersonVote extends CachedEntity.LongImplWithAutoId<CacheHintUserPersonVote> {

  public static final String TABLE_NAME = "userPersonVote";

  public static final String PERSON_ID = "personId";

  public static final String USER_ID = "userId";

  public static final String RATE = "rate";

  public static final String TIMESTAMP = "timestamp";

  public static final String FAVOURITE = "favourite";

  @DatabaseField(canBeNull = false, columnName = PERSON_ID, uniqueCombo = true)
  public long personId;

  @DatabaseField(canBeNull = false, columnName = USER_ID, uniqueCombo = true)
  public long userId;

  /**
   * -1 is both the column default and the field initializer, so a new object and a row inserted
   * without a rate both read -1.
   */
  @DatabaseField(columnName = RATE, defaultValue = "-1")
  public int rate = -1;

  @DatabaseField(columnName = TIMESTAMP)
  public Long timestamp;

  @DatabaseField(columnName = FAVOURITE)
  public boolean favourite;

  public UserPersonVote() {
    super();
  }

  public UserPersonVote(final long filmId, final long userId) {
    this();
    // The first argument, named filmId, is stored as personId.
    this.personId = filmId;
    this.userId = userId;
  }

}
