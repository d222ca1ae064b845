/*
 * Draws a row of indicator dots on top of whatever image the view already shows. The public count
 * and selected fields, set by the caller, decide how many dots appear and which one uses the white
 * bitmap. Both bitmaps are decoded once at construction and reused on every draw.
 */
package com.sytanor.android;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.widget.ImageView;

public class GalleryDotsImage extends ImageView {
	
	/**
	 * Gray bitmap for unselected dots; its width is also the step between neighbouring dots.
	 */
	private Bitmap dot;
	private Bitmap whiteDot;
	public int count = 0;
	public int selected = 0;
	
	public GalleryDotsImage(Context context) {
	    super(context);
	    loadBmp();
    }

    public GalleryDotsImage(Context context, AttributeSet attrs) {
    	super(context, attrs);
    	loadBmp();
    }

	public GalleryDotsImage(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);		
		loadBmp();
	}
	
	private void loadBmp() {
		if (dot == null) {
			dot = BitmapFactory.decodeResource(getResources(), R.drawable.gray_dot);
			whiteDot = BitmapFactory.decodeResource(getResources(), R.drawable.white_dot);
		}
	}
	
	@Override
	protected void onDraw(Canvas canvas) {
	
		super.onDraw(canvas);
		
		// Nothing is drawn when count is zero or negative, or when either bitmap failed to decode.
		if (dot != null && whiteDot != null && count > 0) {
			canvas.save();
			// The row sits 20 pixels above the bottom edge.
			int y = getHeight() - 20;
			// Half the view width minus half a row of count dots, e.g. width 320, count 4, dot
			// width 10 gives 160 - 20 = 140.
			int x = getWidth() / 2 - count * dot.getWidth() / 2;
			canvas.translate(x, y);
			for (int i = 0; i < count; i++) {
	            // Translations add up across the loop, moving one dot width right before each
	            // draw; restore undoes them all.
	            canvas.translate(dot.getWidth(), 0);
	            canvas.drawBitmap((selected == i ? whiteDot : dot), 0f, 0f, null);
            }
			canvas.restore();
		}
	}
}
