package com.sytanor.android.api;

import android.text.TextUtils;
import android.util.DisplayMetrics;

/**
 * What ImageLoader needs to fetch and decode one image: the UrlPrefixes key (null or empty when
 * the path is already a full URL), the path, and whether to scale the bitmap from srcDensity to
 * the screen's density. Equal hints stand for the same image, so views can skip a reload.
 */
public class ImageHint {

    private final String urlType;
    private final String path;
    private final boolean scaleToScreenDPI;
    private final int srcDensity;

    /**
     * The image is taken as drawn for the baseline density (mdpi, 160).
     */
    public ImageHint(String urlType, String path, boolean scaleToScreenDPI) {
        this(urlType, path, scaleToScreenDPI, DisplayMetrics.DENSITY_DEFAULT);
    }

    public ImageHint(String urlType, String path, boolean scaleToScreenDPI, int srcDensity) {
        this.urlType = urlType;
        this.path = path;
        this.scaleToScreenDPI = scaleToScreenDPI;
        this.srcDensity = srcDensity;
    }

    public String getUrlType() {
        return urlType;
    }

    public String getPath() {
        return path;
    }

    public boolean isScaleToScreenDPI() {
        return scaleToScreenDPI;
    }

    public int getSrcDensity() {
        return srcDensity;
    }

    @Override
    public int hashCode() {
        int result = 1;
        result = 31 * result + (urlType == null ? 0 : urlType.hashCode());
        result = 31 * result + (path == null ? 0 : path.hashCode());
        result = 31 * result + (scaleToScreenDPI ? 1 : 0);
        result = 31 * result + srcDensity;
        return result;
    }

    @Override
    public boolean equals(Object o) {
        if (o == null || !(o instanceof ImageHint)) {
            return false;
        }
        ImageHint h = (ImageHint) o;
        return TextUtils.equals(h.urlType, this.urlType) && TextUtils.equals(h.path, this.path)
                && h.scaleToScreenDPI == this.scaleToScreenDPI && h.srcDensity == this.srcDensity;
    }
}
