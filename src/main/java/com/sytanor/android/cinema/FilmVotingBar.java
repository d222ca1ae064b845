/*
 * Shows the current user's rating and want-to-see choice for one film as a small bar, and lets
 * them toggle want or don't want, open the rating screen or open friends' ratings. setFilmId,
 * onAttach or a broadcast starts fetchUserVotes, which reads the vote and want-to-see record in an
 * ormlite task, works out votingEnabled, and then hands both to updateRate and
 * updateWantToSeeLevel to refresh the views. The receivers registered in onAttach keep the bar in
 * step with vote changes, login or logout, and full film-info loads. onDetach unregisters them and
 * drops any pending work. saveWantToSee changes the level in memory at once, posts it to the API,
 * and restores the old level if the call fails; hasApiResponse allows only one save at a time.
 */
package com.sytanor.android.cinema;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.sytanor.android.R;
import com.sytanor.android.api.ApiMethodCall;
import com.sytanor.android.api.ApiMethodCallback;
import com.sytanor.android.api.activity.ApiClientFragment;
import com.sytanor.android.api.methods.post.AddUserFilmWantToSee;
import com.sytanor.android.common.LoginLogoutReceiver;
import com.sytanor.android.common.RetryDialogListener;
import com.sytanor.android.data.FwOrmLiteHelper;
import com.sytanor.android.data.async.FwOrmliteTask;
import com.sytanor.android.data.db.Film;
import com.sytanor.android.data.db.FilmInfo;
import com.sytanor.android.data.db.UserFilmVote;
import com.sytanor.android.data.db.UserFilmWantToSee;
import com.sytanor.android.data.flat.UserSession;
import com.sytanor.android.user.EmptyFilmVoteReceiver;
import com.sytanor.android.user.FilmVoteReceiver;
import com.sytanor.android.util.ActivityUtil;
import com.sytanor.android.util.RepertoireUtil;
import com.sytanor.android.util.StringUtil;
import com.sytanor.android.util.UserDataUtil;
import com.sytanor.android.util.ViewUtils;

import java.sql.SQLException;
import java.util.Calendar;

public class FilmVotingBar extends ApiClientFragment implements View.OnClickListener {

	/**
	 * Bound in onCreateView; onClick tells them apart by reference, so these must stay the same
	 * instances that have this listener set.
	 */
	View vWant;
	View vDont;
	View vFriends;
	TextView vFriendsCount;
	ImageView vRate;
	ImageView vFavourite;
	/**
	 * Base left margin of the favourite icon, read once, so refreshFavourite always scales from
	 * this value and repeated calls don't keep growing it.
	 */
	int vFavouriteLeftMargin;

	/**
	 * Both stay null until a load returns a record; null means the user has no vote or want-to-see
	 * entry.
	 */
	UserFilmVote vote = null;
	UserFilmWantToSee wantToSee = null;
	/**
	 * -1 means no film; setFilmId(-1) hides the bar and refresh skips loading.
	 */
	long filmId = -1;
	boolean votingEnabled;
	/**
	 * False while a want-to-see save is waiting for its response; saveWantToSee ignores calls
	 * until it is true again.
	 */
	boolean hasApiResponse = true;
	/**
	 * Copied into wantToSee.type on each save.
	 */
	int filmType;

	/**
	 * Each callback reacts only to broadcasts for the film currently shown.
	 */
	final FilmVoteReceiver voteReceiver = new EmptyFilmVoteReceiver() {
		@Override
		public void onFilmWantToSee(UserFilmWantToSee wts) {
			if (wts.filmId == filmId) {
				updateWantToSeeLevel(wts);
			}
		}

		@Override
		public void onRemoveFilmVote(long userId, long filmId) {
			// The parameter hides the field, so the field is reached through FilmVotingBar.this.
			if (filmId == FilmVotingBar.this.filmId) {
				updateRate(null);
			}
		}

		@Override
		public void onAddFilmVote(long userId, UserFilmVote vote) {
			if (vote.filmId == filmId) {

				// If the film had no rating of at least 1 and a positive want-to-see level, both
				// buttons are deselected on screen before the new vote is shown; the wantToSee
				// record itself is not changed.
				if (FilmVotingBar.this.vote == null || FilmVotingBar.this.vote.rate < 1) {
					if (wantToSee != null && wantToSee.level > 0) {
						vWant.setSelected(false);
						vDont.setSelected(false);
					}
				}
				updateRate(vote);
			}
		}
	};

	/**
	 * Vote and want-to-see belong to the logged-in user, so any login change reloads them.
	 */
	final LoginLogoutReceiver loginChangeReceiver = new LoginLogoutReceiver() {

		@Override
		protected void onUserLogin() {
			refresh();
		}

		@Override
		protected void onUserLogout() {
			refresh();
		}
	};

