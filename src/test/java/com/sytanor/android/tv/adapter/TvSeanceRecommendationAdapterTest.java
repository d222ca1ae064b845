/*
 * One test checks that the adapter selects a row's schedule button by matching the seance ids
 * given to swapData against each row's tvSeanceId. The database row id is not used for the match.
 * The two recommendations are built so that the second one's row id equals the first one's seance
 * id.
 */
package com.sytanor.android.tv.adapter;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.widget.FrameLayout;

import com.sytanor.android.R;
import com.sytanor.android.data.db.TvSeanceRecommendation;
import com.sytanor.android.tv.notifications.TvNotificationSaveHelper;

import java.util.Arrays;
import java.util.Collections;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class TvSeanceRecommendationAdapterTest {

	@Test
	public void theReminderMarkFollowsTheSeanceIdNotTheRowId() {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		TvSeanceRecommendation reminded = recommendation(1, 3010000000001L);
		// Row 0 has id 1 and seance 3010000000001, and row 1 has id 3010000000001 and seance
		// 3020000000002. With 3010000000001 reminded, only row 0 must be selected; matching by row
		// id would select row 1 instead.
		TvSeanceRecommendation other = recommendation(3010000000001L, 3020000000002L);
		TvSeanceRecommendationAdapter adapter = new TvSeanceRecommendationAdapter(new TvNotificationSaveHelper());
		adapter.swapData(Arrays.asList(reminded, other), null, Collections.singletonList(3010000000001L));
		FrameLayout parent = new FrameLayout(activity);

		assertTrue(adapter.getView(0, null, parent).findViewById(R.id.scheduleButton).isSelected());
		assertFalse(adapter.getView(1, null, parent).findViewById(R.id.scheduleButton).isSelected());
	}

	private static TvSeanceRecommendation recommendation(long rowId, long seanceId) {
		TvSeanceRecommendation seance = new TvSeanceRecommendation();
		seance.setId(rowId);
		seance.tvSeanceId = seanceId;
		seance.title = "Seans";
		// 2015 is 20:15 in the same hours-times-100 form as 130 for 1:30 in TvSeanceLeadItemTest.
		seance.hour = 2015;
		seance.timestamp = System.currentTimeMillis() + 3600000;
		return seance;
	}
}
