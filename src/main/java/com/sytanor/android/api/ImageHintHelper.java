package com.sytanor.android.api;

import android.content.res.Resources;
import android.util.DisplayMetrics;

import com.sytanor.android.data.ImageHolder;

/**
 * Builds ImageHints for an ImageHolder. The two-variant factories are named after the densities
 * the two size variants are drawn for (e.g. TvXhigh: the first size for tvdpi, the second for
 * xhdpi). Like Android's own drawable choice, the smaller variant is taken only when the screen is
 * not denser than it was drawn for; otherwise the bigger one is taken and scaled down. Each hint
 * carries its variant's density, so the bitmap ends up the same size on screen either way.
 */
public final class ImageHintHelper {

    private ImageHintHelper() {
    }

    public static ImageHint getImageHintLowXHigh(ImageHolder holder, int lowSize, int xhighSize) {
        return getImageHint(holder, DisplayMetrics.DENSITY_LOW, lowSize, DisplayMetrics.DENSITY_XHIGH, xhighSize);
    }

    public static ImageHint getImageHintMediumXhigh(ImageHolder holder, int mediumSize, int xhighSize) {
        return getImageHint(holder, DisplayMetrics.DENSITY_MEDIUM, mediumSize, DisplayMetrics.DENSITY_XHIGH, xhighSize);
    }

    public static ImageHint getImageHintTvXhigh(ImageHolder holder, int tvSize, int xhighSize) {
        return getImageHint(holder, DisplayMetrics.DENSITY_TV, tvSize, DisplayMetrics.DENSITY_XHIGH, xhighSize);
    }

    /**
     * The holder's path as it is, drawn for xhdpi.
     */
    public static ImageHint getImageHintXHigh(ImageHolder holder) {
        return new ImageHint(holder.getUrlPrefix(), holder.getImagePath(), true, DisplayMetrics.DENSITY_XHIGH);
    }

    /**
     * The holder's path as it is, drawn for xxhdpi.
     */
    public static ImageHint getImageHintXXHigh(ImageHolder holder) {
        return new ImageHint(holder.getUrlPrefix(), holder.getImagePath(), true, DisplayMetrics.DENSITY_XXHIGH);
    }

    /**
     * Chooses by screen width in pixels instead of density: narrowSize when the screen is at most
     * width pixels wide, otherwise wideSize. Not scaled, since the view fits the image to the
     * screen width itself (NewsView).
     */
    public static ImageHint getImageHintWidth(ImageHolder holder, int width, int narrowSize, int wideSize) {
        int size = getDisplayMetrics().widthPixels <= width ? narrowSize : wideSize;
        return new ImageHint(holder.getUrlPrefix(), holder.getImagePath(size), false);
    }

    private static ImageHint getImageHint(ImageHolder holder, int lowDensity, int lowSize, int highDensity, int highSize) {
        if (getDisplayMetrics().densityDpi <= lowDensity) {
            return new ImageHint(holder.getUrlPrefix(), holder.getImagePath(lowSize), true, lowDensity);
        } else {
            return new ImageHint(holder.getUrlPrefix(), holder.getImagePath(highSize), true, highDensity);
        }
    }

    private static DisplayMetrics getDisplayMetrics() {
        return Resources.getSystem().getDisplayMetrics();
    }
}
