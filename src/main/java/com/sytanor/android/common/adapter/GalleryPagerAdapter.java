/*
 * Pages a list of image holders in a ViewPager, inflating one item layout per page and starting an
 * asynchronous load into its zoomable image view through the ImageLoader singleton.
 * instantiateItem reports the page position to the optional callback before the load starts and
 * again when the bitmap arrives. Each page gets its own ScaleHelper, which its scale-gesture
 * listener and its touch listener share for pinch zoom and one-finger panning. The touch listener
 * also updates enablePager, which the host reads through isEnablePager to stop paging while an
 * image is zoomed in.
 */
package com.sytanor.android.common.adapter;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Parcelable;
import android.support.v4.view.MotionEventCompat;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.view.ViewGroup;

import com.sytanor.android.R;
import com.sytanor.android.api.ImageLoader;
import com.sytanor.android.data.ImageHolder;
import com.sytanor.android.view.EnlargedGalleryImageView;

import java.util.List;

/**
 * Adapter dla pagera for enlarged gallery activity
 * 
 */
public class GalleryPagerAdapter<T extends ImageHolder> extends PagerAdapter {

    /** Tag for debugging */
    protected static final String TAG = "GalleryPagerAdapter";

    private List<T> data;

    private View.OnClickListener onClickListener;

    private GalleryImageLoadedCallback imageLoadedCallback;

    private boolean enablePager = true;

    @Override
    public boolean isViewFromObject(final View arg0, final Object arg1) {
	// Each page object is the inflated root view returned by instantiateItem, so a reference
	// comparison matches a page to its view.
	return arg0 == ((View) arg1);
    }

    @Override
    public int getCount() {
	// Before the first swapData the list is null, and the pager sees zero pages.
	return data == null ? 0 : data.size();
    }

    @Override
    public Parcelable saveState() {

	// Returning null means the pager saves and restores no adapter state.
	return null;
    }

    @Override
    public Object instantiateItem(final ViewGroup container, final int position) {

	// The view is inflated without a parent and is attached to the container further down.
	View v = ((LayoutInflater) container.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.enlarged_gallery_item, null);

	final EnlargedGalleryImageView iv = (EnlargedGalleryImageView) v.findViewById(R.id.image);

	ImageHolder h = data.get(position);

	if (imageLoadedCallback != null) {
	    imageLoadedCallback.preImageLoaded(position);
	}

	// The anonymous callback keeps the final position, so the listener learns which page finished
	// loading.
	ImageLoader.getInstance().loadImage(h.getUrlPrefix(), h.getImagePath(1), iv, new ImageLoader.Callback() {

	    @Override
	    public void onImageLoaded(final Bitmap bitmap) {
		if (imageLoadedCallback != null) {
		    imageLoadedCallback.onImageLoaded(position);
		}

	    }

	    @Override
	    public void onCancel() {
	    }
	});

	iv.setOnClickListener(onClickListener);

	// Touch handling is attached per view, so each page keeps its own zoom state.
	initScaling(iv);

	container.addView(v);

	return v;
    }

    /**
     * Helper z danymi dla skalowania
     * 
     */
    class ScaleHelper {
	/**
	 * mScaleFactor carries across gestures within the range 0.1 to 5, and mScaleChanged marks a
	 * new value that the touch listener has not applied yet. mReset asks the touch listener to
	 * reset the pan, and px/py hold the zoom focus point.
	 */
	float mScaleFactor = 1.f;
	boolean mScaleChanged = false;
	protected boolean mReset;
	protected float px;
	protected float py;
    }

