/*
 * Keeps a column of element views between two spacer views and, after each fling, scrolls so the
 * element nearest the middle ends up centred. setElements fills the container (the first child)
 * with an intro spacer, the elements and an outro spacer, then flags the change. The global layout
 * listener sizes both spacers and records the snapping bounds. On ACTION_UP a background task
 * waits for the framework's fling scroller, read by reflection, to finish; snapToElementCenter
 * then picks an element, and smoothYScrollTo steps toward it on the UI thread before notifying the
 * listener.
 */
package com.sytanor.android.view;

import android.app.Activity;
import android.content.Context;
import android.os.AsyncTask;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.LinearLayout;
import android.widget.OverScroller;
import android.widget.ScrollView;

import com.sytanor.android.trailers.VerticalScrollView;

import java.lang.reflect.Field;

/**
 * A vertical scroll view that snaps to the closest element. It reads the
 * {@link OverScroller} of {@link ScrollView} to find out when a fling ends.
 */
public class SnappingVerticalScrollView extends VerticalScrollView {

	/**
	 * The fling scroller belonging to ScrollView; it is used here only to read its state and to
	 * force it to finish.
	 */
	private OverScroller mScroller;

	public SnappingVerticalScrollView(Context context, AttributeSet attrs) {
		super(context, attrs);

		// grab the private scroller of ScrollView to watch fling progress
		try {
			// The field name must match the framework's private member; if the lookup or access
			// fails, the constructor throws and the view cannot be created.
			Field scroller = ScrollView.class.getDeclaredField("mScroller");
			scroller.setAccessible(true);
			mScroller = (OverScroller) scroller.get(this);
		} catch (Exception e) {
			throw new RuntimeException("Failed to initialize", e);
		}
	}

	/**
	 * These spacers pad the column so that the first and last elements can scroll to the centre;
	 * their heights are set in the layout listener.
	 */
	private View introGap;
	private View outroGap;

	private void initGaps() {
		introGap = new View(getContext());
		outroGap = new View(getContext());
	}

	/**
	 * Set by setElements and cleared by the layout listener once the spacer sizes and margins have
	 * been recomputed.
	 */
	private boolean elementsUpdated = false;
	/**
	 * Height of the intro spacer; snapToElementCenter adds it to the scroll position.
	 */
	private int snappingMarginTop = 0;
	/**
	 * Intro spacer height plus the total height of the elements; it caps the position searched in
	 * snapToElementCenter.
	 */
	private int snappingMarginBottom = 0;
	private ViewGroup childContainer;

	/**
	 * Takes the first child as the container only once, and only if a child exists; it must be a
	 * ViewGroup for the cast to succeed.
	 */
	private void initChildContainer() {
		if (childContainer == null && getChildCount() > 0) {
			childContainer = (ViewGroup) getChildAt(0);
		}
	}

	@Override
	public boolean onTouchEvent(final MotionEvent ev) {

		boolean result = false;

		// Snapping and paging react only to events that ScrollView itself consumes, and the return
		// value mirrors that.
		if (super.onTouchEvent(ev)) {

			result = true;

			if (ev.getAction() == MotionEvent.ACTION_UP) {
				// wait until the fling slows down, then snap
				new AsyncTask<Void, Void, Void>() {
					protected Void doInBackground(Void... params) {
						// This polls every 20 ms. Once the speed drops below 100, the fling is
						// forced to finish, on the UI thread that runs the scroller, so the snap
						// starts without waiting for the slow tail.
						while (!mScroller.isFinished()) {
							if (Math.abs(mScroller.getCurrVelocity()) < 100) {
								post(new Runnable() {
									public void run() {
										mScroller.forceFinished(true);
									}
								});
							}
							try {
								Thread.sleep(20);
							} catch (InterruptedException e) {
							}
						}
						return null;
					}

					// The snap reads the view tree, so it runs on the UI thread.
					protected void onPostExecute(Void result) {
						snapToElementCenter();
					}
				}.execute();
			}

			if (ev.getAction() == MotionEvent.ACTION_DOWN) {
				// Splits the view into three bands: 0 is the top third, 1 the middle and 2 the
				// bottom. For example, with height 900 and a touch at y=650, 650 / 300 = 2, so the
				// view pages down by 300 px.
				int partTouched = (int) (ev.getY() / (getHeight() / 3));

				int whereY;
				switch (partTouched) {
				case 0:
					// where should go (scroll up)

					whereY = getScrollY() - getHeight() / 3;
					if (whereY < 0) {
						whereY = 0;
					}

					scrollTo(getScrollX(), whereY);
					break;
				case 2:
					// where should go (scroll down)

					whereY = getScrollY() + getHeight() / 3;
					// Capped at the container height; ScrollView.scrollTo also clamps the value to
					// its own scroll range.
					if (whereY > childContainer.getHeight()) {
						whereY = childContainer.getHeight();
					}

					scrollTo(getScrollX(), whereY);
					break;
				}

			}
		}

		return result;
	}

