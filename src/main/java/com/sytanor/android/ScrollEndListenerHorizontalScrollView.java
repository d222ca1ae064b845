/*
 * Horizontal scroll view that calls a click listener when a scroll is clamped at a positive x,
 * that is, pushed past the right end. The listener is optional and receives this view. Each
 * clamped scroll event calls it, so one drag may trigger it more than once.
 */
package com.sytanor.android;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.HorizontalScrollView;

public class ScrollEndListenerHorizontalScrollView extends HorizontalScrollView {
	 private View.OnClickListener onDragToEndListener;
	 
	 public ScrollEndListenerHorizontalScrollView(Context context) {
	     super(context);
	 }
	
	 public ScrollEndListenerHorizontalScrollView(Context context, AttributeSet attrs, int defStyle) {
	     super(context, attrs, defStyle);
	 }
	
	 public ScrollEndListenerHorizontalScrollView(Context context, AttributeSet attrs) {
	     super(context, attrs);
	 }
	
	 @Override
	 protected void onOverScrolled(int scrollX, int scrollY, boolean clampedX, boolean clampedY) {
	     // scrollX > 0 leaves out clamping at the left edge, where scrollX is 0.
	     if (clampedX && scrollX > 0) {	    	
		     if (onDragToEndListener != null)
		    	 onDragToEndListener.onClick(this);
	     }
	     // The parent call still runs afterwards, so normal over-scroll handling is kept.
	     super.onOverScrolled(scrollX, scrollY, clampedX, clampedY);
	 }
	 
	 public void setOnDragToEndListener(View.OnClickListener onDragToEndListener) {
		 this.onDragToEndListener = onDragToEndListener;
	 }
}
