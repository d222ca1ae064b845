/*
 * One test of TvSeanceLeadItem.isFuture for an after-midnight broadcast. Its hour, 130, falls
 * before the channel's day start of 6. With every other field the same, a timestamp an hour in the
 * past reads as past and one an hour ahead reads as future.
 */
package com.sytanor.android.tv.view;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.widget.FrameLayout;

import com.sytanor.android.data.db.FilmNearestBroadcast;
import com.sytanor.android.data.db.TvChannel;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class TvSeanceLeadItemTest {

	@Test
	public void anAfterMidnightBroadcastIsPastOnceItsShiftedStartHasGone() {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		// The item is inflated into a FrameLayout parent, and its seance field is assigned
		// directly before each check.
		TvSeanceLeadItem item = TvSeanceLeadItem.inflateInstance(new FrameLayout(activity));
		item.seance = broadcast(System.currentTimeMillis() - 3600000);
		assertFalse(item.isFuture());
		item.seance = broadcast(System.currentTimeMillis() + 3600000);
		assertTrue(item.isFuture());
	}

	/** A 1:30 broadcast of a channel whose day starts at 6, its timestamp already on the next day. */
	private static FilmNearestBroadcast broadcast(long timestamp) {
		FilmNearestBroadcast broadcast = new FilmNearestBroadcast();
		broadcast.tvChannel = new TvChannel();
		// The channel's day starts at 6:00, so 1:30 comes after midnight within the channel's day.
		broadcast.tvChannel.dayStartHour = 6;
		broadcast.hour = 130;
		broadcast.timestamp = timestamp;
		return broadcast;
	}
}
