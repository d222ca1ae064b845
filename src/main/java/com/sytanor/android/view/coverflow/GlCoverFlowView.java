/*
 * Shows an Adapter's items as covers drawn by GlCoverFlowRenderer and turns touch gestures into
 * renderer position changes, reporting selection, clicks and long presses to an
 * OnItemSelectedListener. Adapter views are built for a window of items around the current one and
 * handed to the renderer, while most renderer changes made on the UI thread go to the GL thread
 * through queueEvent. Rendering happens on demand: a Handler drives fast frames while the renderer
 * moves and falls back to slow checks once it is stable. The view starts paused, so
 * updateVisibleViews does nothing until onResume runs.
 */
package com.sytanor.android.view.coverflow;

import android.content.Context;
import android.database.DataSetObserver;
import android.graphics.PixelFormat;
import android.opengl.GLSurfaceView;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.util.FloatMath;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.Adapter;

import com.sytanor.android.common.logging.Log;

public class GlCoverFlowView extends GLSurfaceView implements GestureDetector.OnGestureListener {
	public static final int INVALID_POSITION = -1;
	public static final String TAG = "GlCoverFlowView";

	/**
	 * Upper bound on how many items on each side of the current one get a built view, whatever the
	 * renderer reports as visible.
	 */
	public static final int MAX_COVERS_VISIBLE = 16;
	
	/**
	 * Both the gap between slow check renders and how long fast frames keep running after the
	 * renderer was last seen unstable.
	 */
	public static final int FRAME_DELAY_UPDATE = 1000;
	public static final int FRAME_DELAY_FAST = 22;
	/**
	 * If more than this many milliseconds pass between fast frames, the one-second fast burst
	 * starts counting again.
	 */
	public static final int FRAME_DELAY_FAST_CHECK = 33;
	public static final int MSG_FAST_RENDER = 1;
	public static final int MSG_UPDATE_RENDER = 2;

	private static final boolean DEBUG = false;

	private Adapter mAdapter;
	private int mItemCount;
	private DataSetObserver mDataSetObserver;
	private ViewGroup mParent;
	private GestureDetector mGestureDetector;
	private float mStartX;
	private float mStartPos;
	private int mStartItem;
	/**
	 * Placeholder until init replaces it with the platform's scaled touch slop.
	 */
	private int mTouchSlop = 30;
	private OnItemSelectedListener mOnItemSelectedListener;
	private Handler mHandler;
	private GlCoverFlowRenderer mRenderer;

	/**
	 * Read and written inside synchronized(mRenderer); true until onResume so no views are built
	 * before the surface is resumed.
	 */
	private boolean mActivityPaused = true;
	private boolean mCursorPressed = false;
	private boolean mCursorScrolled = false;

	/**
	 * Values passed on the previous onItemSelected call.
	 */
	int lastPosition = -1;
	boolean lastMoving = false;
	boolean lastPressed = false;
	

	/**
	 * Set on the UI thread by a real fling; the queued ACTION_UP runnable passes it to the
	 * renderer and clears it on the GL thread, and queued scroll updates are skipped while it is
	 * set.
	 */
	boolean isFlinging = false;

	public GlCoverFlowView(Context context) {
		super(context);
		init();
	}

	public GlCoverFlowView(Context context, AttributeSet attr) {
		super(context, attr);
		init();
	}

