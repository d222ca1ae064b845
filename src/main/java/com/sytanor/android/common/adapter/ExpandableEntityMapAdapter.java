/*
 * Backs an expandable list with a map from group label to entity list. setData stores the map,
 * replacing null with an empty one, and setAvailableData copies its keys and values into parallel
 * arrays indexed by group position. swapData replaces the map and notifies the list. Child ids
 * come from the entities, and group ids are positions.
 */
package com.sytanor.android.common.adapter;

import android.widget.BaseExpandableListAdapter;

import com.sytanor.android.data.db.HasId;

import java.util.ArrayList;
import java.util.HashMap;

abstract public class ExpandableEntityMapAdapter<T extends HasId<Long>> extends BaseExpandableListAdapter {
	public ExpandableEntityMapAdapter(HashMap<String, ArrayList<T>> data) {
		setData(data);
	}

	public void swapData(HashMap<String, ArrayList<T>> data) {
		setData(data);
		notifyDataSetChanged();
	}

	private void setData(HashMap<String, ArrayList<T>> data) {
		this.data = data == null ? new HashMap<String, ArrayList<T>>(0) : data;
		setAvailableData(this.data);
	}

	/**
	 * Keys and values come from the same HashMap without changes in between, so index i in both
	 * arrays is the same entry. Their order is the map's iteration order, not insertion order.
	 */
	protected void setAvailableData(HashMap<String, ArrayList<T>> data) {
		int size = data.size();
		if (size > 0) {
			keys = data.keySet().toArray(new String[size]);
			values = data.values().toArray(new ArrayList[size]);
		} else {
			keys = new String[0];
			values = new ArrayList[0];
		}
	}

	protected HashMap<String, ArrayList<T>> data;
	protected String[] keys;
	protected ArrayList<T>[] values;

	@Override
	public T getChild(int groupPosition, int childPosition) {
		return getGroup(groupPosition).get(childPosition);
	}

	@Override
	public long getChildId(int groupPosition, int childPosition) {
		return getChild(groupPosition, childPosition).getId();
	}

	@Override
	public int getChildrenCount(int groupPosition) {
		return groupPosition < keys.length ? data.get(keys[groupPosition]).size() : 0;
	}

	@Override
	public ArrayList<T> getGroup(int groupPosition) {
		return values[groupPosition];
	}

	@Override
	public int getGroupCount() {
		return data.size();
	}

	@Override
	public long getGroupId(int groupPosition) {
		return groupPosition;
	}

	@Override
	public boolean hasStableIds() {
		return false;
	}

	@Override
	public boolean isChildSelectable(int groupPosition, int childPosition) {
		return true;
	}

	public String getKey(int groupPosition) {
		return keys[groupPosition];
	}
	
}
