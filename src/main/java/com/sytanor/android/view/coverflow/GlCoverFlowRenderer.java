package com.sytanor.android.view.coverflow;

import android.content.Context;
import android.graphics.Bitmap;
import android.opengl.GLSurfaceView;
import android.opengl.GLU;
import android.opengl.GLUtils;
import android.os.Handler;
import android.os.SystemClock;
import android.util.SparseArray;
import android.view.View;
import android.view.View.MeasureSpec;

import java.util.ArrayList;
import java.util.List;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

/**
 * OpenGL ES 1.x renderer of GlCoverFlowView. Positions are item indexes: position 3.5 means the
 * view is half way between items 3 and 4. The centred cover faces the viewer; the others are
 * turned by GlCover.ANGLE to the sides and stacked spacing world units apart.
 *
 * Setters run on the GL thread (through queueEvent) or on the UI thread; the view and cover maps are
 * guarded by this object, which GlCoverFlowView also locks. Textures can only be deleted on the GL
 * thread, so removed covers wait in releasedCovers until the next frame.
 */
public class GlCoverFlowRenderer implements GLSurfaceView.Renderer {

	public static interface OnMoveEvent {
		public void onMove(int currentItemPosition, float currentPosition, float currentSpeed);
		public void onStop(int currentItemPosition, float currentPosition);
		public void onItemSelected(int itemPosition);
	}

	/**
	 * Distance from the centre of a neighbour of the centred cover to the centre of the view, in
	 * world units (the cover is GlCover.WIDTH wide).
	 */
	private static final float SIDE_OFFSET = 0.8f;

	/**
	 * Part of the viewport height the centred cover fills when autoscaleToHeight is set.
	 */
	private static final float AUTOSCALE_FILL = 0.9f;

	private static final float NEAR = 0.1f;
	private static final float FAR = 100f;

	/**
	 * A fling loses this part of its speed per second; below MIN_SPEED (covers per second) it ends
	 * and the nearest cover in its direction is eased to the centre.
	 */
	private static final float FRICTION = 2f;
	private static final float MIN_SPEED = 1f;
	private static final float FAST_SPEED = 5f;

	/**
	 * Easing toward the target position, as a part of the remaining distance per second.
	 */
	private static final float EASING = 8f;
	private static final float STOP_DISTANCE = 0.001f;

	private static final float MAX_FRAME_TIME = 0.05f;
	private static final int ROTATION_DURATION = 666;

	/**
	 * Colour factor of the pressed centre cover.
	 */
	private static final float LIGHT_OFF = 0.6f;

	private Handler handler;
	private OnMoveEvent onMoveEventListener;

	private final SparseArray<View> views = new SparseArray<View>();
	private final SparseArray<GlCover> covers = new SparseArray<GlCover>();
	private final List<GlCover> releasedCovers = new ArrayList<GlCover>();

	private int itemCount = 0;
	private float position = 0;
	private float target = 0;
	private float speed = 0;
	private float startSpeed = 0;
	private boolean lightOff = false;

	private boolean wasMoving = false;
	private int lastItemPosition = GlCoverFlowView.INVALID_POSITION;
	private long lastFrameTime = 0;

	private float zoom = 5f;
	private float fov = 35f;
	private float spacing = 0.3f;
	private boolean autoscaleToHeight = false;
	private int autoscaleHeight = GlCoverFlowConfig.MAX_COVERS_HEIGHT;

	private int width = 0;
	private int height = 0;
	private boolean projectionChanged = false;

	private int clipTop = 0;
	private GlCoverFlowView.ClipCallback clipCallback;

	public GlCoverFlowRenderer(Context context) {
		// The covers come from the views the GlCoverFlowView gives, so no resources are needed here.
	}

	public void setHandler(Handler handler) {
		this.handler = handler;
	}

	public void setOnMoveEventListener(OnMoveEvent onMoveEventListener) {
		this.onMoveEventListener = onMoveEventListener;
	}

	@Override
	public void onSurfaceCreated(GL10 gl, EGLConfig config) {
		// A new context has none of the old textures.
		resetCoverCache();
		gl.glClearColor(0f, 0f, 0f, 0f);
		gl.glDisable(GL10.GL_DEPTH_TEST);
		gl.glEnable(GL10.GL_TEXTURE_2D);
		// Bitmaps are uploaded with premultiplied alpha.
		gl.glEnable(GL10.GL_BLEND);
		gl.glBlendFunc(GL10.GL_ONE, GL10.GL_ONE_MINUS_SRC_ALPHA);
		gl.glHint(GL10.GL_PERSPECTIVE_CORRECTION_HINT, GL10.GL_NICEST);
	}

