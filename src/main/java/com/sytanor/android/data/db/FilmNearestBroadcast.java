/*
 * Holds one scheduled TV broadcast of a film, keyed by the seance id. Its date and time are stored
 * as integer day and hour columns and mirrored by SimpleDate and SimpleTime objects that are built
 * lazily. The static calculateTimestamps fills the timestamp column for a batch: it collects the
 * distinct channel ids, loads the channels through TvUtil with either a single-id or a batch
 * lookup, and passes each channel's day start hour to calculateTimestamp. That method moves slots
 * that fall before the channel's day start onto the following day.
 */
package com.sytanor.android.data.db;

import com.sytanor.android.data.HasTvSeanceId;
import com.sytanor.android.data.SimpleDate;
import com.sytanor.android.data.SimpleTime;
import com.sytanor.android.data.db.cache.CacheHintFilmNearestBroadcast;
import com.sytanor.android.data.db.cache.CachedEntity;
import com.sytanor.android.util.TvUtil;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.sql.SQLException;
import java.util.Calendar;
import java.util.HashMap;
import java.util.HashSet;

/**
 * Data transfer object.
 */
@DatabaseTable(tableName = FilmNearestBroadcast.TABLE_NAME)
public class FilmNearestBroadcast extends CachedEntity.StringImpl<CacheHintFilmNearestBroadcast>
		implements HasTvSeanceId {

	/**
	 * 24 × 60 × 60 × 1000 = 86,400,000 milliseconds, added when a slot belongs to the next
	 * calendar day.
	 */
	private static final long dayMillis = 24 * 60 * 60 * 1000;

	public final static String TABLE_NAME = "filmNearestBroadcast";

	public final static String TV_SEANCE_ID = "tvSeanceId";
	public final static String FILM_ID = "filmId";
	public final static String TV_CHANNEL_ID = "tvChannelId";
	public final static String HOUR = "hour";
	public final static String DAY = "day";
	public final static String TIMESTAMP = "timestamp";

	@DatabaseField(id = true, columnName = TV_SEANCE_ID)
	public long tvSeanceId;

	@DatabaseField(columnName = FILM_ID)
	public long filmId;

	@DatabaseField(columnName = TV_CHANNEL_ID)
	public long tvChannelId;

	@DatabaseField(columnName = HOUR)
	public int hour;

	@DatabaseField(columnName = DAY)
	public int day;

	@DatabaseField(columnName = TIMESTAMP)
	public long timestamp;

	/**
	 * Not annotated, so ORMLite neither stores nor loads it.
	 */
	public TvChannel tvChannel;

	/**
	 * Cached objects for day and hour; they are not columns.
	 */
	protected SimpleDate date;
	protected SimpleTime time;

	@Override
	public Long getId() {
		return tvSeanceId;
	}

	@Override
	public void setId(Long id) {
		this.tvSeanceId = id;
	}

	@Override
	public long getTvSeanceId() {
		return tvSeanceId;
	}

	/**
	 * Keeps the day column in step with the cached object; a null date throws NullPointerException
	 * at asInteger.
	 */
	public void setDate(SimpleDate date) {
		this.date = date;
		this.day = date.asInteger();
	}

	public void setTime(SimpleTime time) {
		this.time = time;
		this.hour = time.asInteger();
	}

	/**
	 * Built once from day and then cached, so a later direct change to day is not reflected until
	 * date is cleared.
	 */
	public SimpleDate getDate() {
		if (date == null) {
			date = new SimpleDate(day);
		}
		return date;
	}

	public SimpleTime getTime() {
		if (time == null) {
			time = new SimpleTime(hour);
		}
		return time;
	}

	// ////////////////////////////////
	// Helper methods
	// ////////////////////////////////

	private void calculateTimestamp(Calendar c, int dayStartHour) {
		// getDate and getTime rebuild the objects from day and hour if needed, so this works on
		// rows freshly loaded from the database.
		long timestamp = getTime().toCalendar(getDate().toCalendar(c)).getTimeInMillis();

		// With the default dayStartHour 6 the threshold is 600: an hour value of 130 gets one day
		// added, while 2200 is left unchanged.
		if (dayStartHour * 100 > hour) {
			// times before the channel's day start belong to the next calendar day
			timestamp += dayMillis;
		}
		this.timestamp = timestamp;
	}

	public static void calculateTimestamps(FilmNearestBroadcast[] broadcasts) throws SQLException {
		// A null or empty array returns without any channel lookup.
		if (broadcasts == null || broadcasts.length <= 0) {
			return;
		}

		// Prepare set of distinct channel IDs
		HashSet<Long> channelIdsSet = new HashSet<Long>();
		for (FilmNearestBroadcast b : broadcasts) {
			channelIdsSet.add(b.tvChannelId);
		}

		// Get TvChannels from database
		int size = channelIdsSet.size();
		// One Calendar instance is passed to every broadcast instead of one per item.
		Calendar c = Calendar.getInstance();

		// Optimize for ONE channel
		if (size == 1) {
			// A single id needs only one lookup, with no map.
			TvChannel channel = TvUtil.getTvChannelById(channelIdsSet.iterator().next());

			// Falls back to 6 when the channel is not found.
			int dayStartHour = channel != null ? channel.dayStartHour : 6;

			for (FilmNearestBroadcast b : broadcasts) {
				b.calculateTimestamp(c, dayStartHour);
			}
		} else if (size > 1) {
			// Because the array is non-empty, size is at least 1, so this branch covers every case
			// with several channels.
			HashMap<Long, TvChannel> channelsMap = TvUtil.getTvChannelsByIds(channelIdsSet);
			for (FilmNearestBroadcast b : broadcasts) {
				int dayStartHour = 6;
				TvChannel channel = channelsMap.get(b.tvChannelId);
				if (channel != null) {
					dayStartHour = channel.dayStartHour;
				}
				b.calculateTimestamp(c, dayStartHour);
			}
		}
	}

}