	/**
	 * votingEnabled depends on FilmInfo, so the data is reloaded once full film info has come back
	 * from the API.
	 */
	final BroadcastReceiver filmInfoReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			fetchUserVotes();
		}
	};

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.film_voting_bar, container, false);

		vRate = (ImageView) v.findViewById(R.id.rate);
		vFavourite = (ImageView) v.findViewById(R.id.favIconSmall);
		// The cast requires the icon's parent in the layout to be a FrameLayout.
		vFavouriteLeftMargin = ((android.widget.FrameLayout.LayoutParams) vFavourite.getLayoutParams()).leftMargin;
		vWant = v.findViewById(R.id.want);
		vDont = v.findViewById(R.id.dont);
		vFriends = v.findViewById(R.id.friendRates);
		vFriendsCount = (TextView) v.findViewById(R.id.friendsCount);

		// This is the level refreshRate uses for an enabled but unrated film.
		vRate.setImageLevel(11);
		vRate.setOnClickListener(this);
		vWant.setOnClickListener(this);
		vDont.setOnClickListener(this);
		vFriends.setOnClickListener(this);
		return v;
	}

	@Override
	public void onAttach(Context context) {
		super.onAttach(context);

		// Registered on the activity, so onDetach must unregister all three receivers.
		getActivity().registerReceiver(loginChangeReceiver, LoginLogoutReceiver.getApiFilter());
		getActivity().registerReceiver(voteReceiver, FilmVoteReceiver.getApiFilter());
		IntentFilter filmInfoFilter = new IntentFilter("com.sytanor.android.action.API_GET_FILM_INFO_FULL");
		filmInfoFilter.addCategory("com.sytanor.android.category.API_METHOD_RETURN");
		getActivity().registerReceiver(filmInfoReceiver, filmInfoFilter);

		// If a film id was set before attach, load now; otherwise setFilmId starts the load.
		if (filmId != -1) {
			fetchUserVotes();
		}
	}

	@Override
	public void onDetach() {
		getActivity().unregisterReceiver(voteReceiver);
		getActivity().unregisterReceiver(loginChangeReceiver);
		getActivity().unregisterReceiver(filmInfoReceiver);
		// Kills a pending save callback so its response does not update this fragment after
		// detach.
		cancelLastSaveCallback();
		if (ormliteTaskManager != null) {
			ormliteTaskManager.cancelAllTasks();
		}

		super.onDetach();
	}

	@Override
	public void onClick(View v) {
		if (v == vRate) {
			if (votingEnabled) {
				startVoting();
			}
		} else if (v == vWant) {
			if (UserSession.isLoggedIn()) {
				// Toggle: a selected button clears to level 0, otherwise sets 3. A logged-out user
				// is sent to the film screen with the requested level instead.
				saveWantToSee(vWant.isSelected() == false ? 3 : 0);
			} else {
				ActivityUtil.openFilmAndSetWantToSee(this, filmId, 3);
			}
		} else if (v == vDont) {
			if (UserSession.isLoggedIn()) {
				// Same toggle for don't-want: -1 when not selected, 0 when it was.
				saveWantToSee(vDont.isSelected() == false ? -1 : 0);
			} else {
				ActivityUtil.openFilmAndSetWantToSee(this, filmId, -1);
			}
		} else if (v == vFriends) {
			ActivityUtil.openUserFriendsFilmConnections(getActivity(), filmId);
		}
	}

	public void setFilmId(long filmId) {

		// Reloads when the film changes, or for the same film while the activity's intent still
		// carries a pending want-to-see request. votingEnabled stays off until fetchUserVotes
		// works it out again.
		if (this.filmId != filmId || getActivity().getIntent().getIntExtra("com.sytanor.android.extra.FILM_SET_WANT_TO_SEE", 0) != 0) {
			this.filmId = filmId;
			this.votingEnabled = false;
			if (filmId == -1) {
				// Requires the fragment's view to exist.
				getView().setVisibility(View.GONE);
			} else {
				fetchUserVotes();
			}
		}
	}

	public void setFriendsCount(int count) {
		// A count of zero or less hides the text.
		ViewUtils.setTextOrHide(vFriendsCount, count > 0 ? String.valueOf(count) : null);
	}

	public void startVoting() {
		ActivityUtil.openFilmVoteActivityForResult(getActivity(), filmId);
	}

	void fetchUserVotes() {
		// Captured in a final local so the query uses the id at the time of the call, even if
		// setFilmId changes the field meanwhile.
		final long filmId = this.filmId;
		getOrCreateOrmliteTaskManager().runTask(0, new FwOrmliteTask<Pair<UserFilmVote, UserFilmWantToSee>>() {

			@Override
			public Pair<UserFilmVote, UserFilmWantToSee> runQuery(FwOrmLiteHelper helper) throws SQLException {
				Film film = RepertoireUtil.getFilmById(helper, filmId);
				FilmInfo filmInfo = RepertoireUtil.getFilmInfoById(helper, filmId);
				if (filmInfo != null) {
					// Written from inside the query. When no FilmInfo row exists the previous
					// value stays, and a release status of 0 disables voting.
					votingEnabled = FilmPageActivity.getReleaseStatus(Calendar.getInstance(), film, filmInfo) != 0;
				}
				return new Pair<UserFilmVote, UserFilmWantToSee>(UserDataUtil.getCurrentUserFilmVote(filmId), UserDataUtil.getCurrentUserFilmWantToSee(helper,
						filmId));
			}

			@Override
			public void afterQuery(Pair<UserFilmVote, UserFilmWantToSee> result) {
				// getView() is null once the fragment's view is gone; the result is then dropped.
				if (getView() != null) {
					if (result == null) {
						FilmVotingBar.this.updateRate(null);
						FilmVotingBar.this.updateWantToSeeLevel(null);
					} else {
						FilmVotingBar.this.updateRate(result.first);
						FilmVotingBar.this.updateWantToSeeLevel(result.second);
					}
					getView().setVisibility(View.VISIBLE);

					// Applies a want-to-see request from the intent once, only if the user has not
					// rated the film and a record exists. The extra is removed first so it runs
					// once. Example: level 0 with setTo 3 saves 3; level 2 with setTo -1 saves -1;
					// level 3 with setTo 3, or no extra (0), saves nothing.
					if (vote == null || vote.rate < 1) {
						if (wantToSee != null) {
							int setTo = getActivity().getIntent().getIntExtra("com.sytanor.android.extra.FILM_SET_WANT_TO_SEE", 0);
							getActivity().getIntent().removeExtra("com.sytanor.android.extra.FILM_SET_WANT_TO_SEE");
							if (wantToSee.level <= 0 && setTo > 0 || (wantToSee.level > -1 && setTo == -1)) {
								saveWantToSee(setTo);
							}
						}
					}
				}
			}
		});
	}

	void updateRate(UserFilmVote v) {
		this.vote = v;
		refreshRate();
		refreshFavourite();
	}

	void refreshRate() {
		// No vote or an unseen vote with voting on shows level 11; voting off shows 12 whatever
		// the vote; otherwise the rate is the level, so rate 7 shows level 7.
		if (votingEnabled && (vote == null || !vote.seen())) {
			vRate.setImageLevel(11);
		} else if (!votingEnabled) {
			vRate.setImageLevel(12);
		} else {
			vRate.setImageLevel(vote.rate);
		}
	}

	private void refreshFavourite() {
		FrameLayout.LayoutParams favLayoutParams = (FrameLayout.LayoutParams) vFavourite.getLayoutParams();
		// A rate of 10 moves the icon right: base margin 20 becomes (int)(20 × 1.35) = 27.
		if (vote != null && vote.rate == 10) {
			favLayoutParams.leftMargin = (int) (vFavouriteLeftMargin * 1.35);
		} else {
			favLayoutParams.leftMargin = vFavouriteLeftMargin;
		}

		vFavourite.setLayoutParams(favLayoutParams);
		// INVISIBLE keeps the icon's space in the layout.
		vFavourite.setVisibility(vote != null && vote.favorite ? View.VISIBLE : View.INVISIBLE);
	}

	void updateWantToSeeLevel(UserFilmWantToSee wts) {
		this.wantToSee = wts;
		int level;
		if (wantToSee == null) {
			level = 0;
		} else {
			level = wantToSee.level;
		}
		// Levels 1 to 5 select want, -1 selects don't, and anything else, including 0 or no
		// record, clears both.
		switch (level) {
			case 1:
			case 2:
			case 3:
			case 4:
			case 5:
				vWant.setSelected(true);
				vDont.setSelected(false);
				break;
			case -1:
				vWant.setSelected(false);
				vDont.setSelected(true);
				break;
			default:
				vWant.setSelected(false);
				vDont.setSelected(false);
				break;
		}

	}

	/**
	 * Callback of the latest save, kept so cancelLastSaveCallback can kill it.
	 */
	ApiMethodCallback lastSaveCallback;

	/**
	 * If the killed save was still waiting, the flag is reset and the loading dialog removed;
	 * otherwise further saves would stay blocked.
	 */
	void cancelLastSaveCallback() {
		if (lastSaveCallback != null && !lastSaveCallback.isDead()) {
			lastSaveCallback.kill();
			lastSaveCallback = null;
			if (!hasApiResponse) {
				hasApiResponse = true;
				clearActivityLoadingDialog();
			}
		}

	}

	void saveWantToSee(final int level) {
		// Clicks are dropped while an earlier save is pending.
		if (hasApiResponse) {
			cancelLastSaveCallback();
			// Nothing is sent when no want-to-see record has been loaded.
			if (wantToSee != null) {
				hasApiResponse = false;
				// The old level picks the dialog and toast text and is restored on failure.
				final int oldLevel = this.wantToSee.level;
				wantToSee.level = level;
				wantToSee.type = filmType;

				// Text comes from the new level, or, when clearing to 0, from the old one; a vote
				// with filmType 2 picks the game wording. Example: old 3, new 0 gives the negative
				// want-to-see text; old 0, new 0 shows no dialog.
				if (level > 0) {
					if (vote != null && vote.filmType == 2) {
						showActivityLoadingDialog(StringUtil.getString(R.string.dialog_game_wanttosee));
					} else {
						showActivityLoadingDialog(StringUtil.getString(R.string.dialog_film_wanttosee));
					}
				} else if (level < 0) {
					showActivityLoadingDialog(StringUtil.getString(R.string.dialog_wanttosee_not));
				} else if (oldLevel > 0) {
					if (vote != null && vote.filmType == 2) {
						showActivityLoadingDialog(StringUtil.getString(R.string.dialog_neg_game_wanttosee));
					} else {
						showActivityLoadingDialog(StringUtil.getString(R.string.dialog_neg_film_wanttosee));
					}
				} else if (oldLevel < 0) {
					showActivityLoadingDialog(StringUtil.getString(R.string.dialog_neg_wanttosee_not));
				}

				// The buttons reflect the new level before the API answers.
				updateWantToSeeLevel(wantToSee);

				lastSaveCallback = new ApiMethodCallback(getApiClientActivity()) {

					@Override
					public void onMethodReturn(ApiMethodCall<?> method) {
						hasApiResponse = true;
						clearActivityLoadingDialog();

						// On failure the old level is shown again, and a retry sends the same
						// level again.
						if (!method.isSuccess()) {
							wantToSee.level = oldLevel;
							updateWantToSeeLevel(wantToSee);
							showRetryLoadDialog(new RetryDialogListener() {

								@Override
								protected void onRetryClick() {
									saveWantToSee(level);
								}
							}, method);
						} else {
							if (level > 0) {
								if (vote != null && vote.filmType == 2) {
									showSuccesToast(R.string.toast_game_wanttosee);
								} else {
									showSuccesToast(R.string.toast_film_wanttosee);
								}
							} else if (level < 0) {
								showSuccesToast(R.string.toast_wanttosee_not);
							} else if (oldLevel > 0) {
								if (vote != null && vote.filmType == 2) {
									showSuccesToast(R.string.toast_neg_game_wanttosee);
								} else {
									showSuccesToast(R.string.toast_neg_film_wanttosee);
								}
							} else if (oldLevel < 0) {
								showSuccesToast(R.string.toast_neg_wanttosee_not);
							}
						}

						// After either outcome the record is read again from the database and
						// replaces the in-memory object.
						getOrCreateOrmliteTaskManager().runTask(0, new FwOrmliteTask<UserFilmWantToSee>() {

							@Override
							protected void afterQuery(UserFilmWantToSee result) {
								wantToSee = result;
							}

							@Override
							protected UserFilmWantToSee runQuery(FwOrmLiteHelper helper) throws SQLException {
								return UserDataUtil.getCurrentUserFilmWantToSee(helper, filmId);
							}

						});
					}
				};
				ApiMethodCall<?> wtsMethodCall = new AddUserFilmWantToSee(wantToSee, lastSaveCallback);
				getApiServiceConnection().sendMethodsPost(wtsMethodCall);
			}
		}
	}

	void refresh() {
		// A pending save is dropped before reloading, so its response can't overwrite the new
		// data.
		cancelLastSaveCallback();
		if (filmId != -1) {
			fetchUserVotes();
		}
	}

	public void setVotingEnabled(boolean votingEnabled) {
		// fetchUserVotes may overwrite this later when it finds FilmInfo for the film.
		this.votingEnabled = votingEnabled;
		refreshRate();
	}

	public void setFilmType(int filmType) {
		this.filmType = filmType;
		
	}

}