    private void initScaling(final EnlargedGalleryImageView iv) {
	final ScaleHelper scaleHelper = new ScaleHelper();

	final ScaleGestureDetector scaleGestureDetector = new ScaleGestureDetector(iv.getContext(),
		new ScaleGestureDetector.SimpleOnScaleGestureListener() {

		    @Override
		    public boolean onScaleBegin(final ScaleGestureDetector detector) {
			// At the maximum factor of 5 the focus point is not updated, so the previous point
			// stays in use.
			if (scaleHelper.mScaleFactor < 5) {
			    scaleHelper.px = detector.getFocusX();
			    scaleHelper.py = detector.getFocusY();
			}
			return true;
		    }

		    @Override
		    public boolean onScale(final ScaleGestureDetector detector) {
			scaleHelper.mScaleFactor *= detector.getScaleFactor();
			// For example, 4 × 1.5 = 6 is clamped to 5, and 0.2 × 0.4 = 0.08 is raised to 0.1.
			scaleHelper.mScaleFactor = Math.max(0.1f, Math.min(scaleHelper.mScaleFactor, 5.0f));
			scaleHelper.mScaleChanged = true;

			return true;
		    }

		    @Override
		    public void onScaleEnd(final ScaleGestureDetector detector) {
			// When a pinch ends below 1, the zoom snaps back to 1 at the origin, and mReset makes
			// the next touch event call resetMove.
			if (scaleHelper.mScaleFactor < 1) {
			    scaleHelper.px = 0;
			    scaleHelper.py = 0;
			    scaleHelper.mScaleFactor = 1;
			    scaleHelper.mScaleChanged = true;
			    scaleHelper.mReset = true;
			}

		    }
		});

	iv.setOnTouchListener(new View.OnTouchListener() {

	    // A value of -1 in downX/downY means no drag is in progress; moveNorm is taken on
	    // ACTION_DOWN so ACTION_UP can tell whether the image moved.
	    private float downX = -1, downY = -1, moveNorm;

	    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
	    @Override
	    public boolean onTouch(final View v, final MotionEvent event) {
		// delegate event processing to the gesture detector
		boolean handled = false;

		// The detector must see every event, but a new factor is applied only when the detector
		// consumed the event and a change is pending.
		if (scaleGestureDetector.onTouchEvent(event) && scaleHelper.mScaleChanged) {
		    scaleHelper.mScaleChanged = false;

		    if (event.getPointerCount() == 2) {
			// zoom only with two pointers, as the scale detector
			// also reports gestures other than pinch
			iv.setScaleFactor(scaleHelper.mScaleFactor, scaleHelper.px, scaleHelper.py);
		    }
		    if (scaleHelper.mReset) {
			iv.resetMove();
			scaleHelper.mReset = false;
		    }
		    iv.invalidate();
		    handled = true;
		} else if(!scaleGestureDetector.isInProgress() && iv.isScaled() && event.getPointerCount() == 1) {
		    switch (event.getAction()) {
		    case MotionEvent.ACTION_MOVE:
			// Panning starts only after an ACTION_DOWN has recorded a starting point.
			if (downY > 0 && downX > 0) {
			    float x = MotionEventCompat.getX(event, 0);
			    float y = MotionEventCompat.getY(event, 0);
			    float dx = downX - x;
			    float dy = downY - y;

			    final int moveThreshold = 75;

			    // Each axis is handled on its own: a move of 20 px to the right gives dx = -20,
			    // which is negated to +20, while a jump over 75 px on an axis is dropped as 0.
			    if (Math.abs(dx) > moveThreshold) {
				dx = 0;
			    } else {
				dx = -dx;
			    }

			    if (Math.abs(dy) > moveThreshold) {
				dy = 0;
			    } else {
				dy = -dy;
			    }

			    iv.moveBy(dx, dy);

			    iv.invalidate();

			    // for next iteration
			    downX = x;
			    // The current point becomes the baseline, so each move event pans only by the
			    // change since the previous one.
			    downY = y;
			    handled = true;
			}

			break;

		    case MotionEvent.ACTION_DOWN: {
			moveNorm = iv.getMoveNorm();
			final float x = MotionEventCompat.getX(event, 0);
			final float y = MotionEventCompat.getY(event, 0);

			downX = x;
			downY = y;

			break;
		    }
		    case MotionEvent.ACTION_UP:
			downX = downY = -1;
			// The release counts as handled only if the pan norm changed by more than 1 since
			// ACTION_DOWN.
			if(Math.abs(moveNorm - iv.getMoveNorm()) > 1)
			    handled = true;
			break;
		    }
		} else if(iv.isScaled()) handled = true;


		// Paging is disabled only while the image is scaled above 1.1, so a factor of 1.05 still
		// allows swiping.
		if (iv.isScaled() && scaleHelper.mScaleFactor > 1.1) {
		    enablePager = false;
		} else {
		    enablePager = true;
		}

		// Returning true skips the view's own touch handling, so the click listener fires only
		// while the image is unscaled and the event was not handled.
		return iv.isScaled() || handled;
	    }

	});
    }

    @Override
    public void destroyItem(final View pager, final int poistion, final Object o) {
	View view = (View) o;
	view.destroyDrawingCache();
	((ViewPager) pager).removeView(view);
    }

    /**
     * Podmiana wewnetrznego obieku danych dla adaptera. Do przekazywania danych
     * z loadera.
     * 
     * @param data
     *            Obiekt listy danych przekazywany przez loader
     * @param notifyChange
     *            Czy natychmiast dokonać notifyDataSetChanged()
     */

    public void swapData(final List<T> data, final boolean notifyChange) {
	// Passing the same list reference does nothing, so changes made in place need a separate
	// notifyDataSetChanged.
	if (this.data != data) {
	    this.data = data;
	    if (notifyChange) {
		notifyDataSetChanged();
	    }
	}
    }

    public T getItem(final int index) {
	// Null data gives null, but an index out of range throws from the list.
	return (data != null) ? data.get(index) : null;
    }

    public void setOnItemClickListener(final View.OnClickListener onClickListener) {
	this.onClickListener = onClickListener;

    }

    public void setImageLoadedCallback(final GalleryImageLoadedCallback imageLoadedCallback) {
	this.imageLoadedCallback = imageLoadedCallback;
    }

    public boolean isEnablePager() {
	return enablePager;
    }

}
