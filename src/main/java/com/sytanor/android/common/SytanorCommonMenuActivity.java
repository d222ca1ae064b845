/*
 * Base activity for screens with a sliding side menu and title-bar notification counters. onCreate
 * may lock phones to portrait, drops the window title, registers a login/logout receiver and a
 * notifications receiver, and builds the sliding menu from two fragment providers. onPostCreate
 * then fills the counters from app-wide state, and onDestroy unregisters both receivers.
 * Broadcasts flow into updateNotificationCounters, which reads the counts from the application
 * object and pushes them into the title bar and user menu fragments. Login registers for C2DM
 * messaging, and logout unregisters and refreshes the counters.
 */
package com.sytanor.android.common;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.KeyEvent;
import android.view.Window;

import com.sytanor.android.Sytanor;
import com.sytanor.android.R;
import com.sytanor.android.api.activity.ApiClientActivity;
import com.sytanor.android.c2dm.C2DMessaging;
import com.sytanor.android.common.fragment.TitleBarFragment;
import com.sytanor.android.util.ActivityUtil;
import com.sytanor.android.view.menu.MenuFragmentProvider;
import com.sytanor.android.view.menu.SlidingMenu;
import com.sytanor.android.view.menu.UserMenuFragment;
import com.sytanor.android.view.menu.UserWallFragment;

import java.util.concurrent.Callable;

public abstract class SytanorCommonMenuActivity extends ApiClientActivity {
	static final int SLIDING_MENU_WIDTH = 295;
	/**
	 * Forwards login and logout broadcasts to this activity's overridable hooks, so subclasses can
	 * extend them; it is registered in onCreate and unregistered in onDestroy.
	 */
	final LoginLogoutReceiver loginReceiver = new LoginLogoutReceiver() {

		@Override
		protected void onUserLogin() {
			SytanorCommonMenuActivity.this.onUserLogin();
		}

		@Override
		protected void onUserLogout() {
			SytanorCommonMenuActivity.this.onUserLogout();
		}
	};

