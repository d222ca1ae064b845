/*
 * Title bar with search, friends' votes and menu buttons plus two counter badges, all wired up
 * during view creation. When the host is a SytanorCommonMenuActivity with its menu enabled, the
 * friends' votes and menu buttons toggle the right and left side menus. Otherwise both buttons
 * finish the activity unless it is a CinemaHomeActivity. The search button can be given another
 * listener and icon and later restored; each counter shows a positive count and receives null for
 * zero or less.
 */
package com.sytanor.android.common.fragment;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.sytanor.android.Sytanor;
import com.sytanor.android.R;
import com.sytanor.android.api.methods.post.MarkFriendVoteFilmEventsRead;
import com.sytanor.android.cinema.CinemaHomeActivity;
import com.sytanor.android.common.SytanorCommonMenuActivity;
import com.sytanor.android.util.ActivityUtil;
import com.sytanor.android.util.ViewUtils;

public class TitleBarFragment extends AbstractTitleBarFragment {

	protected ImageView searchButton;
	protected ImageView friendsVotesButton;
	protected TextView friendVotesCounter;
	protected ImageView menuButton;
    protected TextView notificationsCounter;

	@Override
	protected void onCreateViewInternal(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState, View createdView) {
		searchButton = (ImageView) createdView.findViewById(R.id.searchButton);
		// The listener fields are initialised when the fragment is constructed, so they are
		// already non-null here.
		searchButton.setOnClickListener(searchClick);

		friendsVotesButton = (ImageView) createdView.findViewById(R.id.friendsVotesButton);
		friendsVotesButton.setOnClickListener(friendsVotesClick);
		friendVotesCounter = (TextView) createdView.findViewById(R.id.friendsVotesCounter);

		menuButton = (ImageView) createdView.findViewById(R.id.menuButton);
		menuButton.setOnClickListener(menuClick);

        notificationsCounter = (TextView) createdView.findViewById(R.id.notificationsCounter);
	}

	@Override
	public void onStart() {
		super.onStart();
		if(getActivity() instanceof SytanorCommonMenuActivity) {
			SytanorCommonMenuActivity activity = (SytanorCommonMenuActivity) getActivity();
			if(!activity.isMenuEnabled()) {
				// With the menu disabled the left button shows the logo instead, and menuClick
				// then finishes the activity rather than toggling a menu.
				menuButton.setImageDrawable(Sytanor.getApp().getResources().getDrawable(R.drawable.fw_icon_logo));
			}
		}
	}

	protected View.OnClickListener searchClick = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			Activity a = getActivity();
			// getActivity() returns null once the fragment is detached, so the click is then
			// ignored.
			if(a != null) {
				ActivityUtil.openSearchActivity(a);
			}
		}
	};

	protected View.OnClickListener friendsVotesClick = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			if (getActivity() instanceof SytanorCommonMenuActivity) {
				SytanorCommonMenuActivity activity = (SytanorCommonMenuActivity) getActivity();
				if (activity.isMenuEnabled()) {
					activity.toggleMenuRight();
					// A mark-as-read request is sent only while the counter shows text, so an
					// empty badge sends nothing.
					if (friendVotesCounter.getText().length() > 0) {
						activity.getApiServiceConnection().sendMethodsPost(new MarkFriendVoteFilmEventsRead());
					}
					// Returning here stops the code below from finishing the activity.
					return;
				}
			}
            Activity a = getActivity();
            // A CinemaHomeActivity is never finished by this button, so the home screen stays
            // open.
            if(a != null && !(a instanceof CinemaHomeActivity)) {
                a.finish();
            }
        }
	};

	protected View.OnClickListener menuClick = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			if(getActivity() instanceof SytanorCommonMenuActivity) {
				SytanorCommonMenuActivity activity = (SytanorCommonMenuActivity)getActivity();
				if(activity.isMenuEnabled()) {
					activity.toggleMenuLeft();
					return;
				}
			}
            Activity a = getActivity();
            if(a != null && !(a instanceof CinemaHomeActivity)) {
                a.finish();
            }
		}
	};

	@Override
	protected int getLayoutId() {
		return R.layout.custom_title_bar;
	}

	public void setNotificationsCount(int count) {
        // For example, a count of 3 passes "3"; a count of 0 or below passes null instead.
        if(count > 0) {
            ViewUtils.setTextOrHide(notificationsCounter, String.valueOf(count));
        }else{
            ViewUtils.setTextOrHide(notificationsCounter, null);
        }
    }

	public void resetSearchButton() {
		setSearchButton(searchClick, R.drawable.fw_icon_search);
	}

    public void setSearchButton(View.OnClickListener listener, int resId) {
        searchButton.setOnClickListener(listener);
        setSearchButtonIcon(resId);
    }

    public void setSearchButtonIcon(int resId) {
        searchButton.setImageResource(resId);
    }

    public void setSearchButton(View.OnClickListener listener) {
		// Without an icon argument the menu icon is used, not the search one; resetSearchButton
		// restores both the listener and the search icon.
		setSearchButton(listener, R.drawable.fw_icon_menu);
	}

	public void setFriendsVotesCount(int count) {
		if(count > 0) {
			ViewUtils.setTextOrHide(friendVotesCounter, String.valueOf(count));
		}else{
			ViewUtils.setTextOrHide(friendVotesCounter, null);
		}
	}
}
