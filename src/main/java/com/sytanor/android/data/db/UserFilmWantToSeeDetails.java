/*
 * ORMLite row caching one page of want-to-see film entries for a given city, user and list type,
 * with the whole page stored as a serialized Entry array. The city, user, type and page number
 * form a unique combination, while getId and setId expose a separate generated row id. typeName
 * maps the numeric list types to lowercase labels.
 */
package com.sytanor.android.data.db;

import com.sytanor.android.data.SimpleDate;
import com.sytanor.android.data.SimpleTime;
import com.sytanor.android.data.db.cache.CacheHint;
import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.io.Serializable;

@DatabaseTable(tableName = UserFilmWantToSeeDetails.TABLE_NAME)
public class UserFilmWantToSeeDetails extends CacheHint<Long> {
	public static final String TABLE_NAME = "userFilmWantToSeeDetails";
	
	public static final int TYPE_ALL = 0;
	public static final int TYPE_UPCOMMING = 1;
	public static final int TYPE_SHOWTIMES = 2;
	public static final int TYPE_FRIENDS = 3;
	
	/**
	 * Any unknown type falls through to "all", the same as TYPE_ALL, so this method never throws.
	 */
	public static String typeName(final int type)
	{
		String s;
		
		switch(type)
		{
			case TYPE_UPCOMMING:
				s = "upcomming";
				break;
			
			case TYPE_SHOWTIMES:
				s = "showtimes";
				break;
			
			case TYPE_FRIENDS:
				s = "friends";
				break;
			
			case TYPE_ALL:
			default:
				s = "all";
		}
		
		return s;
	}
	
	/**
	 * One film within a cached page; the array is stored with Java serialization, so this class
	 * and the SimpleDate and SimpleTime values in it have to be serializable, and field changes
	 * must stay compatible with the fixed serialVersionUID 1 to keep stored pages readable.
	 */
	public static class Entry implements Serializable
	{
		private static final long serialVersionUID = 1L;
		
		public long filmId;
		public String filmTitle;
		public String originalFilmTitle;
		public Integer filmYear;
		public String filmImagePath;
		
		public int wtsLevel;
		public int recommendationPercent;
		public boolean inCinemas;
		
		public SimpleDate worldReleaseDate;
		public SimpleDate countryReleaseDate;
		
		public SimpleDate tvDate;
		public SimpleTime tvTime;
		public Long tvChannelId;
		
		public int friendsCount;
	}
	
	public static final String _ID = "_id";
	public static final String CITY_ID = "cityId";
	public static final String USER_ID = "userId";
	public static final String DETAIL_TYPE = "detailType";
	public static final String PAGE_NO = "pageNo";
	public static final String ENTRIES = "entries";

	/**
	 * Filled in by the database on insert; getId returns 0 for an object not yet stored.
	 */
	@DatabaseField(columnName = _ID, generatedId = true)
	private long _id;

	@DatabaseField(columnName = CITY_ID, uniqueCombo = true)
	public long cityId;

	@DatabaseField(columnName = USER_ID, uniqueCombo = true)
	public long userId;

	@DatabaseField(columnName = DETAIL_TYPE, uniqueCombo = true)
	public int type;

	@DatabaseField(columnName = PAGE_NO, uniqueCombo = true)
	public int pageNo;
	
	/**
	 * Read and written as one blob, so changing a single entry means storing the whole page again.
	 */
	@DatabaseField(columnName = ENTRIES, dataType = DataType.SERIALIZABLE)
	public UserFilmWantToSeeDetails.Entry[] entries;

	@Override
	public Long getId() {
		return _id;
	}

	@Override
	public void setId(Long id) {
		// Unboxes the argument, so passing null throws NullPointerException.
		_id = id;
	}
}
