package com.sytanor.android.tv;

import com.sytanor.android.common.SytanorCommonMenuActivity;

/**
 * Adds no behaviour of its own. All of it comes from SytanorCommonMenuActivity.
 */
public class TvBroadcastedNotificationsActivity extends SytanorCommonMenuActivity {
}
