/*
 * Maps each tab name to a fragment: film, serial and videogame share UserVotesFilmFragment with
 * types 0, 1 and 2, and the person tab gets its own fragment. The activity finishes on logout.
 */
package com.sytanor.android.user;

import android.support.v4.app.Fragment;

public class UserVoteSummaryActivity extends UserVoteSummaryAbstractActivity {
	@Override
	protected void onUserLogout() {
		super.onUserLogout();
		finish();
	}

	@Override
	protected Fragment createFragment(String name) {
		Fragment f = null;
		if (TAB_FILM.equals(name)) {
			f = new UserVotesFilmFragment(0);
		} else if (TAB_SERIAL.equals(name)) {
			f = new UserVotesFilmFragment(1);
		} else if (TAB_VIDEOGAME.equals(name)) {
			f = new UserVotesFilmFragment(2);
		} else if (TAB_PERSON.equals(name)) {
			f = new UserVotesPersonFragment();
		} else {
			throw new IllegalArgumentException("Invalid tab name!");
		}
		return f;
	}

}
