package com.sytanor.android.common.adapter;

import android.widget.BaseAdapter;

import java.util.ArrayList;
import java.util.List;

/**
 * Adapter over a list of items. A null list shows no rows. Subclasses supply getView and
 * getItemId.
 */
public abstract class BaseListAdapter<T> extends BaseAdapter {

	protected List<T> data;

	public BaseListAdapter() {
	}

	public BaseListAdapter(List<T> initialData) {
		this.data = initialData;
	}

	@Override
	public int getCount() {
		return data == null ? 0 : data.size();
	}

	@Override
	public T getItem(int position) {
		return data.get(position);
	}

	public List<T> getData() {
		return data;
	}

	public void swapData(List<T> data) {
		swapData(data, true);
	}

	/**
	 * The list is held by reference. Passing the same list again still notifies, so in-place
	 * changes (or new state in the subclass) get redrawn.
	 * 
	 * @param notifyChange whether to call notifyDataSetChanged() at once
	 */
	public void swapData(List<T> data, boolean notifyChange) {
		this.data = data;
		if (notifyChange) {
			notifyDataSetChanged();
		}
	}

	/**
	 * Appends a page of items. After swapData(null) the first page starts a new list.
	 */
	public void addData(List<T> list) {
		if (data == null) {
			data = new ArrayList<T>();
		}
		data.addAll(list);
		notifyDataSetChanged();
	}
}
