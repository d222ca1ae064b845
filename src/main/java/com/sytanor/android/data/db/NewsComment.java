/*
 * Maps one comment on a news item to a row of the newsComment table through ORMLite annotations.
 * It exposes the commenter's photo through ImageHolder, so image code can ask for the raw path or
 * a sized one.
 */
package com.sytanor.android.data.db;

import com.sytanor.android.data.ImageHolder;
import com.sytanor.android.data.db.cache.CacheHintNewsComment;
import com.sytanor.android.data.db.cache.CachedEntity;
import com.sytanor.android.util.StringUtil;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

@DatabaseTable(tableName = NewsComment.TABLE_NAME)
public class NewsComment extends CachedEntity.StringImplWithAutoId<CacheHintNewsComment> 
		implements ImageHolder {
	
	public static final String TABLE_NAME = "newsComment";
	
	public static final String NEWS_ID = "newsId";
	public static final String TIMESTAMP = "timestamp";
	public static final String USER_NAME = "userName";
	public static final String USER_ID = "userId";
	public static final String USER_PHOTO = "userPhoto";
	public static final String COMMENT = "comment";
	
	@DatabaseField(canBeNull = false, columnName = NEWS_ID)
	public long newsId;
	
	@DatabaseField(canBeNull = false, columnName = TIMESTAMP)
	public long timestamp = -1;
	
	@DatabaseField(canBeNull = true, columnName = USER_NAME)
	public String userName;	
	
	@DatabaseField(canBeNull = true, columnName = USER_ID)
	public Long userId;	
	
	@DatabaseField(canBeNull = true, columnName = USER_PHOTO)
	public String userPhoto;
	
	@DatabaseField(canBeNull = false, columnName = COMMENT)
	public String comment;
		
	/**
	 * Extra user data attached at runtime. It has no DatabaseField annotation, so ORMLite neither
	 * stores nor loads it, and it stays null on rows read back from the table.
	 */
	public transient UserFriendInfo friendInfo = null;
	
	@Override
	public String getImagePath() {
		return userPhoto;
	}

	@Override
	public String getImagePath(int size) {
		return StringUtil.getImagePath(userPhoto, size);
	}

	@Override
	public String getUrlPrefix() {
		return "userImageUrl";
	}	

}
