/*
 * Keeps the object given to swapData and reports zero items until non-null data arrives; after
 * that the count comes from ExclusiveViewsAdapter. A refresh is triggered only when the new data
 * differs both by identity and by equals.
 */
package com.sytanor.android.common.adapter;

public abstract class UpdateableExclusiveViewsAdapter<T> extends ExclusiveViewsAdapter implements Updateable<T> {

	private T data;

	protected UpdateableExclusiveViewsAdapter(int typeCount) {
		super(typeCount);
	}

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
