/*
 * Puts one header at position 0 in front of a wrapped ListAdapter and shifts every wrapped
 * position by one for views, items, ids and view types. Change notifications from the wrapped
 * adapter are passed on. Subclasses build the header in createHeaderView and fill it in
 * updateHeaderView each time it is bound.
 */
package com.sytanor.android.common.adapter;

import android.database.DataSetObserver;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListAdapter;
import android.widget.WrapperListAdapter;

/**
 * Wraps a list adapter and puts a single header view at position 0.
 * The header is shown only when the wrapped adapter has items.
 */
public abstract class SingleHeaderViewWrappedAdapter<H extends View> extends BaseAdapter implements WrapperListAdapter {


    private final long headerId;
    private final ListAdapter wrappedAdapter;

    public SingleHeaderViewWrappedAdapter(final long headerId, final ListAdapter wrappedAdapter) {
	this.headerId = headerId;
	this.wrappedAdapter = wrappedAdapter;
	// The constructor dereferences the wrapped adapter, so passing null fails here.
	this.wrappedAdapter.registerDataSetObserver(new DataSetObserver() {
	    @Override
	    public void onChanged() {
		notifyDataSetChanged();
	    }

	    @Override
	    public void onInvalidated() {
		notifyDataSetInvalidated();
	    }
	});
    }

    @Override
    public View getView(final int position, final View convertView, final ViewGroup parent) {
	View view;
	if (position == 0) {
	    // Only the header uses view type 0, so a recycled convertView at position 0 can be cast to
	    // H.
	    if (convertView == null) {
		view = createHeaderView(parent);
	    } else {
		view = convertView;
	    }

	    updateHeaderView(((H) view), position);
	} else {
	    view = wrappedAdapter.getView(position - 1, convertView, parent);
	}
	return view;
    }

    @Override
    public int getCount() {
	if (wrappedAdapter != null) {
	    int c = wrappedAdapter.getCount();
	    // Three wrapped items give 4; an empty wrapped adapter gives 0, which hides the header.
	    if (c > 0)
		return c + 1;
	}
	return 0;
    }

    @Override
    public Object getItem(final int position) {
	// The header has no data item.
	return position == 0 ? null : wrappedAdapter.getItem(position - 1);
    }

    @Override
    public long getItemId(final int position) {
	return position == 0 ? headerId : wrappedAdapter.getItemId(position - 1);
    }

    @Override
    public ListAdapter getWrappedAdapter() {
	return wrappedAdapter;
    }

    @Override
    public int getViewTypeCount() {
	return wrappedAdapter.getViewTypeCount() + 1;
    }

    @Override
    public int getItemViewType(final int position) {
	// The header takes type 0, so wrapped type 0 becomes 1, which matches the count of wrapped
	// types plus one.
	return position == 0 ? 0 : wrappedAdapter.getItemViewType(position - 1) + 1;
    }

    protected abstract void updateHeaderView(H inflate, final int position);

    protected abstract H createHeaderView(ViewGroup parent);
}
