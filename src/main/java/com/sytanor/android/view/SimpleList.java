/*
 * Non-scrolling vertical list that builds one child per adapter item during measurement and stacks
 * the children from top to bottom. onMeasure asks the adapter for each view, offering the child
 * already at that index for reuse. It swaps in any new view, measures it, and removes children
 * beyond the adapter count; onLayout then places the measured children. The adapter's data set
 * observer requests a new layout on change and drops every child on invalidation.
 */
package com.sytanor.android.view;

import android.content.Context;
import android.database.DataSetObserver;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Adapter;

public class SimpleList extends ViewGroup {

	private final DataSetObserver observer = new DataSetObserver() {
		@Override
		public void onChanged() {
			requestLayout();
		}

		@Override
		public void onInvalidated() {
			removeAllViews();
		}
	};

	private Adapter adapter;

	public SimpleList(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public SimpleList(Context context) {
		super(context);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// A null adapter counts as zero items, which removes every child below.
		int children = adapter == null ? 0 : adapter.getCount();

		int width = 0;
		int height = 0;

		if (children > 0) {
			for (int i = 0; i < children; i++) {
				// getChildAt returns null past the current children, so the adapter gets no view
				// to reuse for new positions.
				View child = updateAndMeasureViewAt(i, getChildAt(i),
						widthMeasureSpec);
				final MarginLayoutParams childLayoutParams = (MarginLayoutParams) child
						.getLayoutParams();

				height += childLayoutParams.topMargin
						+ child.getMeasuredHeight()
						+ childLayoutParams.bottomMargin;

				width = Math.max(
						width,
						child.getMeasuredWidth() + childLayoutParams.leftMargin
								+ childLayoutParams.rightMargin);
			}
			height += getPaddingTop() + getPaddingBottom();
			width += getPaddingLeft() + getPaddingRight();
		}

		// Drops leftover children when the adapter shrank.
		removeViewsInLayout(children, getChildCount() - children);

		width = Math.max(width, 0);
		width = resolveSize(width, widthMeasureSpec);

		// Height is the stacked content height and ignores heightMeasureSpec, so the list grows to
		// fit every item.
		height = Math.max(height, 0);

		setMeasuredDimension(width, height);
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		positionChildViews();
	}

	public Adapter getAdapter() {
		return adapter;
	}

	/**
	 * Moves the observer from the old adapter to the new one and clears the children, so every
	 * view is fetched again on the next measure.
	 */
	public void setAdapter(Adapter adapter) {
		if (this.adapter != null) {
			this.adapter.unregisterDataSetObserver(observer);
		}

		this.adapter = adapter;

		if (this.adapter != null) {
			this.adapter.registerDataSetObserver(observer);
		}

		removeAllViewsInLayout();
		requestLayout();
	}

	/**
	 * Children get MarginLayoutParams here and in the overloads below, because measuring and
	 * positioning cast to that type.
	 */
	@Override
	protected MarginLayoutParams generateDefaultLayoutParams() {
		return new MarginLayoutParams(LayoutParams.WRAP_CONTENT,
				LayoutParams.WRAP_CONTENT);
	}

	@Override
	protected MarginLayoutParams generateLayoutParams(
			ViewGroup.LayoutParams layoutParams) {
		return new MarginLayoutParams(layoutParams);
	}

	@Override
	public MarginLayoutParams generateLayoutParams(AttributeSet attributeSet) {
		return new MarginLayoutParams(getContext(), attributeSet);
	}

	/**
	 * Each child gets the full inner width, starting at its left margin. Example: with top padding
	 * 4, a child with top margin 2, height 10 and bottom margin 3 spans 6 to 16, and the next
	 * child starts from 19.
	 */
	void positionChildViews() {
		int children = getChildCount();

		if (children > 0) {
			int width = getMeasuredWidth() - getPaddingLeft()
					- getPaddingRight();

			int top = getPaddingTop();

			for (int i = 0; i < children; i++) {
				View child = getChildAt(i);
				MarginLayoutParams childLayoutParams = (MarginLayoutParams) child
						.getLayoutParams();
				int left = getPaddingLeft() + childLayoutParams.leftMargin;
				int right = left + width;
				top += childLayoutParams.topMargin;
				int bottom = top + child.getMeasuredHeight();
				child.layout(left, top, right, bottom);
				top = bottom + childLayoutParams.bottomMargin;
			}
		}
	}

	View updateAndMeasureViewAt(int i, View userView, int widthMeasureSpec) {
		View child = adapter.getView(i, userView, this);

		if (child.getLayoutParams() == null) {
			child.setLayoutParams(generateDefaultLayoutParams());
		}

		// A view other than the offered child takes its place.
		if (child != userView) {
			if (userView != null) {
				removeViewInLayout(userView);
			}
			addViewInLayout(child, i, child.getLayoutParams(), true);
		}

		// A height spec of 0 is MeasureSpec.UNSPECIFIED, so unless its layout height is a fixed
		// size the child picks its own height.
		measureChild(child, widthMeasureSpec, 0);

		return child;
	}
}