	@Override
	public void onSurfaceChanged(GL10 gl, int width, int height) {
		this.width = width;
		this.height = height;
		applyProjection(gl);
		// The number of visible covers depends on the size, so the view rebuilds its window.
		final int item = getItemPosition();
		if (item != GlCoverFlowView.INVALID_POSITION) {
			fireItemSelected(item);
		}
	}

	@Override
	public void onDrawFrame(GL10 gl) {
		long now = SystemClock.uptimeMillis();
		float dt = Math.min(MAX_FRAME_TIME, (now - lastFrameTime) / 1000f);
		lastFrameTime = now;
		move(dt);
		fireMoveEvents();

		GlCoverFlowView.ClipCallback callback = clipCallback;
		clipCallback = null;

		// The scissor also limits glClear, so the whole surface is cleared before clipping.
		gl.glDisable(GL10.GL_SCISSOR_TEST);
		gl.glClear(GL10.GL_COLOR_BUFFER_BIT);
		if (projectionChanged) {
			applyProjection(gl);
		}
		if (clipTop > 0) {
			gl.glEnable(GL10.GL_SCISSOR_TEST);
			gl.glScissor(0, 0, width, Math.max(0, height - clipTop));
		}
		if (callback != null) {
			callback.onClip();
		}

		synchronized (this) {
			for (GlCover cover : releasedCovers) {
				gl.glDeleteTextures(2, cover.getTextures(), 0);
			}
			releasedCovers.clear();

			gl.glMatrixMode(GL10.GL_MODELVIEW);
			gl.glLoadIdentity();
			gl.glTranslatef(0f, 0f, -getDistance());

			// Farthest covers first, so nearer ones are drawn over them.
			int center = Math.round(position);
			for (int d = Math.min(GlCoverFlowView.MAX_COVERS_VISIBLE, getCoversVisible()); d > 0; d--) {
				drawCover(gl, center - d, center);
				drawCover(gl, center + d, center);
			}
			drawCover(gl, center, center);
		}

		if (callback != null) {
			callback.onSwap();
		}
	}

	private void applyProjection(GL10 gl) {
		int viewportHeight = getViewportHeight();
		gl.glViewport(0, (height - viewportHeight) / 2, width, viewportHeight);
		gl.glMatrixMode(GL10.GL_PROJECTION);
		gl.glLoadIdentity();
		GLU.gluPerspective(gl, fov, (float) width / viewportHeight, NEAR, FAR);
		gl.glMatrixMode(GL10.GL_MODELVIEW);
		projectionChanged = false;
	}

	private void drawCover(GL10 gl, int i, int center) {
		View view = views.get(i);
		if (view == null || i >= itemCount) return;

		int angle = i < center ? GlCover.ANGLE : (i > center ? -GlCover.ANGLE : 0);
		GlCover cover = covers.get(i);
		if (cover == null) {
			cover = new GlCover();
			// A new cover takes its angle at once instead of turning into place.
			cover.setDestAngle(angle, 1, false);
			covers.put(i, cover);
		}
		if (cover.getBitmap() == null || view.isDirty()) {
			uploadTextures(gl, cover, view);
		}
		if (cover.getBitmap() == null) return;

		cover.setDestAngle(angle, ROTATION_DURATION, Math.abs(speed) > FAST_SPEED);

		float light = lightOff && i == center ? LIGHT_OFF : 1f;
		gl.glColor4f(light, light, light, 1f);
		gl.glPushMatrix();
		gl.glTranslatef(getOffset(i - position), 0f, 0f);
		cover.draw(gl);
		gl.glPopMatrix();
	}

