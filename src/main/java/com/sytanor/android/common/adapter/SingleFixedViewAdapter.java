/*
 * Serves one view supplied by the caller as the only list item, optionally not selectable. setView
 * swaps the view and notifies observers.
 */
package com.sytanor.android.common.adapter;

import android.view.View;
import android.view.ViewGroup;

/**
 * Adapter klasa bazowa, realizuje funkcjonalnosc wrappingu pojedynczego widoku.
 */
public class SingleFixedViewAdapter extends SingleViewAdapter {

    View view;
    boolean selectable;

    public SingleFixedViewAdapter(View view) {
	this(view, true);
    }

    public SingleFixedViewAdapter(View view, boolean selectable) {
	this.view = view;
	this.selectable = selectable;
    }

    public void setView(View view) {
	setView(view, true);
    }

    public void setView(View view, boolean selectable) {
	this.view = view;
	this.selectable = selectable;
	notifyDataSetChanged();
    }

    @Override
    public int getCount() {
	// A null view gives an empty list; otherwise the count comes from SingleViewAdapter.
	return view == null ? 0 : super.getCount();
    }

    @Override
    public View getView(final int position, final View convertView, final ViewGroup parent) {
	// The same instance is returned for every position, and convertView is ignored.
	return view;
    }

    @Override
    public boolean isEnabled(final int position) {
	return selectable;
    }
}
