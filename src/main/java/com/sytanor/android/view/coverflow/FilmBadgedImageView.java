/*
 * Shows a film cover with optional badges: a rating, taste-percentage or don't-want-to-see panel
 * with an icon, and a premiere strip beneath it. The setters pick the badge kind, decode its icon
 * and build its background, and onDrawBadge paints them inside a badgeWidth square whose sizes
 * come from a 155-unit reference layout times scale. The badge is either painted straight onto the
 * view in onDraw, when drawBadgeOnCanvas is set, or rendered into a separate bitmap that
 * buildDrawingCache and getBadgeDrawingCache keep next to the view's drawing cache. onMeasure
 * keeps a 1:1.4 cover ratio and resizes the badge with the cover.
 */
package com.sytanor.android.view.coverflow;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.PaintDrawable;
import android.text.TextPaint;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.crittercism.app.Crittercism;
import com.sytanor.android.R;
import com.sytanor.android.common.Disposable;

public class FilmBadgedImageView extends ImageView implements Disposable {

	private static final boolean DEBUG = false;
	
	private static final String TAG = "Badge";

	/**
	 * ARGB fill of both badge backgrounds: white with alpha 0xa0, so the cover shows through.
	 */
	int badgeColor = 0xa0ffffff;

	/**
	 * Governs the rate, taste or don't-want panel; set by each badge setter and cleared by
	 * clearBadge.
	 */
	private boolean showBadge;
	
	private boolean showPremiereBadge;

	/**
	 * Not read by this class; kept for callers through isUpdated and setUpdated.
	 */
	private boolean updated;

	/**
	 * Background of the upper panel; createBadge replaces it, together with the icon, on every
	 * setter call.
	 */
	private PaintDrawable mRateBadge;
	
	private PaintDrawable mPremiereBadge;

	/**
	 * Square badgeWidth-sized bitmap of the badges; null until built, and recycled then nulled
	 * when the drawing cache is destroyed.
	 */
	private Bitmap mBadgeCache;

	private boolean drawBadgeOnCanvas = false;

	private Bitmap icon;
	
	private String badgeText;
	
	private String premiereText;

	private TextPaint badgeTextPaint;
	
	private TextPaint premiereTextPaint;
	
	/**
	 * Inset of the badge from the cover's top-left corner in reference units, multiplied by scale
	 * in onDraw.
	 */
	private int badgeOffset = 18;

	/**
	 * Badge size in pixels; 155 is the reference width at which scale is 1.
	 */
	private int badgeWidth = 155;

	/**
	 * Overwritten with badgeWidth whenever the badge bitmap is built.
	 */
	private int badgeHeight = 130;

	/**
	 * badgeWidth / 155; every size in onDrawBadge is a reference size times this, e.g. badgeWidth
	 * 130 gives about 0.84 and turns the 75-unit panel into 62 pixels.
	 */
	private float scale = 1;
	
	private int rateBadgeTextSize = 46;

	private int tasteBadgeTextSize = 44;

	private int premiereTextSize = 26;

	private int cornerRadius = 0;
	
	private BadgeType badgeType;

	enum BadgeType {
		RATE, TASTE, DONT_WANT
	}
	
	/**
	 * All three constructors build the same two bold sans-serif paints; only the premiere paint
	 * gets a fixed size and alignment, because the badge paint's size and alignment are set per
	 * badge type at draw time.
	 */
	public FilmBadgedImageView(Context context) {
		super(context);
		badgeTextPaint = new TextPaint();
		badgeTextPaint.setTypeface(Typeface.create(Typeface.SANS_SERIF, Typeface.BOLD));
		badgeTextPaint.setColor(getResources().getColor(R.color.text_dark));

		premiereTextPaint = new TextPaint();
		premiereTextPaint.setTypeface(Typeface.create(Typeface.SANS_SERIF, Typeface.BOLD));
		premiereTextPaint.setTextSize(premiereTextSize);
		premiereTextPaint.setTextAlign(Paint.Align.LEFT);
		premiereTextPaint.setColor(getResources().getColor(R.color.text_dark));
		premiereTextPaint.setTextScaleX(1.1f);
	}

	public FilmBadgedImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
		
		badgeTextPaint = new TextPaint();
		badgeTextPaint.setTypeface(Typeface.create(Typeface.SANS_SERIF, Typeface.BOLD));
		badgeTextPaint.setColor(getResources().getColor(R.color.text_dark));
		
