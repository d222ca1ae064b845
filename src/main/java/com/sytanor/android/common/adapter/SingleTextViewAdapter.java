/*
 * Shows one TextView inflated from a layout resource, with its text taken from a string resource.
 * getView returns any convertView unchanged, so the text is only set when a view is first created.
 */
package com.sytanor.android.common.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

public class SingleTextViewAdapter extends SingleViewAdapter {

	int layoutResId, textResId;

	public SingleTextViewAdapter(int layoutResId, int textResId) {
		this.layoutResId = layoutResId;
		this.textResId = textResId;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// A recycled view keeps its old text, so setTextResId and setLayoutResId only affect views
		// created later.
		return convertView == null ? createView(position, convertView, parent) : convertView;
	}

	protected TextView createView(int position, View convertView, ViewGroup parent) {
		TextView result = (TextView) LayoutInflater.from(parent.getContext()).inflate(layoutResId, parent, false);
		result.setText(textResId);
		return result;
	}

	public void setTextResId(int textResId) {
		this.textResId = textResId;
	}

	public void setLayoutResId(int layoutResId) {
		this.layoutResId = layoutResId;
	}
}
