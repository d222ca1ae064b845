/*
 * Runs the slide-out navigation menu. It inflates the menu layout, routes clicks on each entry to
 * its own onClick, and fills a header for the logged-in user with login state, tasteometer or
 * recommendations access, city name and counters read from app-wide values in Sytanor.getApp().
 * Those values are redrawn when a counts task started in onResume finishes, and again whenever a
 * film vote, person vote or login/logout broadcast arrives. The receivers are registered in
 * onAttach and unregistered in onDetach. Scroll position is kept in a static field across
 * instances: saved in onPause and restored in onResume. Opening news or ranking marks a visited
 * flag in default shared preferences and hides that entry's badge.
 */
package com.sytanor.android.view.menu;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ScrollView;
import android.widget.TextView;

import com.sytanor.android.common.activity.NotificationsActivity;
import com.sytanor.android.Sytanor;
import com.sytanor.android.HomeActivity;
import com.sytanor.android.R;
import com.sytanor.android.api.activity.ApiClientFragment;
import com.sytanor.android.cinema.CinemaHomeActivity;
import com.sytanor.android.cinema.CityListActivity;
import com.sytanor.android.common.AppInfoActivity;
import com.sytanor.android.common.SytanorCommonMenuActivity;
import com.sytanor.android.common.LoginLogoutReceiver;
import com.sytanor.android.common.logging.Log;
import com.sytanor.android.data.db.UserFilmVote;
import com.sytanor.android.data.db.UserFilmWantToSee;
import com.sytanor.android.data.flat.UserData;
import com.sytanor.android.data.flat.UserSession;
import com.sytanor.android.news.NewsListActivity;
import com.sytanor.android.ranking.RankingActivity;
import com.sytanor.android.settings.CreateAccountActivity;
import com.sytanor.android.settings.SettingsNotificationsActivity;
import com.sytanor.android.tasteometer.AbstractTasteometerActivity;
import com.sytanor.android.tasteometer.UserCountsTask;
import com.sytanor.android.trailers.VideoMainActivity;
import com.sytanor.android.tv.MyTvChannelsActivity;
import com.sytanor.android.tv.TvTabsActivity;
import com.sytanor.android.upcomming.UpcommingFilmsActivity;
import com.sytanor.android.user.FilmVoteReceiver;
import com.sytanor.android.user.PersonVoteReceiver;
import com.sytanor.android.user.UserFavouriteCinemasActivity;
import com.sytanor.android.user.UserFriendsActivity;
import com.sytanor.android.user.UserRecommendationsActivity;
import com.sytanor.android.user.UserVoteSummaryActivity;
import com.sytanor.android.user.UserWantToSeeSummaryActivity;
import com.sytanor.android.user.view.LoggedUserHeadView;
import com.sytanor.android.userlocation.UserLocation;
import com.sytanor.android.userlocation.UserLocationManager;
import com.sytanor.android.util.ActivityUtil;
import com.sytanor.android.util.ViewUtils;

import java.util.concurrent.Callable;

public class UserMenuFragment extends ApiClientFragment implements View.OnClickListener {

	public static final String TAG = "com.sytanor.android.view.menu.user";
	/**
	 * Preference keys that markItemVisited sets to true when news or ranking is opened from the
	 * menu; each pairs with hiding the matching badge view.
	 */
	private static final String NEW_ITEM_BADGE_NEWS = "new.item.news.visited";
	private static final String NEW_ITEM_BADGE_RANKING = "new.item.ranking.visited";

	private TextView vLogin;
	private TextView vLogout;
	private TextView vTasteometer;
	private TextView vRecommendations;
	private TextView vSettings;
	private TextView vLocation;
	private TextView vNotificationCounter;
	private TextView vVotesCounter;
	private TextView vWantToSeeCounter;
	private TextView vFriendsCounter;
	/**
	 * The parent passed to onCreateView; its own parent is checked for a ScrollView so the menu's
	 * scroll offset can be saved and restored.
	 */
	private ViewGroup container;
	/**
	 * Static, so it is shared by every instance: a newly created menu fragment restores the offset
	 * the previous one saved. It starts at 0, the top.
	 */
	private static int scrollTop = 0;

