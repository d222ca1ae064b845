/*
 * Puts one TextView header above a wrapped ListAdapter and fills it from either a string resource
 * or a plain string. Each public constructor reaches the package-private five-argument one, with
 * -1 as the default id and as the "no resource" marker. The setHeaderText overloads likewise all
 * reach one method that stores both values and, unless told not to, calls notifyDataSetChanged so
 * the header is redrawn. Because setting a string clears the resource id, and setting an id clears
 * the string, the most recent setter call decides the text.
 */
package com.sytanor.android.common.adapter;

import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.TextView;

import com.sytanor.android.R;

/**
 * Simple WrappedAdapter which adds fixed text in header. Text can be changed after initialization.
 */
public class SingleTextHeaderViewWrappedAdapter extends SingleHeaderViewWrappedAdapter<TextView> {

	private final int headerLayoutResId;
	private String headerText;
	/**
	 * -1 means no string resource is set, and headerText (possibly null) is shown instead.
	 */
	private int headerTextResId = -1;

	SingleTextHeaderViewWrappedAdapter(long id, int headerLayoutResId, ListAdapter wrappedAdapter, String headerText, int headerTextResId) {
		super(id, wrappedAdapter);
		this.headerLayoutResId = headerLayoutResId;
		this.headerText = headerText;
		this.headerTextResId = headerTextResId;
	}

	public SingleTextHeaderViewWrappedAdapter (ListAdapter wrappedAdapter, int headerTextResId) {
		// Defaults to the shared subhead layout and an id of -1.
		this(-1L, R.layout.common_text_list_subhead, wrappedAdapter, headerTextResId);
	}

	public SingleTextHeaderViewWrappedAdapter (int headerLayoutResId, ListAdapter wrappedAdapter, int headerTextResId) {
		this(-1L, headerLayoutResId, wrappedAdapter, headerTextResId);
	}

	public SingleTextHeaderViewWrappedAdapter(long id, int headerLayoutResId, ListAdapter wrappedAdapter, int headerTextResId) {
		this(id, headerLayoutResId, wrappedAdapter, null, headerTextResId);
	}

	public SingleTextHeaderViewWrappedAdapter (ListAdapter wrappedAdapter, String headerText) {
		this(-1L, R.layout.common_text_list_subhead, wrappedAdapter, headerText);
	}

	public SingleTextHeaderViewWrappedAdapter (int headerLayoutResId, ListAdapter wrappedAdapter, String headerText) {
		this(-1L, headerLayoutResId, wrappedAdapter, headerText);
	}

	public SingleTextHeaderViewWrappedAdapter(long id, int headerLayoutResId, ListAdapter wrappedAdapter, String headerText) {
		this(id, headerLayoutResId, wrappedAdapter, headerText, -1);
	}

	public void setHeaderText(String headerText) {
		setHeaderText(headerText, true);
	}

	public void setHeaderText(int headerTextResId) {
		setHeaderText(headerTextResId, true);
	}

	public void setHeaderText(String headerText, boolean notifyChange) {
		setHeaderText(headerText, -1, notifyChange);
	}

	public void setHeaderText(int headerTextResId, boolean notifyChange) {
		setHeaderText(null, headerTextResId, notifyChange);
	}

	void setHeaderText(String headerText, int headerTextResId, boolean notifyChange) {
		this.headerText = headerText;
		this.headerTextResId = headerTextResId;
		if(notifyChange) {
			notifyDataSetChanged();
		}
	}

	@Override
	protected TextView createHeaderView(ViewGroup parent) {
		// Inflates without attaching so the list can add the row itself; the layout's root must be
		// a TextView or the cast throws ClassCastException.
		return (TextView) LayoutInflater.from(parent.getContext()).inflate(headerLayoutResId, parent, false);
	}

	@Override
	public boolean areAllItemsEnabled() {
		// False tells the ListView to ask isEnabled for each position, since the header row is
		// never enabled.
		return false;
	}

	@Override
	public boolean isEnabled(int position) {
		// Position 0 is the header; every other position is shifted down by one, e.g. list
		// position 3 asks the wrapped adapter about its item 2.
		return position == 0 ? false : getWrappedAdapter().isEnabled(position - 1);
	}

	@Override
	protected void updateHeaderView(TextView headerView, int position) {
		// A resource id takes priority over the string; after setHeaderText(someResId), headerText
		// is null, so only the id can apply.
		if(headerTextResId != -1) {
			headerView.setText(headerTextResId);
		} else {
			headerView.setText(headerText);
		}
	}
}
