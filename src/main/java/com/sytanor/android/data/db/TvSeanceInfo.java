/*
 * Shared base for stored TV seances, holding the day, hour, channel, title, film link and type
 * plus start and end timestamps in milliseconds. calculateTimestamps fills both timestamps for a
 * batch, fetching each channel's dayStartHour once through TvUtil. getDate, getTime and
 * getDurationText build their values lazily and cache them in fields that are not persisted. Two
 * subclasses choose the key: SeanceIdImpl uses the seance id itself, and AutoIdImpl uses a
 * generated _id.
 */
package com.sytanor.android.data.db;

import com.sytanor.android.data.HasTvSeanceId;
import com.sytanor.android.data.SimpleDate;
import com.sytanor.android.data.SimpleTime;
import com.sytanor.android.util.FilmDurationUtil;
import com.sytanor.android.util.StringUtil;
import com.sytanor.android.util.TvUtil;
import com.j256.ormlite.field.DatabaseField;

import java.sql.SQLException;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;

public abstract class TvSeanceInfo implements HasTvSeanceId, HasId<Long> {
	public final static String TITLE = "title";
	public final static String TV_SEANCE_ID = "tvSeanceId";
	public final static String FILM_ID = "filmId";
	public final static String TV_CHANNEL_ID = "tvChannelId";
	public final static String DAY = "day";
	public final static String HOUR = "hour";
	public final static String TIMESTAMP = "timestamp";
	public final static String END_TIMESTAMP = "endTimestamp";
	public final static String DESCRIPTION = "description";
	public final static String DURATION = "duration";
	public final static String FILM_IMAGE_PATH = "filmImagePath";
	public final static String FILM_YEAR = "filmYear";
	public final static String TV_SEANCE_TYPE = "tvSeanceType";

	/**
	 * day and hour are the raw integer forms that getDate and getTime wrap, and both columns are
	 * indexed.
	 */
	@DatabaseField(canBeNull = false, columnName = DAY, index = true)
	public int day;

	@DatabaseField(canBeNull = false, columnName = TITLE)
	public String title;

	@DatabaseField(columnName = FILM_ID)
	public Long filmId;

	@DatabaseField(columnName = FILM_IMAGE_PATH)
	public String filmImagePath;

	@DatabaseField(columnName = FILM_YEAR)
	public Integer filmYear;

	/**
	 * Epoch milliseconds; calculateTimestamps overwrites both.
	 */
	@DatabaseField(columnName = TIMESTAMP)
	public long timestamp;

	@DatabaseField(columnName = END_TIMESTAMP)
	public long endTimestamp;

	@DatabaseField(canBeNull = false, columnName = TV_CHANNEL_ID)
	public long tvChannelId;

	@DatabaseField(canBeNull = false, columnName = HOUR, index = true)
	public int hour;

	@DatabaseField(columnName = DESCRIPTION)
	public String description;

	@DatabaseField(columnName = DURATION)
	public Integer duration;

	/**
	 * 0 (Type.OTHERS) is both the field's starting value and the column default.
	 */
	@DatabaseField(canBeNull = false, columnName = TV_SEANCE_TYPE, defaultValue = "0")
	public int seanceType = Type.OTHERS;

	/**
	 * Not annotated, so it is never persisted and stays null unless set in code.
	 */
	public TvChannel channel;

	/**
	 * Caches for the getters below; setDate and setTime keep them in step with day and hour, but
	 * assigning day or hour directly after a getter has run leaves the cache stale.
	 */
	protected SimpleDate date;
	protected SimpleTime time;
	protected String durationText;

	public abstract static class SeanceIdImpl extends TvSeanceInfo implements HasId<Long> {
		@DatabaseField(columnName = TV_SEANCE_ID, id = true)
		public long tvSeanceId;

		@Override
		public long getTvSeanceId() {
			return tvSeanceId;
		}

		@Override
		public Long getId() {
			return tvSeanceId;
		}

		@Override
		public void setId(Long id) {
			tvSeanceId = id;
		}
	}

	public abstract static class AutoIdImpl extends TvSeanceInfo implements HasId<Long> {
		@DatabaseField(columnName = "_id", generatedId = true)
		private long _id;

		/**
		 * Part of a unique combination with the subclass's other uniqueCombo columns, so one
		 * seance id may appear in several rows, e.g. once per user in TvSeanceRecommendation.
		 */
		@DatabaseField(canBeNull = false, columnName = TV_SEANCE_ID, uniqueCombo = true, index = true)
		public long tvSeanceId;

