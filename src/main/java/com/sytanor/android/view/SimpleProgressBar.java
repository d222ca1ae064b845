/*
 * View that draws one drawable stretched from the left padding across the fraction progress/max of
 * the inner width. Progress is clamped to the range 0 to max on every set, whether it comes from
 * code or from the styled attributes read in init. setProgress triggers a redraw.
 */
package com.sytanor.android.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;

import com.sytanor.android.R;

public class SimpleProgressBar extends View
{

	private static final int DEFAULT_MAX = 100;
	
	private int max = DEFAULT_MAX;
	
	private Drawable progressDrawable;
	
	private int progress;
	
	/**
	 * Used for creation from code; no attributes are read, so max stays 100 and progress stays 0.
	 */
	public SimpleProgressBar(Context context, Drawable progressDrawable)
	{
		super(context);
		this.progressDrawable = progressDrawable;
	}
	
	public SimpleProgressBar(Context context, AttributeSet attrs, int defStyle)
	{
		super(context, attrs, defStyle);
		init(attrs, defStyle);
	}

	public SimpleProgressBar(Context context, int progressDrawableResId)
	{
		this(context, context.getResources().getDrawable(progressDrawableResId));
	}
	
	public SimpleProgressBar(Context context, AttributeSet attrs)
	{
		this(context, attrs, 0);
	}

	public void setProgress(int progress)
	{
		setProgressInner(progress);
		invalidate();
	}
	
	public int getProgress()
	{
		return progress;
	}
	
	/**
	 * Does not clamp the current progress again or redraw; the next setProgress applies the new
	 * limit.
	 */
	public void setMax(int max)
	{
		this.max = max;
	}
	
	public int getMax()
	{
		return max;
	}
	
	/**
	 * Example: with max 100, 150 becomes 100 and -5 becomes 0.
	 */
	protected void setProgressInner(int progress)
	{
		if (progress > 0) {
			if (progress >= max){
				progress = max;
			}
		} else {
			progress = 0;
		}
		this.progress = progress;
	}
	
	protected void init(AttributeSet attrs, int defStyle)
	{
		if (attrs != null) {
			final TypedArray a = getContext().obtainStyledAttributes(attrs, R.styleable.SimpleProgressBar, defStyle, 0);
			// indices into R.styleable.SimpleProgressBar: drawable, progress value, max
			progressDrawable = a.getDrawable(0);
			// max is read before progress so that the clamp in setProgressInner uses the styled
			// max.
			max = a.getInt(2, DEFAULT_MAX);
			setProgressInner(a.getInt(1, 0));
			a.recycle();
		}
	}
	
	@Override
	protected void onDraw(Canvas canvas)
	{
		super.onDraw(canvas);
		// Example: progress 30 of 100, width 200, no left padding, right padding 10 gives a right
		// edge of round(190 * 0.3) = 57.
		final float progressRatio = (float)progress / max;
		progressDrawable.setBounds(getPaddingLeft(), getPaddingTop(), getPaddingLeft() + Math.round((getWidth()-getPaddingLeft()-getPaddingRight())*progressRatio), getHeight()-getPaddingBottom());
		progressDrawable.draw(canvas);
	}
	
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
	{
		// Height is the drawable's intrinsic height plus vertical padding whatever the spec says.
		// Width follows getDefaultSize: the spec's size when AT_MOST or EXACTLY, and the intrinsic
		// width plus padding when UNSPECIFIED.
		int w = progressDrawable.getIntrinsicWidth() + getPaddingLeft() + getPaddingRight();
		int h = progressDrawable.getIntrinsicHeight() + getPaddingBottom() + getPaddingTop();
		setMeasuredDimension(getDefaultSize(w, widthMeasureSpec), h);
	}
}
