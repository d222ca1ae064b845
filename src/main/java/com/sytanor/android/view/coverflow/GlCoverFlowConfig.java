/*
 * Reads display settings: picks a cover size from the system screen size class and orientation,
 * and reports the orientation and whether the coverflow preference is on.
 */
package com.sytanor.android.view.coverflow;

import android.content.res.Configuration;
import android.content.res.Resources;
import android.preference.PreferenceManager;

import com.sytanor.android.Sytanor;

public class GlCoverFlowConfig {

    public static final String PREF_USE_COVERFLOW = "display.use.coverflow";

    /**
     * Limit wysokości powierzchni, na których rysowany będzie coverflow. Wyższe formaty są zakazane.
     */
    public static final int MAX_COVERS_HEIGHT = 1400;

    /**
     * Określa wielkość okładek
     */
    public enum CoverSize {
        SMALL,
        NORMAL,
        LARGE
    };

    /**
     * A size class below normal, including undefined, gives SMALL. Large or bigger gives LARGE
     * only in portrait, so a large screen in landscape stays NORMAL, as do normal screens.
     */
    public static CoverSize resolveCoverSize(GlCoverFlowView glCoverFlowView) {
        CoverSize coverSize = CoverSize.NORMAL;

        boolean portrait = isPortrait();
        int screenLayout = Resources.getSystem().getConfiguration().screenLayout;
        int layoutSize = screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK;

        // rozmiar obrazków: small - normal - large
        if (layoutSize < Configuration.SCREENLAYOUT_SIZE_NORMAL) {
            coverSize = CoverSize.SMALL;
        } else if (portrait && layoutSize >= Configuration.SCREENLAYOUT_SIZE_LARGE) {
            coverSize = CoverSize.LARGE;
        }

        return coverSize;
    }

    public static boolean isPortrait() {
        return Resources.getSystem().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT;
    }

    public static boolean isUseCoverflow() {
        // False when the preference has never been stored.
        return PreferenceManager.getDefaultSharedPreferences(Sytanor.getApp()).getBoolean(PREF_USE_COVERFLOW, false);
    }

}