	/**
	 * Skipped in the layout editor, so mRenderer, mHandler and the gesture detector stay null
	 * there.
	 */
	private void init() {
		if (!this.isInEditMode()) {
			this.setZOrderOnTop(true);
			// RGBA at 8 bits per channel, a 16-bit depth buffer and no stencil, with a translucent
			// surface on top so content behind the view can show through.
			this.setEGLConfigChooser(8, 8, 8, 8, 16, 0);
			this.getHolder().setFormat(PixelFormat.RGBA_8888);
			this.getHolder().setFormat(PixelFormat.TRANSLUCENT);
			mTouchSlop = ViewConfiguration.get(getContext()).getScaledTouchSlop();
			// Has no layout of its own and is only used as the parent argument to Adapter.getView.
			mParent = new ViewGroup(getContext()) {
				@Override
				protected void onLayout(boolean changed, int l, int t, int r, int b) {
				}
			};

			// While fast frames run, each MSG_FAST_RENDER reposts itself through
			// requestRenderUpdate; after a second of stability the handler switches to
			// MSG_UPDATE_RENDER, one render per second.
			mHandler = new Handler() {
				long mLast = 0;
				long mCounter = 0;
				@Override
				public void handleMessage(Message msg) {
					if (msg.what == MSG_UPDATE_RENDER) {
						requestRender();
						if (mRenderer.isStable()) {
							requestRenderCheckUpdate();
						}
					}
					// An unstable renderer enters this block for either message type, so a slow
					// check that finds motion switches back to fast frames.
					if (msg.what == MSG_FAST_RENDER || !mRenderer.isStable()) {
						long lastDiff = SystemClock.uptimeMillis() - mLast;
						// Example: stable renderer, frames 22 ms apart, so lastDiff stays under 33
						// and mCounter keeps its start time; once 1000 ms have passed, fast frames
						// stop.
						if (!mRenderer.isStable() || mCounter == 0 || lastDiff > FRAME_DELAY_FAST_CHECK) {
							mCounter = SystemClock.uptimeMillis();
						}

						long diff = SystemClock.uptimeMillis() - mCounter;
						if (diff < FRAME_DELAY_UPDATE) {
							mLast = SystemClock.uptimeMillis();
							requestRenderUpdate();
						} else {
							Log.d("mCounter", "stop renderer: " + diff);
							requestRenderCheckUpdate();
						}
					}
				}
			};

			mRenderer = new GlCoverFlowRenderer(getContext());
			mRenderer.setHandler(mHandler);

			this.setRenderer(mRenderer);
			this.setRenderMode(GLSurfaceView.RENDERMODE_WHEN_DIRTY);

			// Stopping reports the selection; a new current item refreshes the view window without
			// rebuilding existing views.
			mRenderer.setOnMoveEventListener(new GlCoverFlowRenderer.OnMoveEvent() {
				@Override
				public void onMove(int currentItemPosition, float currentPosition, float currentSpeed) {
				}

				@Override
				public void onStop(int currentItemPosition, float currentPosition) {
					fireSelectionChanged();
				}

				@Override
				public void onItemSelected(int itemPosition) {
					updateVisibleViews(false);
					selectionChanged();
				}
			});

			mGestureDetector = new GestureDetector(this);
		}
	}

	/**
	 * Moves the data-set observer from the old adapter to the new one; the item count is not
	 * pushed to the renderer here, only when the observer fires or setCount is called.
	 */
	public void setAdapter(Adapter adapter) {
		if (mAdapter != null) {
			mAdapter.unregisterDataSetObserver(mDataSetObserver);
		}
		mAdapter = adapter;

		if (mAdapter != null) {
			mItemCount = mAdapter.getCount();
			mDataSetObserver = new DataSetObserver() {

				@Override
				public void onChanged() {
					updateRenderer();
				}

				@Override
				public void onInvalidated() {
					updateRenderer();
				}
			};
			mAdapter.registerDataSetObserver(mDataSetObserver);

			if (mItemCount == 0) {

			}
		}
	}

	public Adapter getAdapter() {
		return mAdapter;
	}

	/**
	 * Both branches run on the GL thread; the count is read again when the runnable runs, not when
	 * it was queued.
	 */
	protected void updateRenderer() {
		if (mAdapter.getCount() == 0) {
			queueEvent(new Runnable() {
				@Override
				public void run() {
					mRenderer.clear();
				}
			});
		} else {
			queueEvent(new Runnable() {
				@Override
				public void run() {
					mRenderer.setItemCount(mAdapter.getCount());
				}
			});
			updateVisibleViews(true);
		}
	}

