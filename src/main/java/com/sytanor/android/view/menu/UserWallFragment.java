/*
 * Shows a wall of friends' film vote events and picks one of three panels: an add-friends or login
 * prompt, a no-events message, or the events list. The choice depends on login state, the stored
 * friend count and whether Facebook is connected. initUI makes that choice and, when friends
 * exist, builds a loading wrapper bound to the list and starts it. onLoad then switches panels by
 * how many events were loaded. Broadcast receivers rebuild the wall on login, logout or reset, and
 * pass like, unlike and comment events to the live wrapper.
 */
package com.sytanor.android.view.menu;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.sytanor.android.Sytanor;
import com.sytanor.android.R;
import com.sytanor.android.api.ApiMethodCall;
import com.sytanor.android.api.ApiMethodCallback;
import com.sytanor.android.api.activity.ApiClientActivity;
import com.sytanor.android.api.activity.ApiClientFragment;
import com.sytanor.android.common.SytanorCommonMenuActivity;
import com.sytanor.android.common.SytanorLoginHelper;
import com.sytanor.android.common.LoginLogoutReceiver;
import com.sytanor.android.data.flat.UserSession;
import com.sytanor.android.user.UserFriendsActivity;
import com.sytanor.android.user.VoteFilmFriendReceiver;
import com.sytanor.android.user.WallEntryLikeUnlikeHelper;
import com.sytanor.android.user.WallResetReceiver;
import com.sytanor.android.user.adapter.FriendVoteFilmEventsLoadingWrapper;
import com.sytanor.android.user.adapter.OnLoadListener;
import com.sytanor.android.util.ActivityUtil;
import com.sytanor.android.util.UserDataUtil;
import com.sytanor.android.util.ViewUtils;

import java.sql.SQLException;

public class UserWallFragment extends ApiClientFragment implements OnClickListener, OnLoadListener {

	public static final String TAG = "com.sytanor.android.view.menu.wall";

	ListView vList;
	/**
	 * Null until initUI reaches the branch for a logged-in user with friends, and set back to null
	 * by resetWall and onDestroy; every use checks for null first.
	 */
	FriendVoteFilmEventsLoadingWrapper loadingWrapper;

	TextView noFriends;
	TextView text1;
	TextView text2;
	private View addFriendsLayout;
	private View eventsLayout;
	private View noEventsLayout;

	WallEntryLikeUnlikeHelper likeUnlikeHelper;

	@Override
	public void onResume() {
		super.onResume();
		// Reinit UI if loadingWrapper is missing or disposed.
		if (loadingWrapper == null || loadingWrapper.isDisposed()) {
			initUI();
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.slide_wall_fragment, container, false);
	}

	/**
	 * The wrapper is unbound and disposed before it is dropped. The UI is rebuilt only when the
	 * view exists, because initUI reads getView() without a check. If there is no view yet, the
	 * null wrapper makes onResume rebuild later.
	 */
	protected void resetWall() {
		if (loadingWrapper != null) {
			loadingWrapper.unbind();
			loadingWrapper.dispose();
			loadingWrapper = null;
		}

		if (getView() != null) {
			initUI();
		}
	}

