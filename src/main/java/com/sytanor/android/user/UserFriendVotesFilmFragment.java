/*
 * Lists a friend's votes for one filmType inside a tabbed host. It builds a loading wrapper with
 * the friend adapter and an empty-list message chosen by type. The friend id comes from the host
 * activity's intent and is served through getUserId. While attached, the fragment listens for
 * like, unlike and comment broadcasts and refreshes only the affected film entry. The bar title
 * combines the vote count with the friend's name or nick.
 */
package com.sytanor.android.user;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.os.Bundle;

import com.sytanor.android.R;
import com.sytanor.android.data.db.UserFriendInfo;
import com.sytanor.android.user.adapter.UserVotesFilmLoadingWrapper;
import com.sytanor.android.util.StringUtil;

/**
 * The lint check is suppressed because the only constructor takes filmType.
 */
@SuppressLint("ValidFragment")
public class UserFriendVotesFilmFragment extends UserVotesFilmAbstractFragment{

    public UserFriendVotesFilmFragment(int filmType) {
        super(filmType);
    }

    protected long userId;

    @Override public void onActivityCreated(Bundle savedInstanceState) {
        // Read before super.onActivityCreated so that getUserId already returns the friend id
        // during the parent's setup.
        userId = getActivity().getIntent().getLongExtra("com.sytanor.android.extra.USER_ID", -1);
        super.onActivityCreated(savedInstanceState);
    }

    @Override protected UserVotesFilmLoadingWrapper createLoadingWrapper() {
        UserVotesFilmLoadingWrapper w =
            new UserVotesFilmLoadingWrapper(getApiClientActivity(),
                new UserFriendFilmVoteInnerAdapter(getApiClientActivity()), filmType);
        // Type 1 gets the serial message and 2 the game message. Type 0 and any other value get
        // the film message.
        switch(filmType){
        case 1:
            w.setEmptyMessage(R.string.dummy_text_friend_votes_serial);
            break;
        case 2:
            w.setEmptyMessage(R.string.dummy_text_friend_votes_game);
            break;
        default:
            w.setEmptyMessage(R.string.dummy_text_friend_votes_film);
            break;
        }
        return w;
    }

    /**
     * Each event only re-renders the one film by filmId; the user ids in the callbacks are
     * ignored.
     */
    final VoteFilmFriendReceiver receiver = new VoteFilmFriendReceiver(){
        @Override public void onLike(long filmId, long userId, long friendUserId) {
            refreshEntry(filmId);
        }
        @Override public void onUnLike(long filmId, long userId, long friendUserId) {
            refreshEntry(filmId);
        }
        @Override public void onComment(long filmId, long userId) {
            refreshEntry(filmId);
        }
    };

    @Override public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Registered in onAttach and removed in onDetach, so broadcasts arrive only while the
        // fragment is attached and the receiver never outlives it.
        getActivity().registerReceiver(receiver, VoteFilmFriendReceiver.getApiFilter());
    }

    @Override public void onDetach() {
        getActivity().unregisterReceiver(receiver);
        super.onDetach();
    }

    @Override
    protected long getUserId() {
        return userId;
    }

    @Override
    protected String getBarTitle(Long count, UserFriendInfo userInfo) {
        // For example, count 3 with no full name but nick X gives the voted label, then " 3", then
        // ": X". A count of 0 omits the number, and a null userInfo omits the name.
        StringBuilder s = new StringBuilder(StringUtil.getString(R.string.userFriends_voted));
        if(count > 0)s.append(" "+count);
        if(userInfo!= null){
            if(StringUtil.hasText(userInfo.friendFirstAndLastName))
                s.append(": "+userInfo.friendFirstAndLastName);
            else if(StringUtil.hasText(userInfo.friendNick))
                s.append(": "+userInfo.friendNick);
        }
        return s.toString();
    }
}