	/**
	 * Keeps views only for items strictly between pos-k and pos+k, with k = min(16,
	 * coversVisible). Example: pos 10 and 5 visible give 6..14; views outside are removed.
	 * invalidate forces every view in the window to be rebuilt, passing the old view to getView
	 * for reuse.
	 */
	public void updateVisibleViews(boolean invalidate) {
		synchronized (mRenderer) {
			if (mActivityPaused) return;
		}
		if (mAdapter != null) {
			int pos = mRenderer.getItemPosition();
			if (pos != INVALID_POSITION || invalidate) {
				int min = pos - Math.min(MAX_COVERS_VISIBLE, mRenderer.getCoversVisible());
				int max = pos + Math.min(MAX_COVERS_VISIBLE, mRenderer.getCoversVisible());

				for (int i = 0; i < mAdapter.getCount(); i++) {
					if (i > min && i < max) {
						View v = mRenderer.getView(i);
						if (invalidate && v instanceof FilmBadgedImageView) {
							((FilmBadgedImageView)v).setUpdated(false);
						}
						if (v == null || invalidate) {
							v = mAdapter.getView(i, v, mParent);
							mRenderer.setView(i, v);
						}
					} else {
						View view = mRenderer.getView(i);
						if (view != null) {
							mRenderer.removeView(i);
						}
					}
				}
				requestRenderUpdate();
			}
		}
	}

	/**
	 * Renderer's view store is emptied; onResume rebuilds it.
	 */
	protected void destroyVisibleViews() {
		mRenderer.removeAllViews();
	}

	@Override
	public void onPause() {
		super.onPause();
		synchronized (mRenderer) {
			mActivityPaused = true;
		}
		mHandler.removeMessages(2);
		mHandler.removeMessages(1);
		mRenderer.resetCoverCache();
		destroyVisibleViews();

	}

	@Override
	public void onResume() {
		// Unpauses before rebuilding, because updateVisibleViews returns at once while paused.
		super.onResume();
		Log.d("CoverFlowViews: ", "GC_CF View Count: " + mRenderer.getViewCount());
		synchronized (mRenderer) {
			mActivityPaused = false;
		}
		updateVisibleViews(true);
		requestRender();
	}

	/**
	 * These setters change the renderer on the GL thread through queueEvent.
	 */
	public void setZoom(final float zoom) {
		queueEvent(new Runnable() {
			@Override
			public void run() {
				mRenderer.setZoom(zoom);
			}
		});
	}

	public void setFov(final float fov) {
		queueEvent(new Runnable() {
			@Override
			public void run() {
				mRenderer.setFov(fov);
			}
		});
	}

	public void setSpacing(final float spacing) {
		queueEvent(new Runnable() {
			@Override
			public void run() {
				mRenderer.setSpacing(spacing);
			}
		});
	}

	public void setOnItemSelectedListener(OnItemSelectedListener onItemSelectedListener) {
		mOnItemSelectedListener = onItemSelectedListener;
	}

	protected void selectionChanged() {
		fireSelectionChanged();
	}

	/**
	 * The item is reported as moving while the renderer's start speed is non-zero; pressed comes
	 * from the current touch state.
	 */
	private void fireSelectionChanged() {
		if (mOnItemSelectedListener != null) {
			int pos = mRenderer.getItemPosition();
			if (pos == INVALID_POSITION)
				mOnItemSelectedListener.onNothingSelected(this);
			else {
				boolean pressed = mCursorPressed;
				boolean moving = mRenderer.getStartSpeed() != 0;
				if (lastPosition == pos && lastMoving == moving && lastPressed != pressed) {
				}
				mOnItemSelectedListener.onItemSelected(this, pos, moving, pressed);
				lastPosition = pos;
				lastPressed = pressed;
				lastMoving = moving;
			}
		}
	}

	private void fireLongPress() {
		if (mOnItemSelectedListener != null) {
			mOnItemSelectedListener.onItemLongPress(this, mRenderer.getItemPosition());
		}
	}

	private void fireClick() {
		if (mOnItemSelectedListener != null) {
			mOnItemSelectedListener.onItemClicked(this, mRenderer.getItemPosition());
		}
	}