	private LoggedUserHeadView loggedUserInfo;

	/**
	 * Assigned in onCreateView, so markItemVisited only works once the view has been created.
	 */
	private SharedPreferences settings;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// May be null if the view is inflated without a parent; onResume and onPause both check
		// for null before using it.
		this.container = container;
		View view = inflater.inflate(R.layout.slide_menu_fragment, container, false);
		view.setHorizontalScrollBarEnabled(false);
		view.setVerticalScrollBarEnabled(false);
		// A click listener makes the root clickable, so touches on empty menu space are consumed
		// here instead of reaching views behind it. No case in onClick matches the root's id, so
		// such clicks do nothing.
		view.setOnClickListener(this);

		settings = PreferenceManager.getDefaultSharedPreferences(Sytanor.getApp());

		loggedUserInfo = (LoggedUserHeadView) view.findViewById(R.id.userBox);
		TextView vNickname = (TextView) loggedUserInfo.findViewById(R.id.userName);
		vNickname.setTextAppearance(getActivity(), R.style.FwText_Bold_Bright);

		view.findViewById(R.id.searchText).setOnClickListener(this);
		vLogin = (TextView) view.findViewById(R.id.slideLogin);
		vLogout = (TextView) view.findViewById(R.id.slideLogout);
		vTasteometer = (TextView) view.findViewById(R.id.slideTasteometer);
		vRecommendations = (TextView) view.findViewById(R.id.slideRecommendations);
		vSettings = (TextView) view.findViewById(R.id.slideSettings);
		vLocation = (TextView) view.findViewById(R.id.slideLocation);
		vNotificationCounter = (TextView) view.findViewById(R.id.notificationsMenuCounter);
		vVotesCounter = (TextView) view.findViewById(R.id.menuVotesCounter);
		vWantToSeeCounter = (TextView) view.findViewById(R.id.menuWantToSeeCounter);
		vFriendsCounter = (TextView) view.findViewById(R.id.menuFriendsCounter);
		vLogin.setOnClickListener(this);
		vLogout.setOnClickListener(this);
		vTasteometer.setOnClickListener(this);
		vRecommendations.setOnClickListener(this);
		vLocation.setOnClickListener(this);
		vSettings.setOnClickListener(this);
		view.findViewById(R.id.slideRanking).setOnClickListener(this);
		view.findViewById(R.id.slideCinemaHome).setOnClickListener(this);
		view.findViewById(R.id.slideHome).setOnClickListener(this);
		view.findViewById(R.id.notificationMenu).setOnClickListener(this);
		view.findViewById(R.id.slideTv).setOnClickListener(this);
		view.findViewById(R.id.slideTrailers).setOnClickListener(this);
		view.findViewById(R.id.slideUpcommingFilms).setOnClickListener(this);
		view.findViewById(R.id.slideNews).setOnClickListener(this);
		view.findViewById(R.id.slideVotes).setOnClickListener(this);
		view.findViewById(R.id.slideWantToSee).setOnClickListener(this);
		view.findViewById(R.id.slideFriends).setOnClickListener(this);
		view.findViewById(R.id.slideFavoriteCinemas).setOnClickListener(this);
		view.findViewById(R.id.slideFavoriteTV).setOnClickListener(this);
		view.findViewById(R.id.slideAbout).setOnClickListener(this);

		// Fills the header right away from whatever counts the app already holds; fresh values
		// arrive later through loadUserData in onResume.
		updateLoggedUserInfo();

