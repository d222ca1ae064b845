package com.sytanor.android.cinema.list;

import com.sytanor.android.data.db.Cinema;

/**
 * Cinema row of the cinema list, marked when the cinema is one of the user's favourites.
 */
public class CinemaItem extends CinemaListItem {

	public final Cinema cinema;
	public final boolean favorite;

	public CinemaItem(Cinema cinema, boolean favorite) {
		this.cinema = cinema;
		this.favorite = favorite;
	}

	public Cinema getCinema() {
		return cinema;
	}

	public boolean isFavorite() {
		return favorite;
	}

	@Override
	public String getName() {
		return cinema.name;
	}

}
