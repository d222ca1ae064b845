/*
 * Draws its image zoomed by scaleFactor about a touch point and panned by offX and offY. Each
 * onDraw measures how far the zoomed image's edges sit inside the view and stores that as four
 * limit flags. moveBy reads these flags to refuse a pan that would pull an edge further in, so
 * each move depends on the last draw. The clip bounds of each draw are kept in bounds and used by
 * the next draw to map offsets and the anchor.
 */
package com.sytanor.android.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.util.FloatMath;
import android.widget.ImageView;

public class EnlargedGalleryImageView extends ImageView {
	
	@SuppressWarnings("unused")
	private static final String TAG = "EnlargedGalleryImageView";

	protected float scaleFactor = 1;
	protected float offX;
	protected float offY;

	private boolean leftLimitReached;
	private boolean rightLimitReached;
	private boolean topLimitReached;
	private boolean bottomLimitReached;	

	private float px;
	private float py;
	
	Rect bounds = new Rect();

	public EnlargedGalleryImageView(Context context) {
		super(context);
	}

	public EnlargedGalleryImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public EnlargedGalleryImageView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		canvas.save();
		if (getDrawable() != null) {
			float w = getWidth();
			float h = getHeight();
			float dw = getDrawable().getIntrinsicWidth();
			float dh = getDrawable().getIntrinsicHeight();

			float a1 = dw / dh;
			float a2 = w / h;

			float scale;
			// Fit-to-view scale: a 200x100 image in a 400x800 view is wider in ratio, so scale is
			// 2 and it draws at 400x200, leaving a 300 gap above and below at scaleFactor 1.
			if (a1 > a2) {
				scale = w / dw;
			} else
				scale = h / dh;

			float deltaLeft;
			float deltaRight;
			float deltaTop;
			float deltaBottom;

			dh *= scale;
			dw *= scale;
			dh *= scaleFactor;
			dw *= scaleFactor;

			deltaLeft = (w-dw)/2+offX;
			deltaRight = (w-dw)/2-offX;
			deltaTop = (h-dh)/2+offY;
			deltaBottom = (h-dh)/2-offY;

			leftLimitReached = deltaLeft > 0;
			rightLimitReached = deltaRight > 0;
			topLimitReached = deltaTop > 0;
			bottomLimitReached = deltaBottom > 0;			

			
			// Before any draw bounds is empty, so these ratios are infinite and the translation
			// and anchor reduce to zero.
			float ratioW = w / (bounds.right-bounds.left);
			float ratioH = h / (bounds.bottom-bounds.top);			
			
			float anchorX = px / ratioW + bounds.left;
			float anchorY = py / ratioH + bounds.top;


			canvas.translate(offX / ratioW, offY / ratioH);
			canvas.scale(scaleFactor, scaleFactor, anchorX, anchorY);
			canvas.getClipBounds(bounds);
			super.onDraw(canvas);

			canvas.restore();
		}
	}

	public void setScaleFactor(float factor, float px, float py) {
		scaleFactor = factor;
		this.px = px;
		this.py = py;
	}

	public void moveBy(float x, float y) {
	    if ( ( !leftLimitReached || !(x > 0) ) && ( !rightLimitReached || !(x < 0) ) )
			offX+=x;
	    if ( ( !topLimitReached || !(y > 0) ) && ( !bottomLimitReached || !(y < 0) ) )
			offY+=y;
	}

	public void resetMove() {
		offX = 0;
		offY = 0;
	}

	public float getMoveNorm() {
		return (FloatMath.sqrt(offX*offX + offY*offY));
	}

	public boolean isScaled() {
		return scaleFactor > 1;
	}
	
	public Rect getBounds() {
		return bounds;
	}

}
