/*
 * Stores one user's friend list as a single row: userId is the primary key and the friend ids are
 * serialized into one column as a HashSet, with expiry, version and session fields taken from
 * CacheHint. getId and setId expose userId as the boxed key.
 */
package com.sytanor.android.data.db;

import com.sytanor.android.data.db.cache.CacheHint;
import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.util.HashSet;

@DatabaseTable(tableName = UserFriends.TABLE_NAME)
public class UserFriends extends CacheHint<Long> {

  public static final String TABLE_NAME = "userFriends";

  public static final String USER_ID = "userId";

  public static final String FRIEND_IDS = "friendIds";

  @DatabaseField(columnName = USER_ID, id = true)
  public long userId;

  @DatabaseField(columnName = FRIEND_IDS, dataType = DataType.SERIALIZABLE)
  private HashSet<Long> friendIds;

  public UserFriends() {
    super();
  }

  public UserFriends(final long userId) {
    super();
    this.userId = userId;
  }

  /**
   * Creates the set on first use, so callers never get null. The returned set is the stored field
   * itself, so adding ids changes this object's value.
   */
  public HashSet<Long> getFriendIds() {
    if (friendIds == null) {
      friendIds = new HashSet<Long>();
    }
    return friendIds;
  }

  @Override
  public Long getId() {
    return Long.valueOf(userId);
  }

  @Override
  public void setId(final Long id) {
    // Unboxing a null id here throws NullPointerException.
    this.userId = id;
  }

}