	@Override
	public boolean onTouchEvent(final MotionEvent e) {
		boolean retValue = mGestureDetector.onTouchEvent(e);
		requestRenderUpdate();
		switch (e.getAction() & MotionEvent.ACTION_MASK) {
		case MotionEvent.ACTION_DOWN:
			mCursorPressed = true;
			mCursorScrolled = false;
			mStartX = e.getX();
			mStartPos = mRenderer.getPosition();
			// The item under the centre when the finger went down is what onSingleTapUp steps
			// from.
			mStartItem = getCurrentItemPosition();
			final float downX = e.getX();
			queueEvent(new Runnable() {
				@Override
				public void run() {
					mRenderer.setCursorPressed(true, false);
					// Light goes off only when the press starts over the centre cover.
					if (Math.abs((getWidth()/2 - downX)) < mRenderer.getCoverDisplayWidth()/2) {
						mRenderer.setLightOff(true);
					}
				}
			});
			break;
		case MotionEvent.ACTION_UP:
			mCursorPressed = false;
			// A release counts as a click only if the finger never moved past the slop and lifted
			// over the centre cover.
			if (!mCursorScrolled && Math.abs((getWidth()/2 - e.getX())) < mRenderer.getCoverDisplayWidth()/2) {
				fireClick();
			}
			queueEvent(new Runnable() {
				@Override
				public void run() {
					mRenderer.setLightOff(false);
					mRenderer.setCursorPressed(false, isFlinging);
					isFlinging = false;
				}
			});
			break;
		case MotionEvent.ACTION_MOVE:
			// Passing the slop marks the gesture as a scroll, which cancels the click on release.
			if (Math.abs(mStartX - e.getX()) > mTouchSlop) {
				mRenderer.setLightOff(false);
				mCursorScrolled = true;
			}
			break;
		}

		return retValue;
	}

	@Override
	public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
		float x1 = e1.getX();
		float x2 = e2.getX();

		float hw = mRenderer.getCoverDisplayWidth()/ 1.55f;
		float hs = mRenderer.getCoverSpacing() / 2;
		float m = getWidth() / 2;

		float d1 = 0;
		float d2 = 0;
		float d3 = 0;

		float b1 = m + hw;
		float b2 = m - hw;

		float d2Factor = mRenderer.getCoverDisplayWidth();
		switch (whichSide(x1, m, hw)) {
			case -1: // left
				if (whichSide(x2, m, hw) > 0) {
					d1 = b1 - x2;
					d2 = -2 * hw;
					d3 = x1 - b2;
				} else if (whichSide(x2, m, hw) == 0) {
					d2 = b2 - x2;
					d3 = x1 - b2;
				} else if (whichSide(x2, m, hw) < 0) {
					d3 = x1 - x2;
				}
				break;
			case 1: // right
				if (whichSide(x2, m, hw) > 0) {
					d1 = x1 - x2;
				} else if (whichSide(x2, m, hw) == 0) {
					d1 = x1 - b1;
					d2 = b1 - x2;
				} else if (whichSide(x2, m, hw) < 0) {
					d1 = x1 - b1;
					d2 = 2 * hw;
					d3 = b2 - x2;
				}
				break;
			case 0: // middle
				if (whichSide(x2, m, hw) > 0) {
					d1 = b1 - x2;
					d2 = (x1 - b1);
				} else if (whichSide(x2, m, hw) == 0) {
					d2 = x1 - x2;
				} else if (whichSide(x2, m, hw) < 0) {
					d2 = x1 - b2;
					d3 = b2 - x2;
				}
				d2Factor /= 2.2;
				break;
		}

		final float positionDelta = (d1 + d3) / hs + d2 / d2Factor;

		queueEvent(new Runnable() {
			@Override
			public void run() {
				if (!isFlinging)
					mRenderer.setPosition(mStartPos + positionDelta);
			}
		});

