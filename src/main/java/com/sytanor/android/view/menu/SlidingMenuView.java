/*
 * A horizontal sliding-menu container: a full-size above view sits on top of optional left and
 * right menu views and is shifted sideways by mPosition to reveal one of them. Touch events go to
 * SlidingMenuScroller first, which moves the views through setPosition; setPosition clamps the
 * offset, fires the show callbacks, recomputes the menus' parallax offsets and moves the children
 * without a new layout pass. onLayout places the children at the same stored offsets, so a
 * relayout keeps the current slide. dispatchDraw adds an edge shadow and a darkening overlay over
 * the revealed menu. onMeasure and onLayout use mAboveView without a null check, so setAboveView
 * must be called before the first measure.
 */
package com.sytanor.android.view.menu;

import android.app.Activity;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.sytanor.android.R;

import java.util.concurrent.Callable;

public class SlidingMenuView extends ViewGroup {

	private SlidingMenu menu;

	private static final boolean DEBUG = false;

	private static final String LOG_TAG = "slidemenu.view";
	/**
	 * Horizontal offset of the above view in pixels: positive reveals the left menu, negative the
	 * right one, and setPosition keeps it within plus or minus mCurrentWidth.
	 */
	private int mPosition;
	protected SlidingMenuScroller scroller;
	private Drawable mShadowDrawable;
	/**
	 * Set in the constructor to 15dp rounded to pixels, e.g. density 2.0 gives 30.5, cast to 30.
	 */
	private int mShadowWidth;
	/**
	 * Full menu width in pixels, used to fade the overlay; mCurrentWidth is the width used for
	 * clamping, measuring and laying out the menus.
	 */
	private int mMenuWidth;
	private int mCurrentWidth;
	View mAboveView;
	View mLeftView;
	View mRightView;

	/**
	 * Re-entry guard so that a layout pass started from inside onLayout is skipped.
	 */
	private boolean inLayout = false;
	/**
	 * Set through setInAnimation; while true, animateScrollTo ignores new requests.
	 */
	private boolean inAnimation = false;

	/**
	 * Left x of each menu, written by setPosition and setCurrentWidth and read by onLayout.
	 */
	private int mLeftMenuOffset;
	private int mRightMenuOffset;
	private Paint mOverlayPaint;

	public SlidingMenuView(SlidingMenu menu, Activity context) {
		super(context);

		this.menu = menu;
		scroller = new SlidingMenuScroller(this);

		mShadowDrawable = getResources().getDrawable(R.drawable.menu_shadow);
		mShadowWidth = (int) (15 * (getResources().getDisplayMetrics().density) + 0.5f);

		mOverlayPaint = new Paint();
		mOverlayPaint.setColor(Color.BLACK);
		mOverlayPaint.setStyle(Paint.Style.FILL);

	}

