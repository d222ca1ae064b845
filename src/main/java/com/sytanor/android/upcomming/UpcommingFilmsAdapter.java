/*
 * Feeds the upcoming-films list from a map of premiere dates to films, where MapAdapter supplies
 * header rows for dates and item rows for films. Header rows reuse a passed TextView, while each
 * film row is built anew and filled from the film plus its optional want-to-see entry. The
 * want-to-see map is shared by reference with the activity and cleared to null on logout.
 */
package com.sytanor.android.upcomming;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.sytanor.android.common.adapter.MapAdapter;
import com.sytanor.android.data.SimpleDate;
import com.sytanor.android.data.db.UpcommingFilm;
import com.sytanor.android.data.db.UserFilmWantToSee;
import com.sytanor.android.util.ViewUtils;

import java.util.Map;

public class UpcommingFilmsAdapter extends MapAdapter<SimpleDate, UpcommingFilm> {

	private Map<Long, UserFilmWantToSee> userWantToSee = null;

	@Override
	protected View getHeaderView(int position, View convertView, ViewGroup parent) {
		View convertView1;
		if (convertView == null) {
			convertView1 = ViewUtils.createBaseSubHead(parent);
		} else {
			// Reused header views are cast to TextView, so convertView here must come from a
			// header row.
			convertView1 = (TextView) convertView;
		}
		SimpleDate date = (SimpleDate) getItem(position);
		((TextView) convertView1).setText(date.toFormatedString());
		return convertView1;
	}

	@Override
	protected View getListItemView(int position, View convertView, ViewGroup parent) {
		// A new row is built on every call and convertView is ignored.
		UpcommingFilmItemView itemView = new UpcommingFilmItemView(parent.getContext());
		UpcommingFilm film = (UpcommingFilm) getItem(position);
		itemView.setUpcommingFilm(film);
		// Films without an entry skip setUserWantToSee, so the fresh row keeps its inflated label.
		if (userWantToSee != null && userWantToSee.containsKey(film.filmId)) {
			itemView.setUserWantToSee(userWantToSee.get(film.filmId));
		}
		return itemView;
	}

	public void setWantToSeeData(Map<Long, UserFilmWantToSee> userWantToSee) {
		this.userWantToSee = userWantToSee;
	}

	public void clearWantToSeeData() {
		// With the map null, rows rebuilt by notifyDataSetChanged get no want-to-see entry.
		userWantToSee = null;
		notifyDataSetChanged();
	}
}