	/**
	 * Passes the broadcast's action through, so only the counter named by that action is
	 * refreshed.
	 */
	private BroadcastReceiver notificationsReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			updateNotificationCounters(intent.getAction());
		}
	};

	private SlidingMenu mSlidingMenu;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Tablets keep their orientation; phones are locked to portrait only when a subclass
		// overrides requirePhonePortraitOrientation to return true.
		if (!Sytanor.isTablet() && requirePhonePortraitOrientation()) {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		}

		// Requested here, before any subclass sets its content view, because window features must
		// be requested before content is added.
		this.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
		registerReceiver(loginReceiver, LoginLogoutReceiver.getApiFilter());
		// Accepts the two unread-count actions; each one maps to its own counter in
		// updateNotificationCounters.
		IntentFilter notificationsFilter = new IntentFilter();
		notificationsFilter.addCategory("com.sytanor.android.category.NOTIFICATIONS");
		notificationsFilter.addAction("com.sytanor.android.action.GET_UNREAD_NOTIFICATIONS_COUNT");
		notificationsFilter.addAction("com.sytanor.android.action.GET_UNREAD_FRIEND_VOTE_FILM_EVENTS_COUNT");
		registerReceiver(notificationsReceiver, notificationsFilter);

		// The user menu provider's tag is the same string that getMenuFragment looks up.
		mSlidingMenu = new SlidingMenu(this, new MenuFragmentProvider() {

			public Fragment createFragment() {
				return new UserMenuFragment();
			}

			public String getTag() {
				return "com.sytanor.android.view.menu.user";
			}
		}, new MenuFragmentProvider() {

			public Fragment createFragment() {
				return new UserWallFragment();
			}

			public String getTag() {
				return "com.sytanor.android.view.menu.wall";
			}

		});
		mSlidingMenu.setMenuWidth(SLIDING_MENU_WIDTH);
	}

	/**
	 * A null action refreshes both counters. A known action refreshes only its own counter. The
	 * title bar's counters need its fragment, the menu's notification counter a created menu.
	 */
	private void updateNotificationCounters(String action) {
		TitleBarFragment titleBarFragment = getTitleBarFragment();
		if (titleBarFragment != null) {
			if (action == null
					|| "com.sytanor.android.action.GET_UNREAD_NOTIFICATIONS_COUNT".equals(action)) {
				titleBarFragment.setNotificationsCount(Sytanor.getApp().unreadNotificationsCount);
			}

			if (action == null
					|| "com.sytanor.android.action.GET_UNREAD_FRIEND_VOTE_FILM_EVENTS_COUNT".equals(action)) {
				titleBarFragment.setFriendsVotesCount(Sytanor.getApp().unreadFriendVoteFilmEventsCount);
			}
		}
		UserMenuFragment menuFragment = getMenuFragment();
		if (menuFragment != null && menuFragment.getView() != null
				&& (action == null || "com.sytanor.android.action.GET_UNREAD_NOTIFICATIONS_COUNT".equals(action))) {
			menuFragment.setNotificationCount(Sytanor.getApp().unreadNotificationsCount);
		}
	}

	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);
		mSlidingMenu.onPostCreate(savedInstanceState);
		// The counters are filled from app state once the subclass has set its layout with the
		// title bar, rather than waiting for the first broadcast.
		updateNotificationCounters(null);
	}

	@Override
	protected void onDestroy() {
		// Pairs with the two registerReceiver calls in onCreate; without these calls the receivers
		// would outlive the activity.
		unregisterReceiver(loginReceiver);
		unregisterReceiver(notificationsReceiver);
		super.onDestroy();
	}

	@Override
	protected void onPause() {
		super.onPause();
		mSlidingMenu.onPause(this);
	}

	@Override
	protected void onResume() {
		super.onResume();
		mSlidingMenu.onResume(this);
	}

	protected void onUserLogin() {
		// Runs on a login broadcast and registers this activity's context for C2DM push messages.
		C2DMessaging.register(this);
	}

	protected void onUserLogout() {
		C2DMessaging.unregister(this);
		// Passing null refreshes both counters from app state, so the title bar and menu show the
		// values held after logout.
		updateNotificationCounters(null);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean handled = false;

		// Checked in order: MENU toggles only while the menu is enabled, BACK closes only an open
		// menu, and HOME and SEARCH always open their activities. Any other case goes to the
		// superclass; for example, BACK with the menu shut or MENU with the menu disabled falls
		// through to super.
		if (keyCode == KeyEvent.KEYCODE_MENU && mSlidingMenu.isEnabled()) {
			mSlidingMenu.animateToggleLeft();
			handled = true;

		} else if (keyCode == KeyEvent.KEYCODE_BACK && mSlidingMenu.isOpen()) {
			mSlidingMenu.animateClose();
			handled = true;

		} else if (keyCode == KeyEvent.KEYCODE_HOME) {
			ActivityUtil.openHomeActivity(this);
			handled = true;

		} else if (keyCode == KeyEvent.KEYCODE_SEARCH) {
			ActivityUtil.openSearchActivity(this);
			handled = true;

		} else {
			handled = super.onKeyDown(keyCode, event);
		}

		return handled;
	}

	public void disableSlidingMenu() {
		mSlidingMenu.setEnabled(false);
	}

	public boolean isMenuEnabled() {
		return mSlidingMenu.isEnabled();
	}

	public boolean isMenuOpen() {
		return mSlidingMenu.isOpen();
	}

	public void openMenu() {
		mSlidingMenu.animateOpenLeft();
	}

	public void closeMenu() {
		mSlidingMenu.animateClose();
	}

	public void toggleMenuLeft() {
		mSlidingMenu.animateToggleLeft();
	}

	public void toggleMenuRight() {
		mSlidingMenu.animateToggleRight();
	}

	public void menuAction(Callable<?> callback) {
		mSlidingMenu.animateAndCall(callback);
	}

	public TitleBarFragment getTitleBarFragment() {
		// Returns null when the current layout has no fragment with this id, which is why
		// updateNotificationCounters checks for null before using it.
		return (TitleBarFragment) getSupportFragmentManager().findFragmentById(R.id.titleBarFragment);
	}

	public UserMenuFragment getMenuFragment() {
		return (UserMenuFragment) getSupportFragmentManager().findFragmentByTag("com.sytanor.android.view.menu.user");
	}

	public boolean requirePhonePortraitOrientation() {
		return false;
	}
}
