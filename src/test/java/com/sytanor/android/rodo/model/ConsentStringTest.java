/*
 * Builds consent strings with ConsentString and reads their bits back to check the header fields
 * and the purpose and vendor bit fields. encode fixes every argument except the purposes, the
 * largest vendor id and the vendors.
 */
package com.sytanor.android.rodo.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;


import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;

@RunWith(RobolectricTestRunner.class)
public class ConsentStringTest {

	private static final Date CREATED = new Date(1526040000000L), UPDATED = new Date(1526040012345L);

	/** Reads the IAB v1.1 fields back, MSB first, from the web-safe base64 string. */
	private static class BitReader {
		private final byte[] bytes;
		private int pos;

		BitReader(String consent) {
			assertTrue(consent, consent.matches("[A-Za-z0-9_-]+"));
			bytes = java.util.Base64.getUrlDecoder().decode(consent);
		}

		/**
		 * Each bit comes from byte pos / 8 at shift 7 - pos % 8, so bit 0 is the top bit of the
		 * first byte. pos carries over between calls, so fields must be read in order.
		 */
		long read(int width) {
			long value = 0;
			for (int i = 0; i < width; i++, pos++) {
				value = (value << 1) | ((bytes[pos / 8] >> (7 - pos % 8)) & 1);
			}
			return value;
		}

		String readBits(int width) {
			StringBuilder s = new StringBuilder();
			for (int i = 0; i < width; i++) {
				s.append(read(1));
			}
			return s.toString();
		}
	}

	private static BitReader encode(Integer[] purposes, int maxVendorId, Integer[] vendors) {
		return new BitReader(new ConsentString(VersionConfig.getLatest(), CREATED, UPDATED, 7, 3, 2,
				new Language("pl"), 42, maxVendorId,
				new ArrayList<Integer>(Arrays.asList(purposes)),
				new ArrayList<Integer>(Arrays.asList(vendors))).getConsentString());
	}

	@Test
	public void headerFieldsAreWrittenInSpecOrderAndWidths() {
		BitReader r = encode(new Integer[0], 0, new Integer[0]);
		assertEquals(1, r.read(6));
		// The 36-bit times are counted in tenths of a second: 1526040000000 ms / 100 =
		// 15260400000, and 1526040012345 ms / 100 = 15260400123 with the remainder dropped.
		assertEquals(15260400000L, r.read(36));
		assertEquals(15260400123L, r.read(36));
		assertEquals(7, r.read(12));
		assertEquals(3, r.read(12));
		assertEquals(2, r.read(6));
		// Each letter is a 6-bit offset from 'a', so p is 15 and l is 11.
		assertEquals("pl", "" + (char) ('a' + r.read(6)) + (char) ('a' + r.read(6)));
		assertEquals(42, r.read(12));
	}

	@Test
	public void purposeAndVendorIdsAreOneBasedBitsAndOthersAreLeftOut() {
		BitReader r = encode(new Integer[] {0, 1, 2, 4, 24, 25}, 10, new Integer[] {0, 1, 3, 10, 11});
		r.read(6 + 36 + 36 + 12 + 12 + 6 + 12 + 12);
		// Ids 1, 2, 4 and 24 set those bits, counted from 1; ids 0 and 25 fall outside the 24
		// purposes and are dropped.
		assertEquals("110100000000000000000001", r.readBits(24));
		assertEquals(10, r.read(16));
		assertEquals(0, r.read(1));
		// Vendors 1, 3 and 10 set their bits up to the largest id, 10; vendors 0 and 11 fall
		// outside that range and are dropped.
		assertEquals("1010000001", r.readBits(10));
		assertEquals("0", r.readBits(1)); // padding to 184 bits = 23 bytes
		assertEquals(23, r.bytes.length);
	}
}
