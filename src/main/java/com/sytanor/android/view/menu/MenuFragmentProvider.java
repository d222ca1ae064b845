/*
 * Pairs a menu fragment factory with the tag used to find it again.
 */
package com.sytanor.android.view.menu;

import android.support.v4.app.Fragment;

public interface MenuFragmentProvider {
	public Fragment createFragment();
	public String getTag();
}
