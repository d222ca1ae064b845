/*
 * Turns touch input into the SlidingMenuView's horizontal position and brings that position to
 * rest with an animation. onInterceptTouchEvent starts tracking on a down event at an allowed
 * spot. It claims the gesture once the horizontal movement passes the start threshold and beats
 * the weighted vertical movement. onTouchEvent then moves the position with the finger, and on
 * release finishScroll picks a target of 0 or plus or minus the menu width. animateScrollTo and
 * the handler step toward that target every 16 ms, then run the callback and clear the view's
 * in-animation flag. The gesture fields and the velocity tracker are shared by both touch methods
 * and reset on up or cancel.
 */
package com.sytanor.android.view.menu;

import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.support.v4.view.ViewCompat;
import android.view.MotionEvent;
import android.view.SurfaceView;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.animation.Interpolator;
import android.widget.CheckBox;
import android.widget.Gallery;
import android.widget.HorizontalScrollView;

import com.sytanor.android.common.logging.Log;
import com.sytanor.android.util.SmoothInterpolator;
import com.sytanor.android.view.RateBar;

import java.util.concurrent.Callable;

public class SlidingMenuScroller {
	
	private static final String LOG_TAG = "slidemenu.scroller";
	
	private static final int MSG_ANIM = 1;
	private static final boolean DEBUG = false;
	private SlidingMenuView menuView;
	
	/**
	 * Set by an allowed down event and cleared once the gesture is judged to be a drag or invalid.
	 */
	boolean mTrackGuesture = false;
	/**
	 * Once set, later events are not intercepted until the next up or cancel.
	 */
	boolean mGuestureInvalid = false;
	boolean mDraging=false;
	int startX = -1;
	/**
	 * The offset between the finger's x and the position, so that during a drag the position is x
	 * - deltaX.
	 */
	int deltaX = -1;
	int startY = -1;
	int lastX = -1;
	int lastY = -1;
	private int mSlidingMenuThreshold;
	
	private long mAnimationStartTime;
	private Callable<Void> mAnimationCallback;
	private int mAnimationStartPosition;
	private Interpolator mAnimationInterpolator;
	private long mAnimationDuration;
	private int mMarginThreshold;
	private float mDensity = 1;
	private int mMinimumVelocity;
	private int mMaximumVelocity;
	private int mFlingDistance;
	protected VelocityTracker mVelocityTracker;

	public SlidingMenuScroller(SlidingMenuView menuView){
		mAnimationInterpolator = new SmoothInterpolator();
		mAnimationStartTime = 0;
		// The settle animation lasts 444 ms.
		mAnimationDuration = 444;
		mAnimationStartPosition = 0;
		
		// These defaults are replaced just below by values scaled for density.
		mMarginThreshold = 40;
		mSlidingMenuThreshold = 20;
		
		this.menuView = menuView;
		this.mDensity = this.menuView.getResources().getDisplayMetrics().density; 
		// At density 1.5 the margin becomes (int)(30+0.5) = 30, the start threshold
		// (int)(22.5+0.5) = 23, and the fling distance (int)(52.5+0.5) = 53.
		mMarginThreshold = (int)(SlidingMenu.MARGIN_FOR_START*mDensity+0.5f);
		mSlidingMenuThreshold = (int)(SlidingMenu.DISTANCE_FOR_START*mDensity+0.5f);
		final ViewConfiguration configuration = ViewConfiguration.get(menuView.getContext());
        mMinimumVelocity = configuration.getScaledMinimumFlingVelocity();
        mMaximumVelocity = ViewConfiguration.get(menuView.getContext())
                .getScaledMaximumFlingVelocity();
        mFlingDistance = (int)(SlidingMenu.DISTANCE_FOR_FLING * mDensity + 0.5f);
	}

