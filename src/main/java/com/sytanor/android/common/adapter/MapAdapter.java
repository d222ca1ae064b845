package com.sytanor.android.common.adapter;

import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.SectionIndexer;

import java.util.Arrays;
import java.util.List;
import java.util.Map;

/**
 * Sectioned list over a map of lists. Each key gives a header row followed by the rows of its
 * list, in the map's own iteration order, so {A=[a1, a2], B=[b1]} shows A, a1, a2, B, b1.
 * getItem returns the key at a header row and the value at an item row. A key with an empty list
 * still gets its header; a null map shows no rows.
 */
public abstract class MapAdapter<K, V> extends BaseAdapter {

	static final int TYPE_HEADER = 0;
	static final int TYPE_ITEM = 1;

	/**
	 * Filters may assign this directly; the positions follow on the next notifyDataSetChanged.
	 */
	protected Map<K, ? extends List<V>> data;

	/**
	 * Index i of these arrays belongs to the i-th key of the map.
	 */
	Object[] keys;
	List<?>[] values;
	int[] headerPositions;
	int count;

	public MapAdapter() {
		this(null);
	}

	public MapAdapter(Map<K, ? extends List<V>> data) {
		this.data = data;
		updatePositions();
	}

	public Map<K, ? extends List<V>> getData() {
		return data;
	}

	public void swapData(Map<K, ? extends List<V>> data) {
		this.data = data;
		notifyDataSetChanged();
	}

	@Override
	public void notifyDataSetChanged() {
		// Recounted before the observers ask for the new rows.
		updatePositions();
		super.notifyDataSetChanged();
	}

	void updatePositions() {
		int size = data == null ? 0 : data.size();
		keys = new Object[size];
		values = new List<?>[size];
		headerPositions = new int[size];
		int position = 0;
		if (size > 0) {
			int i = 0;
			for (Map.Entry<K, ? extends List<V>> entry : data.entrySet()) {
				keys[i] = entry.getKey();
				values[i] = entry.getValue();
				headerPositions[i] = position;
				position += 1 + entry.getValue().size();
				i++;
			}
		}
		count = position;
	}

	/**
	 * Index of the key whose header or rows hold the position, e.g. 1 for b1 in the example
	 * above.
	 */
	int getKeyIndex(int position) {
		int i = Arrays.binarySearch(headerPositions, position);
		// Not a header: the insertion point is one past the key that holds the row.
		return i >= 0 ? i : -i - 2;
	}

	@Override
	public int getCount() {
		return count;
	}

	@Override
	public Object getItem(int position) {
		int k = getKeyIndex(position);
		int row = position - headerPositions[k];
		return row == 0 ? keys[k] : values[k].get(row - 1);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public int getViewTypeCount() {
		return 2;
	}

	@Override
	public int getItemViewType(int position) {
		return Arrays.binarySearch(headerPositions, position) >= 0 ? TYPE_HEADER : TYPE_ITEM;
	}

	/**
	 * Headers cannot be clicked, so click handlers get only values from getItem.
	 */
	@Override
	public boolean areAllItemsEnabled() {
		return false;
	}

	@Override
	public boolean isEnabled(int position) {
		return getItemViewType(position) == TYPE_ITEM;
	}

	/**
	 * The list hands back a convertView of the same view type, so each method gets only its own
	 * kind of view.
	 */
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		return getItemViewType(position) == TYPE_HEADER ? getHeaderView(position, convertView, parent)
				: getListItemView(position, convertView, parent);
	}

	protected abstract View getHeaderView(int position, View convertView, ViewGroup parent);

	protected abstract View getListItemView(int position, View convertView, ViewGroup parent);

	/**
	 * Section index over the keys, for fast scroll: section i is the i-th key and starts at its
	 * header row.
	 */
	public static abstract class SectionedImpl<K, V> extends MapAdapter<K, V> implements SectionIndexer {

		/**
		 * The keys in the map's order, rebuilt whenever the positions are.
		 */
		protected Object[] sections;

		@Override
		void updatePositions() {
			super.updatePositions();
			sections = keys;
		}

		@Override
		public Object[] getSections() {
			return sections;
		}

		@Override
		public int getPositionForSection(int section) {
			return headerPositions[section];
		}

		@Override
		public int getSectionForPosition(int position) {
			return getKeyIndex(position);
		}
	}
}
