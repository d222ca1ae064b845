/*
 * Turns the gap between a timestamp and now into a localized relative phrase, or into a formatted
 * date. The phrase is a count of minutes, hours, days, weeks, months or years, wrapped in a past
 * or future pattern. The static getMessage overloads fill in the current time and go through one
 * lazily created shared instance, whose constructor reads all phrases from app resources. get
 * picks the unit, and flex chooses the plural form and wraps the phrase. Options lets a caller
 * force past tense, set a minimum unit, cap how many days stay relative, and choose date formats.
 */
package com.sytanor.android.common;

import android.content.res.Resources;

import com.sytanor.android.Sytanor;
import com.sytanor.android.R;

import java.text.ChoiceFormat;
import java.text.MessageFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

@SuppressWarnings("WeakerAccess")
public class TimeDistance {

	static TimeDistance instance;
	public static final int RELATIVE_DAYS_NO_LIMIT = -1;

	static final long MINUTE_MILLIS = 60 * 1000;

	/**
	 * Date pattern used whenever Options supplies no format of its own.
	 */
	public static final SimpleDateFormat dateFormat;

	static {
		dateFormat = new SimpleDateFormat("d MMMM yyyy");
	}

	final String ago, ahead;
	final ChoiceFormat minutesFormat;
	final ChoiceFormat hoursFormat;
	final ChoiceFormat daysFormat;
	final ChoiceFormat weeksFormat;
	final ChoiceFormat monthsFormat;
	final ChoiceFormat yearsFormat;

	final Options defaultOptions = new Options();

	/**
	 * Built on first call; the constructor needs Sytanor.getApp() to return the application for
	 * resource lookup.
	 */
	static TimeDistance getInstance() {
		if (instance == null)
			instance = new TimeDistance();
		return instance;
	}

	public static String getMessage(long timestamp) {
		return getMessage(Calendar.getInstance().getTimeInMillis(), timestamp, null);
	}

	public static String getMessage(long timestamp, Options options) {
		return getMessage(Calendar.getInstance().getTimeInMillis(), timestamp, options);
	}

	public static String getMessage(long now, long timestamp) {
		return getMessage(now, timestamp, null);
	}

	public static String getMessage(long now, long timestamp, Options options) {
		return getInstance().get(now, timestamp, options);
	}

	/**
	 * Per-call settings; get falls back to defaultOptions when null is passed.
	 */
	public static class Options {

		/**
		 * Czy uzyc dateFormatFar zamiast dateFormatClose.
		 */
		public boolean useFarFormat(long now, long timestamp) {
			return false;
		}

		/**
		 * Nigdy nie wypisuj czasu w przyszlosci.
		 */
		public boolean forcePast = false;

		/**
		 * Compared against the PRECISION constants. PRECISION_DAYS forces the day-or-longer
		 * branch, and PRECISION_HOURS forces the hour branch for shorter gaps.
		 */
		public int precision = 0;
		public SimpleDateFormat dateFormatClose, dateFormatFar;

		/**
		 * RELATIVE_DAYS_NO_LIMIT keeps every day count relative. Otherwise, more days than this
		 * show a date from dateFormatFar or dateFormatClose, or from dateFormat when the chosen
		 * one is null.
		 */
		public int relativeDaysRange = RELATIVE_DAYS_NO_LIMIT;
	}

	public static final int PRECISION_DAYS = 2;
	public static final int PRECISION_HOURS = 1;
	public static final int PRECISION_MINUTES = 0;

	/**
	 * Read once at construction, so a later change of the default zone is not seen by the shared
	 * instance.
	 */
	final TimeZone timezone = TimeZone.getDefault();

	TimeDistance() {
		Resources res = Sytanor.getApp().getResources();

		this.ago = res.getString(R.string.timeDistance_ago);
		this.ahead = res.getString(R.string.timeDistance_ahead);

		// ChoiceFormat picks entry i when limit[i] <= n < limit[i+1], so counts 0, 1, 2 to 4 and 5
		// or more each get their own string.
		minutesFormat = new ChoiceFormat(new double[]{0, 1, 2, 5},
			res.getStringArray(R.array.timeDistance_minutes));
		hoursFormat = new ChoiceFormat(new double[]{0, 1, 2, 5},
			res.getStringArray(R.array.timeDistance_hours));

		// Signed limits let day phrases differ by direction: get negates past counts, so -1 picks
		// the third entry, 1 the fifth, and anything at or below -3 the first.
		daysFormat = new ChoiceFormat(new double[]{-3, -2, -1, 0, 1, 2, 3},
			res.getStringArray(R.array.timeDistance_days));
		weeksFormat = new ChoiceFormat(new double[]{0, 1, 2, 5},
			res.getStringArray(R.array.timeDistance_weeks));
		monthsFormat = new ChoiceFormat(new double[]{0, 1, 2, 5},
			res.getStringArray(R.array.timeDistance_months));
		yearsFormat = new ChoiceFormat(new double[]{0, 1, 2, 5},
			res.getStringArray(R.array.timeDistance_years));

	}

