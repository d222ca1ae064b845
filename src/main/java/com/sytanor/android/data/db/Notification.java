/*
 * Maps one user notification to the notification table, keyed by an id that is assigned rather
 * than generated. It also turns the notification's description into styled text for display. Up to
 * three involved users are stored as serialized UserData objects in their own columns.
 * getDescriptionSpannable builds, once per object, a Spannable in which the film title and each
 * distinct user's display name are passed to ViewUtils.makeBold against the description. Types
 * holds the known strings for the type column.
 */
package com.sytanor.android.data.db;

import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;

import com.sytanor.android.data.db.cache.CacheHintNotification;
import com.sytanor.android.data.db.cache.CachedEntity;
import com.sytanor.android.util.ViewUtils;
import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.io.Serializable;

@DatabaseTable(tableName = Notification.TABLE_NAME)
public class Notification extends CachedEntity.LongImpl<CacheHintNotification> {
	
	public static final String TABLE_NAME = "notification";

	public static final String NOTIFICATION_ID = "notificationId";	
	public static final String TIMESTAMP = "timestamp";	
	public static final String FILM_ID = "filmId";
	public static final String FILM_TITLE = "filmTitle";
	public static final String USER = "user";
	public static final String SECOND_USER = "secondUser";
	public static final String THIRD_USER = "thirdUser";
	public static final String NUMBER_OF_USERS = "numberOfUsers";
	public static final String NUMBER_OF_FRIENDS = "numberOfFriends";
	public static final String ENTITY_NAME = "entityName";
	public static final String ENTITY_ID = "entityId";
	public static final String NOTIFICATION_TYPE = "notificationType";
	public static final String NOTIFIED_USER_ID = "notifiedUserId";
	public static final String UNREAD = "unread";
	
	/**
	 * Primary key, which getId and setId read and write directly.
	 */
	@DatabaseField(id = true, columnName = NOTIFICATION_ID)
	public long id;
	
	@DatabaseField(canBeNull = false, columnName = NOTIFICATION_TYPE)
	public String type;
	
	@DatabaseField(canBeNull = false, columnName = FILM_ID, defaultValue = "-1")
	public long filmId;
	
	@DatabaseField(columnName = FILM_TITLE)
	public String filmTitle;
	
	/**
	 * Stored as a serialized Java object, so UserData's fields and serialVersionUID must stay
	 * compatible with rows already saved.
	 */
	@DatabaseField(columnName = USER, dataType = DataType.SERIALIZABLE)
	public UserData user;
	
	@DatabaseField(columnName = SECOND_USER, dataType = DataType.SERIALIZABLE)
	public UserData secondUser;
	
	@DatabaseField(columnName = THIRD_USER, dataType = DataType.SERIALIZABLE)
	public UserData thirdUser;
	
	@DatabaseField(columnName = NUMBER_OF_USERS)
	public int numberOfUsers;
	
	@DatabaseField(columnName = NUMBER_OF_FRIENDS)
	public int numberOfFriends;
	
	@DatabaseField(columnName = ENTITY_NAME)
	public String entityName;
	
	@DatabaseField(columnName = ENTITY_ID)
	public Long entityId;
	
	@DatabaseField(columnName = TIMESTAMP)
	public long timestamp;
	
	@DatabaseField()
	public String description;
	
	@DatabaseField(columnName = NOTIFIED_USER_ID)
	public long notifiedUserId;
	
	@DatabaseField(columnName = UNREAD)
	public boolean unread;
	
	/**
	 * Lazily built cache, not a database column. Once built it is not rebuilt if description,
	 * filmTitle or the users change later.
	 */
	Spannable descriptionSpannable;

	@Override
	public Long getId() {
		return id;
	}

	@Override
	public void setId(Long id) {
		this.id = id;
	}

	public Spannable getDescriptionSpannable() {
		// Builds the Spannable only on the first call; every later call returns the same object.
		if (descriptionSpannable == null) {
			descriptionSpannable = createDescriptionSpannable();
		}
		return descriptionSpannable;
	}

	private Spannable createDescriptionSpannable() {
		Spannable spannable = new SpannableString (description);
		ViewUtils.makeBold(spannable, description, filmTitle);
		if (user != null)
			ViewUtils.makeBold(spannable, description, user.toString());
		// A later user is skipped when it has the same userId as an earlier one, so the same
		// person is not passed twice. For example, if user and thirdUser both have id 42, only
		// user is applied.
		if (secondUser != null && !UserData.equals(user,secondUser)) 
			ViewUtils.makeBold(spannable, description, secondUser.toString());		
		if (thirdUser != null && !UserData.equals(user,thirdUser)  && !UserData.equals(secondUser,thirdUser) )
			ViewUtils.makeBold(spannable, description, thirdUser.toString());
		return spannable;
	}
	
	/**
	 * Known string values stored in the type column.
	 */
	public final static class Types {
		
		public static final String VOTE_COMM = "vote-comm";
		public static final String VOTE_COMM_MY = "vote-comm-my";
		public static final String VOTE_LIKE = "vote-like";
		public static final String FB_FRIEND_FOUND = "fb-friend-found";
		public static final String CONN_INV = "conn-inv";
		public static final String CONN_INV_RE = "conn-inv-re";
		public static final String CONN_INV_ACC = "conn-inv-acc";
		public static final String FB_IMP_FRIENDS = "fb-imp-friends";
		
	}
	
	/**
	 * Compact user snapshot serialized into the user columns; identity checks compare userId only.
	 */
	public static class UserData implements Serializable {
		
		private static final long serialVersionUID = 1L;
		
		public final String nick;
		public final String imagePath;
		public final String firstAndLastName;
		public final int gender;
		public final long userId;
		public Long facebookUserId;
		
		/**
		 * Null-safe comparison: two nulls are equal, a single null is not, and otherwise only
		 * userId decides, so nick, name and image are ignored.
		 */
		public static boolean equals(UserData u, UserData u2) {
			if (u == null)
				return u2 == null;
			if (u2 == null)
				return false;
			else
				return u.userId == u2.userId;
		}

		public UserData(long userId, String nick, String imagePath, String firstAndLastName, int gender) {
			this.userId = userId;
			this.nick = nick;
			this.imagePath = imagePath;
			this.firstAndLastName = firstAndLastName;
			this.gender = gender;
		}
				
		@Override
		public String toString() {
			// Picks a display name. With both parts present it gives "Ann Lee (ann)", with only
			// one present it gives that one, and with neither it gives an empty string.
			if (TextUtils.isEmpty(firstAndLastName))
				if (TextUtils.isEmpty(nick))
					return "";
				else
					return nick;
			else if (TextUtils.isEmpty(nick))
				return firstAndLastName;
			else
				return new StringBuilder(firstAndLastName).append(" (").append(nick).append(")").toString();
		}
		
	}
	
}