		return view;
	}

	/**
	 * Each receiver registered here must be unregistered exactly once in onDetach, so they stay
	 * active for as long as the fragment is attached, including while it is paused.
	 */
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		getActivity().registerReceiver(personVoteReceiver, PersonVoteReceiver.getApiFilter());
		getActivity().registerReceiver(filmVoteReceiver, FilmVoteReceiver.getApiFilter());
		getActivity().registerReceiver(loginReceiver, LoginLogoutReceiver.getApiFilter());
		Log.d("create-test","Attach fragment (" + this.getClass().getName() + ")");
	}

	@Override
	public void onResume() {
		super.onResume();
		loadUserData();
		if (container != null) {
			// Posting defers the scroll until after the pending layout pass, when the ScrollView
			// knows its content height. Scrolling earlier could be clamped short of the saved
			// offset.
			container.post(new Runnable() {
				@Override
				public void run() {
					// Checked again because the runnable runs later, and by then the view
					// hierarchy may have changed.
					if(container != null && container.getParent() instanceof ScrollView) {
						((ScrollView) container.getParent()).scrollTo(0, scrollTop);
					}
				}
			});
		}
	}

	@Override
	public void onPause() {
		if (container != null && container.getParent() instanceof ScrollView) {
			// Saved before super.onPause so the next onResume, on this or a later instance, can
			// return to the same offset.
			scrollTop = ((ScrollView) container.getParent()).getScrollY();
		}

		super.onPause();
	}

	public void onDetach() {
		Log.d("create-test","Detach fragment (" + this.getClass().getName() + ")");
		// Must mirror the three registerReceiver calls in onAttach; unregistering a receiver that
		// is not registered throws IllegalArgumentException.
		getActivity().unregisterReceiver(filmVoteReceiver);
		getActivity().unregisterReceiver(personVoteReceiver);
		getActivity().unregisterReceiver(loginReceiver);

		super.onDetach();
	}

	/**
	 * Only used in the destroy log. The post-decrement logs the current value first, so successive
	 * destroys log 0, -1, -2 and so on.
	 */
	private static int count = 0;
	public void onDestroy() {
		Log.d("create-test","Destroy fragment " + count-- + " (" + this.getClass().getName() + ")");
		super.onDestroy();
	}

	private void loadUserData() {
		// The counts task runs through the host activity's managed-task runner. The afterQuery
		// override redraws the header once the query completes, reading the counts the task leaves
		// in the app object.
		getApiClientActivity().runManagedTask(6, new UserCountsTask(){
			protected void afterQuery(Void result) {
				updateLoggedUserInfo();
			}
		});
	}

	/**
	 * Redraws everything user-dependent from the session and app-wide counts. It is called from
	 * onCreateView, after the counts task, and from every broadcast callback, so it must stay
	 * cheap and must not depend on which event triggered it.
	 */
	private void updateLoggedUserInfo(){
		UserData user = UserSession.getLoggedUser();
		loggedUserInfo.setUser(user);

		boolean canUseTasteometer = true;
		// Unlocked only when the user is logged in and has at least the required number of film
		// votes. Person votes do not count. For example, with 10 required and 9 film votes the
		// flag stays false; the 10th vote flips it.
		if (!UserSession.isLoggedIn() || Sytanor.getApp().userFilmVotesCount.intValue() < AbstractTasteometerActivity.getRequiredVotes()) {
			canUseTasteometer = false;
		}

		// Exactly one of login and logout is shown, chosen by whether a session user exists.
		vLogin.setVisibility(user == null ? View.VISIBLE : View.GONE);
		vLogout.setVisibility(user != null ? View.VISIBLE : View.GONE);
		// Inverted on purpose: the tasteometer entry shows until it is unlocked, then the
		// recommendations entry replaces it, so exactly one of the two is visible.
		vTasteometer.setVisibility(canUseTasteometer ? View.GONE : View.VISIBLE);
		vRecommendations.setVisibility(canUseTasteometer ? View.VISIBLE : View.GONE);

		UserLocation location = UserLocationManager.getInstance().getUserLocation(false);
		// With no known city, the label is left as it is, keeping the layout's text or a
		// previously shown city.
		if (location != null && location.hasCity() && location.getCity() != null) {
			vLocation.setText(location.getCity().name);
		}
		
		if(UserSession.isLoggedIn()) {
			ViewUtils.setCountOrHide(vNotificationCounter, Sytanor.getApp().unreadNotificationsCount);
			// The votes badge sums film and person votes, so 12 film votes and 3 person votes show
			// 15.
			ViewUtils.setCountOrHide(vVotesCounter, Sytanor.getApp().userFilmVotesCount.intValue() + Sytanor.getApp().userPersonVotesCount.intValue());
			ViewUtils.setCountOrHide(vWantToSeeCounter, Sytanor.getApp().userWantToSeeCount.intValue());
			ViewUtils.setCountOrHide(vFriendsCounter, Sytanor.getApp().userFriendsCount.intValue());
		} else {
			// When logged out, every counter gets 0, so counts from an earlier session are never
			// shown.
			ViewUtils.setCountOrHide(vNotificationCounter, 0);
			ViewUtils.setCountOrHide(vVotesCounter, 0);
			ViewUtils.setCountOrHide(vWantToSeeCounter, 0);
			ViewUtils.setCountOrHide(vFriendsCounter, 0);
		}
	}
	
	/**
	 * Lets outside code push a new unread count without a full redraw. It follows the same rule as
	 * updateLoggedUserInfo: when logged out, 0 is used whatever value is passed.
	 */
	public void setNotificationCount(int count) {
		if(UserSession.isLoggedIn()) {
			ViewUtils.setCountOrHide(vNotificationCounter, count);
		} else {
			ViewUtils.setCountOrHide(vNotificationCounter, 0);
		}
	}
	
	/**
	 * Each callback ignores its arguments and redraws the whole header, because the counters are
	 * read back from the app-wide values rather than adjusted by the event.
	 */
	FilmVoteReceiver filmVoteReceiver = new FilmVoteReceiver() {

		@Override
		public void onGetFilmVotes() {
			updateLoggedUserInfo();
		}

		@Override
		public void onGetFilmWantToSee() {
			updateLoggedUserInfo();
		}

		@Override
		public void onRemoveFilmVote(long userId, long filmId) {
			updateLoggedUserInfo();
		}

		@Override
		public void onFilmWantToSee(UserFilmWantToSee filmWantToSee) {
			updateLoggedUserInfo();
		}

		@Override
		public void onFilmWantToSee(long filmId, long userId, int level) {
			updateLoggedUserInfo();
		}

		@Override
		public void onAddFilmVote(long userId, UserFilmVote vote) {
			updateLoggedUserInfo();
		}

	};
	
	/**
	 * A person vote changes the combined votes counter, so the header is redrawn.
	 */
	PersonVoteReceiver personVoteReceiver = new PersonVoteReceiver() {

		@Override
		public void onPersonVote(long personId, long userId) {
			updateLoggedUserInfo();
		}

	};

	/**
	 * Login and logout switch between the logged-in and zeroed header states and the login/logout
	 * entries.
	 */
	final LoginLogoutReceiver loginReceiver = new LoginLogoutReceiver() {
		@Override
		protected void onUserLogin() {
			updateLoggedUserInfo();
		}

		@Override
		protected void onUserLogout() {
			updateLoggedUserInfo();
		}
	};

	@Override
	public void onClick(View v) {
		// Resolves the menu activity that will handle navigation: the fragment's own host first,
		// then the app's current activity. Clicks do nothing if neither is a menu activity.
		SytanorCommonMenuActivity activity;

		if(getActivity() instanceof SytanorCommonMenuActivity) {
			activity = (SytanorCommonMenuActivity) getActivity();
		} else if(Sytanor.getApp().currentActivity instanceof SytanorCommonMenuActivity) {
			activity = (SytanorCommonMenuActivity) Sytanor.getApp().currentActivity;
		} else {
			return;			// prevent menu clicks when no menu related activity is visible
		}

		// Most entries follow one pattern. If the menu activity already is the target screen, only
		// the menu closes; otherwise a Callable that opens the target is handed to menuAction,
		// which decides when to run it.
		switch (v.getId()) {
		case R.id.searchText:
			activity.menuAction(new Callable<Void>() {
				public Void call() {
					ActivityUtil.openSearchActivity(getActivity(), true);
					return null;
				}
			});
			break;
		case R.id.slideLogin:
			// Uses an exact class match, so a subclass of the target does not count as already
			// being there and would open a new screen.
			if (activity.getClass().equals(CreateAccountActivity.class)) {
				activity.closeMenu();
			} else {
				activity.menuAction(new Callable<Void>() {
					public Void call() {
						ActivityUtil.setPendingIntent(null, getActivity());
						ActivityUtil.openCreateAccountActivity(getActivity());
						return null;
					}
				});
			}
			break;
		case R.id.slideHome:
			if (activity.getClass().equals(HomeActivity.class)) {
				activity.closeMenu();
			} else {
				activity.menuAction(new Callable<Void>() {
					public Void call() {
						ActivityUtil.openHomeActivity(getActivity());
						return null;
					}
				});
			}
			break;
		case R.id.slideCinemaHome:
			if (activity.getClass().equals(CinemaHomeActivity.class)) {
				activity.closeMenu();
			} else {
				activity.menuAction(new Callable<Void>() {
					public Void call() {
						ActivityUtil.openCinemaHomeActivity(getActivity());
						return null;
					}
				});
			}
			break;
		case R.id.slideTv:
			if (activity.getClass().equals(TvTabsActivity.class)) {
				activity.closeMenu();
			} else {
				activity.menuAction(new Callable<Void>() {
					public Void call() {
						ActivityUtil.openTvChannels(getActivity());
						return null;
					}
				});
			}
			break;
		case R.id.slideTasteometer:
			// Unlike the other entries, this uses instanceof, so being on any tasteometer activity
			// subclass only closes the menu.
			if (activity instanceof AbstractTasteometerActivity) {
				activity.closeMenu();
			} else {
				activity.menuAction(new Callable<Void>() {
					public Void call() {
						ActivityUtil.openTasteometerStartActivity(getActivity());
						return null;
					}
				});
			}
			break;
		case R.id.slideRecommendations:
			if (activity.getClass().equals(UserRecommendationsActivity.class)) {
				activity.closeMenu();
			} else {
				activity.menuAction(new Callable<Void>() {
					public Void call() {
						ActivityUtil.openUserRecommendations(getActivity());
						return null;
					}
				});
			}
			break;
		case R.id.slideTrailers:
			if (activity.getClass().equals(VideoMainActivity.class)) {
				activity.closeMenu();
			} else {
				activity.menuAction(new Callable<Void>() {
					public Void call() {
						ActivityUtil.openTrailers(getActivity());
						return null;
					}
				});
			}
			break;
		case R.id.slideUpcommingFilms:
			if (activity.getClass().equals(UpcommingFilmsActivity.class)) {
				activity.closeMenu();
			} else {
				activity.menuAction(new Callable<Void>() {
					public Void call() {
						ActivityUtil.openUpcommingFilms(getActivity());
						return null;
					}
				});
			}
			break;
		case R.id.slideNews:
			if (activity.getClass().equals(NewsListActivity.class)) {
				activity.closeMenu();
			} else {
				activity.menuAction(new Callable<Void>() {
					public Void call() {
						// The flag is saved before the badge is hidden and the list opened, so the
						// badge stays dismissed even if the new screen recreates the menu. The
						// badge is looked up in the host activity's view tree.
						markItemVisited(NEW_ITEM_BADGE_NEWS);
						getActivity().findViewById(R.id.newsMenuBadge).setVisibility(View.GONE);
						ActivityUtil.openNewsList(getActivity());
						return null;
					}
				});
			}
			break;
		case R.id.slideRanking:
			if (activity.getClass().equals(RankingActivity.class)) {
				activity.closeMenu();
			} else {
				activity.menuAction(new Callable<Void>() {
					public Void call() {
						markItemVisited(NEW_ITEM_BADGE_RANKING);
						// The same order as for news: store the flag, hide the badge, then open
						// the ranking.
						getActivity().findViewById(R.id.rankingMenuBadge).setVisibility(View.GONE);
						ActivityUtil.openRankingActivity(getActivity());
						return null;
					}
				});
			}
			break;
		case R.id.notificationMenu:
			if (activity.getClass().equals(NotificationsActivity.class)) {
				activity.closeMenu();
			} else {
				activity.menuAction(new Callable<Void>() {
					public Void call() {
						ActivityUtil.openNotificationsActivity(getActivity(), 0);
						return null;
					}
				});
			}
			break;
		case R.id.slideVotes:
			if (activity.getClass().equals(UserVoteSummaryActivity.class)) {
				activity.closeMenu();
			} else {
				activity.menuAction(new Callable<Void>() {
					public Void call() {
						ActivityUtil.openUserVoteSummary(getActivity());
						return null;
					}
				});
			}
			break;
		case R.id.slideWantToSee:
			if (activity.getClass().equals(UserWantToSeeSummaryActivity.class)) {
				activity.closeMenu();
			} else {
				activity.menuAction(new Callable<Void>() {
					public Void call() {
						ActivityUtil.openUserWantToSeeSummary(getActivity());
						return null;
					}
				});
			}
			break;
		case R.id.slideFriends:
			if (activity.getClass().equals(UserFriendsActivity.class)) {
				activity.closeMenu();
			} else {
				activity.menuAction(new Callable<Void>() {
					public Void call() {
						ActivityUtil.openUserFriendsActivity(getActivity());
						return null;
					}
				});
			}
			break;
		case R.id.slideFavoriteCinemas:
			if (activity.getClass().equals(UserFavouriteCinemasActivity.class)) {
				activity.closeMenu();
			} else {
				activity.menuAction(new Callable<Void>() {
					public Void call() {
						ActivityUtil.openUserFavouriteCinemas(getActivity());
						return null;
					}
				});
			}
			break;
		case R.id.slideFavoriteTV:
			if (activity.getClass().equals(MyTvChannelsActivity.class)) {
				activity.closeMenu();
			} else {
				activity.menuAction(new Callable<Void>() {
					public Void call() {
						ActivityUtil.openMyTvChannels(getActivity());
						return null;
					}
				});
			}
			break;
		case R.id.slideLocation:
			if (activity.getClass().equals(CityListActivity.class)) {
				activity.closeMenu();
			} else {
				activity.menuAction(new Callable<Void>() {
					public Void call() {
						ActivityUtil.openCityList(getActivity());
						return null;
					}
				});
			}
			break;

		case R.id.slideSettings:
			if (activity.getClass().equals(SettingsNotificationsActivity.class)) {
				activity.closeMenu();
			} else {
				activity.menuAction(new Callable<Void>() {

					@Override
					public Void call() throws Exception {
						ActivityUtil.openSettingsActivity(getActivity());
						return null;
					}
				});
			}
			break;
		case R.id.slideAbout:
			if (activity.getClass().equals(AppInfoActivity.class)) {
				activity.closeMenu();
			} else {
				activity.menuAction(new Callable<Void>() {

					@Override
					public Void call() throws Exception {
						ActivityUtil.openAppInfo(getActivity());
						return null;
					}
				});
			}
			break;

		case R.id.slideLogout:
			// Logout skips both the already-there check and menuAction and runs immediately from
			// the fragment's host activity.
			ActivityUtil.runLogoutActivity(getActivity());
			break;
		}
	}
	
	/**
	 * commit writes synchronously and its boolean result is ignored. Only true is ever written, so
	 * a key, once set, stays set from here.
	 */
	protected void markItemVisited(String itemName) {
		SharedPreferences.Editor editor = settings.edit();
		editor.putBoolean(itemName, true);
		editor.commit();
	}
}
