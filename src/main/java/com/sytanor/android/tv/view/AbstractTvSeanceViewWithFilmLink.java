/*
 * Binds a TvSeanceInfo into a TV list row: the title with the film year, a background drawable
 * whose level shows how much of the broadcast has passed, and badges for the user's rate,
 * compatibility and want-to-see mark. setSeance drives everything. It fills the title, enables the
 * film link and sets the background, then updateSeanceBadge hides the badges and refills them from
 * a query run as a managed task of the current activity. A touch listener toggles the drawable's
 * pressed look, and a click opens the film page only when the seance has a filmId.
 */
package com.sytanor.android.tv.view;

import android.app.Activity;
import android.content.Context;
import android.util.AttributeSet;
import android.util.Pair;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.sytanor.android.Sytanor;
import com.sytanor.android.R;
import com.sytanor.android.api.activity.ApiClientActivity;
import com.sytanor.android.cinema.UserCompatibilityPercentLoader;
import com.sytanor.android.data.FwOrmLiteHelper;
import com.sytanor.android.data.async.FwOrmliteTask;
import com.sytanor.android.data.db.TvSeanceInfo;
import com.sytanor.android.data.db.UserFilmVote;
import com.sytanor.android.data.db.UserFilmWantToSee;
import com.sytanor.android.util.ActivityUtil;
import com.sytanor.android.util.UserDataUtil;
import com.sytanor.android.util.ViewUtils;

import java.sql.SQLException;

/**
 * Common code for some list items in TV section. Shows TV seance information
 * with a link to the film page.
 */

public abstract class AbstractTvSeanceViewWithFilmLink<T extends TvSeanceInfo> extends AbstractTvSeanceView<T> {

	protected TextView vSeanceTitle;
	protected TextView vTaste;
	protected TextView vRate;
	protected TextView vRecommendationLevel;
	protected View vWantToSee;

	//helpers
	protected UserCompatibilityPercentLoader comLoader = UserCompatibilityPercentLoader.getInstance();


	public AbstractTvSeanceViewWithFilmLink(Context context, AttributeSet attrs) {
		super(context, attrs);
		setWillNotDraw(false);
	}


	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();
		// must set up something or else onDraw won't be called
		setWillNotDraw(false);

		vSeanceTitle = (TextView) findViewById(R.id.seanceTitle);
		vTaste = (TextView) findViewById(R.id.taste);
		vRate = (TextView) findViewById(R.id.seanceRate);
		vWantToSee = (TextView) findViewById(R.id.wanttosee);

