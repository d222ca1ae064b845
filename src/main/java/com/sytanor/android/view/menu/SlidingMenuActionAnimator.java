/*
 * Plays a short animation that widens the SlidingMenuView's current width from the menu width to
 * the full view width, then runs a callback. animate starts only when the view is enabled, is not
 * already animating and a callback is given. It sets the view's in-animation flag, records the
 * start time and posts the first frame. Each handler message sets the interpolated width and posts
 * the next frame 16 ms later, until the full width is reached. At that point the callback runs and
 * the flag is cleared.
 */
package com.sytanor.android.view.menu;

import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.view.animation.Interpolator;

import com.sytanor.android.common.logging.Log;
import com.sytanor.android.util.SmoothInterpolator;

import java.util.concurrent.Callable;

public class SlidingMenuActionAnimator {

	private static final String LOG_TAG = "slidemenu.fullscreen";
	
	private static final int MSG_ANIM = 1;
	private static final boolean DEBUG = false;

	private SlidingMenuView menuView;
	
	private long mAnimationStartTime;
	private Callable<?> mAnimationCallback;
	private Interpolator mAnimationInterpolator = new SmoothInterpolator();
	
	public SlidingMenuActionAnimator(SlidingMenuView menuView) {
		this.menuView = menuView;
	}

	/**
	 * Returns null in every case; the callback's own result is not passed back.
	 */
	public <T> T animate(Callable<T> callback){

		if (!menuView.isInAnimation() && this.menuView.isEnabled() && callback!=null){
			this.menuView.setInAnimation(true);
			mAnimationStartTime = SystemClock.uptimeMillis();
			
			mAnimationCallback = callback;
			
			// Pending frames are removed first, so only one chain of frames runs at a time.
			handler.removeMessages(MSG_ANIM);
			handler.sendMessage(Message.obtain(handler, MSG_ANIM, MSG_ANIM));
		}
		
		return null;
		
	}

	
	private Handler handler = new Handler(){

		@Override
		public void handleMessage(Message msg) {
			// The total duration is 112 ms. At 56 ms the fraction is 0.5, so with a menu width of
			// 300 and a view width of 1080, x = 300 + 780*f(0.5). Frames continue until x reaches
			// the view width.
			int interval = 112;
			
			long currentDuration=SystemClock.uptimeMillis()-mAnimationStartTime;  
			 
	        if (menuView.getPosition() >0)  
	            ;  
	        // grow the current width from the menu width up to the full view width
	        int x = (int) (menuView.getMenuWidth() + (menuView.getWidth() - menuView.getMenuWidth())*mAnimationInterpolator.getInterpolation((float)((float)currentDuration)/((float)interval)));  
	        menuView.setCurrentWidth(x);  
	          
	        if (x < menuView.getWidth()) {  
	            handler.sendMessageDelayed(Message.obtain(handler, msg.what, msg.obj), 16);
	        }  
	        else{   
	        	if ( mAnimationCallback!=null){
	    			try {
						// Any exception from the callback is logged and not rethrown, so the
						// in-animation flag below is still cleared.
						mAnimationCallback.call();
					} catch (Exception e) {
						Log.e(LOG_TAG, "Animation callback failed", e);
					}
	    		}
	        	
	        	menuView.setInAnimation(false);
	        }
		}
		
	};

	
}
