/*
 * Date with separate year, month and day, where month is 1-based and a zero month or day marks an
 * unknown part, so it can hold a bare year. It converts to and from a packed integer,
 * dash-separated text, a Calendar and a Date, and serializes as the packed integer. ceil and floor
 * fill unknown parts in place.
 */
package com.sytanor.android.data;

import android.text.TextUtils;
import android.text.format.DateFormat;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.Calendar;
import java.util.Date;

public class SimpleDate implements Serializable {

	private static final long serialVersionUID = 1L;

	/**
	 * asInteger packs the parts as decimal digits: year 12, month 3, day 7 gives 7 + 300 + 120000
	 * = 120307, and readInteger splits it back.
	 */
	private static final int YEAR_MULTIPLIER = 10000;

	private static final int MONTH_MULTIPLIER = 100;

	private static final String SEPARATOR = "-";

	/**
	 * Non-leap month lengths indexed by month minus 1; ceil handles February on its own and never
	 * reads the 28.
	 */
	private static final int[] DAYS_IN_MONTH = { 31, 28, 31, 30, 31, 30, 31, 31, 30, 31, 30, 31 };

	public int year;

	public int month;

	public int day;

	public static SimpleDate now() {
		return fromCalendar(Calendar.getInstance());
	}

	public static SimpleDate fromCalendar(Calendar c) {
		SimpleDate d = new SimpleDate();
		d.readCalendar(c);
		return d;
	}

	/**
	 * Missing trailing parts stay 0, so "12" gives year 12 with month and day unknown; empty text
	 * gives all zeros, and a non-numeric part throws NumberFormatException.
	 */
	public static SimpleDate fromString(String text) {
		int y = 0, m = 0, d = 0;
		String[] parts = TextUtils.split(text.trim(), SEPARATOR);
		if (parts.length > 0) {
			y = Integer.valueOf(parts[0], 10);
			if (parts.length > 1) {
				m = Integer.valueOf(parts[1], 10);
				if (parts.length > 2) {
					d = Integer.valueOf(parts[2], 10);
				}
			}
		}
		return new SimpleDate(y, m, d);
	}

	public static boolean equals(SimpleDate d1, SimpleDate d2) {
		return d1 == d2 || d1 != null && d1.equals(d2);
	}

	public SimpleDate() {
	}

	public SimpleDate(int year, int month, int day) {
		this.year = year;
		this.month = month;
		this.day = day;
	}

	public SimpleDate(int num) {
		readInteger(num);
	}

	public int asInteger() {
		return day + month * MONTH_MULTIPLIER + year * YEAR_MULTIPLIER;
	}

	public void readInteger(int num) {
		year = num / YEAR_MULTIPLIER;
		num = num % YEAR_MULTIPLIER;
		month = num / MONTH_MULTIPLIER;
		day = num % MONTH_MULTIPLIER;
	}

	@Override
	public String toString() {
		// Prints only the known parts, for example year 7, month 3, day 0 gives 0007-03, and year
		// 0 gives empty text.
		if (year == 0) {
			return "";
		}
		if (month == 0) {
			return String.valueOf(year);
		}
		if (day == 0) {
			return String.format("%1$04d" + SEPARATOR + "%2$02d", year, month);
		}
		return String.format("%1$04d" + SEPARATOR + "%2$02d" + SEPARATOR + "%3$02d", year, month, day);
	}
	
	public String toFormatedString() {
		if (year == 0) {
			return "";
		}
		if (month == 0) {
			return String.valueOf(year);
		}
		if (day == 0) {
			return DateFormat.format("MMMM yyyy", toDate()).toString();
		}
		return DateFormat.format("d MMMM yyyy", toDate()).toString();
	}

	/**
	 * Converts to Calendar's 0-based month, maps an unknown month or day to January or day 1, and
	 * leaves c's time fields untouched.
	 */
	public Calendar toCalendar(Calendar c) {
		c.set(year, month > 0 ? month - 1 : 0, day > 0 ? day : 1);
		return c;
	}

	public Calendar toCalendar() {
		return toCalendar(Calendar.getInstance());
	}

	public void readCalendar(Calendar c) {
		year = c.get(Calendar.YEAR);
		month = c.get(Calendar.MONTH) + 1;
		day = c.get(Calendar.DAY_OF_MONTH);
	}

	public Date toDate() {
		return toCalendar().getTime();
	}

	/**
	 * Mutates and returns this: month 0 with day 0 becomes December 31, February gets 29 days in
	 * Gregorian leap years, and a set day is kept.
	 */
	public SimpleDate ceil() {
		if (day == 0) {
			switch (month) {
			case 0:
				month = 12;
				day = 31;
				break;
			case 2:
				day = (year % 4 == 0 && (year % 100 != 0 || year % 400 == 0) ? 29 : 28);
				break;
			default:
				day = DAYS_IN_MONTH[month - 1];
			}
		}
		return this;
	}

	/**
	 * Mutates: day 0 becomes 1, and month 0 becomes 1 only when the day was also 0.
	 */
	public SimpleDate floor() {
		if (day == 0) {
			day = 1;
			if (month == 0) {
				month = 1;
			}
		}
		return this;
	}

	@Override
	public int hashCode() {
		int result = 1;
		result = 31 * result + day;
		result = 31 * result + month;
		result = 31 * result + year;
		return result;
	}

	@Override
	public boolean equals(Object o) {
		if (o == null || !(o instanceof SimpleDate)) {
			return false;
		}
		SimpleDate d = (SimpleDate) o;
		return d.year == this.year && d.month == this.month && d.day == this.day;
	}

	public boolean isSameDay(Calendar c) {
		return this.year == c.get(Calendar.YEAR) && this.month == c.get(Calendar.MONTH) + 1
				&& this.day == c.get(Calendar.DAY_OF_MONTH);
	}

	/**
	 * Writes only the packed integer; readObject restores all three fields through readInteger.
	 */
	private void writeObject(ObjectOutputStream stream) throws IOException {
		stream.writeInt(this.asInteger());
	}

	private void readObject(ObjectInputStream stream) throws IOException, ClassNotFoundException {
		readInteger(stream.readInt());
	}
}
