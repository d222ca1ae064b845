/*
 * Persists a reminder for one TV seance, keyed by the seance id, with a flag for whether the user
 * was notified and a notification timestamp. as() turns any TvSeanceInfo into this type by copying
 * its stored fields, and returns the same object when it already is one.
 */
package com.sytanor.android.data.db;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

@DatabaseTable(tableName = TvScheduleNotification.TABLE_NAME)
public final class TvScheduleNotification extends TvSeanceInfo.SeanceIdImpl {
	public final static String TABLE_NAME = "tvScheduleNotification";
	public final static String NOTIFIED = "notified";
	public final static String NOTIFICATION_TIMESTAMP = "notificationTimestamp";
	
	public static TvScheduleNotification as(TvSeanceInfo seanceInfo) {
		return seanceInfo instanceof TvScheduleNotification
			? (TvScheduleNotification) seanceInfo
			: new TvScheduleNotification(seanceInfo);
	}

	@DatabaseField(canBeNull = false, columnName = NOTIFIED, defaultValue = "false")
	public boolean notified = false;

	/**
	 * -1 is the value for an object made with the no-arg constructor; the copying constructor
	 * starts it at the seance's start timestamp.
	 */
	@DatabaseField(columnName = NOTIFICATION_TIMESTAMP)
	public long notificationTimestamp = -1;

	public TvScheduleNotification() {
	
	}

	/**
	 * Copies only the persisted fields; channel and the lazily built date, time and duration text
	 * are not carried over and are rebuilt on demand.
	 */
	TvScheduleNotification(TvSeanceInfo seance) {
		tvSeanceId = seance.getTvSeanceId();
		day = seance.day;
		description = seance.description;
		duration = seance.duration;
		filmId = seance.filmId;
		filmImagePath = seance.filmImagePath;
		filmYear = seance.filmYear;
		hour = seance.hour;
		seanceType = seance.seanceType;
		title = seance.title;
		tvChannelId = seance.tvChannelId;
		timestamp = seance.timestamp;
		endTimestamp = seance.endTimestamp;
		
		notificationTimestamp = seance.timestamp;
	}
	
}
