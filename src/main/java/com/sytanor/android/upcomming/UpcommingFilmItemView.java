/*
 * Shows one upcoming film as a list row: poster, title with year, up to two person names, and the
 * user's want-to-see label. Both constructors call init, which inflates the row layout into this
 * view and looks up the child views. setUpcommingFilm then fills the title, names and poster, and
 * setUserWantToSee separately shows or hides the want-to-see label. Posters go through the shared
 * ImageLoader instance, and any earlier load for the same ImageView is cancelled first.
 */
package com.sytanor.android.upcomming;

import android.content.Context;
import android.text.style.TextAppearanceSpan;
import android.util.AttributeSet;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.sytanor.android.R;
import com.sytanor.android.api.ImageHintHelper;
import com.sytanor.android.api.ImageLoader;
import com.sytanor.android.data.db.UpcommingFilm;
import com.sytanor.android.data.db.UserFilmWantToSee;
import com.sytanor.android.util.StringUtil;
import com.sytanor.android.util.ViewUtils;

public class UpcommingFilmItemView extends LinearLayout {

	private ImageView filmPoster;

	private TextView filmTitle;

	private TextView filmPerson;
	
	private UpcommingFilm upcommingFilm;
	
	private TextView wantToSee;
	
	TextAppearanceSpan yearSpan;

	public UpcommingFilmItemView(Context context) {
		super(context);
		init();
	}

	public UpcommingFilmItemView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	public UpcommingFilm getUpcommingFilm() {
		return upcommingFilm;
	}

	/**
	 * Keeps the film so click handlers can read it back through getUpcommingFilm.
	 */
	public void setUpcommingFilm(UpcommingFilm upcommingFilm) {
		this.upcommingFilm = upcommingFilm;
		ViewUtils.setFilmTitleAndYear(filmTitle, upcommingFilm.filmTitle, upcommingFilm.filmYear);

		// Visibility is reset first so a view hidden by an earlier film with no names shows again.
		// Names "A" and "B" give "A, B"; a single name is shown alone; no names hide the line.
		filmPerson.setVisibility(VISIBLE);
		if (StringUtil.hasText(upcommingFilm.personName1) && StringUtil.hasText(upcommingFilm.personName2)) {
			filmPerson.setText(upcommingFilm.personName1 + ", " + upcommingFilm.personName2);
		} else if (StringUtil.hasText(upcommingFilm.personName1)) {
			filmPerson.setText(upcommingFilm.personName1);
		} else if (StringUtil.hasText(upcommingFilm.personName2)) {
			filmPerson.setText(upcommingFilm.personName2);
		} else {
			filmPerson.setVisibility(GONE);
		}

		// Any load still pending for this ImageView is cancelled before a new load starts or the
		// image is cleared.
		ImageLoader.getInstance().cancelLoad(filmPoster);
		if (StringUtil.hasText(upcommingFilm.filmPoster)) {
			ImageLoader.getInstance().loadImage(ImageHintHelper.getImageHintTvXhigh(upcommingFilm, 4, 2), filmPoster);
		} else {
			filmPoster.setImageDrawable(null);
		}

	}

	protected void init() {
		// The layout is attached to this view, so the findViewById lookups below only work after
		// this inflate.
		inflate(getContext(), R.layout.upcomming_films_item, this);
		filmPoster = (ImageView) findViewById(R.id.filmPoster);
		filmTitle = (TextView) findViewById(R.id.filmTitle);
		filmPerson = (TextView) findViewById(R.id.filmPerson);
		wantToSee = (TextView) findViewById(R.id.wantToSee);
	}

	public void setUserWantToSee(UserFilmWantToSee userFilmWantToSee) {
		// A missing entry or level 0 both count as no interest: the text is emptied and the label
		// hidden.
		if(userFilmWantToSee == null || userFilmWantToSee.level == 0) {
			wantToSee.setText("");
			wantToSee.setVisibility(GONE);
		} else {
			wantToSee.setText(UserFilmWantToSee.getLevelDescription(getContext(), userFilmWantToSee.level));
			wantToSee.setVisibility(VISIBLE);
		}
		
	}

}
