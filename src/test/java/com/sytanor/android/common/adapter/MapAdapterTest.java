/*
 * Checks the section index that MapAdapter.SectionedImpl derives from a map of keys to item lists.
 * The subclass returns null views because only positions are read.
 */
package com.sytanor.android.common.adapter;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import android.view.View;
import android.view.ViewGroup;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class MapAdapterTest {

	static class Adapter extends MapAdapter.SectionedImpl<String, Integer> {
		@Override
		protected View getHeaderView(int position, View convertView, ViewGroup parent) {
			return null;
		}

		@Override
		protected View getListItemView(int position, View convertView, ViewGroup parent) {
			return null;
		}
	}

	/**
	 * Not in key order, so the map's own order is what shows: B, 1, 2, A, C, 3.
	 */
	static Map<String, List<Integer>> data() {
		Map<String, List<Integer>> map = new LinkedHashMap<String, List<Integer>>();
		map.put("B", Arrays.asList(1, 2));
		map.put("A", Collections.<Integer>emptyList());
		map.put("C", Arrays.asList(3));
		return map;
	}

	@Test
	public void sectionsAreTheKeysAndMapToTheirHeaderRows() {
		Adapter adapter = new Adapter();
		adapter.swapData(data());

		// Each key gets a header row followed by its items: B's header is row 0 with items at 1
		// and 2, A's header is row 3 with no items, and C's header is row 4 with its item at 5.
		assertArrayEquals(new Object[] { "B", "A", "C" }, adapter.getSections());
		assertEquals(0, adapter.getPositionForSection(0));
		assertEquals(3, adapter.getPositionForSection(1));
		assertEquals(4, adapter.getPositionForSection(2));

		int[] sections = new int[adapter.getCount()];
		for (int p = 0; p < sections.length; p++) {
			sections[p] = adapter.getSectionForPosition(p);
		}
		// A header row belongs to its own section, and the empty section A still has its header
		// row.
		assertArrayEquals(new int[] { 0, 0, 0, 1, 2, 2 }, sections);
	}
}
