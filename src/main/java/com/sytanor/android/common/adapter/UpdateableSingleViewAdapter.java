/*
 * The count is zero until swapData receives non-null data, then comes from SingleViewAdapter.
 * notifyDataSetChanged fires only when the new data differs by identity and by equals.
 */
package com.sytanor.android.common.adapter;

public abstract class UpdateableSingleViewAdapter<T> extends SingleViewAdapter implements Updateable<T> {

	private T data;

	@Override
	public int getCount() {
		return data == null ? 0 : super.getCount();
	}

	@Override
	public void swapData(T newData) {
		// null never replaces existing data
		boolean same = data == newData || newData == null || newData.equals(data);
		if(!same) {
			this.data = newData;
			notifyDataSetChanged();
		}
	}

	@Override
	public T getData() {
		return data;
	}
}
