/*
 * Touch rating bar whose drawable level shows a rate from 1 to 10. Dragging across the view
 * highlights the rate under the finger by setting the drawable level, lifting the finger commits
 * that rate through setRate, and a cancel restores the committed rate. The listener hears every
 * highlight change and every committed change, each with its previous value.
 */
package com.sytanor.android.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ImageView;

import com.sytanor.android.R;

public class RateBar extends ImageView {
	
	public static final int MAX_RATE = 10;
	
	public interface OnRateActionListener {
		void onRateHighlight(int rate, int previouslyHighlightedRate);
		void onRateChange(int rate, int previousRate);
	}
	
	OnRateActionListener listener;
	/**
	 * Committed rate; starts at 0, and setRate stores it without range checks.
	 */
	int rate;
	
	public RateBar(Context context) {
		super(context);
		init();
	}
	
	public RateBar(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}
	
	public RateBar(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init();
	}
	
	public void setOnRateChangeListener(OnRateActionListener listener) {
		this.listener = listener;
	}
	
	public void setRate(int rate, boolean fireEvents) {
		if (rate != this.rate) {
			int rateBefore = this.rate;
			this.rate = rate;
			// The level now shows the committed rate and replaces any highlight.
			setImageLevel(this.rate);
			if (fireEvents && listener != null) {
				listener.onRateChange(rate, rateBefore);
			}
		}
	}
	
	public int getRate() {
		return rate;
	}
	
	@Override
	public boolean dispatchTouchEvent(MotionEvent event) {
		if (isEnabled()) {
			int action = event.getAction();
			switch (action) {
			case MotionEvent.ACTION_CANCEL:
				highlightRate(rate);
				break;
			case MotionEvent.ACTION_MOVE:
				// fall through
			case MotionEvent.ACTION_UP:
				int width = getWidth();
				if (width > 0) {
					// Each tenth of the width is one step: on a 200 px view, x=35 gives
					// ceil(35/20)=2, while x=0 gives 0 and is raised to 1.
					int newRate = (int)Math.ceil(event.getX() / (width/MAX_RATE));
					if (newRate < 1)
						newRate = 1;
					else if (newRate > MAX_RATE)
						newRate = MAX_RATE;
					highlightRate(newRate);
					if (action == MotionEvent.ACTION_UP)
						setRate(newRate, true);
				}
				break;
			}
		}
		// Reports every event as handled, even while disabled.
		return true;
	}
	
	void highlightRate(int newRate) {
		// The drawable's current level is the shown highlight, so repeating the same rate fires
		// nothing.
		int before = getDrawable().getLevel();
		if (newRate != before) {
			setImageLevel(newRate);
			if (listener != null) {
				listener.onRateHighlight(newRate, before);
			}
		}
	}
	
	void init() {
		setImageDrawable(getResources().getDrawable(R.drawable.fw_voting_stars));
		setScaleType(ScaleType.FIT_START);
	}

}
