/*
 * Hour and minute pair that converts to and from a packed integer, colon-separated text and the
 * time fields of a Calendar, and serializes as the packed integer.
 */
package com.sytanor.android.data;

import android.text.TextUtils;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.Calendar;

public class SimpleTime implements Serializable {

	private static final long serialVersionUID = 1L;

	/**
	 * asInteger computes hour times 100 plus minute, so 9:05 becomes 905, and readInteger splits
	 * 905 back into 9 and 5.
	 */
	private static final int HOUR_MULTIPLIER = 100;

	private static final String SEPARATOR = ":";

	public int hour;

	public int minute;

	public static SimpleTime now() {
		return fromCalendar(Calendar.getInstance());
	}

	public static SimpleTime fromCalendar(Calendar c) {
		SimpleTime t = new SimpleTime();
		t.readCalendar(c);
		return t;
	}

	/**
	 * Empty text gives 0:00 and a missing minute stays 0; a non-numeric part throws
	 * NumberFormatException.
	 */
	public static SimpleTime fromString(String text) {
		int h = 0, m = 0;
		String[] parts = TextUtils.split(text.trim(), SEPARATOR);
		if (parts.length > 0) {
			h = Integer.valueOf(parts[0], 10);
			if (parts.length > 1) {
				m = Integer.valueOf(parts[1], 10);
			}
		}
		return new SimpleTime(h, m);
	}

	public SimpleTime() {
	}

	public SimpleTime(int hour, int minute) {
		this.hour = hour;
		this.minute = minute;
	}

	public SimpleTime(int num) {
		readInteger(num);
	}

	public void readInteger(int num) {
		hour = num / HOUR_MULTIPLIER;
		minute = num % HOUR_MULTIPLIER;
	}

	public int asInteger() {
		return hour * HOUR_MULTIPLIER + minute;
	}

	@Override
	public String toString() {
		// The hour is unpadded and the minute is two digits, giving 9:05.
		return String.format("%1$d" + SEPARATOR + "%2$02d", hour, minute);
	}

	public Calendar toCalendar() {
		return toCalendar(Calendar.getInstance());
	}

	/**
	 * Sets only hour of day and minute; the date, seconds and milliseconds of c stay as they were.
	 */
	public Calendar toCalendar(Calendar c) {
		c.set(Calendar.HOUR_OF_DAY, hour);
		c.set(Calendar.MINUTE, minute);
		return c;
	}

	public void readCalendar(Calendar c) {
		hour = c.get(Calendar.HOUR_OF_DAY);
		minute = c.get(Calendar.MINUTE);
	}

	@Override
	public boolean equals(Object o) {
		if (o == null || !(o instanceof SimpleTime)) {
			return false;
		}
		SimpleTime t = (SimpleTime) o;
		return t.hour == this.hour && t.minute == this.minute;
	}

	@Override
	public int hashCode() {
		return 31 * hour + minute;
	}

	/**
	 * The serialized form is just the packed integer.
	 */
	private void writeObject(ObjectOutputStream stream) throws IOException {
		stream.writeInt(this.asInteger());
	}

	private void readObject(ObjectInputStream stream) throws IOException, ClassNotFoundException {
		readInteger(stream.readInt());
	}
}
