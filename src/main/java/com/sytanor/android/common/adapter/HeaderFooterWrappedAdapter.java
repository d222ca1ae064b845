package com.sytanor.android.common.adapter;

import android.widget.Adapter;

/**
 * Header, main and footer go to the superclass in this fixed order.
 */
public class HeaderFooterWrappedAdapter extends DependentAdaptersAdapter {
	public HeaderFooterWrappedAdapter(Adapter headerAdapter, Adapter mainAdapter, Adapter footerAdapter) {
		// the main adapter (index 1) is the primary one
		super(1, headerAdapter, mainAdapter, footerAdapter);
	}
}
