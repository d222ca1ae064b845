/*
 * Badged image view that scales each bitmap it is given to the full screen width, keeping the
 * aspect ratio, and paints a shade bitmap along its bottom edge on every draw. The shade is
 * decoded on first draw and recycled when the view leaves the window, so a reattached view decodes
 * it again. A drawable already set from attributes goes through the same scaling at construction.
 */
package com.sytanor.android;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.util.AttributeSet;
import android.util.DisplayMetrics;

import com.sytanor.android.trailers.BadgedImageView;

public class MainRecommendedImage extends BadgedImageView {

	private Bitmap shade;

	public MainRecommendedImage(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init();
	}

	public MainRecommendedImage(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	public MainRecommendedImage(Context context) {
		super(context);
		init();
	}

	@Override
	public void setImageBitmap(Bitmap bm) {
		// A null bitmap is ignored, so the previous image stays.
		if (bm != null) {
			int photoWidth = bm.getWidth();
			int photoHeight = bm.getHeight();
			
			DisplayMetrics metrics = getResources().getDisplayMetrics();
			int screenWidth = metrics.widthPixels;
			
			// Example: screen 1080 wide and photo 540x300 give ratio 2.0 and a 1080x600 bitmap.
			float widthRatio = (float) screenWidth / photoWidth;
			int computedHeight = (int) (photoHeight * widthRatio);
			
			super.setImageBitmap(Bitmap.createScaledBitmap(bm, screenWidth, computedHeight, true));
		} 
	}

	private void init() {
		// The cast expects a BitmapDrawable; any other drawable type set at this point throws.
		BitmapDrawable drawable = (BitmapDrawable) getDrawable();
		if (drawable == null) {
			return;
		}
		Bitmap bitmap = drawable.getBitmap();
		setImageBitmap(bitmap);
	}

	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		// Recycling frees the pixel memory; nulling the field makes the next onDraw decode it
		// again.
		if (shade != null){
			shade.recycle();
			shade = null;
		}
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);

		if (shade == null) {
			shade = BitmapFactory.decodeResource(getResources(), R.drawable.shade_under_news);
		}

		if (shade != null) {
			canvas.save();
			float x = 0;
			// Lines the shade's bottom up with the view's bottom.
			float y = getHeight() - shade.getHeight();
			canvas.translate(x, y);
			
			if (shade != null && !shade.isRecycled()) {
				// Stretches only horizontally to the view width; the height stays the shade's own.
				Bitmap shadeScaled = Bitmap.createScaledBitmap(shade, getWidth(), shade.getHeight(), false);
				canvas.drawBitmap(shadeScaled, 0f, 0f, null);
			}

			canvas.restore();
		}
	}
}
