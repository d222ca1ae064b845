/*
 * Binds a user's film votes to FilmFriendVoteItem rows. Each vote's film and wall entry are looked
 * up through a UserFilmVotesHelper, which must be set with setFilmResolver before the first row is
 * drawn.
 */
package com.sytanor.android.user.adapter;

import android.view.View;
import android.view.ViewGroup;

import com.sytanor.android.common.adapter.EntityListAdapter;
import com.sytanor.android.data.db.Film;
import com.sytanor.android.data.db.UserFilmVote;
import com.sytanor.android.data.db.UserFriendFilmVote;
import com.sytanor.android.user.view.FilmFriendVoteItem;

public class UserFilmVoteInnerAdapter extends EntityListAdapter<UserFilmVote> {
	/**
	 * Stays null until setFilmResolver is called; both lookups dereference it without a check.
	 */
	UserFilmVotesHelper filmResolver = null;
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// Reuses the recycled view when given, otherwise inflates a new one.
		FilmFriendVoteItem vView = convertView == null ? FilmFriendVoteItem.inflateInstance(parent) : (FilmFriendVoteItem) convertView;
		UserFilmVote vote = getItem(position);
		Film film = getFilm(vote.filmId);

		vView.setFilm(film);
		vView.setVote(vote);
		// When the film is not resolved the wall entry is cleared explicitly, so a recycled view
		// does not keep the previous row's entry.
		if (film != null) {
			vView.setWallEntry(getWallEntryByFilmId(film.getId()));
		} else {
			vView.setWallEntry(null);
		}

		return vView;
	}

	public void setFilmResolver(UserFilmVotesHelper filmResolver) {
		this.filmResolver = filmResolver;
	}

	private UserFriendFilmVote getWallEntryByFilmId(Long id) {
		return filmResolver.getWallEntryByFilmId(id);
	}

	private Film getFilm(long filmId) {
		return filmResolver.getFilm(filmId);
	}
}
