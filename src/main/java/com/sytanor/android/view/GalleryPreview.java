/*
 * Lays out adapter views in one left-to-right row, stopping once the row is filled, and sizes its
 * own height from the first item. onMeasure creates or remeasures child 0 to get that height.
 * onLayout then calls updateChildViews, which fetches each item through updateAndMeasureViewAt,
 * reusing the existing child at that index, and drops any children past the last one placed. The
 * data set observer requests a new layout on change and removes all children on invalidation.
 */
package com.sytanor.android.view;

import android.content.Context;
import android.database.DataSetObserver;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Adapter;
import android.widget.ImageView;

import com.sytanor.android.R;

public class GalleryPreview extends ViewGroup {

	public static GalleryPreview inflateInstance(ViewGroup parent) {
		GalleryPreview galleryPreview = (GalleryPreview) LayoutInflater.from(parent.getContext()).inflate(
				R.layout.gallery_preview, parent, false);
		return galleryPreview;
	}

	private Adapter adapter;
	private final DataSetObserver observer = new DataSetObserver() {
		@Override
		public void onChanged() {
			GalleryPreview.this.requestLayout();
		}		
		@Override
		public void onInvalidated() {
			GalleryPreview.this.removeAllViews();
		}
	};
	
	public static ImageView inflateImageItemInstance(ViewGroup parent) {
		return (ImageView) LayoutInflater.from(parent.getContext()).inflate(
				R.layout.gallery_preview_item, parent, false);
	}
	
	public GalleryPreview(Context context) {
		super(context);
	}

	public GalleryPreview(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int measuredHeight = 0;
		// With no adapter, or an empty one, the measured height is 0.
		if (adapter != null && adapter.getCount()>0) {
			View child = getChildAt(0);
			if (child == null) {
				child = updateAndMeasureViewAt(0);
			} else {
				measureView(child);
			}
			// The cast holds because measureView and the generateLayoutParams overrides give every
			// child margin params.
			MarginLayoutParams lp = (MarginLayoutParams) child
					.getLayoutParams();
			measuredHeight = child.getMeasuredHeight() + 
					getPaddingTop()	+ getPaddingBottom() +
					lp.topMargin + lp.bottomMargin;
		}
		setMeasuredDimension(getDefaultSize(getSuggestedMinimumWidth(),
				widthMeasureSpec), measuredHeight > 0 ? measuredHeight : 0);

	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		if (changed || isLayoutRequested()) {
			updateChildViews(r - l - getPaddingLeft() - getPaddingRight());
		}
	}

	public Adapter getAdapter() {
		return adapter;
	}

	/**
	 * Unregisters from the old adapter so its changes stop triggering layouts, and removes current
	 * children so views from the old adapter are not passed to the new one for reuse.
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

	@Override
	protected MarginLayoutParams generateDefaultLayoutParams() {
		return new MarginLayoutParams(LayoutParams.WRAP_CONTENT,
				LayoutParams.WRAP_CONTENT);
	}

	@Override
	protected MarginLayoutParams generateLayoutParams(LayoutParams p) {
		return new MarginLayoutParams(p);
	}

	@Override
	public MarginLayoutParams generateLayoutParams(AttributeSet attrs) {
		return new MarginLayoutParams(getContext(), attrs);
	}

	void updateChildViews(int maxRight) {
		if (adapter == null)
			return;

		int offsetX = getPaddingLeft();
		final int adapterSize = adapter.getCount();
		int viewCount = 0;
		for (int i = 0; i < adapterSize; ++i) {
			View view = updateAndMeasureViewAt(i);
			MarginLayoutParams lp = (MarginLayoutParams) view
					.getLayoutParams();
			offsetX += lp.leftMargin;
			int offsetCenterY = getPaddingTop() + lp.topMargin;
			int right = offsetX + view.getMeasuredWidth();
			int bottom = offsetCenterY + view.getMeasuredHeight();
			view.layout(offsetX, offsetCenterY, right, bottom);
			offsetX = right + lp.rightMargin;
			++viewCount;
			// The item that reaches the limit is still placed: with width 300 and 100-wide items
			// without margins, offsets run 100, 200, 300, so three views stay and later children
			// are removed.
			if (offsetX >= maxRight) {
				break;
			}
		}
		final int childCount = getChildCount();
		removeViewsInLayout(viewCount, childCount - viewCount);
	}

	View updateAndMeasureViewAt(int index) {
		View oldView = getChildAt(index);
		View newView = adapter.getView(index, oldView, this);		
		measureView(newView);
		if (oldView == null) {
			addViewInLayout(newView, index, newView.getLayoutParams(), true);
		}
		return newView;
	}

	void measureView(View child) {
		if (child.getLayoutParams() == null) {
			child.setLayoutParams(generateDefaultLayoutParams());
		}
		int heightSpec = getMeasuredHeight() - getPaddingTop()
				- getPaddingBottom();
		if (heightSpec <= 0)
			heightSpec = 0;
		// Height is bounded by this view's last measured height less vertical padding, floored at
		// zero; width is unspecified so each item keeps its natural width.
		heightSpec |= MeasureSpec.AT_MOST;
		measureChild(child, MeasureSpec.UNSPECIFIED, heightSpec);
	}

}