	/**
	 * Lays the view out at the size the centred cover has on screen and uploads its drawing cache
	 * (and the badge of a FilmBadgedImageView) in place of the cover's old textures.
	 */
	private void uploadTextures(GL10 gl, GlCover cover, View view) {
		int coverHeight = (int) (GlCover.HEIGHT * getPixelsPerUnit());
		int coverWidth = (int) (coverHeight / GlCover.ASPECT);
		synchronized (view) {
			view.measure(MeasureSpec.makeMeasureSpec(coverWidth, MeasureSpec.AT_MOST),
					MeasureSpec.makeMeasureSpec(coverHeight, MeasureSpec.EXACTLY));
			view.layout(0, 0, coverWidth, coverHeight);
			view.buildDrawingCache();
			Bitmap bitmap = view.getDrawingCache();
			if (bitmap == null) return;
			Bitmap badge = view instanceof FilmBadgedImageView ? ((FilmBadgedImageView) view).getBadgeDrawingCache() : null;

			int[] textures = cover.getTextures();
			gl.glDeleteTextures(2, textures, 0);
			gl.glGenTextures(badge != null ? 2 : 1, textures, 0);
			loadTexture(gl, textures[0], bitmap);
			if (badge != null) {
				loadTexture(gl, textures[1], badge);
			}
			cover.setTexture(textures[0], badge != null ? textures[1] : 0);
			cover.setBitmap(bitmap);
		}
	}

