/*
 * Drawable that fills the shape of a mask bitmap with an overlay image. On the first draw it
 * scales the overlay to cover the mask size, crops it, and paints it into an ARGB_8888 buffer,
 * then keeps only the pixels the mask covers by drawing the mask with DST_IN. The buffer is cached
 * and reused by later draws. Without an overlay it draws the mask as a plain bitmap drawable.
 */
package com.sytanor.android.view;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;

public class MaskedBitmapDrawable extends BitmapDrawable {
	
	private final Bitmap overlay;
	/**
	 * Built lazily in draw and then reused; it keeps the mask's pixel size even if the bounds
	 * change.
	 */
	private Bitmap result;

	public MaskedBitmapDrawable(Resources res, Bitmap overlay, Bitmap mask) {
		super(res, mask);
		this.overlay = overlay;
	}
	
	@Override
	public void draw(Canvas canvas) {
		Rect bounds = this.getBounds();
		Paint paint = new Paint();
		
		if (result != null) {
			canvas.drawBitmap(result, bounds.left, bounds.top, paint);
		} else if (overlay == null) {
			super.draw(canvas);
		} else {
			Bitmap mask = this.getBitmap();

			result = Bitmap.createBitmap(mask.getWidth(), mask.getHeight(), Bitmap.Config.ARGB_8888);

			Canvas tempCanvas = new Canvas(result);
			
	        Bitmap scaledOverlay;
			// Example: a 200x100 overlay on a 50x50 mask has ratio 2, is scaled to 100x50, and the
			// middle 50 columns from x=25 are kept; a 100x200 overlay has ratio 0.5, is scaled to
			// 50x100, and the top 50 rows are kept.
			float ratioScaled = overlay.getWidth()*1.f/overlay.getHeight();
			if (ratioScaled > 1) {
	        	// scale overlay to mask height, then crop horizontally centered
				Bitmap scaledBitmap = Bitmap.createScaledBitmap(overlay, (int) (mask.getWidth()*ratioScaled),
						mask.getHeight(), true);
				scaledOverlay = Bitmap.createBitmap(scaledBitmap,
						(scaledBitmap.getWidth() - mask.getWidth()) / 2, 0, mask.getWidth(), mask.getHeight());
				// createBitmap and createScaledBitmap may return their source unchanged, so only a
				// distinct intermediate bitmap is recycled.
				if (scaledBitmap != scaledOverlay && scaledBitmap != overlay) {
					scaledBitmap.recycle();
				}
			} else if (ratioScaled == 1) {
	        	// scale overlay to mask size
				scaledOverlay = Bitmap.createScaledBitmap(overlay, mask.getWidth(), mask.getHeight(), true);
			} else {
	        	// scale overlay to mask width, then crop from the top
				Bitmap scaledBitmap = Bitmap.createScaledBitmap(overlay, mask.getWidth(), 
						(int) (mask.getHeight()/ratioScaled), true);
				scaledOverlay = Bitmap.createBitmap(scaledBitmap,
						0, 0, mask.getWidth(), mask.getHeight());
				if (scaledBitmap != scaledOverlay && scaledBitmap != overlay) {
					scaledBitmap.recycle();
				}
			}
			
			tempCanvas.drawBitmap(scaledOverlay, 0, 0, paint);
			
			if (scaledOverlay != overlay) {
				scaledOverlay.recycle();
			}
			
			paint.setFlags(Paint.ANTI_ALIAS_FLAG);
			// DST_IN keeps the overlay already in the buffer only where the mask has alpha,
			// weighted by that alpha.
			paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_IN));
			
			tempCanvas.drawBitmap(mask, 0, 0, paint);
			
			// Clears the mode so the finished buffer draws onto the view canvas normally.
			paint.setXfermode(null);
			canvas.drawBitmap(result, bounds.left, bounds.top, paint);
		}
	}
	
}
