package com.sytanor.android.trailers;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ScrollView;

/**
 * A ScrollView that hands each scroll step to a {@link ScrollDelegate}, which scrolls the view
 * itself when it is ready.
 */
public class VerticalScrollView extends ScrollView {

	public interface ScrollDelegate {
		void doScroll(View v, int l, int t, int oldl, int oldt);
	}

	private ScrollDelegate scrollDelegate;

	/**
	 * True while the delegate runs, so that its own scrollTo reaches ScrollView.
	 */
	private boolean delegating = false;

	public VerticalScrollView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setScrollDelegate(ScrollDelegate scrollDelegate) {
		this.scrollDelegate = scrollDelegate;
	}

	@Override
	public void scrollTo(int x, int y) {
		if (scrollDelegate != null && !delegating) {
			delegating = true;
			try {
				scrollDelegate.doScroll(this, x, y, getScrollX(), getScrollY());
			} finally {
				delegating = false;
			}
		} else {
			super.scrollTo(x, y);
		}
	}
}
