/*
 * Stores a TV channel keyed by its numeric id, with its name, logo path and the hour at which its
 * broadcast day begins. The ImageHolder methods expose the logo, sized through StringUtil, and
 * TvSeanceInfo.calculateTimestamps reads dayStartHour to decide which seances move to the next
 * day.
 */
package com.sytanor.android.data.db;

import com.sytanor.android.data.ImageHolder;
import com.sytanor.android.data.db.cache.CacheHintShared;
import com.sytanor.android.data.db.cache.CachedEntity;
import com.sytanor.android.util.StringUtil;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

/**
 * Klasa zwierająca informację na temat kanału telewizyjnego
 */
@DatabaseTable(tableName = TvChannel.TABLE_NAME)
public class TvChannel extends CachedEntity.StringImpl<CacheHintShared> implements ImageHolder {
	public final static String TABLE_NAME = "tvChannel";
	public final static String CHANNEL_ID = "tvChannelId";
	public final static String CHANNEL_NAME = "tvChannelName";
	public final static String CHANNEL_IMAGE = "tvChannelSign";
	public final static String DAY_START_HOUR = "dayStartHour";
	
	public final static int DEFAULT_DAY_START_HOUR = 6;

	/**
	 * The channel id is itself the primary key, and getId and setId map straight onto it, boxing
	 * to and from Long.
	 */
	@DatabaseField(columnName = CHANNEL_ID, id = true)
	private long channelId;

	@DatabaseField(canBeNull = false, columnName = CHANNEL_NAME)
	public String name;

	@DatabaseField(canBeNull = true, columnName = CHANNEL_IMAGE)
	public String imagePath;
	
	/**
	 * The default of 6 applies to objects built in code; rows read from the table take the stored
	 * value.
	 */
	@DatabaseField(columnName = DAY_START_HOUR)
	public int dayStartHour = DEFAULT_DAY_START_HOUR;

	
	public TvChannel() {

	}

	@Override
	public Long getId() {
		return channelId;
	}

	@Override
	public void setId(Long id) {
		channelId = id;
	}
	
	@Override
	public String getImagePath() {
		return imagePath;
	}

	@Override
	public String getImagePath(int size) {
		return StringUtil.getImagePath(imagePath, size);
	}

	@Override
	public String getUrlPrefix() {
		return "channelImageUrl";
	}

}
