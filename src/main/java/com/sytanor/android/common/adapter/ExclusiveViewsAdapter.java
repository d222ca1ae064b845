package com.sytanor.android.common.adapter;

/**
 * One row that shows one of typeCount alternative views at a time (e.g. loading, empty or
 * content). Each alternative has its own view type, so a recycled view always matches the one
 * being shown; subclasses say which one through getItemViewType.
 */
public abstract class ExclusiveViewsAdapter extends SingleViewAdapter {

	private final int typeCount;

	protected ExclusiveViewsAdapter(int typeCount) {
		this.typeCount = typeCount;
	}

	@Override
	public int getViewTypeCount() {
		return typeCount;
	}

	/**
	 * @return the view shown now, from 0 to typeCount - 1
	 */
	@Override
	public abstract int getItemViewType(int position);
}
