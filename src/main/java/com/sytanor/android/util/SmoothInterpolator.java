/*
 * Eases out: (x-1)^5+1 maps 0 to 0, 1 to 1, and 0.5 to 0.96875.
 */
package com.sytanor.android.util;

import android.view.animation.Interpolator;

public class SmoothInterpolator implements Interpolator {

    @Override
    public float getInterpolation(float input) {
        return (float)(Math.pow(input - 1, 5) + 1);
    }
}