		return true;
	}

	/**
	 * Points exactly on a boundary count as the outer side.
	 */
	private int whichSide(float x, float middle, float falfWidth) {
		if (x >= middle + falfWidth)
			return 1;
		else if (x <= middle - falfWidth) return -1;
		else return 0;
	}

	@Override
	public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
		boolean ret = true;
		float distance = Math.abs(e1.getX() - e2.getX());
		final float sign = Math.signum(velocityX);
		velocityX = sign * FloatMath.sqrt(velocityX * velocityX + (velocityY / 4) * (velocityY / 4));

		final float widthFactor = mRenderer.getCoverDisplayWidth();
		final float realV = -velocityX / widthFactor;
		if (Math.abs(realV) < 1) { //cancel event
			ret = false;
		} else if (distance < 120 && Math.abs(realV) < 10) {
			queueEvent(new Runnable() {
				@Override
				public void run() {
					mRenderer.setPosition(mRenderer.getPosition() - sign);
				}
			});
		} else {
			isFlinging = true;
			queueEvent(new Runnable() {
				@Override
				public void run() {
					mRenderer.setSpeed(realV);
				}
			});
		}
		return ret;
	}

	@Override
	public void onLongPress(MotionEvent e) {
		fireLongPress();
	}

	@Override
	public boolean onDown(MotionEvent e) {
		return true;
	}

	@Override
	public void onShowPress(MotionEvent e) {

	}

	@Override
	public boolean onSingleTapUp(MotionEvent e) {
		final int halfWIdgetWidth = getWidth()/2;
		final int halfCoverWidth = mRenderer.getCoverDisplayWidth() / 2;
		if (e.getX() > halfWIdgetWidth + halfCoverWidth) {
			setSelection(mStartItem + 1);
		} else if (e.getX() < halfWIdgetWidth - halfCoverWidth) {
			setSelection(mStartItem - 1);
		}

		return true;
	}

	public void setCount(int progress) {
		mRenderer.setItemCount(progress);
	}

	public void setSelection(int pos) {
		setSelection(pos, true);
	}

	public void setSelection(int pos, boolean animate) {
		mRenderer.setPosition(pos);
	}

	public int getCoverDisplayWidth() {
		return mRenderer.getCoverDisplayWidth();
	}

	public static interface OnItemSelectedListener {
		public void onItemSelected(GlCoverFlowView parent, int position, boolean moving, boolean pressed);
		public void onItemClicked(GlCoverFlowView parent, int position);
		public void onItemLongPress(GlCoverFlowView parent, int position);
		public void onNothingSelected(GlCoverFlowView parent);
	}

	public static class EmptyOnItemSelectedListener implements OnItemSelectedListener {

		@Override
		public void onItemSelected(GlCoverFlowView parent, int position, boolean moving, boolean pressed) {
		}

		@Override
		public void onNothingSelected(GlCoverFlowView parent) {
		}

		@Override
		public void onItemClicked(GlCoverFlowView parent, int position) {
		}

		@Override
		public void onItemLongPress(GlCoverFlowView parent, int position) {
		}

	}

	public int getCurrentItemPosition() {
		return mRenderer.getItemPosition();
	}

	public Object getCurrentItem() {
		return getItem(getCurrentItemPosition());
	}

	/**
	 * INVALID_POSITION maps to null without asking the adapter.
	 */
	public Object getItem(int position) {
		return position == -1 ? null : mAdapter.getItem(position);
	}

	/**
	 * Coalesces requests: while a fast frame is pending nothing happens; otherwise it renders now,
	 * cancels the slow check and schedules the next fast frame 22 ms later.
	 */
	private void requestRenderUpdate() {
		if (!mHandler.hasMessages(MSG_FAST_RENDER)) {
			requestRender();
			mHandler.removeMessages(MSG_UPDATE_RENDER);
			mHandler.sendMessageDelayed(mHandler.obtainMessage(MSG_FAST_RENDER), FRAME_DELAY_FAST);
		}
	}

	/**
	 * At most one slow check is pending at a time.
	 */
	private void requestRenderCheckUpdate() {
		if (!mHandler.hasMessages(MSG_UPDATE_RENDER)) {
			mHandler.sendMessageDelayed(mHandler.obtainMessage(MSG_UPDATE_RENDER), FRAME_DELAY_UPDATE);
		}
	}

	/**
	 * Needs an adapter to have been set.
	 */
	public boolean isEmpty() {
		return mAdapter.isEmpty();
	}

	public interface ClipCallback {
		public void onClip();
		public void onSwap();
	}

	public void setClipTop(final int clip, final ClipCallback callback) {
		mRenderer.setClipTop(clip, callback);
	}

	public int getClipTop() {
		return mRenderer.getClipTop();
	}

	public void setAutoscaleToHeight(boolean autoscaleToHeight) {
		mRenderer.setAutoscaleToHeight(autoscaleToHeight);
	}

	public void setAutoscaleMaxHeight(int autoscaleHeight) {
		mRenderer.setAutoscaleHeight(autoscaleHeight);
	}
}
