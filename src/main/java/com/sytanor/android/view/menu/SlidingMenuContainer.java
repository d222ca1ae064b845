/*
 * Holds one full-size dark FrameLayout, with a generated id, that receives a menu fragment. create
 * acts only once per container, guarded by a synchronized flag. It pops the back stack to the
 * provider's tag, and only when that pops nothing does it put a new fragment from the provider
 * into the frame. The activity passed in is cast to ApiClientActivity.
 */
package com.sytanor.android.view.menu;

import android.app.Activity;
import android.graphics.Color;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import com.sytanor.android.api.activity.ApiClientActivity;
import com.sytanor.android.util.ViewUtils;

public class SlidingMenuContainer extends LinearLayout{

	/**
	 * A generated id gives each container's frame its own target for transaction.replace.
	 */
	private int viewId=ViewUtils.generateViewId();
	private boolean created;
	
	public SlidingMenuContainer(Activity activity) {
		super(activity);
		FrameLayout view = new FrameLayout(activity);
		// Both -1 values mean MATCH_PARENT.
		view.setLayoutParams(new LinearLayout.LayoutParams(-1, -1));
		view.setBackgroundColor(Color.rgb(28, 28, 30));
		view.setPadding(0, 0, 0, 0);
		view.setId(viewId);
		this.addView(view);
	}
	
	public void create(Activity activity,MenuFragmentProvider menu){
		synchronized (this) {
			if (created) return;
			created=true;
		}
		Fragment fragment;
		FragmentManager manager = ((ApiClientActivity)activity).getSupportFragmentManager();
		// With flags 0 this returns true only if it popped back to the entry with this tag; when
		// it returns false, a new fragment is built.
		if (!manager.popBackStackImmediate(menu.getTag(), 0)){

			FragmentTransaction transaction = manager.beginTransaction();
	        fragment = menu.createFragment();
	        transaction.replace(viewId, fragment, menu.getTag());
	        transaction.commit();
		}
	}
	
}
