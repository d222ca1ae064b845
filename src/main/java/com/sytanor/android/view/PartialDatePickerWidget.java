/*
 * Three snapping vertical lists let the user pick a year, then optionally a month and a day,
 * between a minimum and a maximum date. init must run after the layout children exist: it stores
 * the bounds and the starting selection, then wires each list. Snapping a year rebuilds the month
 * and day lists, and snapping a month rebuilds the day list; each rebuild first clamps the current
 * selection into the allowed range. Month and day lists start with a null-valued entry showing the
 * no-selection text, so a null month or day means a partial date.
 */
package com.sytanor.android.view;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.sytanor.android.R;
import com.sytanor.android.util.DateTimeUtil;
import com.sytanor.android.util.ObjectUtil;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

public class PartialDatePickerWidget extends LinearLayout {
	
	/**
	 * Element height in pixels, converted once from 80 dp using the system display metrics.
	 */
	private static final int HEIGHT_SCROLL_ELEMENT_PX;
	private static final float HEIGHT_SCROLL_ELEMENT_DP = 80;
	private static final float SIZE_SCROLL_ELEMENT_TEXT_NUMBER_DP = 24;
	private static final float SIZE_SCROLL_ELEMENT_TEXT_EMPTY_DP = 18;
	private static final int COLOR_SCROLL_ELEMENT_TEXT = 0xffffffff;
	
