/*
 * ORMLite row describing one friend of a user: nick, full name, image path, sex, a similarity
 * value, a follow flag and an optional Facebook id, with at most one row per (userId, nick,
 * friendUserId). Instances are handed to the friend vote and want-to-see rows through their
 * updateFriendInfo methods. equals and hashCode compare all nine columns declared here but not the
 * id from the LongImplWithAutoId base, so a newly built object equals a loaded row with the same
 * content.
 */
package com.sytanor.android.data.db;

import com.sytanor.android.data.db.cache.CacheHintUserFriendsInfo;
import com.sytanor.android.data.db.cache.CachedEntity;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

@DatabaseTable(tableName = UserFriendInfo.TABLE_NAME)
public class UserFriendInfo extends CachedEntity.LongImplWithAutoId<CacheHintUserFriendsInfo> {

	public static final String TABLE_NAME = "userFriendInfo";

	public static final String USER_ID = "userId";
	public static final String FRIEND_NICK = "nick";
	public static final String FRIEND_USER_ID = "friendUserId";
	public static final String FOLLOW = "follow";
	public static final String FIRST_AND_LAST_NAME = "firstAndLastName";
	public static final String IMAGE_PATH = "imagePath";
	public static final String SEX = "sex";
	public static final String SIMILARITY = "similarity";
	public static final String FACEBOOK_USER_ID = "facebookUserId";

	@DatabaseField(columnName = USER_ID, uniqueCombo = true, index = true)
	public long userId;

	/**
	 * Part of the unique key, so one friend user id can appear in several rows with different
	 * nicks.
	 */
	@DatabaseField(columnName = FRIEND_NICK, uniqueCombo = true)
	public String friendNick;

	@DatabaseField(columnName = FRIEND_USER_ID, uniqueCombo = true, index = true)
	public long friendUserId;

	/**
	 * Boxed types from here on let null stand for an unknown value, unlike the primitive id
	 * columns that default to 0.
	 */
	@DatabaseField(columnName = FOLLOW)
	public Boolean follow;

	@DatabaseField(columnName = FIRST_AND_LAST_NAME)
	public String friendFirstAndLastName;

	@DatabaseField(columnName = IMAGE_PATH)
	public String imagePath;

	@DatabaseField(columnName = SEX)
	public Character sex;

	@DatabaseField(columnName = SIMILARITY)
	public Integer similarity;

	@DatabaseField(columnName = FACEBOOK_USER_ID)
	public Long facebookUserId;

	public UserFriendInfo() {
	}

	/**
	 * Combines the same nine fields that equals compares, with nulls contributing 0 and each long
	 * id folded to 32 bits by XOR of its halves; a field added to equals must be added here as
	 * well to keep the two consistent.
	 */
	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + ((facebookUserId == null) ? 0 : facebookUserId.hashCode());
		result = prime * result + ((follow == null) ? 0 : follow.hashCode());
		result = prime * result + ((friendFirstAndLastName == null) ? 0 : friendFirstAndLastName.hashCode());
		result = prime * result + ((friendNick == null) ? 0 : friendNick.hashCode());
		result = prime * result + (int) (friendUserId ^ (friendUserId >>> 32));
		result = prime * result + ((imagePath == null) ? 0 : imagePath.hashCode());
		result = prime * result + ((sex == null) ? 0 : sex.hashCode());
		result = prime * result + ((similarity == null) ? 0 : similarity.hashCode());
		result = prime * result + (int) (userId ^ (userId >>> 32));
		return result;
	}

	/**
	 * Checks each nullable field so that null matches only null, then compares the two primitive
	 * ids directly; the base class id is never compared, so rows stored under different ids can
	 * still be equal.
	 */
	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		UserFriendInfo other = (UserFriendInfo) obj;
		if (facebookUserId == null) {
			if (other.facebookUserId != null)
				return false;
		} else if (!facebookUserId.equals(other.facebookUserId))
			return false;
		if (follow == null) {
			if (other.follow != null)
				return false;
		} else if (!follow.equals(other.follow))
			return false;
		if (friendFirstAndLastName == null) {
			if (other.friendFirstAndLastName != null)
				return false;
		} else if (!friendFirstAndLastName.equals(other.friendFirstAndLastName))
			return false;
		if (friendNick == null) {
			if (other.friendNick != null)
				return false;
		} else if (!friendNick.equals(other.friendNick))
			return false;
		if (friendUserId != other.friendUserId)
			return false;
		if (imagePath == null) {
			if (other.imagePath != null)
				return false;
		} else if (!imagePath.equals(other.imagePath))
			return false;
		if (sex == null) {
			if (other.sex != null)
				return false;
		} else if (!sex.equals(other.sex))
			return false;
		if (similarity == null) {
			if (other.similarity != null)
				return false;
		} else if (!similarity.equals(other.similarity))
			return false;
		if (userId != other.userId)
			return false;
		return true;
	}
}