	public void setAboveView(View aboveView) {
		if (mAboveView != null) {
			removeView(mAboveView);
		}

		mAboveView = aboveView;
		addView(mAboveView, new ViewGroup.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
		// Keeps the above view last in the drawing order, so it is drawn over both menus.
		bringChildToFront(mAboveView);
	}

	public void setLeftView(View behindView) {
		if (mLeftView != null) {
			removeView(mLeftView);
		}
		mLeftView = behindView;
		if (behindView != null) {
			// addView appends the menu on top, so the above view is raised again afterwards.
			addView(mLeftView, new ViewGroup.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
			if (mAboveView != null) {
				bringChildToFront(mAboveView);
			}
		}
	}

	public void setRightView(View behindView) {
		if (mRightView != null) {
			removeView(mRightView);
		}

		mRightView = behindView;
		if (behindView != null) {
			addView(mRightView, new ViewGroup.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
			if (mAboveView != null) {
				bringChildToFront(mAboveView);
			}
		}
	}

	public void setMenuWidth(int menuWidth) {
		// menuWidth is given in dp
		this.mMenuWidth = (int) (menuWidth * (getResources().getDisplayMetrics().density) + 0.5f);
		// A new menu width resets any width given through setCurrentWidth.
		this.mCurrentWidth = this.mMenuWidth;
	}

	public void setCurrentWidth(int currentWidth) {
		this.mCurrentWidth = currentWidth;
		// An open menu follows the new width on its side, e.g. mPosition -300 with width 200
		// becomes -200, giving a left offset of -400 and a right offset of getWidth() - 200.
		if (currentWidth != mMenuWidth && mPosition != 0) {
			mPosition = (int) (Math.signum(mPosition) * currentWidth);
			this.mLeftMenuOffset = mPosition - currentWidth;
			this.mRightMenuOffset = mPosition + getWidth();
		}

		if (hasLeftMenu()) {
			mLeftView.requestLayout();
		}
		if (hasRightMenu()) {
			mRightView.requestLayout();
		}
		requestLayout();

	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		final int widthMode = MeasureSpec.getMode(widthMeasureSpec);
		final int heightMode = MeasureSpec.getMode(heightMeasureSpec);
		int width = getDefaultSize(0, widthMeasureSpec);
		int height = getDefaultSize(0, heightMeasureSpec);
		// With no width set, the menu defaults to 90% of this view, e.g. 1080 gives 972.
		if (mMenuWidth == 0) {
			mMenuWidth = (int) (0.9f * width);
			this.mCurrentWidth = mMenuWidth;
		}
		if (hasLeftMenu()) {
			// Menus are measured at mCurrentWidth, the above view at the full width.
			measureChild(mLeftView, MeasureSpec.makeMeasureSpec(mCurrentWidth, widthMode),
					MeasureSpec.makeMeasureSpec(height, heightMode));
		}

		if (hasRightMenu()) {
			measureChild(mRightView, MeasureSpec.makeMeasureSpec(mCurrentWidth, widthMode),
					MeasureSpec.makeMeasureSpec(height, heightMode));
		}

		measureChild(mAboveView, MeasureSpec.makeMeasureSpec(width, widthMode), MeasureSpec.makeMeasureSpec(height,
				heightMode));
		mShadowDrawable.setBounds(0, 0, mShadowWidth, height);

		setMeasuredDimension(width, height);
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		if (!inLayout) {
			inLayout = true;

			if (hasLeftMenu()) {
				mLeftView.layout(getPaddingLeft() + mLeftMenuOffset, getPaddingTop() + t,
						mLeftMenuOffset + mCurrentWidth - getPaddingRight(), b - getPaddingBottom());
			}

			if (hasRightMenu()) {

				mRightView.layout(getPaddingLeft() + mRightMenuOffset, getPaddingTop() + t,
						mRightMenuOffset + mCurrentWidth - getPaddingRight(), b - getPaddingBottom());
			}

			// The above view is laid out at mPosition so a relayout does not snap an open menu
			// closed.
			mAboveView.layout(getPaddingLeft() + mPosition, getPaddingTop() + t, mPosition + mAboveView.getMeasuredWidth()
					- getPaddingRight(), b - getPaddingBottom());
			inLayout = false;
		}
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		// The scroller gets the first chance to claim a drag; otherwise the default handling
		// applies.
		if (scroller.onInterceptTouchEvent(ev)) {
			return true;
		}
		return super.onInterceptTouchEvent(ev);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (scroller.onTouchEvent(event)) {
			return true;
		}
		return super.onTouchEvent(event);
	}

	protected boolean hasLeftMenu() {
		return mLeftView != null;
	}

	protected boolean hasRightMenu() {
		return mRightView != null;
	}

	protected boolean hasBothMenu() {
		if(hasLeftMenu() && hasRightMenu()){
			return true;
		}
		else{
			return false;
		}
	}

	void setPosition(int position) {
		// Show callbacks fire only when moving away from the closed position towards a side that
		// has a menu.
		if (mPosition == 0) {
			if (hasLeftMenu() && position > 0) {
				menu.fireShowLeftMenu();
			} else if (hasRightMenu() && position < 0) {
				menu.fireShowRightMenu();
			}
		}

		// Clamp range: both menus give [-w, w], left only [0, w], right only [-w, 0], no menu 0,
		// with w = mCurrentWidth.
		if (hasBothMenu()) {
			if (position > mCurrentWidth) {
				mPosition = mCurrentWidth;
			} else if (position < -mCurrentWidth) {
				mPosition = -mCurrentWidth;
			} else {
				mPosition = position;
			}
		} else if (hasLeftMenu()) {
			mPosition = Math.max(0, Math.min(position, mCurrentWidth));
		} else if (hasRightMenu()) {
			if (position < -mCurrentWidth) {
				mPosition = -mCurrentWidth;
			} else if (position > 0) {
				mPosition = 0;
			} else {
				mPosition = position;
			}
		} else {
			mPosition = 0;
		}
		// menus move by a fraction of their width while the above view slides (parallax)
		final float parallax = 0.2f;
		// param runs from 1 when closed to 0 when fully open; with w 800 and position 400 it is
		// 0.5, so the left offset is -80 and the right offset getWidth() - 720.
		float param = 1 - Math.abs(mPosition) / (float) mCurrentWidth;
		mLeftMenuOffset = (int) (-mCurrentWidth * parallax * param);
		mRightMenuOffset = (int) (getWidth() - mCurrentWidth + mCurrentWidth * parallax * param);
		// At position 0 the menus keep their previous visibility.
		if (mPosition != 0) {
			if (hasLeftMenu()) {
				mLeftView.setVisibility(mPosition > 0 ? VISIBLE : INVISIBLE);
			}
			if (hasRightMenu()) {
				mRightView.setVisibility(mPosition < 0 ? VISIBLE : INVISIBLE);
			}
		}

		// offsetLeftAndRight shifts by a delta, so target minus current left moves each child to
		// its absolute target without requesting a layout.
		mAboveView.offsetLeftAndRight(-1 * (mAboveView.getLeft() - mPosition));
		if (hasLeftMenu()) {
			mLeftView.offsetLeftAndRight(-1 * (mLeftView.getLeft() - mLeftMenuOffset));
		}
		if (hasRightMenu()) {
			mRightView.offsetLeftAndRight(-1 * (mRightView.getLeft() - mRightMenuOffset));
		}

		invalidate();
	}

	@Override
	protected void dispatchDraw(Canvas canvas) {
		super.dispatchDraw(canvas);

		// The shadow sits just left of the above view's left edge; overlay alpha falls from 150
		// when closed to 0 at mMenuWidth, e.g. half open gives 75.
		if (mPosition > 0) {
			canvas.save();
			canvas.translate(mPosition - mShadowWidth, 0);
			mShadowDrawable.draw(canvas);
			canvas.restore();
			int c = (int) (150 * (1 - (float) mPosition / ((float) mMenuWidth)));
			if (c > 0) {
				mOverlayPaint.setColor(Color.argb(c, 0, 0, 0));
				canvas.drawRect(0, 0, mPosition, getHeight(), mOverlayPaint);
			}
		} else if (mPosition < 0) {
			canvas.save();
			// Rotating 180 degrees about the above view's centre mirrors the shadow, and the
			// translation then places it at the above view's right edge.
			canvas.rotate(180, mAboveView.getWidth() / 2, mAboveView.getHeight() / 2);
			canvas.translate(-mPosition - mShadowWidth + 1, -getTop() - getPaddingTop());
			mShadowDrawable.draw(canvas);
			canvas.restore();
			int c = (int) (150 * (1 - (float) (-mPosition) / ((float) mMenuWidth)));
			if (c > 0) {
				mOverlayPaint.setColor(Color.argb(c, 0, 0, 0));
				canvas.drawRect(mAboveView.getWidth() + mPosition, 0, getWidth(), getHeight(), mOverlayPaint);
			}

		}
	}

	int getPosition() {
		return mPosition;
	}

	View getAboveView() {
		return mAboveView;
	}

	int getMenuWidth() {
		return this.mMenuWidth;
	}

	boolean isInAnimation() {
		return inAnimation;
	}

	public void animateScrollTo(int position, Callable<Void> callback) {
		// Requests made while already animating or while disabled are dropped and the callback is
		// not run.
		if (!isInAnimation() && isEnabled()) {
			scroller.animateScrollTo(position, callback);
		}
	}

	void setInAnimation(boolean inAnimation) {
		this.inAnimation = inAnimation;
	}

	@Override
	protected boolean fitSystemWindows(Rect insets) {
		int leftPadding = insets.left;
		int rightPadding = insets.right;
		int topPadding = insets.top;
		int bottomPadding = insets.bottom;

		// System window insets become padding, and returning true consumes them.
		setPadding(leftPadding, topPadding, rightPadding, bottomPadding);

		return true;
	}

}