		@Override
		public long getTvSeanceId() {
			return tvSeanceId;
		}

		@Override
		public Long getId() {
			return _id;
		}

		@Override
		public void setId(Long id) {
			_id = id;
		}
	}

	/**
	 * Order matters. All start timestamps are computed first, then the array is sorted in place by
	 * start, and each end is taken from the next later element on the same channel.
	 * A null or empty array does nothing. Channels missing from the lookup use the 6 o'clock
	 * default.
	 */
	public static void calculateTimestamps(final TvSeanceInfo[] seances) throws SQLException {
		if ((seances != null) && (seances.length > 0)) {

			// Distinct channel ids are collected so the channel lookup runs once for the batch.
			final HashSet<Long> channelIds = new HashSet<Long>();
			for (TvSeanceInfo seance : seances) {
				channelIds.add(seance.tvChannelId);
			}

			// The same Calendar is passed to every seance as scratch space.
			Calendar c = Calendar.getInstance();

			HashMap<Long, TvChannel> channels = TvUtil.getTvChannelsByIds(channelIds);
			for (int i = 0; i < seances.length; i++) {
				TvSeanceInfo tvSeance = seances[i];
				TvChannel channel = channels.get(tvSeance.tvChannelId);
				tvSeance.calculateTimestamp(c, channel == null ? TvChannel.DEFAULT_DAY_START_HOUR : channel.dayStartHour);
			}

			Arrays.sort(seances, new Comparator<TvSeanceInfo>() {
				@Override
				public int compare(TvSeanceInfo lhs, TvSeanceInfo rhs) {
					return (int) (lhs.timestamp - rhs.timestamp);
				}
			});

			for (int i = 0; i < seances.length; i++) {
				TvSeanceInfo tvSeance = seances[i];
				TvChannel channel = channels.get(tvSeance.tvChannelId);
				TvSeanceInfo nextSeance = null;
				// Finds the first later seance on the same channel, skipping any seances of other
				// channels in between.
				for (int j = i + 1; j < seances.length && nextSeance == null; j++) {
					if (seances[j].tvChannelId == tvSeance.tvChannelId) {
						nextSeance = seances[j];
					}
				}
				tvSeance.calculateEndTimestamp(nextSeance);
			}
		}
	}

	private static final long dayMillis = 86400000L;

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

	public void setDate(SimpleDate date) {
		this.date = date;
		day = date.asInteger();
	}

	public void setTime(SimpleTime time) {
		this.time = time;
		hour = time.asInteger();
	}

	public boolean isFuture() {
		return timestamp > System.currentTimeMillis();
	}

	public String getDurationText() {
		if (durationText == null) {
			// A null duration yields an empty string, which is cached like any other result.
			if (duration == null) {
				durationText = "";
			} else {
				durationText = FilmDurationUtil.getDurationText(duration);
			}
		}

		return durationText;
	}

	public static final class Type {
		public final static int FILM = 1;
		public final static int OTHERS = 0;
		public final static int SERIAL = 2;
		public final static int SPORT = 3;
	}

	private void calculateTimestamp(Calendar c, int dayStartHour) {
		// Builds the date and time through the shared Calendar, then drops any seconds and
		// milliseconds so the timestamp falls on a whole minute.
		long rawTimestamp = getTime().toCalendar(getDate().toCalendar(c)).getTimeInMillis() / 60000 * 60000;

		// hours before the channel's day start belong to the next calendar day
		if (dayStartHour * 100 > hour) {
			rawTimestamp += dayMillis;
		}

		timestamp = rawTimestamp;
	}

	private void calculateEndTimestamp(TvSeanceInfo nextSeance) {
		if (nextSeance != null) {
			// Ends 1 ms before the next seance on the channel; the last one uses its duration in
			// minutes, or 30 minutes (1800000 ms) when duration is null, e.g. start 0 with
			// duration 90 gives 5400000.
			endTimestamp = nextSeance.timestamp - 1;
		} else {
			if (duration != null) {
				endTimestamp = timestamp + duration * 60000;
			} else {
				endTimestamp = timestamp + 1800000L;
			}
		}
	}

	public String getImagePath(int size) {
		return StringUtil.getImagePath(filmImagePath, size);
	}

	public String getFilmImagePath() {
		return filmImagePath;
	}
}
