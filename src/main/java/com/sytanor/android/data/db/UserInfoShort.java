/*
 * Cached short user profile keyed by a numeric id, holding a nick and an image URL and serving
 * them as an ImageHolder. getImagePath returns the raw URL, the indexed variant hands the URL and
 * index to StringUtil.getImagePath, and getUrlPrefix returns a fixed string equal to the URL
 * column name.
 */
package com.sytanor.android.data.db;

import com.sytanor.android.data.ImageHolder;
import com.sytanor.android.data.db.cache.CacheHint;
import com.sytanor.android.util.StringUtil;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

@DatabaseTable(tableName = UserInfoShort.TABLE_NAME)
public final class UserInfoShort extends CacheHint<Long> implements ImageHolder {

  public static final String TABLE_NAME = "userInfoShort";

  @DatabaseField(columnName = "id", id = true)
  public long id;

  @DatabaseField(columnName = "nick")
  public String nick;

  @DatabaseField(columnName = "userImageUrl")
  public String userImageUrl;

  public UserInfoShort() {
    super();
  }

  @Override
  public Long getId() {
    return Long.valueOf(id);
  }

  @Override
  public void setId(final Long id) {
    // Unboxing a null id here throws NullPointerException.
    this.id = id;
  }

  @Override
  public String getImagePath() {
    return userImageUrl;
  }

  @Override
  public String getImagePath(final int idx) {
    return StringUtil.getImagePath(userImageUrl, idx);
  }

  @Override
  public String getUrlPrefix() {
    return "userImageUrl";
  }

}
