package com.sytanor.android.trailers;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ScrollView;

/**
 * A plain ScrollView, with the {@link ScrollDelegate} type for a view that scrolls it.
 */
public class VerticalScrollView extends ScrollView {

	public interface ScrollDelegate {
		void doScroll(View v, int l, int t, int oldl, int oldt);
	}

	public VerticalScrollView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}
