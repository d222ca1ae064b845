/*
 * Lets the user pick one day from a list shown in a horizontally scrolling Gallery, with left and
 * right arrows that step the selection. The chosen day is held in day; setPossibleDays swaps the
 * list and keeps or clamps the selection with the listener detached. OnSelectDayListener hears of
 * a new day only when setDay is called with notify set, which the selection and touch handlers do.
 * While a finger is down, onTouch sets a flag that makes onItemSelected leave the day alone, and
 * the final selection is taken on release, so dragging across several days reports one. The
 * selected item view gets the "on" background and the one selected before it the "off" background.
 */
package com.sytanor.android.tv;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Gallery;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.sytanor.android.Sytanor;
import com.sytanor.android.R;
import com.sytanor.android.common.adapter.BaseListAdapter;
import com.sytanor.android.common.logging.Log;
import com.sytanor.android.data.SimpleDate;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;

public class DaySelectGallery extends RelativeLayout
						implements View.OnTouchListener, AdapterView.OnItemSelectedListener {
	private final static String	TAG = "DaySelectGallery";
	
	protected Gallery				vDaySelectGallery;
	protected View					vArrowLeft;
	protected View					vArrowRight;

	
	private SimpleDate 				day;
	
	
	/**
	 * The item view highlighted last, so its background can be switched off when another item is
	 * selected.
	 */
	private View lastView = null;
	/**
	 * True between ACTION_DOWN and ACTION_UP or ACTION_CANCEL on the gallery; while set,
	 * onItemSelected does not change the day.
	 */
	private boolean daySelectPressed;

	/**
	 * Loaded on first use by getItemOn and getItemOff, then reused.
	 */
	private Drawable itemOn = null;
	private Drawable itemOff = null;

	private OnSelectDayListener selectDayListener = null;
	
	public DaySelectGallery(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(attrs);
	}

	public DaySelectGallery(Context context) {
		super(context);
		init(null);
	}

	public DaySelectGallery(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(attrs);
	}


	/**
	 * Inflates the bar layout into this view; the child views are looked up in onFinishInflate.
	 */
	private void init(AttributeSet attrs) {
		LayoutInflater inflater = (LayoutInflater) getContext()
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		inflater.inflate(R.layout.day_select_view, this);
		
		setBackgroundColor(getResources().getColor(R.color.day_select_bar_bg));
	}
	
	@Override
	protected void onFinishInflate() {
		
		vDaySelectGallery = (Gallery) findViewById(R.id.daySelectGallery);
		vDaySelectGallery.setAdapter(daySelectAdapter);
		vDaySelectGallery.setCallbackDuringFling(false);
		vDaySelectGallery.setSpacing(0);
		vDaySelectGallery.setHorizontalFadingEdgeEnabled(false);
		
		vArrowLeft = findViewById(R.id.arrowLeft);
		vArrowLeft.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				int newPosition = vDaySelectGallery.getSelectedItemPosition() - 1;
				if (newPosition >= 0) {
					vDaySelectGallery.setSelection(newPosition);
				}
			}
		});

		vArrowRight = findViewById(R.id.arrowRight);
		vArrowRight.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				int newPosition = vDaySelectGallery.getSelectedItemPosition() + 1;
				if (newPosition < daySelectAdapter.getCount()) {
					vDaySelectGallery.setSelection(newPosition);
				}
			}
		});
		daySelectAdapter.swapData(new ArrayList<SimpleDate>());
		vDaySelectGallery.setOnTouchListener(this);
		vDaySelectGallery.setOnItemSelectedListener(this);
	}

	protected void setDay(SimpleDate day) {
		setDay(day, false);
	}

	/**
	 * A day missing from the list is still stored but selects nothing; the listener hears of it
	 * only when notify is true.
	 */
	protected void setDay(SimpleDate day, boolean notify) {

		this.day = day;
		int idx = daySelectAdapter.getData().indexOf(day);

		if (idx >= 0) {
			vDaySelectGallery.setSelection(idx);
		}
		
		if (notify && selectDayListener != null) {
			selectDayListener.onSelectDay(day);
		}
	}

	public SimpleDate getDay() {
		return day;
	}
	
	public int getDayCount() {
		return daySelectAdapter.getCount();
	}

	public void setPossibleDays(SimpleDate[] days) {
		setPossibleDays(Arrays.asList(days));
	}
	
	protected void setPossibleDays(List<SimpleDate> days) {
		
		// The listener is detached for the swap and reselection and restored afterwards, so
		// nothing run here while it is detached notifies it.
		OnSelectDayListener tmpSelectListener = selectDayListener;
		selectDayListener = null;
		daySelectAdapter.swapData(days);
		// The gallery reports its selection on a later layout, so the day it will show is stored
		// now and that report is not taken as a new choice.
		int idx = days.indexOf(day);
		// If the stored day is gone, the gallery's current position is clamped into the new range:
		// position 5 with 3 days picks index 2, and -1 picks index 0. An empty list leaves day
		// unchanged.
		if (idx < 0 && !days.isEmpty()) {
			idx = Math.min(Math.max(vDaySelectGallery.getSelectedItemPosition(), 0), days.size() - 1);
		}
		if (idx >= 0) {
			setDay(days.get(idx));
		}
		selectDayListener = tmpSelectListener;
	}

	@Override
	public void onItemSelected(AdapterView<?> parent, View view,
			int position, long id) {
		
		// Moves the highlight from the previous view to the new one. Outside a touch, as with
		// arrow clicks, a selection different from day becomes the new day and is reported; arrows
		// are hidden at the ends of the list.
		if (lastView != null && lastView != view) {
			lastView.setBackgroundDrawable(getItemOff());
		}
		if (view != null) {
			view.setBackgroundDrawable(getItemOn());
			lastView = view;
			
			SimpleDate d = (SimpleDate) parent
					.getItemAtPosition(position);
			if (!daySelectPressed) {
				
				Log.d(TAG, "onItemSelected.!pressd: " + d);
				if (d != null && !d.equals(day)) {
					Log.d(TAG, "onItemClick.setDay(" + vDaySelectGallery.getSelectedItem() + ")");
					
					setDay(d, true);
				}
			}

			vArrowLeft
					.setVisibility(isFirst(position) ? View.GONE
							: View.VISIBLE);

			vArrowRight
					.setVisibility(isLast(position) ? View.GONE
							: View.VISIBLE);

		}
	}

	@Override
	public void onNothingSelected(AdapterView<?> parent) {
		
	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		if (event.getAction() == MotionEvent.ACTION_DOWN) {
			daySelectPressed = true;
			Log.d(TAG, "onTouch.down: " + vDaySelectGallery.getSelectedItem());
		} else if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL) {
			daySelectPressed = false;
			Log.d(TAG, "onTouch.up: " + vDaySelectGallery.getSelectedItem());
			SimpleDate d = (SimpleDate) vDaySelectGallery
					.getSelectedItem();
			if (d != null && !d.equals(day)) {
				Log.d(TAG, "onTouch.up.setDay(" + vDaySelectGallery.getSelectedItem() + ")");
				setDay(d, true);
			} 
		}
		
		return false;
	}

	
	/**
	 * Each item shows the weekday name and a "day / month" label in the default locale, e.g. "7 /
	 * 03" for 7 March; the item id is the date's integer form, and a new item view is inflated on
	 * every call.
	 */
	BaseListAdapter<SimpleDate> daySelectAdapter = new BaseListAdapter<SimpleDate>() {

		SimpleDateFormat dateFormat = new SimpleDateFormat("d / LL");
		SimpleDateFormat dayFormat = new SimpleDateFormat("EEEE");
		
		@Override
		public long getItemId(int position) {
			return getItem(position).asInteger();
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			SimpleDate t = getItem(position);
			Calendar date = t.toCalendar();
			
			View v = LayoutInflater.from(DaySelectGallery.this.getContext()).inflate(
					R.layout.tv_day_select_item, null);
			TextView vDate = (TextView) v.findViewById(R.id.dateLabel);
			TextView vDay = (TextView) v.findViewById(R.id.dayLabel);
			
			vDay.setText(dayFormat.format(date.getTime()));
			vDate.setText(dateFormat.format(date.getTime()));
			
			return v;
		}
	};

	public boolean isFirst(int position) {
		return position == 0;
	}

	/**
	 * With an empty adapter count - 1 is -1, so no position counts as last.
	 */
	public boolean isLast(int position) {
		return position == daySelectAdapter.getCount() - 1;
	}

	/**
	 * Returns null while the application resources are unavailable, and tries to load again on the
	 * next call.
	 */
	public Drawable getItemOff() {
		if (itemOff == null && Sytanor.getApp().getResources() != null) {
			itemOff = Sytanor.getApp().getResources()
					.getDrawable(R.drawable.bg_tv_day_item_off);
		}
		return itemOff;
	}

	public Drawable getItemOn() {
		if (itemOn == null && Sytanor.getApp().getResources() != null) {
			itemOn = Sytanor.getApp().getResources()
					.getDrawable(R.drawable.bg_tv_day_item_on);
		}
		return itemOn;
	}

	public void setSelectDayListener(OnSelectDayListener selectDayListener) {
		this.selectDayListener = selectDayListener;
	}
	
	/**
	 * Receives the day passed to setDay when notify is true; setPossibleDays and setDay without
	 * notify do not call it.
	 */
	public interface OnSelectDayListener {
		public void onSelectDay(SimpleDate day);
	}
}
