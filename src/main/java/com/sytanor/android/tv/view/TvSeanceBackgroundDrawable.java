/*
 * Draws a horizontal progress bar over a background fill, with the filled width set by the
 * drawable's level rounded to tens. It can paint a pressed-state drawable underneath and an icon
 * at the right edge; setPressed and setIconVisible only store flags that the next draw reads.
 */
package com.sytanor.android.tv.view;

import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;

public class TvSeanceBackgroundDrawable extends Drawable {
	private int foreground, background;
	private Drawable icon;
	private Drawable pressedDrawable;

	private boolean iconVisible = false, pressed = false;

	public TvSeanceBackgroundDrawable(int foreground, int background, Drawable icon, Drawable pressed) {
		this.foreground = foreground;
		this.background = background;
		this.icon = icon;
		this.pressedDrawable = pressed;
	}

	@Override
	public void draw(Canvas canvas) {
		final int levelInt = getLevel();
		int w = canvas.getWidth(), h = canvas.getHeight();

		// positive levels are rounded down to tens and kept within 10..100
		final int level = levelInt > 0 ? Math.min(100, Math.max(10, levelInt - (levelInt % 10))) : levelInt;

		if (pressed) {
			pressedDrawable.setBounds(0, 0, w, h);
			pressedDrawable.draw(canvas);
		}

		// The bar width is the canvas width scaled by the rounded level: a 200-pixel canvas at
		// level 57 (rounded to 50) fills 100 pixels, and level 0 gives no bar.
		final int progress = (int) (canvas.getWidth() * (level / 100f));
		final Paint foregroundPaint = new Paint(), backgroundPaint = new Paint();
		foregroundPaint.setColor(foreground);
		backgroundPaint.setColor(background);

		// Setting alpha after setColor replaces the colour's own alpha. A partial level shows a
		// faint foreground and no background over the pressed drawable, while an empty or full bar
		// is hidden.
		if (pressed) {
			if (level > 0 && level < 100) {
				foregroundPaint.setAlpha(0x60);
				backgroundPaint.setAlpha(0);
			} else {
				foregroundPaint.setAlpha(0);
				backgroundPaint.setAlpha(0);
			}
		}
		canvas.drawRect(new Rect(0, 0, canvas.getWidth(), canvas.getHeight()), backgroundPaint);
		canvas.drawRect(new Rect(0, 0, progress, canvas.getHeight()), foregroundPaint);

		if (icon != null && iconVisible) {
			int iconW = icon.getIntrinsicWidth();
			int iconH = icon.getIntrinsicHeight();

			// The icon keeps its intrinsic size, flush right and centred vertically.
			icon.setBounds(w - iconW, h / 2 - iconH / 2, w, h / 2 + iconH / 2);

			icon.draw(canvas);
		}
	}

	@Override
	public void setAlpha(int alpha) {
	}

	@Override
	public void setColorFilter(ColorFilter cf) {
	}

	@Override
	public int getOpacity() {
		return PixelFormat.OPAQUE;
	}

	/**
	 * @param iconVisible
	 *            the iconVisible to set
	 */
	public void setIconVisible(boolean iconVisible) {
		this.iconVisible = iconVisible;
	}

	/**
	 * @param pressed
	 *            the pressed to set
	 */
	public void setPressed(boolean pressed) {
		this.pressed = pressed;
	}
}
