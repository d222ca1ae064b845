/*
 * Decides whether a video ad may be shown now and, if so, fetches it. The ad URL comes from the
 * session's ad map under VIDEO_AD. The repeat interval comes from the Configuration row keyed
 * CONFIGURATION_VIDEO_AD_INTERVAL and is checked against the session's last timestamp for that ad.
 * After a successful fetch, the onload report URL is called and the timestamp is reset, so the
 * interval starts again.
 */
package com.sytanor.android.ads;

import com.sytanor.android.Sytanor;
import com.sytanor.android.common.logging.Log;
import com.sytanor.android.data.FwOrmLiteHelper;
import com.sytanor.android.data.db.Configuration;
import com.sytanor.android.data.flat.UserSession;

import java.sql.SQLException;
import java.util.List;
import java.util.Map;

public class AdService {

    /**
     * Key of the video ad URL in the session's ad map, and also the key under which its display
     * timestamp is stored.
     */
    public static final String VIDEO_AD = "androidVideo.pl_PL";
    // configuration key of the interval after which the intro ad banner should repeat
    public static final String CONFIGURATION_INTRO_AD_INTERVAL = "advert.interval.home";
    // configuration key of the interval after which the video ad should repeat
    public static final String CONFIGURATION_VIDEO_AD_INTERVAL = "advert.interval.video";
    public static Commercial getVideoCommercial() {
        Map<String, String> ads = UserSession.getInstance().getAds();

        // This is evaluated before the map check, so the database lookup runs even when there is
        // no ad URL.
        boolean canDisplayCommercialVideo = canDisplayCommercialVideo();

        if (ads != null && ads.get(VIDEO_AD) != null && canDisplayCommercialVideo) {
            String url = ads.get(VIDEO_AD);

            try {
                Commercial commercialData = AdServerInvoker.getCommercialData(url);
                if (commercialData != null && commercialData.hasOnLoadReportUrl()) {
                    // If this report call fails, it throws GetAdException as well, so the ad is
                    // dropped and no timestamp is set.
                    AdServerInvoker.invokeOnLoadUrl(commercialData.getOnloadReportUrl());
                }
                // Runs even when commercialData is null because the body was empty, so an empty
                // reply still starts a new interval.
                UserSession.getInstance().setAdTimestamp(VIDEO_AD);
                return commercialData;
            } catch (GetAdException e) {
                // Fetch errors are logged and swallowed, and the caller gets null, just as when no
                // ad is due.
                Log.e("GetAdsFromServer", e.getMessage(), e);
            }
        }

        return null;
    }

    /**
     * Returns true when no interval is configured, so the ad may show every time, and false on a
     * SQLException; a non-numeric value makes Integer.valueOf throw NumberFormatException, which
     * this method does not catch.
     */
    public static boolean canDisplayCommercialVideo() {
        boolean result = false;
        try {
            FwOrmLiteHelper helper = Sytanor.getOrmLiteHelper();
            List<Configuration> configurations = helper.getDao(Configuration.class).queryForEq("confKey", CONFIGURATION_VIDEO_AD_INTERVAL);
            if (configurations != null && !configurations.isEmpty()) {
                // If the key appears more than once, only the first matching row is used.
                Configuration adVideoInterval = configurations.iterator().next();
                int intervalValue = Integer.valueOf(adVideoInterval.value);
                result = UserSession.getInstance().isAdRetryTimeElapsed(VIDEO_AD, intervalValue);
            } else {
                result = true;
            }
        } catch (SQLException e) {
            Log.e("canDisplayCommercialVideo", e.getMessage(), e);
        }

        return result;
    }
}