	String get(long now, long timestamp, Options options) {

		if (options == null)
			options = defaultOptions;

		long originalTimestamp = timestamp;
		// Both times are shifted to local wall-clock time so the whole-day divisions below split
		// at local midnight.
		now += timezone.getOffset(now);
		timestamp += timezone.getOffset(timestamp);

		boolean past = now >= timestamp;

		int deltaMin = (int) (timestamp / MINUTE_MILLIS);
		int nowMin = (int) (now / MINUTE_MILLIS);

		// This counts calendar days crossed, not 24-hour spans, so 23:50 to 00:10 the next day
		// gives 1.
		int deltaD = (int) Math.abs(Math.floor(deltaMin / (24 * 60))
			- Math.floor(nowMin / (24 * 60)));

		int deltaM = (deltaMin - nowMin);
		if (past)
			deltaM = Math.abs(deltaM);

		int deltaH = 0;
		int deltaS = 0;

		// przyszly czas przy forcePast: zerujemy godziny, minuty i dni i traktujemy jako przeszly
		if (options.forcePast && !past) {
			deltaS = 0;
			deltaD = 0;
			deltaM = 0;
			past = true;
		} else {
			// deltaS is the minutes past the full hour and deltaH the hours past the full day; for
			// example, 1500 minutes gives 0 and 1.
			deltaS = (deltaM % 60);
			deltaH = ((deltaM - deltaS) / 60 % 24);
		}

		/*
		one day or more
		 */
		if (deltaD > 0 || options.precision == PRECISION_DAYS) {

			/*
			if time is longer define, then show actual date as text
			 */
			if (options.relativeDaysRange != -1 && deltaD > options.relativeDaysRange)
				return (options.useFarFormat(now, timestamp) ?
					options.dateFormatFar == null ? dateFormat
					: options.dateFormatFar
					:
					options.dateFormatClose == null ? dateFormat
						: options.dateFormatClose).format(new Date(originalTimestamp));

			// Under a week the string is chosen by signed count, so three days ago picks it with
			// -3, while the unsigned count fills the pattern.
			if (deltaD < 7) {
				int nd = deltaD;
				if (past)
					nd = -nd;
				return MessageFormat.format(daysFormat.format(nd), deltaD);
			}
			if (deltaD < 28) {
				int nw;
				// With these divisions 13 days gives 1 week and 24 days gives 3.
				if (deltaD < 21)
					nw = (int) Math.ceil(deltaD / 7);
				else
					nw = (int) Math.floor(deltaD / 7);

				return flex(past, weeksFormat, nw);
			}

			Calendar d = Calendar.getInstance();
			d.setTimeInMillis(timestamp);

			Calendar nowd = Calendar.getInstance();
			nowd.setTimeInMillis(now);

			// Months from year and month fields: a timestamp in March with now in January of the
			// same year gives 2.
			int months = (d.get(Calendar.YEAR) - nowd.get(Calendar.YEAR)) * 12
				+ (d.get(Calendar.MONTH) - nowd.get(Calendar.MONTH));

			// A month not completed by day of month is dropped. For a past date of 31 January with
			// now on 15 March, -2 becomes -1 and is then negated to 1.
			if (past ? d.get(Calendar.DAY_OF_MONTH) > nowd.get(Calendar.DAY_OF_MONTH)
				: d.get(Calendar.DAY_OF_MONTH) < nowd.get(Calendar.DAY_OF_MONTH))
				months += past ? 1 : -1;

			if (past)
				months = -months;

			// Twelve months or more become whole years, so 30 months gives 2.
			if (months < 12)
				return flex(past, monthsFormat, months);
			else
				return flex(past, yearsFormat, (int) Math.floor(months / 12));
		}

		// At least one full hour shows hours and drops the leftover minutes. PRECISION_HOURS also
		// sends shorter gaps here as 0 hours.
		if (deltaH > 0 || options.precision == PRECISION_HOURS) {

			return flex(past, hoursFormat, deltaH);

		} else {

			// Minutes are shown for a gap under an hour, including a gap of exactly zero.
			if (deltaS > 0 || deltaM == 0) {
				return flex(past, minutesFormat, deltaS);
			}

		}

		// Falls back to a formatted date when none of the relative branches above returned.
		return (options.useFarFormat(now, timestamp) ?
			options.dateFormatFar == null ? dateFormat
			: options.dateFormatFar
			:
			options.dateFormatClose == null ? dateFormat
				: options.dateFormatClose).format(new Date(originalTimestamp));
	}

	/**
	 * Above 20 the plural form follows the last digit, so 22 uses the form for 2 and 25 the form
	 * for 5. 21 and 30 keep their value and pick the 5-or-more form, while the real number still
	 * fills the pattern.
	 */
	String flex(boolean past, ChoiceFormat format, int num) {
		int nform = num;

		if (num > 20)
			if (num % 10 > 1)
				nform = num % 10;

		return MessageFormat.format(past ? ago : ahead, MessageFormat.format(format.format(nform),
			num));
	}


}
