/*
 * Orders cinemas by squared distance in degrees from a fixed point, nearest first, and puts
 * cinemas without coordinates after all others.
 */
package com.sytanor.android.common;

import com.sytanor.android.data.db.Cinema;

import java.util.Comparator;

public class CinemaLocationComparator implements Comparator<Cinema> {

	final double latitude;
	final double longitude;

	/**
	 * Squared latitude and longitude differences, with no root; for point (52, 21) and cinema
	 * (52.1, 21.2): 0.01 + 0.04 = 0.05. Null means unplaceable.
	 */
	private Double getPseudoDistance(Cinema cinema) {
		return cinema != null && cinema.latitude != null && cinema.longitude != null ? Double.valueOf(Math
				.pow(cinema.latitude - latitude, 2) + Math.pow(cinema.longitude - longitude, 2)) : null;
	}

	public CinemaLocationComparator(double latitude, double longitude) {
		super();
		this.latitude = latitude;
		this.longitude = longitude;
	}

	@Override
	public int compare(Cinema object1, Cinema object2) {
		Double d1 = getPseudoDistance(object1);
		Double d2 = getPseudoDistance(object2);
		if (d1 == null || d2 == null) {
			// Both missing gives 0; only the first missing gives 1, placing it later.
			return d1 == null ? (d2 == null ? 0 : 1) : -1;
		}
		Double diff = d1 - d2;
		return diff > 0 ? 1 : diff < 0 ? -1 : 0;
	}

}
