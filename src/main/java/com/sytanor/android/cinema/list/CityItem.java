package com.sytanor.android.cinema.list;

import com.sytanor.android.data.db.City;

/**
 * City row of the cinema list: picks the whole city instead of one cinema.
 */
public class CityItem extends CinemaListItem {

	public final City city;

	public CityItem(City city) {
		this.city = city;
	}

	public City getCity() {
		return city;
	}

	@Override
	public String getName() {
		return city.name;
	}

}
