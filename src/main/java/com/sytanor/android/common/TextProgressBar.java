/*
 * Draws the progress as "progress/max" text centred over whatever SimpleProgressBar draws. The
 * paint is set up once in the constructor and reused on every draw, and the text size is
 * recomputed from the current view height each time.
 */
package com.sytanor.android.common;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.util.AttributeSet;

import com.sytanor.android.view.SimpleProgressBar;

public class TextProgressBar extends SimpleProgressBar {

	private final Rect bounds = new Rect();
	private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

	public TextProgressBar(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);

		textPaint.setTypeface(Typeface.SANS_SERIF);
		textPaint.setColor(Color.WHITE);
		textPaint.setStyle(Paint.Style.FILL);
		textPaint.setShadowLayer(1, 1, 1, Color.BLACK);
	}

	public TextProgressBar(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		String text = getProgress() + "/" + getMax();
		int textHeight = getHeight();
		int textWidth = getWidth();

		int textSize;
		if (textHeight > 10) {
			// For a height of 40 px the size is (int)(0.65 * 40) = 26. Heights of 10 or less fall
			// back to a fixed size of 8.
			textSize = (int) (0.65f * textHeight);
		} else {
			textSize = 8;
		}
		textPaint.setTextSize(textSize);
		textPaint.getTextBounds(text, 0, text.length(), bounds);
		// Subtracting the bounds' centre centres the glyphs' actual ink. Text bounds are measured
		// from the baseline origin, so centerY is normally negative and pushes the baseline down.
		canvas.drawText(text, textWidth / 2 - bounds.centerX(), textHeight / 2 - bounds.centerY(), textPaint);
	}
}
