/*
 * Builds a sliding side menu around an activity's content. attachToActivity takes the decor view's
 * first child out and puts it back inside a SlidingMenuView as the view above the menus, and adds
 * left and right containers only for the providers that were given. Each menu's fragment is
 * created lazily, at most once per instance, and not while the activity is paused. The activity
 * must forward onPostCreate, onPause and onResume. The open, close and toggle calls drive the
 * view's position, where a positive position means the left menu is open and a negative one means
 * the right menu is open.
 */
package com.sytanor.android.view.menu;

import android.app.Activity;
import android.content.res.TypedArray;
import android.os.Bundle;
import android.view.ViewGroup;

import com.sytanor.android.R;

import java.util.concurrent.Callable;

public class SlidingMenu {

	/**
	 * These values are in density-independent units: SlidingMenuScroller multiplies them by the
	 * display density and rounds, so 15 at density 2 becomes (int)(30+0.5) = 30 px.
	 */
	static final float DISTANCE_FOR_FLING = 35.0f;
	static final float DISTANCE_FOR_START = 15.0f;
	static final float MARGIN_FOR_START = 20.0f;
	static final int OVERLAY_MIN_OPACITY = 150;
	static final float PARALAX_FACTOR = 0.2f;
	
	SlidingMenuView mView = null;
	SlidingScrollableMenuContainer mLeftView = null;
	SlidingMenuContainer mRightView = null;
	MenuFragmentProvider mLeftProvider = null;
	MenuFragmentProvider mRightProvider = null;
	boolean enabled=true;
	Activity activity = null;
	boolean activityPaused=false;
	SlidingMenuActionAnimator mAnimator; 
	
	boolean leftMenuShown=false;
	boolean rightMenuShown=false;
	
	public SlidingMenu(Activity activity,MenuFragmentProvider leftmenu,MenuFragmentProvider rightmenu){
		this.activity = activity;
		this.mLeftProvider = leftmenu;
		this.mRightProvider = rightmenu;
	}
	public SlidingMenu(Activity activity,MenuFragmentProvider leftmenu){
		this(activity,leftmenu,null);
	}
	public SlidingMenu(Activity activity){
		this(activity,null,null);
	}
	
	static final float SHADOW_WIDTH = 15f;
	
	/**
	 * Read only inside attachToActivity, so setMenuWidth must be called before the menu is
	 * attached.
	 */
	private int mMenuWidth;
	
	public void attachToActivity(Activity activity){
		if (mView==null){
			mView = new SlidingMenuView(this, activity);
		}
		// mView is kept and reused, so attaching twice without removing it first throws here.
		if (mView.getParent()!=null)
			throw new IllegalStateException("menu appears to already be attached");
		mView.setMenuWidth(mMenuWidth);
		mView.setEnabled(enabled);
		mAnimator = new SlidingMenuActionAnimator(mView);
		// The theme's window background is copied onto the moved content, because the content
		// leaves the decor; a resource id of 0 is used if the theme defines none.
		TypedArray a = activity.getTheme().obtainStyledAttributes(new int[] { android.R.attr.windowBackground });
        int background = a.getResourceId(0, 0);
        a.recycle();
		ViewGroup decor = (ViewGroup) activity.getWindow().getDecorView();
        ViewGroup decorChild = (ViewGroup) decor.getChildAt(0);
        decorChild.setBackgroundResource(background);
        // The child is removed before it is re-parented, because an Android view can have only one
        // parent.
        decor.removeView(decorChild);
        decor.addView(mView);
        mView.setAboveView(decorChild);
        if (this.mLeftProvider!=null){
        	mLeftView = new SlidingScrollableMenuContainer(activity);
        	mView.setLeftView(mLeftView);
        }
        if (this.mRightProvider!=null){
        	mRightView = new SlidingMenuContainer(activity);
        	mView.setRightView(mRightView);
        }
	}
	
	public void setMenuWidth(int width){
		this.mMenuWidth = width;
	}
	
	/**
	 * Runs from the activity's onPostCreate, when the decor already holds the content view.
	 */
	public void onPostCreate(Bundle savedInstanceState){
		attachToActivity(this.activity);
	}
	
	/**
	 * This field is static, so it is shared by every SlidingMenu and keeps its value from one
	 * activity to the next.
	 */
	static int isMenuOpen=0;
	
	public void onPause(Activity activity){
		activityPaused = true;
		// Relies on mView, so onPause must not run before the menu has been attached.
		if (this.mView.getPosition()>0 && this.mView.hasLeftMenu())
			isMenuOpen=1;
		else if (this.mView.getPosition()<0 && this.mView.hasRightMenu())
			isMenuOpen=-1;
		else isMenuOpen=0;
		
	}
	
	public void onResume(Activity activity){
		activityPaused = false;
		// A closed or left-open menu is snapped shut with no animation; if the right menu is open
		// it stays open and only the transition is set.
		if (this.mView.getPosition()>=0)
			this.close();
		else activity.overridePendingTransition(R.anim.search_in_left, R.anim.search_out_right);
		if (isMenuOpen==1){
			activity.overridePendingTransition(R.anim.search_in_right, R.anim.search_out_left);
			isMenuOpen=0;
		}
		else if (isMenuOpen==-1){
			activity.overridePendingTransition(R.anim.search_in_right, R.anim.search_out_left);
		
		}
	}
	
	/**
	 * Needs a left provider: mLeftView exists only when one was passed to the constructor.
	 */
	void fireShowLeftMenu(){
		if (!leftMenuShown && !activityPaused){
			leftMenuShown=true;
			mLeftView.create(activity, mLeftProvider);
		}
	}
	
	void fireShowRightMenu(){
		if (!rightMenuShown && !activityPaused){
			rightMenuShown=true;
			mRightView.create(activity, mRightProvider);
		}
	}
	
	public boolean isEnabled(){
		return enabled;
	}
	
	public void setEnabled(boolean value){
		enabled = value;
		if (mView!=null){
			mView.setEnabled(value);
		}
	}
	
	public void animateAndCall(Callable<?> callback){
		this.mAnimator.animate(callback);
	}
	
	/**
	 * This snaps straight to position 0 and restores the view's current width to the menu width,
	 * which undoes the width that SlidingMenuActionAnimator grows. It does nothing while the menu
	 * is disabled.
	 */
	public void close(){
		if (enabled){
			if (mView.getPosition()!=0){
				this.mView.setPosition(0);
			}
			this.mView.setCurrentWidth(this.mView.getMenuWidth());
		}
	}
	
	public void animateOpenLeft(){
		mView.animateScrollTo(mView.getMenuWidth(), null);
	}
	
	public void animateOpenRight(){
		mView.animateScrollTo(-mView.getMenuWidth(), null);
	}
	
	/**
	 * Any open menu, on either side, makes this toggle close rather than open the left menu.
	 */
	public void animateToggleLeft(){
		if (mView.getPosition()!=0)
			animateClose();
		else
			animateOpenLeft();
	}
	
	public void animateToggleRight(){
		if (mView.getPosition()!=0)
			animateClose();
		else
			animateOpenRight();
	}
	
	public void animateClose(){
		// After the scroll reaches 0, close() runs to reset the current width as well.
		mView.animateScrollTo(0,new Callable<Void>(){
		
			@Override
			public Void call() throws Exception {
				close();
				return null;
			}
		}); 
	}
	
	public boolean isOpen(){
		return mView.getPosition()!=0; 
	}
	
	public boolean isOpenLeft(){
		return mView.getPosition()>0; 
	}
	
	public boolean isOpenRight(){
		return mView.getPosition()<0; 
	}
}
