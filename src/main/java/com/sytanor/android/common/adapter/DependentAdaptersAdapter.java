/*
 * Merges several adapters, but reports zero rows, whatever the others hold, until the adapter at
 * mainAdapterIndex exists and has at least one row; after that it reports the merged count.
 */
package com.sytanor.android.common.adapter;

import android.widget.Adapter;

public class DependentAdaptersAdapter extends MergedAdapter.ExclusiveViewTypesImpl {
	public DependentAdaptersAdapter(int mainAdapterIndex, Adapter... adapters) {
		super(adapters);
		this.mainAdapterIndex = mainAdapterIndex;
	}

	private final int mainAdapterIndex;

	@Override
	public int getCount() {
		Adapter mainAdapter = getAdapterAt(mainAdapterIndex);
		if (mainAdapter == null || (mainAdapter != null && mainAdapter.getCount() < 1)) {
			return 0;
		}
		return super.getCount();
	}
}