	private void loadTexture(GL10 gl, int texture, Bitmap bitmap) {
		gl.glBindTexture(GL10.GL_TEXTURE_2D, texture);
		gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MIN_FILTER, GL10.GL_LINEAR);
		gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MAG_FILTER, GL10.GL_LINEAR);
		gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_WRAP_S, GL10.GL_CLAMP_TO_EDGE);
		gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_WRAP_T, GL10.GL_CLAMP_TO_EDGE);
		GLUtils.texImage2D(GL10.GL_TEXTURE_2D, 0, bitmap, 0);
	}

	/**
	 * Horizontal place of a cover d items from the current position: neighbours move out to
	 * SIDE_OFFSET, the rest follow spacing apart.
	 */
	private float getOffset(float d) {
		float a = Math.abs(d);
		return Math.signum(d) * (Math.min(a, 1f) * SIDE_OFFSET + Math.max(0f, a - 1f) * spacing);
	}

	/**
	 * A fling moves the position and slows down; otherwise the position eases toward the target.
	 */
	private void move(float dt) {
		if (speed != 0) {
			float next = position + speed * dt;
			speed -= speed * Math.min(1f, FRICTION * dt);
			if (Math.abs(speed) < MIN_SPEED || next < 0 || next > itemCount - 1) {
				target = clamp(speed > 0 ? (float) Math.ceil(next) : (float) Math.floor(next));
				speed = 0;
				startSpeed = 0;
			}
			position = clamp(next);
		} else if (position != target) {
			position += (target - position) * Math.min(1f, EASING * dt);
			if (Math.abs(target - position) < STOP_DISTANCE) {
				position = target;
			}
		}
	}

	private void fireMoveEvents() {
		final int item = getItemPosition();
		final float currentPosition = position;
		final float currentSpeed = speed;
		boolean moving = !isStable();
		if (moving) {
			post(new Runnable() {
				@Override
				public void run() {
					onMoveEventListener.onMove(item, currentPosition, currentSpeed);
				}
			});
		} else if (wasMoving) {
			post(new Runnable() {
				@Override
				public void run() {
					onMoveEventListener.onStop(item, currentPosition);
				}
			});
		}
		wasMoving = moving;

		if (item != lastItemPosition) {
			lastItemPosition = item;
			fireItemSelected(item);
		}
	}

	private void fireItemSelected(final int item) {
		post(new Runnable() {
			@Override
			public void run() {
				onMoveEventListener.onItemSelected(item);
			}
		});
	}

	/**
	 * The listener touches the adapter and views, so it is called on the view's handler thread.
	 */
	private void post(Runnable runnable) {
		if (onMoveEventListener != null) {
			handler.post(runnable);
		}
	}

	private float clamp(float p) {
		return Math.max(0, Math.min(p, itemCount - 1));
	}

	private float getDistance() {
		if (autoscaleToHeight) {
			return GlCover.HEIGHT / (2 * getTanHalfFov() * AUTOSCALE_FILL);
		}
		return zoom;
	}

	private float getTanHalfFov() {
		return (float) Math.tan(Math.toRadians(fov / 2));
	}

	/**
	 * The drawn area is never taller than autoscaleHeight; a taller surface gets it centred.
	 */
	private int getViewportHeight() {
		return Math.min(height, autoscaleHeight);
	}

	/**
	 * Screen pixels per world unit at the distance of the covers.
	 */
	private float getPixelsPerUnit() {
		return getViewportHeight() / (2 * getDistance() * getTanHalfFov());
	}

	public boolean isStable() {
		return speed == 0 && position == target;
	}

	public synchronized void clear() {
		itemCount = 0;
		position = 0;
		target = 0;
		speed = 0;
		startSpeed = 0;
		removeAllViews();
	}

	public synchronized void setItemCount(int count) {
		// Views past the end are dropped here; the view only walks positions below the count.
		for (int i = views.size() - 1; i >= 0; i--) {
			if (views.keyAt(i) >= count) {
				removeView(views.keyAt(i));
			}
		}
		itemCount = count;
		position = clamp(position);
		target = clamp(target);
	}

	public int getItemPosition() {
		if (itemCount == 0) return GlCoverFlowView.INVALID_POSITION;
		return (int) clamp(Math.round(position));
	}

	/**
	 * Covers on each side plus one, as GlCoverFlowView keeps the items closer than this to the
	 * centre. Before the surface size is known only the neighbours are counted.
	 */
	public int getCoversVisible() {
		if (height == 0) return 2;
		float halfWidth = getDistance() * getTanHalfFov() * width / getViewportHeight();
		return Math.max(2, (int) (Math.ceil((halfWidth - SIDE_OFFSET) / spacing) + 2));
	}

	public synchronized View getView(int position) {
		return views.get(position);
	}

	public synchronized void setView(int position, View view) {
		views.put(position, view);
		// A rebound or new view is uploaded again on the next frame.
		GlCover cover = covers.get(position);
		if (cover != null) {
			cover.setBitmap(null);
		}
	}

	public synchronized void removeView(int position) {
		views.remove(position);
		GlCover cover = covers.get(position);
		if (cover != null) {
			covers.remove(position);
			releasedCovers.add(cover);
		}
	}

	public synchronized void removeAllViews() {
		for (int i = 0; i < covers.size(); i++) {
			releasedCovers.add(covers.valueAt(i));
		}
		covers.clear();
		views.clear();
	}

	public synchronized int getViewCount() {
		return views.size();
	}

	/**
	 * Forgets all textures without deleting them: they went with the GL context (on pause or when
	 * the surface is created again). The covers are uploaded again from their views.
	 */
	public synchronized void resetCoverCache() {
		covers.clear();
		releasedCovers.clear();
	}

	public void setZoom(float zoom) {
		this.zoom = zoom;
	}

	public void setFov(float fov) {
		this.fov = fov;
		projectionChanged = true;
	}

	public void setSpacing(float spacing) {
		this.spacing = spacing;
	}

	public float getStartSpeed() {
		return startSpeed;
	}

	public float getPosition() {
		return position;
	}

	/**
	 * Stops a fling and eases to the position.
	 */
	public void setPosition(float position) {
		speed = 0;
		startSpeed = 0;
		target = clamp(position);
	}

	/**
	 * Starts a fling at speed covers per second.
	 */
	public void setSpeed(float speed) {
		this.speed = speed;
		startSpeed = speed;
	}

	/**
	 * A touch stops a fling where it is. On release without a fling the nearest cover is centred.
	 */
	public void setCursorPressed(boolean pressed, boolean flinging) {
		if (pressed) {
			speed = 0;
			startSpeed = 0;
			target = position;
		} else if (!flinging) {
			target = clamp(Math.round(target));
		}
	}

	/**
	 * Darkens the centred cover while it is pressed.
	 */
	public void setLightOff(boolean lightOff) {
		this.lightOff = lightOff;
	}

	public int getCoverDisplayWidth() {
		return (int) (GlCover.WIDTH * getPixelsPerUnit());
	}

	/**
	 * Screen distance between two side covers, in pixels.
	 */
	public float getCoverSpacing() {
		return spacing * getPixelsPerUnit();
	}

	/**
	 * Leaves the top clip pixels of the surface undrawn from the next frame on. The callback hears
	 * onClip when that frame applies the clip and onSwap when it has been drawn.
	 */
	public void setClipTop(int clip, GlCoverFlowView.ClipCallback callback) {
		clipTop = clip;
		clipCallback = callback;
	}

	public int getClipTop() {
		return clipTop;
	}

	public void setAutoscaleToHeight(boolean autoscaleToHeight) {
		this.autoscaleToHeight = autoscaleToHeight;
	}

	public void setAutoscaleHeight(int autoscaleHeight) {
		this.autoscaleHeight = autoscaleHeight;
		projectionChanged = true;
	}
}
