package com.sytanor.android.trailers;

import android.view.View;

import com.sytanor.android.view.coverflow.GlCoverFlowView;

import java.util.concurrent.Semaphore;

/**
 * Scroll delegate that clips a GlCoverFlowView while the view scrolls.
 */
public class VerticalScrollScrollDelegate implements VerticalScrollView.ScrollDelegate {

	private final GlCoverFlowView coverFlow;

	/**
	 * A single permit lets only one scroll step run at a time. Every branch of doScroll releases
	 * it again.
	 */
	private final Semaphore semaphore = new Semaphore(1);

	private final GlCoverFlowView.ClipCallback clipReleaseCallback = new GlCoverFlowView.ClipCallback() {
		@Override
		public void onSwap() {
		}

		@Override
		public void onClip() {
			semaphore.release();
		}
	};
	
	private final GlCoverFlowView.ClipCallback swapReleaseCallback = new GlCoverFlowView.ClipCallback() {
		@Override
		public void onSwap() {
			semaphore.release();
		}

		@Override
		public void onClip() {
		}
	};
	
	public VerticalScrollScrollDelegate(GlCoverFlowView view) {
		this.coverFlow = view;
	}

	@Override
	public void doScroll(View view, int l, int t, int oldl, int oldt) {
		// How far the scroll offset has moved past the cover flow's top, never negative. For
		// example, t=300 and top=120 give a clip of 180.
		int clipTop = Math.max(0, t - coverFlow.getTop());

		// wait until the previous scroll step has finished
		semaphore.acquireUninterruptibly();
		
		// when scrolling down with a clip, wait for the cover flow to swap before scrolling
		if (clipTop > 0 && oldt < t) {
			coverFlow.setClipTop(clipTop, swapReleaseCallback);
			// The second acquire blocks until swapReleaseCallback.onSwap returns the permit.
			semaphore.acquireUninterruptibly();
			
			view.scrollTo(l, t);
			semaphore.release();
		} else {
			coverFlow.setClipTop(clipTop, null);
			view.scrollTo(l, t);
			semaphore.release();
		}
	}
}
