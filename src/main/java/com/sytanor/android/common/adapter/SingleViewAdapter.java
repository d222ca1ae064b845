package com.sytanor.android.common.adapter;

import android.widget.BaseAdapter;

/**
 * Adapter with exactly one row. Subclasses supply getView.
 */
public abstract class SingleViewAdapter extends BaseAdapter {

	@Override
	public int getCount() {
		return 1;
	}

	@Override
	public Object getItem(int position) {
		return null;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}
}