    public boolean onInterceptTouchEvent(MotionEvent ev) {
    	final int action = ev.getAction() & MotionEvent.ACTION_MASK;

        // Always take care of the touch gesture being complete.
        if (action == MotionEvent.ACTION_CANCEL
                || action == MotionEvent.ACTION_UP
        ) {
        	// The gesture has ended, so every tracking field is reset and the tracker is given
        	// back.
        	startY = startX = lastX = lastY= -1;
    		deltaX = 0;
        	mTrackGuesture=false;
        	mGuestureInvalid=false;
        	mDraging=false;
            if (mVelocityTracker != null) {
                mVelocityTracker.recycle();
                mVelocityTracker = null;
            }
            return false;
        }
        else
        if (menuView.isInAnimation() || mGuestureInvalid || !isEnabled()) {
            return false;
        }

        
        int previousPosition = menuView.getPosition();
        boolean shown = previousPosition!=0;
	
        if (ev.getAction() == MotionEvent.ACTION_DOWN) {
			// Returns false even when tracking starts, so the child still receives the down event.
			if (canStartDragFrom(ev.getX(), ev.getY())) {
				startX =(int) ev.getX();
				startY =(int) ev.getY();
				mTrackGuesture = true;
				mGuestureInvalid=false;
				return false;
			}
		}
        else if (ev.getAction() == MotionEvent.ACTION_MOVE) {
			if (mTrackGuesture) {
				// The sign is flipped while a menu is shown: when closed, a move to the right is
				// positive; when open, a move to the left is positive.
				int dX = (int)(ev.getX() - startX)*(!shown?1:-1);
				float maxYFactor = 1.4f;
				// Near the open menu's right edge the vertical move is weighted less. With dX 40
				// and a raw dY of 40, a factor of 1.4 gives 56 and no drag, while 0.6 gives 24 and
				// a drag if the threshold is 30.
				if (shown && ev.getX()>menuView.getMenuWidth()-mSlidingMenuThreshold)
					maxYFactor=0.6f;
					
				int dY = (int)(maxYFactor* Math.abs(ev.getY() - startY));
				if (Math.abs(dX)>mSlidingMenuThreshold && Math.abs(dX)>Math.abs(dY)){
					mDraging=true;
					mTrackGuesture=false;
					// Taking deltaX from the current position lets the drag continue without a
					// jump.
					deltaX = (int) ev.getX() - menuView.getPosition(); 
					return true;
				}
				else
				if (dX>mSlidingMenuThreshold && dX<dY){
					mDraging=false;
					mTrackGuesture=false;
					mGuestureInvalid=true;
		            if (mVelocityTracker != null) {
		                mVelocityTracker.recycle();
		                mVelocityTracker = null;
		            }
		            return false;
				}
			}
        }
        
        // Every event that reaches here is fed to the tracker, for the velocity used at release.
        if (mVelocityTracker == null) {
            mVelocityTracker = VelocityTracker.obtain();
        }
        mVelocityTracker.addMovement(ev);
        
        return false;
    }
	
	public boolean onTouchEvent(MotionEvent ev){
		if (!isEnabled()) return false;
		
        if (mVelocityTracker == null) {
            mVelocityTracker = VelocityTracker.obtain();
        }
        mVelocityTracker.addMovement(ev);
        
		int previousPosition = menuView.getPosition();
        boolean shown = previousPosition!=0;
		
        boolean result=false;
        if (ev.getAction() == MotionEvent.ACTION_DOWN){
        	// Both branches amount to deltaX = x - position, because the position is 0 when
        	// nothing is shown.
        	if (!shown){
        		mDraging=true;
        		deltaX= (int) ev.getX();
        		result=true;
        	}
        	else
        	if (shown){
        		deltaX = (int) ev.getX() - previousPosition;
        		mDraging=true;
        		result=true;
        	}
        	
        }
        else
        if (ev.getAction() == MotionEvent.ACTION_MOVE){
        	if (mDraging){

            	VelocityTracker velocityTracker = mVelocityTracker;
            	
            		int dDeltaX =  (int) ev.getX() - deltaX;
            		 // Moves within the margin snap to 0. With a margin of 30, a move of 20 gives
            		 // 0 and a move of 40 gives 40.
            		 menuView.setPosition(Math.abs(dDeltaX)<mMarginThreshold?0:dDeltaX);

                velocityTracker.computeCurrentVelocity(1000, mMaximumVelocity);
        		result=true;
        	}
        }
        else if (ev.getAction() == MotionEvent.ACTION_UP || ev.getAction() == MotionEvent.ACTION_CANCEL)
        {
        	if (mDraging){

            	VelocityTracker velocityTracker = mVelocityTracker;
                velocityTracker.computeCurrentVelocity(1000, mMaximumVelocity);
            	
            	// The velocity is in pixels per second, capped at the maximum; the distance is
            	// measured from the startX recorded on the intercepted down event.
            	finishScroll((int) velocityTracker.getXVelocity(),flingOccured(velocityTracker.getXVelocity(),ev.getX()-startX));
        	}
        	mDraging=false;
        	startX = startY = lastX = lastY= -1;
    		deltaX = 0;
        	mTrackGuesture=false;
        	mGuestureInvalid=false;
        }
        
		return result;
	}
	
