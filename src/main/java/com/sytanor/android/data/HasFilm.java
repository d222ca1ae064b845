/*
 * Lets an entity expose a film id and hold its loaded Film object.
 */
package com.sytanor.android.data;

import com.sytanor.android.data.db.Film;

public interface HasFilm {
	long getFilmId();
	Film getFilm();
	void setFilm(Film film);
}
