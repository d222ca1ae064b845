/*
 * Lets a ViewPager swipe only while its adapter reports the pager enabled. Otherwise both touch
 * handlers return false, so the pager neither consumes nor intercepts events and its children
 * receive them.
 */
package com.sytanor.android.view;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;

import com.sytanor.android.common.adapter.GalleryPagerAdapter;
import com.sytanor.android.common.logging.Log;

public class EnlargedGalleryViewPager extends ViewPager {
	
	public EnlargedGalleryViewPager(Context context, AttributeSet attrs) { 
	        super(context, attrs); 
	} 
	   
	public EnlargedGalleryViewPager(Context context) { 
	        super(context); 
	}
	
	@Override 
	public boolean onTouchEvent(MotionEvent event) { 
		// Requires an adapter of type GalleryPagerAdapter to be set before touch events arrive.
		GalleryPagerAdapter<?> adapter = (GalleryPagerAdapter<?>) getAdapter();
		return adapter.isEnablePager() ? super.onTouchEvent(event) : false;
	} 
	
	@Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
		GalleryPagerAdapter<?> adapter = (GalleryPagerAdapter<?>) getAdapter();
		if (adapter.isEnablePager()) {
			Log.d("ViewPager", event.toString());
			return super.onInterceptTouchEvent(event);
		}
		else
			return false;
    }

}
