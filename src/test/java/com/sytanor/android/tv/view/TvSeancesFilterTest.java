/*
 * One test of TvSeancesFilter: two buttons are clicked in turn, and each click must call the
 * listener once with that button's constraint. Selection must move to the last clicked button,
 * leaving All and Serial unselected.
 */
package com.sytanor.android.tv.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.widget.FrameLayout;

import com.sytanor.android.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class TvSeancesFilterTest {

	@Test
	public void aClickedButtonAloneStaysSelectedAndGivesItsConstraint() {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		TvSeancesFilter filter = TvSeancesFilter.inflateInstance(new FrameLayout(activity));
		// Each listener call appends its constraint and a '|', so both the order and the number of
		// calls show in the result.
		final StringBuilder heard = new StringBuilder();
		filter.setOnChangeListener(new TvSeancesFilter.OnChangeListener() {
			@Override
			public void onChange(CharSequence newFilter) {
				heard.append(newFilter).append('|');
			}
		});
		assertEquals("", filter.getFilterConstraint().toString());

		filter.findViewById(R.id.filterSerial).performClick();
		filter.findViewById(R.id.filterSport).performClick();

		// Exactly two calls, so neither inflating the filter nor setting the listener triggered
		// onChange.
		assertEquals("S|C|", heard.toString());
		assertTrue(filter.findViewById(R.id.filterSport).isSelected());
		assertFalse(filter.findViewById(R.id.filterAll).isSelected());
		assertFalse(filter.findViewById(R.id.filterSerial).isSelected());
	}
}
