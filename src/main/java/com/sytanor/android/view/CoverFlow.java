package com.sytanor.android.view;

import android.content.Context;
import android.graphics.Camera;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Transformation;
import android.widget.Gallery;
import android.widget.ImageView;

import com.sytanor.android.common.logging.Log;

/**
 * Gallery that tilts and shrinks off-centre children around the Y axis. Every child must be an
 * ImageView, since getChildStaticTransformation casts each one.
 */
public class CoverFlow extends Gallery {
	
	/**
	 * Graphics Camera used for transforming the matrix of ImageViews
	 */
	private Camera mCamera = new Camera();
	
	/**
	 * The maximum angle the Child ImageView will be rotated by
	 */
	private int mMaxRotationAngle = 66;
	
	/**
	 * How much a child rotated by the maximum angle is shrunk
	 */
	private float mScaleFactor = 0.33f;
	
	private double sizeRatio = 0.7;
	
	private double mFlingBost = 1.1;
	  
	private double spacingFactor = 4.5;
	
	/**
	 * The Centre of the Coverflow
	 */
	private int mCoveflowCenter;

	private int mItemHeight;
	
	private int mItemWidth;
	
	private volatile LayoutParams mItemLayoutParams;
	
	private int mSpacing;
	
	public CoverFlow(Context context) {
		super(context);
		// Without this, getChildStaticTransformation is never consulted and no tilt is drawn.
		this.setStaticTransformationsEnabled(true);
		init(context);
	}

	public CoverFlow(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.setStaticTransformationsEnabled(true);
		init(context);
	}
	
	public CoverFlow(Context context, AttributeSet attrs,int defStyle) {
		super(context, attrs, defStyle);
		this.setStaticTransformationsEnabled(true);
		init(context);
	} 
	
	private void init(Context context) {

	}
	
	/**
	 * Get the max rotational angle of the image
	 * @return the mMaxRotationAngle
	 */
	public int getMaxRotationAngle() {
		return mMaxRotationAngle;
	}

	/**
	 * Set the max rotational angle of each image
	 * @param maxRotationAngle the mMaxRotationAngle to set
	 */
	public void setMaxRotationAngle(int maxRotationAngle) {
		mMaxRotationAngle = maxRotationAngle;
	}
	
	/**
	 * All children share this one lazily built instance. onSizeChanged resizes it in place, so
	 * every child follows the new item size.
	 */
	@Override
	protected ViewGroup.LayoutParams generateDefaultLayoutParams() {
		if (mItemLayoutParams == null) {
			synchronized (this) {
				if (mItemLayoutParams == null) {
					mItemLayoutParams = new Gallery.LayoutParams(
						mItemWidth, mItemHeight
					);
				}
			}
		}
		return mItemLayoutParams;
	}
	
	@Override
	public int pointToPosition(int x, int y){
		Rect frame = new Rect();
		final int count = getChildCount();
		final int firstVisPosition = getFirstVisiblePosition();
		// The selected child is tested first because it is drawn on top of overlapping neighbours.
		// Then children to its right, then to its left.
		final int selected = getSelectedItemPosition() - firstVisPosition;
		if (selected != -1 && checkInside(getChildAt(selected), frame, x, y))
		    return firstVisPosition + selected;
		for (int i = selected + 1; i < count; ++i)
		    if (checkInside(getChildAt(i), frame, x, y))
		        return firstVisPosition + i;
		for (int i = selected - 1; i >= 0; --i)
		    if (checkInside(getChildAt(i), frame, x, y))
		        return firstVisPosition + i;
		return -1;
		
	}
	
