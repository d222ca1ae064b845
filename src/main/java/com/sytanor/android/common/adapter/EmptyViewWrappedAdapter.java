/*
 * Wraps a list adapter so that, when the wrapped adapter has no rows, the list shows one
 * placeholder row built by createEmptyView instead of nothing. The wrapped row count is cached and
 * refreshed whenever the wrapped adapter reports a change through the registered observer. One
 * extra view type is added for the placeholder.
 */
package com.sytanor.android.common.adapter;

import android.database.DataSetObserver;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListAdapter;
import android.widget.WrapperListAdapter;

abstract public class EmptyViewWrappedAdapter<T extends ListAdapter> extends BaseAdapter implements WrapperListAdapter {

	/**
	 * Item id reported for the placeholder row.
	 */
	public long emptyId = -1;

	T wrapped;
	int wrappedCount;
	boolean emptyViewEnabled = true;
	/**
	 * The placeholder's type equals the wrapped type count, which is the first number after the
	 * wrapped types. For example, wrapped types 0 and 1 give placeholder type 2 and a total of 3.
	 */
	int emptyViewType;
	int viewTypesCount;

	public EmptyViewWrappedAdapter(T wrapped) {
		// With a null wrapped adapter the count stays 0, so only the placeholder can show and
		// getViewTypeCount reports 1.
		if (wrapped != null) {
			this.wrapped = wrapped;
			wrappedCount = wrapped == null ? 0 : wrapped.getCount();
			viewTypesCount = (emptyViewType = wrapped.getViewTypeCount()) + 1;
			wrapped.registerDataSetObserver(observer);
		}
	}

	final DataSetObserver observer = new DataSetObserver() {
		public void onChanged() {
			EmptyViewWrappedAdapter.this.notifyDataSetChanged();
		};

		public void onInvalidated() {
			EmptyViewWrappedAdapter.this.notifyDataSetInvalidated();
		};
	};

	@Override
	public void notifyDataSetChanged() {
		wrappedCount = wrapped == null ? 0 : wrapped.getCount();
		super.notifyDataSetChanged();
	}

	@Override
	public void notifyDataSetInvalidated() {
		// An invalidated source is treated as empty, so the placeholder shows until the next
		// change notification.
		wrappedCount = 0;
		super.notifyDataSetInvalidated();
	}

	@Override
	public int getCount() {
		// Example: wrappedCount 0 with the empty view enabled gives one row, and with it disabled
		// gives none.
		return wrappedCount > 0 ? wrappedCount : emptyViewEnabled ? 1 : 0;
	}

	@Override
	public Object getItem(int position) {
		return wrappedCount > 0 ? wrapped.getItem(position) : null;
	}

	@Override
	public long getItemId(int position) {
		return wrappedCount > 0 ? wrapped.getItemId(position) : emptyId;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// The placeholder is built once and then reused through convertView, since it has its own
		// view type.
		if (wrappedCount == 0) {
			if (convertView == null) {
				convertView = createEmptyView(parent);
			}
			return convertView;
		}
		return wrapped.getView(position, convertView, parent);
	}

	protected abstract View createEmptyView(ViewGroup parent);

	@Override
	public T getWrappedAdapter() {
		return wrapped;
	}

	@Override
	public int getViewTypeCount() {
		return wrapped == null ? 1 : viewTypesCount;
	}

	@Override
	public int getItemViewType(int position) {
		return wrappedCount > 0 ? wrapped.getItemViewType(position) : emptyViewType;
	}

	/**
	 * Set if the empty view of this adapter is visible or not. Calling this
	 * method will notify if table was updated ({@link #notifyDataSetChanged()}
	 */
	public void setEmptyViewEnabled(boolean emptyViewEnabled) {
		setEmptyViewEnabled(emptyViewEnabled, true);
	}

	public void setEmptyViewEnabled(boolean emptyViewEnabled, boolean notify) {
		this.emptyViewEnabled = emptyViewEnabled;
		if (notify) {
			// Calls the BaseAdapter notification directly, so the cached wrapped count is not
			// re-read.
			super.notifyDataSetChanged();
		}
	}

	/**
	 * @return if the empty view of this adapter is visible or not.
	 */
	public boolean getEmptyViewEnabled() {
		return emptyViewEnabled;
	}

}