	/**
	 * Needs a created view. All three panels are hidden first, so only the one chosen below ends
	 * up visible.
	 */
	public void initUI() {

		final View mainView = getView();
		final ApiClientActivity apiClientActivity = getApiClientActivity();

		addFriendsLayout = mainView.findViewById(R.id.layoutAddFriends);
		eventsLayout = mainView.findViewById(R.id.layoutEvents);
		noEventsLayout = mainView.findViewById(R.id.noEventsLayout);

		addFriendsLayout.setVisibility(View.INVISIBLE);
		eventsLayout.setVisibility(View.INVISIBLE);
		noEventsLayout.setVisibility(View.INVISIBLE);

		vList = (ListView) mainView.findViewById(R.id.listView);
		vList.setAnimationCacheEnabled(true);
		vList.setDivider(null);
		vList.setDividerHeight(0);
		noFriends = (TextView) mainView.findViewById(R.id.TextView01);

		final Button fbLoginButton = (Button) mainView.findViewById(R.id.wallFBLoginButton);
		final Button loginButton = (Button) mainView.findViewById(R.id.wallLoginButton);
		TextView wallOrLabel = (TextView) mainView.findViewById(R.id.wallOrLabel);

		// For user not logged in
		if (!UserSession.isLoggedIn()) {
			// Both login buttons start their action and then close the menu. The cast requires the
			// host activity to be a SytanorCommonMenuActivity.
			fbLoginButton.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					SytanorLoginHelper.getInstance(apiClientActivity, null).facebookLogin();
					((SytanorCommonMenuActivity) apiClientActivity).closeMenu();
				}
			});

			loginButton.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					ActivityUtil.openLoginActivity(apiClientActivity, true);
					((SytanorCommonMenuActivity) apiClientActivity).closeMenu();
				}
			});
			wallOrLabel.setVisibility(View.VISIBLE);
			loginButton.setVisibility(View.VISIBLE);
			// The list has no adapter in this branch, so the ListView shows this panel as its
			// empty view.
			vList.setEmptyView(addFriendsLayout);
			addFriendsLayout.setVisibility(View.VISIBLE);
			noFriends.setText(R.string.wall_empty_want_to_see);

		} else {
			// For user logged in

			long friendsCount = 0;
			// A SQLException is swallowed, which leaves friendsCount at 0 and sends the user to
			// the no-friends panels.
			try {
				friendsCount = UserDataUtil.getCurrentUserFriendsCount(Sytanor.getOrmLiteHelper());
			} catch (SQLException e) {
			}
			final Button fbLoginButtonOnTop = (Button) mainView.findViewById(R.id.wallFBLoginButtonOnTop);

			// One listener serves both the bottom Facebook button (when there are no friends) and
			// the top one. Only a successful connect shows the toast and hides the top button.
			OnClickListener fbConnectListener = new OnClickListener() {

				@Override
				public void onClick(View v) {
					ViewUtils.connectFacebook(apiClientActivity, new ApiMethodCallback(apiClientActivity) {

						@Override
						public void onMethodReturn(ApiMethodCall<?> method) {
							if (method.isSuccess()) {
								Toast.makeText(apiClientActivity, R.string.wall_connect_successful, Toast.LENGTH_SHORT)
										.show();
								fbLoginButtonOnTop.setVisibility(View.GONE);
							}
						}
					});
				}
			};

			// For example, a logged-in user with 0 friends and no Facebook link gets the
			// add-friends panel without the "or" label or the login button. With 3 friends, the
			// same user gets the events list plus the top Facebook button.
			if (friendsCount == 0) {
				if (!UserSession.getInstance().facebookConnected) {
					// User has no friends, can connect to FB
					vList.setEmptyView(addFriendsLayout);
					addFriendsLayout.setVisibility(View.VISIBLE);
					noFriends.setText(R.string.dummy_text_friends);
					fbLoginButton.setOnClickListener(fbConnectListener);
					wallOrLabel.setVisibility(View.GONE);
					loginButton.setVisibility(View.GONE);
				} else {
					// User has no friends, already connected to FB
					vList.setEmptyView(noEventsLayout);
					noEventsLayout.setVisibility(View.VISIBLE);
					// This local shadows the text1 field, so the field keeps whatever it held
					// before.
					TextView text1 = ((TextView) mainView.findViewById(R.id.noEventsText));
					text1.setText(getString(R.string.wall_empty_no_friends));
				}
			} else {

				if (!UserSession.getInstance().facebookConnected) {
					fbLoginButtonOnTop.setVisibility(View.VISIBLE);
					fbLoginButtonOnTop.setOnClickListener(fbConnectListener);
				}

				// The listener is set and the list is bound before startLoad, so the load result
				// reaches both onLoad and the ListView.
				likeUnlikeHelper = new WallEntryLikeUnlikeHelper(getApiClientActivity());
				loadingWrapper = new FriendVoteFilmEventsLoadingWrapper(getApiClientActivity(), likeUnlikeHelper);
				loadingWrapper.setOnLoadListener(this);
				loadingWrapper.bind(vList);

				// Both labels open the friends screen through onClick.
				text1 = (TextView) mainView.findViewById(R.id.textView1);
				text2 = (TextView) mainView.findViewById(R.id.textView2);

				text1.setOnClickListener(this);
				text2.setOnClickListener(this);

				loadingWrapper.startLoad();

				eventsLayout.setVisibility(View.VISIBLE);

			}
		}
	}

	@Override
	public void onDestroy() {
		if (loadingWrapper != null) {
			loadingWrapper.dispose();
			loadingWrapper = null;
		}
		super.onDestroy();
	}

	/**
	 * If the friends screen is already the current activity, this only closes its menu instead of
	 * opening a second copy.
	 */
	@Override
	public void onClick(View vClicked) {
		if (Sytanor.getApp().currentActivity != null
				&& Sytanor.getApp().currentActivity instanceof UserFriendsActivity) {
			((SytanorCommonMenuActivity) Sytanor.getApp().currentActivity).closeMenu();
		} else
			ActivityUtil.openUserFriendsActivity(getActivity());
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// The three receivers are fields created with the fragment, so they exist here. Each
		// registration must be matched by the unregister in onDetach.
		getActivity().registerReceiver(loginReceiver, LoginLogoutReceiver.getApiFilter());
		getActivity().registerReceiver(wallResetReceiver, WallResetReceiver.getApiFilter());
		getActivity().registerReceiver(wallReceiver, VoteFilmFriendReceiver.getApiFilter());
	}

	@Override
	public void onDetach() {
		getActivity().unregisterReceiver(loginReceiver);
		getActivity().unregisterReceiver(wallResetReceiver);
		getActivity().unregisterReceiver(wallReceiver);
		super.onDetach();
	}

	/**
	 * Any wall-reset broadcast throws away the current wrapper and rebuilds the UI.
	 */
	final WallResetReceiver wallResetReceiver = new WallResetReceiver() {
		public void onReceive(android.content.Context context, android.content.Intent intent) {
			resetWall();
		}
	};

	/**
	 * Login and logout both call resetWall, because the panel choice in initUI depends on the
	 * session.
	 */
	final LoginLogoutReceiver loginReceiver = new LoginLogoutReceiver() {

		@Override
		protected void onUserLogin() {
			resetWall();
		}

		@Override
		protected void onUserLogout() {
			resetWall();
		}
	};

	/**
	 * Events that arrive while no wrapper exists are dropped. Like and unlike both go to the same
	 * wrapper method with the same ids.
	 */
	final VoteFilmFriendReceiver wallReceiver = new VoteFilmFriendReceiver() {

		@Override
		public void onLike(long filmId, long friendId, long me) {
			if (loadingWrapper != null) {
				loadingWrapper.onLikeUnlike(filmId, friendId, me);
			}
		}

		@Override
		public void onUnLike(long filmId, long friendId, long me) {
			if (loadingWrapper != null) {
				loadingWrapper.onLikeUnlike(filmId, friendId, me);
			}
		}

		@Override
		public void onComment(long filmId, long friendId) {
			if (loadingWrapper != null) {
				loadingWrapper.onComment(filmId, friendId);
			}
		}

	};

	/**
	 * Runs when the wrapper finishes loading and does nothing if the view is gone. The panels are
	 * looked up again from the current view, so the fields match it.
	 */
	@Override
	public void onLoad(int loadedCount) {
		View mainView = getView();
		if (mainView != null) {

			addFriendsLayout = mainView.findViewById(R.id.layoutAddFriends);
			eventsLayout = mainView.findViewById(R.id.layoutEvents);
			noEventsLayout = mainView.findViewById(R.id.noEventsLayout);

			// With 0 events and no Facebook link, the add-friends panel gets a button that
			// connects without a callback, so no toast follows. With 0 events and a link, the
			// no-events text is shown instead.
			if (loadedCount == 0) {
				if (!UserSession.getInstance().facebookConnected) {
					vList.setEmptyView(addFriendsLayout);
					addFriendsLayout.setVisibility(View.VISIBLE);
					eventsLayout.setVisibility(View.INVISIBLE);
					noEventsLayout.setVisibility(View.INVISIBLE);
					Button fbLoginButton = (Button) mainView.findViewById(R.id.wallFBLoginButton);
					fbLoginButton.setOnClickListener(new OnClickListener() {

						@Override
						public void onClick(View v) {
							ViewUtils.connectFacebook(getApiClientActivity(), null);
						}
					});
				} else {
					vList.setEmptyView(noEventsLayout);
					addFriendsLayout.setVisibility(View.INVISIBLE);
					eventsLayout.setVisibility(View.INVISIBLE);
					noEventsLayout.setVisibility(View.VISIBLE);
					TextView text1 = ((TextView) mainView.findViewById(R.id.noEventsText));
					text1.setText(getString(R.string.wall_empty_no_events));
				}
			} else {

				// Any positive count shows the events panel and hides the other two.
				noEventsLayout.setVisibility(View.INVISIBLE);
				addFriendsLayout.setVisibility(View.INVISIBLE);
				eventsLayout.setVisibility(View.VISIBLE);
			}
		}
	}
}