	/**
	 * Transform the Image Bitmap by the Angle passed
	 * @param child the ImageView whose bitmap we want to rotate
	 * @param t transformation
	 * @param rotationAngle the Angle by which to rotate the Bitmap
	 * @param dist how far the image is pushed back along the Z axis
	 */
	private void transformImageBitmap(ImageView child, Transformation t, float rotationAngle, float dist ) {
		float scale = 1.0f;
		Matrix imageMatrix = t.getMatrix();
		int imageHeight = mItemHeight;
		int imageWidth = mItemWidth;

		int pivot = imageWidth / 2;
		int pivotV = imageHeight/2;

		// With max 66 and factor 0.33, a child at 33 degrees scales to 0.835 and one at 66 degrees
		// to 0.67.
		if (mMaxRotationAngle != 0)
			scale = 1.0f - Math.abs(rotationAngle)/mMaxRotationAngle*mScaleFactor;
		
		// Save and restore keep translations and rotations from piling up across children.
		mCamera.save();
		mCamera.translate(0.0f, 0.0f, dist*1.5f);
		mCamera.rotateY(rotationAngle);
		mCamera.getMatrix(imageMatrix);
		mCamera.restore();
		int pivotX;
		// Rotation pivots a quarter of the width in from one side, chosen by the sign of the
		// angle.
		if (rotationAngle > 0.0f)
			pivotX = imageWidth-imageWidth/4;
		else
			pivotX = imageWidth/4;
		
		// Moves the pivot to the origin for the camera matrix, then back.
		imageMatrix.preTranslate(-pivotX, -pivotV);
		imageMatrix.postTranslate(pivotX, pivotV);
		imageMatrix.postScale(scale, scale, pivot, pivotV);
	}
	
	/**
	 * This is called during layout when the size of this view has changed. If
	 * you were just added to the view hierarchy, you're called with the old
	 * values of 0.
	 * 
	 * @param w
	 *            Current width of this view.
	 * @param h
	 *            Current height of this view.
	 * @param oldw
	 *            Old width of this view.
	 * @param oldh
	 *            Old height of this view.
	 */
	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		
		// Item height is the height minus padding minus 15%. Width is 0.7 of that. Example: h=400,
		// no padding gives 340 by 238, and spacing -238/4.5 = -52.
		mItemHeight = h-getPaddingTop()-getPaddingBottom()-(int)(h*0.15f);
		mItemWidth = (int)((double)sizeRatio*mItemHeight);
		if (mItemLayoutParams != null) {
			mItemLayoutParams.height = mItemHeight;
			mItemLayoutParams.width = mItemWidth;			
		}
		// Negative spacing makes neighbouring items overlap.
		mSpacing = calculateSpacing();
		super.setSpacing(mSpacing);