		premiereTextPaint = new TextPaint();
		premiereTextPaint.setTypeface(Typeface.create(Typeface.SANS_SERIF, Typeface.BOLD));
		premiereTextPaint.setTextSize(premiereTextSize);
		premiereTextPaint.setTextAlign(Paint.Align.LEFT);
		premiereTextPaint.setColor(getResources().getColor(R.color.text_dark));
		premiereTextPaint.setTextScaleX(1.1f);
	}
	
	public FilmBadgedImageView(Context context, AttributeSet attrs,
			int defStyle) {
		super(context, attrs, defStyle);
		
		badgeTextPaint = new TextPaint();
		badgeTextPaint.setTypeface(Typeface.create(Typeface.SANS_SERIF, Typeface.BOLD));
		badgeTextPaint.setColor(getResources().getColor(R.color.text_dark));
		
		premiereTextPaint = new TextPaint();
		premiereTextPaint.setTypeface(Typeface.create(Typeface.SANS_SERIF, Typeface.BOLD));
		premiereTextPaint.setTextSize(premiereTextSize);
		premiereTextPaint.setTextAlign(Paint.Align.LEFT);
		premiereTextPaint.setColor(getResources().getColor(R.color.text_dark));
		premiereTextPaint.setTextScaleX(1.1f);
	}
	
	@Override
	public void buildDrawingCache(boolean autoScale) {
		// Builds the badge bitmap alongside the view's own cache; an existing unrecycled one is
		// kept as it is.
		super.buildDrawingCache(autoScale);
		buildBadgeDrawingCache();
	}
	
	@Override
	public void dispose() {
		destroyDrawingCache();
		if (icon != null) {
			icon.recycle();
			icon = null;
		}
		badgeTextPaint = null;
		premiereTextPaint = null;
		mRateBadge = null;
		mPremiereBadge = null;
	}
	
	@Override
	public void destroyDrawingCache() {
		// Also recycles the badge bitmap, so the next getBadgeDrawingCache or buildDrawingCache
		// call renders it afresh at the current badgeWidth.
		super.destroyDrawingCache();
		if (mBadgeCache != null && !mBadgeCache.isRecycled()) {
			mBadgeCache.recycle();
			mBadgeCache = null;
		}
	}

	/**
	 * Lazily renders the badge bitmap; returns null if building it ran out of memory.
	 */
	public Bitmap getBadgeDrawingCache() {
		if (mBadgeCache == null || mBadgeCache.isRecycled()) {
			buildBadgeDrawingCache();
		}
		return mBadgeCache;
	}

	private void buildBadgeDrawingCache() {
		if (mBadgeCache == null || mBadgeCache.isRecycled()) {
			// Recomputed here because setBadgeWidth may have changed the width since the last
			// draw.
			scale = badgeWidth / 155.0f;
			// The square leaves room below the 75-unit panel for the 10-unit gap and the 40-unit
			// premiere strip, 125 of 155 units.
			badgeHeight = badgeWidth;
			// A failed allocation is reported to Crittercism and leaves mBadgeCache null instead
			// of crashing.
			try {
				mBadgeCache = Bitmap.createBitmap(badgeWidth, badgeHeight, Bitmap.Config.ARGB_8888);
				Canvas c = new Canvas(mBadgeCache);
				onDrawBadge(c);
			} catch (OutOfMemoryError e) {
				Crittercism.logHandledException(e);
			}
		}
	}
	
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int wMode = MeasureSpec.getMode(widthMeasureSpec);
		int hMode = MeasureSpec.getMode(heightMeasureSpec);

		// constraining to size
		if (hMode == MeasureSpec.EXACTLY // image height has fixed size
				&& (wMode == MeasureSpec.AT_MOST || wMode == 0)) {
			// Height fixed, width free: the width follows the 1:1.4 ratio and the badge takes 26%
			// of it, e.g. height 700 gives width 500 and badge 130.
			int h = MeasureSpec.getSize(heightMeasureSpec);
			setMeasuredDimension((int) (h / 1.4f), h);
			setBadgeWidth((int) (h / 1.4f * 0.26));
		} else if (wMode == MeasureSpec.EXACTLY // image width has fixed size
				&& (hMode == MeasureSpec.AT_MOST || hMode == 0)) {
			// Width fixed, height free: e.g. width 400 gives height 560 and badge 104.
			int w = MeasureSpec.getSize(widthMeasureSpec);
			setMeasuredDimension(w, (int) (w * 1.4f));
			setBadgeWidth((int) (w * 0.26));

		} else {
			// Any other combination, such as both sides fixed, uses ImageView's own measuring and
			// leaves badgeWidth unchanged.
			super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		}
	}
	
	@Override
	protected void onDraw(Canvas canvas) {
		// Drawn after the cover so the badge sits on top of it.
		super.onDraw(canvas);
		if (drawBadgeOnCanvas) {
			scale = badgeWidth / 155.0f;
			canvas.translate(badgeOffset * scale, badgeOffset * scale);
			onDrawBadge(canvas);
		}
	}

	/**
	 * Paints the upper panel, then moves the canvas down by the panel height plus a 10-unit gap,
	 * so the premiere strip lands below it, or at the top when there is no upper panel; the canvas
	 * translation is not undone afterwards.
	 */
	public void onDrawBadge(Canvas canvas) {
		// Needs a prior badge setter, which creates mRateBadge together with the icon; a missing
		// or recycled icon skips the panel.
		if (showBadge && icon != null && !icon.isRecycled()) {
			int rateHeight = (int) (75f * scale);

			mRateBadge.setBounds(0, 0, badgeWidth, rateHeight);
			// The helpers centre their content against this intrinsic size.
			mRateBadge.setIntrinsicHeight(rateHeight);
			mRateBadge.setIntrinsicWidth(badgeWidth);

			mRateBadge.draw(canvas);

			// Icons are drawn at 1.5 times the reference scale.
			float iSizeFactor = scale * 1.5f;
			canvas.translate(0, 0);
			Bitmap scaledBitmap = Bitmap.createScaledBitmap(icon, (int) (icon.getWidth() * iSizeFactor), (int) (icon.getHeight() * iSizeFactor), true);
			if (BadgeType.RATE == badgeType) {
				drawRateBadge(canvas, scale, scaledBitmap);
			} else if (BadgeType.TASTE == badgeType) {
				drawTasteBadge(canvas, scale, scaledBitmap);
			} else if (BadgeType.DONT_WANT == badgeType) {
				drawDontWantBadge(canvas, scale, scaledBitmap);
			}
			canvas.translate(0, rateHeight + 10.0f * scale);
		} 
		
		if (showPremiereBadge && premiereText != null) {
			int right = badgeWidth;
			int bottom = (int) (40f * scale);
			mPremiereBadge.setBounds(0, 0, right, bottom);
			mPremiereBadge.draw(canvas);
			
			premiereTextPaint.setTextSize(premiereTextSize * scale);
			Rect size = new Rect();
			premiereTextPaint.getTextBounds(premiereText, 0, premiereText.length(), size);
			// Centres the text in the strip: for a 130-pixel badge with text 80 wide and 16 high,
			// the strip is 33 high, x is 25 and the baseline is 33 - 8 = 25.
			canvas.drawText(premiereText, (right - size.width()) / 2, bottom - ((bottom - size.height()) / 2), premiereTextPaint);
		}
	}

	/**
	 * Centres the icon, an 8-unit gap and the percentage text as one group across the panel, with
	 * the baseline half the text height below the middle.
	 */
	private void drawTasteBadge(Canvas canvas, float cWidthFactor, Bitmap scaledBitmap) {
		int xSpacing = (int) (8.0f * cWidthFactor);
		badgeTextPaint.setTextAlign(Paint.Align.LEFT);
		badgeTextPaint.setTextSize(tasteBadgeTextSize * cWidthFactor);
		Rect size = new Rect();
		badgeTextPaint.getTextBounds(badgeText, 0, badgeText.length(), size);
		int sTotalWidth = scaledBitmap.getWidth() + xSpacing + size.width();
		int xOffset = (mRateBadge.getIntrinsicWidth() - sTotalWidth) / 2;
		int yOffset = mRateBadge.getIntrinsicHeight() / 2 - scaledBitmap.getHeight() / 2;
		canvas.drawBitmap(scaledBitmap, xOffset, yOffset, null);
		canvas.drawText(badgeText, xOffset + scaledBitmap.getWidth() + xSpacing, mRateBadge.getIntrinsicHeight() / 2 + size.height()/2, badgeTextPaint);
	}

	/**
	 * Without text the star icon is centred alone; otherwise the rate text ends 4 units left of
	 * centre and the icon starts 4 units right of it.
	 */
	private void drawRateBadge(Canvas canvas, float cWidthFactor, Bitmap scaledBitmap) {
		if (TextUtils.isEmpty(badgeText)) {
			int yOffset = mRateBadge.getIntrinsicHeight() / 2 - scaledBitmap.getHeight() / 2;
			int xOffset = mRateBadge.getIntrinsicWidth() / 2 - scaledBitmap.getWidth() / 2;
			canvas.drawBitmap(scaledBitmap, xOffset, yOffset, null);
		} else {
			int yOffset = mRateBadge.getIntrinsicHeight() / 2 - scaledBitmap.getHeight() / 2;
			int xOffset = mRateBadge.getIntrinsicWidth() / 2;
			int xSpacing = (int) (4.0f * cWidthFactor);
			canvas.drawBitmap(scaledBitmap, xOffset + xSpacing, yOffset, null);
			badgeTextPaint.setTextAlign(Paint.Align.RIGHT);
			badgeTextPaint.setTextSize(rateBadgeTextSize * cWidthFactor);
			Rect size = new Rect();
			// The baseline uses the height of "1" instead of the actual text, so every rating
			// shares one vertical position whatever its characters.
			badgeTextPaint.getTextBounds("1", 0, 1, size);
			canvas.drawText(badgeText, xOffset - xSpacing, mRateBadge.getIntrinsicHeight() / 2 + size.height()/2, badgeTextPaint);
		}
	}
	
	/**
	 * The icon is centred alone; no text is drawn.
	 */
	private void drawDontWantBadge(Canvas canvas, float cWidthFactor, Bitmap scaledBitmap) {
		int yOffset = mRateBadge.getIntrinsicHeight() / 2 - scaledBitmap.getHeight() / 2;
		int xOffset = mRateBadge.getIntrinsicWidth() / 2 - scaledBitmap.getWidth() / 2;
		canvas.drawBitmap(scaledBitmap, xOffset, yOffset, null);
	}

	/**
	 * Zero or negative rates give empty text, which drawRateBadge shows as the icon alone.
	 */
	public void setRate(int rate) {
		showBadge = true;
		createBadge(R.drawable.fw_icon_star_badge);
		badgeText = rate > 0 ? String.valueOf(rate) : "";
		badgeType = BadgeType.RATE;
	}
	
	/**
	 * Same as the int form but with the float's decimal text, e.g. 7.5 shows "7.5" and 8 shows
	 * "8.0".
	 */
	public void setRate(float rate) {
		showBadge = true;
		createBadge(R.drawable.fw_icon_star_badge);
		badgeText = rate > 0 ? String.valueOf(rate) : "";
		badgeType = BadgeType.RATE;
	}

	public void setTaste(int taste) {
		showBadge = true;
		createBadge(R.drawable.fw_icon_taste_badge);
		// A zero or negative taste shows "??"; 85 shows "85%".
		badgeText = taste > 0 ? (taste + "%") : "??";
		badgeType = BadgeType.TASTE;
	}
	
	public void setDontWantToSee() {
		showBadge = true;
		badgeType = BadgeType.DONT_WANT;
		createBadge(R.drawable.fw_icon_dontwanttosee_badge);
	}

	/**
	 * Each call replaces the panel background and decodes a new icon from resources.
	 */
	private void createBadge(int badgeIconResourceId) {
		mRateBadge = new PaintDrawable(badgeColor);
		mRateBadge.setCornerRadius(cornerRadius);
		icon = BitmapFactory.decodeResource(getResources(), badgeIconResourceId);
	}
	
	/**
	 * The strip text comes from a string resource and is drawn only while showPremiereBadge is
	 * set.
	 */
	public void setPremiere() {
		showPremiereBadge = true;
		mPremiereBadge = new PaintDrawable(badgeColor);
		mPremiereBadge.setCornerRadius(cornerRadius);
		premiereText = getResources().getString(R.string.coverflow_badge_premiere);
	}

	/**
	 * An already rendered badge bitmap keeps showing the old badges until the drawing cache is
	 * destroyed.
	 */
	public void clearBadge() {
		showBadge = false;
		showPremiereBadge = false;
	}

	public boolean isUpdated() {
		return updated;
	}

	public void setUpdated(boolean updated) {
		this.updated = updated;
	}

	public void setBadgeWidth(int badgeWidth) {
		// Any existing badge bitmap is discarded even at an unchanged width, and a width change
		// discards the view cache as well.
		if (this.badgeWidth != badgeWidth || mBadgeCache != null) {
			destroyDrawingCache();
		}
		this.badgeWidth = badgeWidth;
	}

	/**
	 * When set, onDraw paints the badge directly on the view instead of relying on the separate
	 * badge bitmap.
	 */
	public void setDrawBadgeOnCanvas(boolean drawBadgeOnCanvas) {
		this.drawBadgeOnCanvas = drawBadgeOnCanvas;
	}
	
}
