/*
 * Read-only rating image that shows one of eleven star drawables for rates 0 through 10.
 */
package com.sytanor.android.view;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.sytanor.android.R;

public class RateView extends ImageView {
	
	/**
	 * Matches no drawable, so the first setRate with any other value always loads an image.
	 */
	private static final int INIT_RATE = -1;
	
	int rate = INIT_RATE;
	
	public RateView(Context context) {
		super(context);
	}
	
	public RateView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	
	public RateView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}
	
	public void setRate(int rate) {
		if (rate != this.rate) {
			this.rate = rate;
			// A fresh drawable is loaded on each change; rates outside 0 to 10 give null, which
			// clears the image.
			setImageDrawable(getDrawableByRate(this.rate));
		}
	}
	
	/**
	 * Maps each rate from 0 to 10 to its own drawable resource, and any other value to null.
	 */
	private Drawable getDrawableByRate(int rate) {
		Drawable result;
		switch (rate) {
		case 0:
			result = getResources().getDrawable(R.drawable.fw_rate_stars_0);
			break;
		case 1:
			result = getResources().getDrawable(R.drawable.fw_rate_stars_1);
			break;
		case 2:
			result = getResources().getDrawable(R.drawable.fw_rate_stars_2);
			break;
		case 3:
			result = getResources().getDrawable(R.drawable.fw_rate_stars_3);
			break;
		case 4:
			result = getResources().getDrawable(R.drawable.fw_rate_stars_4);
			break;
		case 5:
			result = getResources().getDrawable(R.drawable.fw_rate_stars_5);
			break;
		case 6:
			result = getResources().getDrawable(R.drawable.fw_rate_stars_6);
			break;
		case 7:
			result = getResources().getDrawable(R.drawable.fw_rate_stars_7);
			break;
		case 8:
			result = getResources().getDrawable(R.drawable.fw_rate_stars_8);
			break;
		case 9:
			result = getResources().getDrawable(R.drawable.fw_rate_stars_9);
			break;
		case 10:
			result = getResources().getDrawable(R.drawable.fw_rate_stars_10);
			break;
		default:
			result = null;
			break;
		}
		return result;
	}

}