	/**
	 * Stays true until the layout pass after the elements were first measured, so the initial
	 * scroll to the selected element happens once, with real sizes.
	 */
	private boolean firstTimeLayout = true;

	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();

		initChildContainer();
		initGaps();

		getViewTreeObserver().addOnGlobalLayoutListener(
				new ViewTreeObserver.OnGlobalLayoutListener() {
					private Integer desiredY;

					public void onGlobalLayout() {
						synchronized (this) {

							if (elementsUpdated) {
								int sumHeight = 0;
								int elementHeight = 0;
								int elementsSumHeight = 0;
								int viewsCount = childContainer.getChildCount();
								// Skips index 0 and the last index, which are the spacers; i - 1
								// converts a container index to an array index, so
								// elementsSumHeight becomes the height of all elements above the
								// selected one.
								for (int i = 1; i < viewsCount - 1; i++) {
									View view = childContainer.getChildAt(i);

									if (i - 1 == selectedElementIndex) {
										elementsSumHeight = sumHeight;
									}

									elementHeight = view.getHeight();
									sumHeight += elementHeight;
								}

								View view = childContainer.getChildAt(1);
								int viewHeight = view.getHeight();
								// Half of the free space around the first element, so it can sit
								// centred: with a viewport of 800 and a first element of 300, the
								// spacer is 250.
								snappingMarginTop = (getHeight() - viewHeight) / 2;
								introGap.setLayoutParams(new LinearLayout.LayoutParams(
										childContainer.getWidth(),
										snappingMarginTop));

								view = childContainer.getChildAt(viewsCount - 2);
								viewHeight = view.getHeight();
								int outroGapHeight = (getHeight() - viewHeight) / 2;
								outroGap.setLayoutParams(new LinearLayout.LayoutParams(
										childContainer.getWidth(),
										outroGapHeight));

								snappingMarginBottom = snappingMarginTop
										+ sumHeight;
								elementsUpdated = false;

								// elementHeight still holds the height from the last loop step.
								// With a viewport of 800, margin 250, 600 px above the selection
								// and a last element of 300: 250 + 600 - 250 = 600.
								desiredY = snappingMarginTop + elementsSumHeight
										- (getHeight() - elementHeight) / 2;
								// On the first pass desiredY is only stored; the next layout pass,
								// after the new spacer params apply, scrolls there and clears
								// firstTimeLayout.
								if (!firstTimeLayout) {
									scrollTo(getScrollX(), desiredY);
								}
							} else {
								if (firstTimeLayout && desiredY != null) {
									scrollTo(getScrollX(), desiredY);
									firstTimeLayout = false;
								}
							}
						}
					}
				});
	}

	/**
	 * A reusable runnable posted to the UI thread: when it holds an element and a listener is set,
	 * it notifies the listener once; otherwise it scrolls to the stored position.
	 */
	static class UIThreadScroller implements Runnable {
		int desiredX;
		int desiredY;

		SnappingVerticalScrollView parent;
		View snappedElement;

		public UIThreadScroller(SnappingVerticalScrollView parent) {
			this.parent = parent;
		}

		public void run() {
			// snappedElement is cleared after the notification; with no listener set, the final
			// post just scrolls to desiredY again.
			if (snappedElement != null && parent.onSnapToElementListener != null) {
				parent.onSnapToElementListener.onSnap(snappedElement);
				snappedElement = null;
			} else {
				parent.scrollTo(desiredX, desiredY);
				parent.invalidate();
			}
		}
	}

	/**
	 * One shared instance; the background task writes desiredX and desiredY before each post.
	 */
	private UIThreadScroller uiThreadScroller = new UIThreadScroller(this);

	public interface OnSnapElementListener {
		public void onSnap(View view);
	}

	/**
	 * Index into the array given to setElements, not into the container; it stays unchanged if the
	 * selected view is not in the array.
	 */
	protected int selectedElementIndex;
	OnSnapElementListener onSnapToElementListener;

	/**
	 * Smoothly scroll to y coordinate.
	 */
	public void smoothYScrollTo(final int desiredY, final View snappedElement) {
		getYScroller(desiredY, snappedElement).execute();
	}

	private AsyncTask<Void, Void, Void> getYScroller(final int desiredY,
			final View snappedElement) {
		return new AsyncTask<Void, Void, Void>() {
			protected Void doInBackground(Void... params) {

				int desiredX = getScrollX();

				// The view's context must be an Activity, or this cast throws.
				Activity activity = (Activity) getContext();
				uiThreadScroller.desiredX = desiredX;

				int currentY = getScrollY();

				while (currentY != desiredY) {
					int distanceY = desiredY - currentY;

					// Each 10 ms step covers one eighth of the remaining distance, with at least 1
					// px, giving an ease-out: from 0 to 100 the steps are 12, 11, 9 and so on. For
					// negative distances the shift rounds down (-5 >> 3 is -1), so m is never 0
					// there.
					int m = distanceY >> 3;
					if (m == 0) {
						m = Integer.signum(distanceY);
					}

					uiThreadScroller.desiredY = currentY + m;

					activity.runOnUiThread(uiThreadScroller);
					// currentY follows the requested position rather than getScrollY, so the loop
					// ends exactly at desiredY even if the UI thread lags.
					currentY = uiThreadScroller.desiredY;
					try {
						Thread.sleep(10);
					} catch (InterruptedException e) {
					}
				}

				// Once the target is reached, the same runnable is posted once more carrying the
				// element, which fires the listener.
				uiThreadScroller.snappedElement = snappedElement;
				activity.runOnUiThread(uiThreadScroller);
				return null;
			}
		};
	}

	private void snapToElementCenter() {

		int currentY = getScrollY() + snappingMarginTop;

		if (currentY > snappingMarginBottom) {
			currentY = snappingMarginBottom;
		}

		int viewsSumY = 0;
		// Walks every child, spacer included, adding up top offsets, and picks the first child
		// whose midpoint lies below currentY. Example: viewport 800, spacer 250, elements of 300,
		// scrollY 400, so currentY is 650; the midpoints are 125, 400 and 700, so the second
		// element (top 550) is chosen with target 550 - 250 = 300.
		for (int i = 0; i < childContainer.getChildCount(); i++) {
			View view = childContainer.getChildAt(i);
			int viewHeight = view.getHeight();
			int desiredY = viewsSumY - (getHeight() - viewHeight) / 2;

			if (viewHeight / 2 + viewsSumY > currentY) {
				smoothYScrollTo(desiredY, view);
				break;
			}
			viewsSumY += viewHeight;
		}
	}

	public void setElements(View[] views, View selectedElement) {

		synchronized (this) {
			// Requires inflation to have set childContainer; the layout listener picks up the new
			// contents on the next pass.
			if (childContainer.getChildCount() > 0) {
				childContainer.removeAllViews();
			}

			// The spacers bracket the elements, so the layout listener can treat index 0 and the
			// last index as gaps.
			childContainer.addView(introGap);

			for (int i = 0; i < views.length; i++) {
				childContainer.addView(views[i]);
				// Matches by reference, not equals.
				if (views[i] == selectedElement) {
					selectedElementIndex = i;
				}
			}

			childContainer.addView(outroGap);

			elementsUpdated = true;
		}
	}

	/**
	 * @param onSnapToElementListener
	 *            the onSnapToElementListener to set
	 */
	public void setOnSnapToElementListener(
			OnSnapElementListener onSnapToElementListener) {
		this.onSnapToElementListener = onSnapToElementListener;
	}

}
