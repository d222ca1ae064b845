/*
 * Base adapter for a cover flow that turns each item into an ImageView whose picture ImageLoader
 * fetches from a URL supplied by the subclass, with a shared placeholder drawable. When preloading
 * is on, swapping in data with notification starts a chain on a Handler. preloadNext requests one
 * image, the loader callback calls imagePreloaded, and that posts the next step, so covers load
 * one at a time in item order. cancelCallbacks stops the chain by setting a flag, dropping pending
 * Handler messages and cancelling the loader request.
 */
package com.sytanor.android.view.coverflow;

import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.sytanor.android.R;
import com.sytanor.android.api.ImageHint;
import com.sytanor.android.api.ImageLoader;
import com.sytanor.android.common.adapter.BaseListAdapter;
import com.sytanor.android.common.logging.Log;
import com.sytanor.android.util.StringUtil;

import java.util.List;

public abstract class AbstractGlCoverFlowAdapter<T> extends BaseListAdapter<T> {

	protected Drawable defaultDrawable = null;

	private static final int defaultResourceId = R.drawable.fw_thumb_370x534;

	protected ImageView createNewView(ViewGroup parent) {
		return new ImageView(parent.getContext());
	}

	private boolean preloadCovers = false;
	private GlCoverFlowConfig.CoverSize coverSize = GlCoverFlowConfig.CoverSize.SMALL;

	public void setPreloadCovers(boolean preloadCovers) {
		this.preloadCovers = preloadCovers;
	}

	public void setCoverSize(GlCoverFlowConfig.CoverSize coverSize) {
		this.coverSize = coverSize;
	}

	public ImageView getView(int position, View convertView, ViewGroup parent) {

		// The placeholder is loaded from resources on the first getView call and reused as the
		// background of each newly created view.
		if (defaultDrawable == null) {
			synchronized (this) {
				if (defaultDrawable == null) {
					defaultDrawable = parent.getResources().getDrawable(
							defaultResourceId);
				}
			}
		}

		ImageView view = null;
		if (convertView != null && convertView instanceof ImageView) {
			view = (ImageView) convertView;
			// Clears a recycled view's old picture so a previous cover does not show while the new
			// one loads.
			view.setImageResource(0);
		} else {
			view = createNewView(parent);
			view.setScaleType(ImageView.ScaleType.FIT_XY);
			view.setDrawingCacheEnabled(true);
			view.setBackgroundDrawable(defaultDrawable);
		}

		final T item = getItem(position);

		String url = getImageUrl(item, coverSize);
		// Items without a URL show the placeholder as the image itself, not only as background.
		if (StringUtil.hasText(url)) {

			ImageLoader loader = ImageLoader.getInstance();

			loader.loadImage(getImageType(item), url, false, view);
		} else {
			// no image, show the placeholder
			view.setImageResource(defaultResourceId);
		}

		return view;
	}

	protected abstract String getImageType(T item);

	protected abstract String getImageUrl(T item, GlCoverFlowConfig.CoverSize coverSize);

	@Override
	public long getItemId(int position) {
		return position;
	}

	public int getItemPosition(T film) {
		// indexOf uses equals and returns -1 when the item is not in the data.
		return data.indexOf(film);
	}

	@Override
	public void swapData(List<T> data, boolean notifyChange) {
		super.swapData(data, notifyChange);
		if (notifyChange && preloadCovers) {
			startPreload();
		}
	}

	private int preloadIndex = -1;
	private Handler preloadHandler;
	private boolean preloadCanceled = false;

	private void startPreload() {

		cancelCallbacks();

		if (preloadHandler == null) {
			// A no-argument Handler binds to the calling thread's Looper, so every preload step
			// runs on that thread.
			preloadHandler = new Handler();
		}

		// Starts at -1 because preloadNext increments before reading, so the first item fetched is
		// index 0.
		preloadIndex = -1;
		preloadCanceled = false;

		Log.d("AbstractGlCoverFlowAdapter", "startPreload()");

		preloadHandler.postDelayed(new Runnable() {

			@Override
			public void run() {
				if (preloadIndex < getCount() && !preloadCanceled) {
					preloadNext();
				}
			}

		}, 100);
	}

	private void preloadNext() {
		preloadIndex++;

		if (preloadIndex < getCount()) {
			final T item = getItem(preloadIndex);

			String url = getImageUrl(item, coverSize);
			// A null URL skips the item by going straight to imagePreloaded, which posts the next
			// step.
			if (url != null) {
				final ImageHint hint = new ImageHint(getImageType(item), url,
						false);
				ImageLoader.getInstance().preloadImage(hint, preloadCallback);
			} else {
				imagePreloaded();
			}
		}
	}

	private ImageLoader.Callback preloadCallback = new ImageLoader.Callback() {
		@Override
		public void onImageLoaded(Bitmap bitmap) {
			imagePreloaded();
		}

		// A cancelled load does not continue the chain.
		@Override
		public void onCancel() {

		}
	};

	protected void imagePreloaded() {
		// The chain ends when preloadNext moves preloadIndex to getCount and fetches nothing more.
		if (preloadIndex < getCount() && !preloadCanceled) {
			preloadHandler.post(new Runnable() {

				@Override
				public void run() {
					preloadNext();
				}

			});
		}
	}

	public void cancelCallbacks() {

		Log.d("AbstractGlCoverFlowAdapter", "cancelPreload()");

		// Runnables that were already posted are removed as well.
		preloadCanceled = true;
		if (preloadHandler != null) {
			preloadHandler.removeCallbacksAndMessages(null);
		}
		ImageLoader.getInstance().cancelLoad(preloadCallback);
	}

	public GlCoverFlowConfig.CoverSize getCoverSize() {
		return coverSize;
	}
}