		mCoveflowCenter = getCenterOfCoverflow();
	}

	/**
	 * Check if a point of the x and y falls inside the bounds of the given view.
	 * @param child the view child 
	 * @param frame Rect reused for holding the rect
	 * @param x the x coordinate of the point
	 * @param y the y coordinate of the point 
	 * @return <tt>true</tt> if the point is inside the bounds of the view or <tt>false</tt> otherwise.  
	 */
	private boolean checkInside(View child, Rect frame, int x, int y) {
		if (child.getVisibility() == VISIBLE){
			child.getHitRect(frame);
			if (frame.contains(x, y))
			    return true;
		}
		return false;
	}

	private int drawingOrderSelected = -1;
	/**
	 * Get the Drawing order of the child
	 * @param childCount 
	 * 				int the total number of children for this ViewGroup
	 * @param i
	 * 				int the index of the child whose drawing order we want to retrieve
	 * @return int the drawing order of the child 
	 */
	@Override
	protected int getChildDrawingOrder(int childCount, int i) {
		// The foreground position is fixed once per drawing pass, when i is 0. That child is drawn
		// last and the ones after it move up one slot. Example: 5 children with selected index 2
		// draw as 0,1,3,4,2.
		if (i == 0) 
			drawingOrderSelected = foregroundByAngle >= 0 ? foregroundByAngle: getSelectedItemPosition();
		int selectedIndex = drawingOrderSelected - getFirstVisiblePosition();
		// If the foreground position is before the first visible child, the natural order is kept.
		if (selectedIndex < 0)
			return i;
		if (i == childCount-1)
			return selectedIndex;
		else if (i >= selectedIndex)
			return i+1;
		else
			return i;
	}
	
	/**
	 * Touch state shared by onTouchEvent, onScroll and getChildStaticTransformation.
	 */
	float lastTouchX = -1;
	int dir = 0;
	int lastTouch = -1;
	int forceByAngle = -1;
	int foregroundByAngle = -1;
	boolean down = false;
	@Override
	protected boolean getChildStaticTransformation(View child, Transformation t) {
		ImageView imageView = (ImageView) child;
		final int childCenter = getCenterOfView(imageView);
		float rotationAngle = 0.0f;
		int distance = 0;
		
		if (childCenter != mCoveflowCenter) {
			final float sign = Math.signum(mCoveflowCenter - childCenter);
			final float ratio2;
			double ratio1 = 0.033; 
			// ratio2 = 0.033^((d - w/4)/w). At d = w/4 it is 1, so the angle is 0. At d = 1.25w it
			// is 0.033, so the angle is about 63.8 of 66. Children within a quarter item width
			// stay flat.
			ratio2 = (float) Math.pow(ratio1, (float)(Math.abs(mCoveflowCenter - childCenter) - mItemWidth/4)/mItemWidth);
			if (Math.abs(mCoveflowCenter - childCenter) > mItemWidth/4) {
				rotationAngle = sign*(mMaxRotationAngle - mMaxRotationAngle*ratio2);
				if (Math.abs(rotationAngle) > mMaxRotationAngle) {
					if (rotationAngle < 0.0f)
						rotationAngle = -mMaxRotationAngle;
					else
						rotationAngle = mMaxRotationAngle;
				}
			}
			// Push-back is 200*sin|angle|, e.g. 66 degrees gives 183, scaled by 1.5 in
			// transformImageBitmap.
			distance = (int) Math.round(200.0*(Math.sin(Math.toRadians(Math.abs(rotationAngle)))));
		}
		t.clear();
		t.setTransformationType(Transformation.TYPE_MATRIX);
		transformImageBitmap(imageView, t, rotationAngle, distance);
		
		// While dragging, a tilted child under 60 degrees on the drag side is remembered as the
		// target for release.
		if (Math.abs(rotationAngle) < 60 && rotationAngle != 0) {
			if (dir < 0) {
				if (getPositionForView(child) < getSelectedItemPosition()) {
					forceByAngle = getPositionForView(child);
				}
			}
			else if (dir > 0) {
				if (getPositionForView(child) > getSelectedItemPosition()) {
					forceByAngle = getPositionForView(child);
				}
			}
		}
		
		// Any child under 40 degrees becomes the foreground for drawing order. The last one
		// evaluated wins.
		if (Math.abs(rotationAngle) < 40)
			foregroundByAngle = getPositionForView(child);
		
		return true;
	}
	
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (event.getAction() == MotionEvent.ACTION_DOWN) {
			down = true;
			lastTouchX = event.getX();
			lastTouch = getSelectedItemPosition();
			// Each press clears the previous target.
			forceByAngle = -1;
		}
		
		if (event.getAction() == MotionEvent.ACTION_UP) {
			down = false;
			// A negative target means none was remembered during this drag.
			if (forceByAngle >= 0 && forceByAngle != getSelectedItemPosition()) {
				Log.d("cover", "set selection by angle to " + forceByAngle);
				// Velocity = items to travel * (width + spacing) * 1.1 * drag sign. Example: 2 *
				// 186 * 1.1 = 409 with the sizes above. Calling super skips the damping in this
				// class's onFling.
				final double bost = mFlingBost*Math.signum(event.getX() - lastTouchX);
				super.onFling(null, null, (float) 
						(Math.abs(forceByAngle - getSelectedItemPosition())*bost*(mItemWidth+mSpacing)),
						0);
			}

		}
		return super.onTouchEvent(event);
	}
	
	@Override
	public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
		Log.d("cover", "fling " + velocityX);
		
        // Flings are damped to a third of their speed.
        return super.onFling(e1, e2, velocityX/3, velocityY/3);
	}
	
	@Override
	public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
		// Direction is updated only while the finger is down.
		if (down)
			dir = (int) Math.signum(distanceX);
		return super.onScroll(e1, e2, distanceX, distanceY);
	}
	
	@Override
	public View getSelectedView() {
		return super.getSelectedView();
	}
	
	private int calculateSpacing() {
		// Negative. The int cast truncates toward zero.
		return (int) (-mItemWidth/spacingFactor);
	}
	
	private double getMaxScaleRatio() {
		return (1-mScaleFactor)*Math.cos(Math.toRadians(mMaxRotationAngle));
	}
	
	private int getCoverflowAvailWidth() {
		return getWidth() - getPaddingLeft() - getPaddingRight();
	}	
	
	private int getCenterOfCoverflow() {		
		return getCoverflowAvailWidth()/2 + getPaddingLeft();
	}
	
	private static int getCenterOfView(View view) {		
		return view.getLeft() + view.getWidth() / 2;
	}
}
