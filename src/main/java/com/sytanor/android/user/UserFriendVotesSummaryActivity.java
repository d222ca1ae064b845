/*
 * Hosts the tabs of a friend's votes: film, serial, videogame and person each map to their own
 * fragment. The friend id is read from the intent, and the screen closes when the user logs out.
 */
package com.sytanor.android.user;

import android.os.Bundle;
import android.support.v4.app.Fragment;

import com.sytanor.android.R;

public class UserFriendVotesSummaryActivity extends UserVoteSummaryAbstractActivity {

    long friendUserId;

    @Override protected void onCreate(Bundle savedInstanceState) {
        // Read before super.onCreate; the fragments separately read the same extra from the
        // intent.
        this.friendUserId = getIntent().getLongExtra("com.sytanor.android.extra.USER_ID", -1);
        super.onCreate(savedInstanceState);
        setBarTitle(getString(R.string.userFriends_voted));
    }

    @Override protected void onUserLogout() {
        super.onUserLogout();
        // The screen shows another user's friend data, so it closes on logout.
        finish();
    }

    @Override protected Fragment createFragment(String name) {
        Fragment fragment;
        // Tab names map to filmType 0, 1 and 2, and the person tab to person votes. Any other name is rejected.
        if("tabFilm".equals(name))
            fragment = new UserFriendVotesFilmFragment(0);
        else if("tabSerial".equals(name))
            fragment = new UserFriendVotesFilmFragment(1);
        else if("tabVideogame".equals(name))
            fragment = new UserFriendVotesFilmFragment(2);
        else if("tabPerson".equals(name))
            fragment = new UserFriendVotesPersonFragment();
        else throw new IllegalArgumentException("Invalid tab name!");
        return fragment;
    }
}
