/*
 * Holds a friend's comment on a film as shown to a user, in its own table with a string cache id
 * built from its fields. It implements HasFriend, so friend details can be attached in memory
 * after loading. Call updateId only after filmId, userId, friendUserId and timestamp are set,
 * because the id is built from them. Those four columns form a unique combination.
 */
package com.sytanor.android.data.db;

import com.sytanor.android.data.HasFriend;
import com.sytanor.android.data.db.cache.CacheHintString;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

@DatabaseTable(tableName = VoteFilmFriendComment.TABLE_NAME)
public class VoteFilmFriendComment extends CacheHintString implements HasFriend {

  public static final String TABLE_NAME = "voteFilmFriendComment";

  public static final String FILM_ID = "filmId";

  public static final String USER_ID = "userId";

  public static final String FRIEND_USER_ID = "friendUserId";

  public static final String COMMENT = "comment";

  public static final String TIMESTAMP = "timestamp";

  @DatabaseField(canBeNull = false, columnName = FILM_ID, index = true, uniqueCombo = true)
  public long filmId;

  @DatabaseField(canBeNull = false, columnName = USER_ID, index = true, uniqueCombo = true)
  public long userId;

  @DatabaseField(canBeNull = false, columnName = FRIEND_USER_ID, index = true, uniqueCombo = true)
  public long friendUserId;

  @DatabaseField(canBeNull = false, columnName = TIMESTAMP, defaultValue = "-1", uniqueCombo = true)
  public long timestamp = -1;

  @DatabaseField(columnName = COMMENT)
  public String comment;

  private UserFriendInfo friendInfo;

  @Override
  public long getFriendId() {
    return friendUserId;
  }

  @Override
  public void updateFriendInfo(final UserFriendInfo friendInfo) {
    this.friendInfo = friendInfo;
  }

  @Override
  public UserFriendInfo getFriendInfo() {
    return friendInfo;
  }

  public void updateId() {
    // Example: film 5, user 7, friend 9 and timestamp 100 give the id "5,7,9,100".
    setId(filmId + "," + userId + "," + friendUserId + "," + timestamp);
  }

}