		setProgressBackground();
	}

	private void setProgressBackground() {

		// The drawable receives two colors, an arrow icon and a pressed-state drawable.
		// updateBackground later sets its pressed flag, icon visibility and level.
		TvSeanceBackgroundDrawable background = new TvSeanceBackgroundDrawable(
				getResources().getColor(R.color.day_select_bar_bg),
				getResources().getColor(R.color.list_bg),
				getResources().getDrawable(R.drawable.fw_icon_arrow),
				getResources().getDrawable(R.drawable.fw_base_list_item_bg_pressed));

		setBackgroundDrawable(background);

		setOnTouchListener(new View.OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// pressed state is shown only for seances linked to a film
				if (seance != null && seance.filmId != null) {
					if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
						updateBackground(true);
					}
					else if (event.getActionMasked() == MotionEvent.ACTION_UP || event.getActionMasked()
							== MotionEvent.ACTION_CANCEL) {
						updateBackground(false);
					}
				}
				// Returning false lets normal click handling, and so the film link, still receive
				// the event.
				return false;
			}
		});
	}

	/**
	 * Null or -1 hides the percentage, 0 shows "??%", and any other value, e.g. 72, shows "72%". A
	 * visible taste hides the rate, so at most one of the two shows, though hiding the taste never
	 * brings the rate back.
	 */
	public void setUserTaste(Integer taste) {
		if (taste == null || taste == -1) {
			vTaste.setVisibility(View.GONE);
			vTaste.setText("0%");
		}
		else if (taste == 0) {
			vTaste.setVisibility(View.VISIBLE);
			vRate.setVisibility(View.GONE);
			vTaste.setText("??%");
		}
		else {
			vTaste.setText(taste + "%");
			vTaste.setVisibility(View.VISIBLE);
			vRate.setVisibility(View.GONE);
		}
	}

	/**
	 * Null or zero hides the rate. Any other value is shown as its number and hides the taste
	 * badge.
	 */
	public void setUserRate(Integer rate) {
		if (rate == null || rate == 0) {
			vRate.setVisibility(View.GONE);
			vRate.setText("");
		}
		else {
			vRate.setText(rate.toString());
			vRate.setVisibility(View.VISIBLE);
			vTaste.setVisibility(View.GONE);
		}
	}

	private void setUserWantToSee(Integer level) {
		if (level != null) {
			vWantToSee.setVisibility(View.VISIBLE);
		}
		else {
			vWantToSee.setVisibility(View.GONE);
		}
	}

	/**
	 *
	 * @param seance
	 *
	 * updateSeanceBadge loads the user's data through the current activity,
	 * so the badges are filled only when that activity is an ApiClientActivity.
	 */
	@Override
	public void setSeance(T seance) {
			super.setSeance(seance);


		// A null seance clears the title, removes the film link and resets the background to no
		// icon and zero progress.
		if (seance == null) {
			vSeanceTitle.setText("");
			setLinkEnabled(false);
			updateBackground(false, 0);
		}
		else {
			int progres = getSeanceProgres(seance.timestamp, seance.endTimestamp);

			ViewUtils.setFilmTitleAndYear(vSeanceTitle, seance.title, seance.filmYear);
			setLinkEnabled(seance.filmId != null);
			updateSeanceBadge(seance.filmId);

			updateBackground(seance.filmId != null, progres);

		}

	}

	/**
	 * All three badges are hidden first, so a recycled row never keeps the previous film's badges
	 * while the query runs or when no query can start.
	 */
	private void updateSeanceBadge(final Long filmId) {
		Activity currentActivity = Sytanor.getApp().currentActivity;
		setUserWantToSee(null);
		setUserRate(null);
		setUserTaste(null);
		if (filmId != null && currentActivity != null && currentActivity instanceof ApiClientActivity) {

			ApiClientActivity activity = (ApiClientActivity) currentActivity;

			//get "want to see", "rate" and "user taste"; a task id per view, so that binding one row
			// does not cancel another row's task
			activity.runManagedTask(System.identityHashCode(this), new FwOrmliteTask<Pair<Integer, Integer>>() {

				@Override
				protected Pair<Integer, Integer> runQuery(FwOrmLiteHelper helper) throws SQLException {
					UserFilmWantToSee wantToSee = UserDataUtil.getCurrentUserFilmWantToSee(helper, filmId);

					UserFilmVote userRate = UserDataUtil.getCurrentUserFilmVote(filmId);
					// Non-positive rates and levels become null. The Pair carries the rate first
					// and the want-to-see level second, with null meaning nothing to show.
					Integer rate = userRate != null && userRate.rate > 0 ? userRate.rate : null;

					Integer before = wantToSee != null && wantToSee.level > 0 ? wantToSee.level : null;
					return new Pair<Integer, Integer>(rate, before);
				}

				@Override
				protected void afterQuery(Pair<Integer, Integer> result) {
					if (result.first != null) {
						setUserRate(result.first);
					}
					else {
						//no own rate - show the compatibility percentage instead
						comLoader.getCompatibilityAsync(filmId,
								UserCompatibilityPercentLoader.Precedence.TV, new UserCompatibilityPercentLoader
										.Callback() {
							@Override
							public void onGetCompatibility(Integer compatibility) {
								// The compatibility arrives later, and by then the row may be
								// bound to another seance, so the result is dropped unless the
								// film is still the same.
								if (seance != null && filmId.equals(seance.filmId)) {
									setUserTaste(compatibility);
								}
							}
						});
					}
					if (result.second != null) {
						setUserWantToSee(result.second);
					}
				}
			});
		}
	}

	void setLinkEnabled(boolean linkEnabled) {
		setOnClickListener(linkEnabled ? onClick : null);
	}

	/**
	 * Percent of the broadcast already elapsed: 0 before the start and 100 from the end on.
	 * Example: start 1000, end 3000, now 2000 gives 1000 / 2000 * 100 = 50. When start equals end
	 * the middle branch cannot run, so the duration is never zero there.
	 */
	private int getSeanceProgres(long startTimestamp, long endTimestamp) {
		int progress;
		long currentTimestamp = System.currentTimeMillis();
		if (currentTimestamp < startTimestamp) {
			progress = 0;
		}
		else if (currentTimestamp < endTimestamp) {

			long duration = endTimestamp - startTimestamp;
			long elapsed = currentTimestamp - startTimestamp;
			progress = (int) ((double) elapsed / (double) duration * 100);
		}
		else {
			progress = 100;
		}
		return progress;
	}

	/**
	 * Acts only while the background is still the drawable installed by setProgressBackground.
	 */
	void updateBackground(boolean pressed) {
		if (getBackground() instanceof TvSeanceBackgroundDrawable) {
			TvSeanceBackgroundDrawable background = (TvSeanceBackgroundDrawable) getBackground();
			background.setPressed(pressed);

			invalidate();
		}
	}

	/**
	 * The progress percent becomes the drawable level, and the icon appears only for seances
	 * linked to a film.
	 */
	void updateBackground(boolean linkEnabled, int prcent) {
		if (getBackground() instanceof TvSeanceBackgroundDrawable) {
			TvSeanceBackgroundDrawable background = (TvSeanceBackgroundDrawable) getBackground();
			background.setIconVisible(linkEnabled);
			background.setLevel(prcent);
			invalidate();
		}
	}


	/**
	 * Installed only through setLinkEnabled(true). The checks still guard against the seance
	 * changing after that.
	 */
	protected final View.OnClickListener onClick = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			if (seance != null && seance.filmId != null) {
				ActivityUtil.openFilmPage(v.getContext(), seance.filmId);
			}
		}
	};
}
