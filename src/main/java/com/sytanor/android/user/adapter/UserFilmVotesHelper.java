/*
 * Lookups by film id that vote rows use to find their film, wall entry and vote.
 */
package com.sytanor.android.user.adapter;

import com.sytanor.android.data.db.Film;
import com.sytanor.android.data.db.UserFilmVote;
import com.sytanor.android.data.db.UserFriendFilmVote;

public interface UserFilmVotesHelper {
	UserFriendFilmVote getWallEntryByFilmId(Long id);
	Film getFilm(long filmId);
	UserFilmVote getUserFilmVote(long filmId);
}