    /**
     * A fling needs both enough speed and enough travel.
     */
    protected boolean flingOccured(float velocity, float distance) {
        return Math.abs(velocity) > mMinimumVelocity
                && Math.abs(distance) > mFlingDistance;
    }
	
	/**
	 * The midpoint is half the menu width. With a menu of 600 and a midpoint of 300, a rightward
	 * release at 200 with no fling closes to 0, and with a fling it opens to 600. A leftward
	 * release at 400 with no fling opens to 600. At position 0 neither branch animates.
	 */
	protected void finishScroll(int velocity,boolean flingOccured){

	    final int position = menuView.getPosition();
	    final int menuWidth = menuView.getMenuWidth(); 
	    final int screenWidth = menuWidth/2; 
	    
	    if (velocity>0){
	    	if (position>0){
	    		if (!flingOccured && position<=(screenWidth))
	    			animateScrollTo(0,null);
	    		else animateScrollTo(menuView.getMenuWidth(),null);
	    	}
	    	else if (position<0){
	    		// With the right menu open and a rightward release, it stays open only if there is
	    		// no fling and the position is at or beyond -300; otherwise it closes.
	    		if (!flingOccured && position<=-(screenWidth))
	    			animateScrollTo(-menuView.getMenuWidth(),null);
	    		else animateScrollTo(0,null);
	    	}
	    }
	    else{
	    	if (position>0){
	    		if (!flingOccured && position>=(screenWidth))
	    			animateScrollTo(menuView.getMenuWidth(),null);
	    		else animateScrollTo(0,null);
	    	}
	    	else if (position<0){
	    		if (!flingOccured && position>=-(screenWidth))
	    			animateScrollTo(0,null);
	    		else animateScrollTo(-menuView.getMenuWidth(),null);
	    	}
	    }
	}

	/**
	 * A drag may start where no horizontally scrollable view lies under the touch, or over the
	 * area beside the content's edge, or within the margin of that edge. With the left menu,
	 * position 0 and a margin of 30, x = 20 counts as near the edge because 20-30 < 0 < 20+30.
	 */
	private boolean canStartDragFrom(float x, float y) {
		boolean result=false;

    	int currentPosition = menuView.getPosition();
    	int width = menuView.getMeasuredWidth();
		// The direction 5 is positive, so it asks whether something under the touch can scroll
		// toward the right.
		boolean canScrollAbove = this.isHorizontalScroll(menuView.getAboveView(), false, 5, (int) x, (int) y);
		boolean marginBorder=false,boundaryBorder=false;
    	if (menuView.hasLeftMenu()){
    		if (x < currentPosition)
    			boundaryBorder=true;
    		else if (x - mMarginThreshold < currentPosition && x + mMarginThreshold > currentPosition)
    			marginBorder=true;
    	}
    	if (menuView.hasRightMenu()){
    		if (x > width + currentPosition)
    			boundaryBorder=true;
    		else if (x - mMarginThreshold < width + currentPosition && x + mMarginThreshold > width + currentPosition)
    			marginBorder=true;
    	}
    	
		result = !canScrollAbove || marginBorder || boundaryBorder; 
		return result;
	}
	