	static {
		DisplayMetrics metrics = Resources.getSystem().getDisplayMetrics();
		HEIGHT_SCROLL_ELEMENT_PX = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, HEIGHT_SCROLL_ELEMENT_DP, metrics);
	}

	/**
	 * selectedMonth and selectedDay arrive null when only a year, or only a year and month, was
	 * picked.
	 */
	public static interface OnDateSelectionFinishedListener {
		void dateSelected(int selectedYear, Integer selectedMonth, Integer selectedDay);
		void backPressed();
	}
	
	/**
	 * Tag on each list entry: value is the date part, or null for the no-selection entry;
	 * visibleValue is an optional label shown instead of the number.
	 */
	public static class FormattedInteger {
		public final Integer value;
		public final String visibleValue;
		
		public FormattedInteger(Integer value, String visibleValue) {
			this.value = value;
			this.visibleValue = visibleValue;
		}
		
		@Override
		public String toString() {
			// Prefers the label and falls back to the number's text.
			return visibleValue == null ? (value == null ? null : value.toString()) : visibleValue;
		}
	}
	
	private SnappingVerticalScrollView yearScroll, monthScroll, dayScroll;
	/**
	 * Months here are 1 to 12, one more than Calendar.MONTH.
	 */
	private int minYear, minMonth, minDay;
	private int maxYear, maxMonth, maxDay;
	private Integer selectedYear, selectedMonth, selectedDay;
	private String noSelectionString;
	private int desiredElementHeight;
	private OnDateSelectionFinishedListener onDateSelectedListener;

	public PartialDatePickerWidget(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	
	// ----------------------------------------------------------------------
	// Init
	// ----------------------------------------------------------------------

	public void init(Date minDate, Date maxDate, Integer initialYear, Integer initialMonth,
			Integer initialDay, String headerText, String noSelectionText) {
		initDates(minDate, maxDate, initialYear, initialMonth, initialDay);
		initUI(headerText, noSelectionText);
	}

	private void initDates(Date minDate, Date maxDate, Integer initialYear, Integer initialMonth, Integer initialDay) {
		Calendar cal = Calendar.getInstance();
		// With no initial year the current date is the start; otherwise the given month and day
		// are used as they are, including null.
		if (initialYear == null) {
			selectedYear = cal.get(Calendar.YEAR);
			selectedMonth = cal.get(Calendar.MONTH) + 1;
			selectedDay = cal.get(Calendar.DAY_OF_MONTH);
		} else {
			selectedYear = initialYear;
			selectedMonth = initialMonth;
			selectedDay = initialDay;
		}
		
		// A null maxDate leaves the calendar at the current time, so today becomes the upper
		// bound.
		if (maxDate != null)
			cal.setTime(maxDate);
		
		maxYear = cal.get(Calendar.YEAR);
		maxMonth = cal.get(Calendar.MONTH) + 1;
		maxDay = cal.get(Calendar.DAY_OF_MONTH);

		// minDate must be non-null.
		cal.setTime(minDate);
		
		minYear = cal.get(Calendar.YEAR);
		minMonth = cal.get(Calendar.MONTH) + 1;
		minDay = cal.get(Calendar.DAY_OF_MONTH);
	}
	
	private void initUI(String headerText, String noSelectionText) {
		noSelectionString = noSelectionText;
		// In landscape both the element height and the scroll container height are halved.
		if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
			desiredElementHeight = HEIGHT_SCROLL_ELEMENT_PX / 2;
			
			ViewGroup scrollContainer = (LinearLayout) findViewById(R.id.scrollContainer);
			ViewGroup.LayoutParams params = scrollContainer.getLayoutParams();
			params.height /= 2;
			scrollContainer.setLayoutParams(params);
		} else {
			desiredElementHeight = HEIGHT_SCROLL_ELEMENT_PX;
		}
		
		TextView headerLabel = (TextView) findViewById(R.id.headerLabel);
		headerLabel.setText(headerText);
		
		yearScroll = (SnappingVerticalScrollView) findViewById(R.id.yearScroll);
		yearScroll.setOnSnapToElementListener(new SnappingVerticalScrollView.OnSnapElementListener() {
			public void onSnap(View snappedElement) {
				selectedYear = ((FormattedInteger) snappedElement.getTag()).value;
				// Months are rebuilt before days because the day range depends on the clamped
				// month.
				updateMonthScroll();
				updateDayScroll();
			}
		});
		// Lists are filled year, month, day, since each later list reads the selection the earlier
		// update clamped.
		updateYearScroll();
		
		monthScroll = (SnappingVerticalScrollView) findViewById(R.id.monthScroll);
		monthScroll.setOnSnapToElementListener(new SnappingVerticalScrollView.OnSnapElementListener() {
			public void onSnap(View snappedElement) {
				selectedMonth = ((FormattedInteger) snappedElement.getTag()).value;
				updateDayScroll();
			}
		});
		updateMonthScroll();
		
		dayScroll = (SnappingVerticalScrollView) findViewById(R.id.dayScroll);
		dayScroll.setOnSnapToElementListener(new SnappingVerticalScrollView.OnSnapElementListener() {
			public void onSnap(View snappedElement) {
				selectedDay = ((FormattedInteger) snappedElement.getTag()).value;
			}
		});
		updateDayScroll();
		
		Button ok = (Button) findViewById(R.id.PDPOK);
		ok.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				if (onDateSelectedListener != null)
					onDateSelectedListener.dateSelected(selectedYear, selectedMonth, selectedDay);
			}
		});
		Button cancel = (Button) findViewById(R.id.PDPCancel);
		cancel.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				if (onDateSelectedListener != null)
					onDateSelectedListener.backPressed();
			}
		});
	}
	
	// ----------------------------------------------------------------------
	// Updates
	// ----------------------------------------------------------------------

	private void updateYearScroll() {
		TextView[] views = getYearTextViews();
		yearScroll.setElements(views, getElementWithValue(selectedYear, views));
	}

	private void updateMonthScroll() {
		// Example: with minimum date 2010-03-15, year 2010 with month 1 is raised to 3; months are
		// clamped only in the bound years.
		if (selectedYear == null) {
			selectedMonth = null;
		} else if (selectedMonth != null) {
			if (selectedYear == minYear && selectedMonth < minMonth)
				selectedMonth = minMonth;
			else if (selectedYear == maxYear && selectedMonth > maxMonth)
				selectedMonth = maxMonth;
		}
		
		TextView[] views = getMonthTextViews();
		monthScroll.setElements(views, getElementWithValue(selectedMonth, views));
	}
	
	private void updateDayScroll() {
		// A null month clears the day; otherwise the day is clamped to the bound day inside a
		// bound month, or else to the month's length, such as day 31 in February 2021 becoming 28.
		if (selectedMonth == null) {
			selectedDay = null;
		} else if (selectedDay != null) {
			if (selectedYear == minYear && selectedMonth == minMonth && selectedDay < minDay)
				selectedDay = minDay;
			else if (selectedYear == maxYear && selectedMonth == maxMonth && selectedDay > maxDay)
				selectedDay = maxDay;
			else {
				Calendar cal = Calendar.getInstance();
				// Day 1 is set first so the current day of month cannot roll the chosen month
				// forward before getActualMaximum runs.
				cal.set(Calendar.DAY_OF_MONTH, 1);
				cal.set(Calendar.YEAR, selectedYear);
				cal.set(Calendar.MONTH, selectedMonth - 1);
				int maxDayForSelectedYearMonth = cal.getActualMaximum(Calendar.DAY_OF_MONTH);
				if (selectedDay > maxDayForSelectedYearMonth)
					selectedDay = maxDayForSelectedYearMonth;
			}
		}
		
		TextView[] views = getDayTextViews();
		dayScroll.setElements(views, getElementWithValue(selectedDay, views));
	}

	/**
	 * Returns the first entry whose tagged value matches according to ObjectUtil.nullSafeEquals,
	 * or null when none does.
	 */
	private View getElementWithValue(Integer value, View[] views) {
		for (View view : views) {
			if (ObjectUtil.nullSafeEquals(((FormattedInteger)view.getTag()).value, value))
				return view;
		}
		return null;
	}

	// ----------------------------------------------------------------------
	// Item views
	// ----------------------------------------------------------------------

	private TextView[] getYearTextViews() {
		// The year list holds numbers only, with no leading no-selection entry.
		return getTextViews(minYear, maxYear, null, null);
	}

	private TextView[] getMonthTextViews() {
		if (selectedYear == null) {
			// Without a year, the month list holds just the no-selection entry.
			return getSingletonTextViewArray(noSelectionString);
		} else {
			int min = selectedYear == minYear ? minMonth : 1;
			// Calendar.DECEMBER is 11, so adding 1 gives 12; the range narrows only in the bound
			// years.
			int max = selectedYear == maxYear ? maxMonth : Calendar.DECEMBER + 1;
			// Month names are indexed by month minus 1, so the array needs all twelve names.
			return getTextViews(min, max, noSelectionString, DateTimeUtil.MONTH_NAMES_SHORT);
		}
	}
	
	private TextView[] getDayTextViews() {
		if (selectedMonth == null) {
			return getSingletonTextViewArray(noSelectionString);
		} else {
			// The range starts at minDay only in the minimum year and month and ends at maxDay
			// only in the maximum ones; otherwise it runs from 1 to the month's length.
			int min = selectedYear == minYear && selectedMonth == minMonth ? minDay : 1;
			Calendar tmpCal = Calendar.getInstance();
			// clear drops the current date's fields, so only the set year, month and day 1 decide
			// the month length.
			tmpCal.clear();
			tmpCal.set(selectedYear, selectedMonth - 1, 1);
			int max = selectedYear == maxYear && selectedMonth == maxMonth ? maxDay : tmpCal.getActualMaximum(Calendar.DAY_OF_MONTH);
			return getTextViews(min, max, noSelectionString, null);
		}
	}

	/**
	 * Builds one TextView per entry of the inclusive range, led by the optional no-selection
	 * entry.
	 */
	private TextView[] getTextViews(int startMonth, int endMonth, String firstElement, String[] elementNames) {
		List<FormattedInteger> range = getFormattedIntegerRange(startMonth, endMonth, firstElement, elementNames);
		TextView[] views = new TextView[range.size()];
		int i = 0;
		for (FormattedInteger item : range)
			views[i++] = getTextView(item);
		return views;
	}

	private TextView[] getSingletonTextViewArray(String string) {
		TextView[] array = { getTextView(new FormattedInteger(null, string)) };
		return array;
	}

	private TextView getTextView(FormattedInteger item) {
		TextView text = new TextView(getContext());
		text.setTag(item);
		text.setText(item.toString());
		text.setTextColor(COLOR_SCROLL_ELEMENT_TEXT);
		// setTextSize(float) treats the size as scaled pixels; no-selection entries get the
		// smaller size.
		text.setTextSize(item.value == null ? SIZE_SCROLL_ELEMENT_TEXT_EMPTY_DP : SIZE_SCROLL_ELEMENT_TEXT_NUMBER_DP);
		text.setGravity(Gravity.CENTER);
		// Uses the height chosen in initUI, which is set before any list is built.
		text.setMinHeight(desiredElementHeight);
		return text;
	}

	/**
	 * Example: from 3 to 5 with first element "-" gives entries null/"-", 3, 4, 5; with names,
	 * entry i shows elementNames[i - 1].
	 */
	private List<FormattedInteger> getFormattedIntegerRange(int from, int to, String firstElement, String[] elementNames) {
		List<FormattedInteger> list = new ArrayList<FormattedInteger>();
		if (firstElement != null)
			list.add(new FormattedInteger(null, firstElement));
		if (elementNames == null) {
			for (int i = from; i <= to; i++)
				list.add(new FormattedInteger(i, null));
		} else {
			for (int i = from; i <= to; i++)
				list.add(new FormattedInteger(i, elementNames[i - 1]));
		}
		return list;
	}
	
	// ----------------------------------------------------------------------
	// Setters
	// ----------------------------------------------------------------------

	public void setOnDateSelectedListener(OnDateSelectionFinishedListener listener) {
		onDateSelectedListener = listener;
	}

}
