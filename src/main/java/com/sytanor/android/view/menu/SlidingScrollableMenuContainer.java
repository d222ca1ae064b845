/*
 * A ScrollView whose single child is a dark FrameLayout with a generated id, used as the slot for
 * a menu fragment. create installs the provider's fragment at most once per instance: a
 * synchronized flag makes later calls return at once. It pops the back stack to an entry with the
 * provider's tag or, if none exists, replaces the slot's content with a new fragment. The activity
 * passed in must be an ApiClientActivity because of the cast.
 */
package com.sytanor.android.view.menu;

import android.app.Activity;
import android.graphics.Color;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.widget.FrameLayout;
import android.widget.ScrollView;

import com.sytanor.android.api.activity.ApiClientActivity;
import com.sytanor.android.util.ViewUtils;

public class SlidingScrollableMenuContainer extends ScrollView {

	private boolean created;
	private int viewId;

	public SlidingScrollableMenuContainer(Activity activity) {
		super(activity);

		// A unique id lets the fragment transaction target this container.
		viewId = ViewUtils.generateViewId();

		FrameLayout l = new FrameLayout(activity);
		l.setLayoutParams(new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
		l.setBackgroundColor(Color.rgb(28, 28, 30));
		l.setPadding(0, 0, 0, 0);
		l.setId(viewId);

		addView(l);
	}

	public void create(Activity activity, MenuFragmentProvider provider) {
		synchronized (this) {
			if (created) {
				return;
			}
			created = true;
		}
		FragmentManager fm = ((ApiClientActivity) activity).getSupportFragmentManager();
		// Returns true when an entry with this tag was popped to, in which case no new fragment is
		// created.
		if (!fm.popBackStackImmediate(provider.getTag(), 0)) {
			FragmentTransaction t = fm.beginTransaction();
			Fragment fragment = provider.createFragment();
			t.replace(viewId, fragment, provider.getTag());
			t.commit();
		}
	}

}