	/**
	 * Hit-tests from the topmost child down, moving the coordinates into each child's space with
	 * the parent's scroll offsets. The root itself is never tested, because checkV starts as
	 * false. The listed widget types count as horizontal even when they cannot scroll.
	 */
	private boolean isHorizontalScroll(View v, boolean checkV, int dx, int x, int y) {
		if (v instanceof ViewGroup) {
			final ViewGroup group = (ViewGroup) v;
			final int scrollX = v.getScrollX();
			final int scrollY = v.getScrollY();
			final int count = group.getChildCount();
			for (int i = count-1; i >= 0; i--) {
				final View child = group.getChildAt(i);
				if (x + scrollX >= child.getLeft() && x + scrollX < child.getRight() &&
						y + scrollY >= child.getTop() && y + scrollY < child.getBottom() &&
						isHorizontalScroll(child,true,dx,x + scrollX - child.getLeft(), y + scrollY - child.getTop())) {
					return true;
				}
			}
		}

		return checkV && v.getVisibility()==View.VISIBLE && (ViewCompat.canScrollHorizontally(v, dx) 
        												|| v instanceof SurfaceView
        												|| v instanceof RateBar
        												|| v instanceof Gallery
        												|| v instanceof CheckBox
        												|| v instanceof HorizontalScrollView);
	}
	

	private Handler handler = new Handler(){

		@Override
		public void handleMessage(Message msg) {
			int x;
			int pstart = mAnimationStartPosition;
			int pend = menuView.getPosition();
			// pend2 is the target and pend is the current position; if they already match, the
			// callback runs at once.
			int pend2 = (Integer)msg.obj;
			if (pend!=pend2){
				long currentDuration=SystemClock.uptimeMillis()-mAnimationStartTime;  
			      
				// The step is interpolated from the start position. With a start of 0, a target of
				// 600 and 222 ms elapsed, the fraction is 0.5 and x = 600*f(0.5).
				x= (int) (pstart+(pend2-pstart)*mAnimationInterpolator.getInterpolation((float)currentDuration/mAnimationDuration));

				menuView.setPosition(x);
		          
				if (x != pend2) {  
		            handler.sendMessageDelayed(Message.obtain(handler, msg.what, msg.obj), 16);
		        }  
		        else{    
		        	try {
			        	if ( mAnimationCallback!=null){
							mAnimationCallback.call();
			    		}
		        	} catch (Exception e) {
		        		Log.e(LOG_TAG, "callback error", e); 
		        	}
		        	// Because the exception is caught above, this flag is cleared even when the
		        	// callback throws.
		        	menuView.setInAnimation(false);
		        }
			}
			else {
	        	try {
		        	if ( mAnimationCallback!=null){
						mAnimationCallback.call();
		    		}
	        	} catch (Exception e) {
	        		Log.e(LOG_TAG, "callback error", e); 
	        	}
				menuView.setInAnimation(false);
        		menuView.setPosition(pend);
			}
		}
		
	};

	/**
	 * Pending frames are dropped, so a new target replaces the one in progress, starting from the
	 * current position, and the earlier callback is replaced too.
	 */
	public void animateScrollTo(int newPos,Callable<Void> callback){
		menuView.setInAnimation(true);
		mAnimationStartTime = SystemClock.uptimeMillis();
		mAnimationStartPosition = menuView.getPosition();
		
		mAnimationCallback = callback;
		
		handler.removeMessages(MSG_ANIM);
		handler.sendMessage(Message.obtain(handler, MSG_ANIM, newPos));
	}

	/**
	 * @return the enabled
	 */
	public boolean isEnabled() {
		// The enabled state is held by the view, which SlidingMenu.setEnabled updates.
		return menuView.isEnabled();
	}
	
}
