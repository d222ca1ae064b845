/*
 * Opens VideoPlayerActivity for one video, adding a higher-quality URL when the device supports HD
 * or 480p. The overload without a commercial forwards a null commercial.
 */
package com.sytanor.android.trailers;

import android.app.Activity;
import android.content.Intent;

import com.sytanor.android.Sytanor;
import com.sytanor.android.ads.Commercial;

public class VideoUtils {
    public static void playVideoIternally(Activity parentActivity, String videoUrl, String video480pUrl, String videoHDUrl, String videoTitle, Integer ageRestriction) {
        playVideoIternally(parentActivity, videoUrl, video480pUrl, videoHDUrl, videoTitle, (Commercial) null, ageRestriction);
    }

    public static void playVideoIternally(Activity parentActivity, String videoUrl, String video480pUrl, String videoHDUrl, String videoTitle, Commercial commercial, Integer ageRestriction) {
        String url = videoUrl;
        String urlHQ = null;

        Boolean qualitySwitch = null;
        boolean wifi = Sytanor.isWIFI();
        // HD is tried before 480p. Each is used only if the device supports it and the URL is
        // non-empty; otherwise urlHQ stays null.
        if (Sytanor.canDisplayHD() && videoHDUrl != null && videoHDUrl.length() > 0) {
            urlHQ = videoHDUrl;
        } else if (Sytanor.canDisplay480p() && video480pUrl != null && video480pUrl.length() > 0) {
            urlHQ = video480pUrl;
        }

        // qualitySwitch is set only when a distinct higher-quality URL exists, and it follows
        // Wi-Fi state (true on Wi-Fi). Otherwise the extra is left out.
        if (urlHQ != null && !urlHQ.equals(url)) {
            qualitySwitch = wifi;
        }

        Intent intent = new Intent(parentActivity, VideoPlayerActivity.class);
        intent.putExtra("videoUrl", url);
        intent.putExtra("videoHQUrl", urlHQ);
        intent.putExtra("videoTitle", videoTitle);
        intent.putExtra("commercial", commercial);
        intent.putExtra("canHD", Sytanor.canDisplayHD());
        intent.putExtra("ageRestriction", ageRestriction);
        if (qualitySwitch != null) {
            intent.putExtra("qualitySwitch", qualitySwitch);
        }

        parentActivity.startActivity(intent);
    }
}
