/*
 * Person-votes counterpart of the film votes fragment. It reuses the parent's loading wrapper but
 * swaps in a friend-specific empty message. It takes the friend id from the host intent before the
 * parent sets up, and builds the same count-and-name bar title.
 */
package com.sytanor.android.user;

import android.os.Bundle;

import com.sytanor.android.R;
import com.sytanor.android.data.db.UserFriendInfo;
import com.sytanor.android.user.adapter.UserVotesPersonLoadingWrapper;
import com.sytanor.android.util.StringUtil;

public class UserFriendVotesPersonFragment extends UserVotesPersonAbstractFragment {

    @Override
    protected UserVotesPersonLoadingWrapper createLoadingWrapper() {
        UserVotesPersonLoadingWrapper w=super.createLoadingWrapper();
        w.setEmptyMessage(R.string.dummy_text_friend_votes_person);
        return w;
    }

    protected long userId;

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        // Read before super.onActivityCreated so getUserId is ready for the parent's setup, and -1
        // when the extra is missing.
        userId = getActivity().getIntent().getLongExtra("com.sytanor.android.extra.USER_ID", -1);
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    protected String getBarTitle(Long count, UserFriendInfo userInfo) {
        StringBuilder s = new StringBuilder(StringUtil.getString(R.string.userFriends_voted));
        // A count of 0 leaves the number out, and a name is appended only when full name or nick
        // has text.
        if(count > 0)s.append(" "+count);
        if(userInfo!= null){
            if(StringUtil.hasText(userInfo.friendFirstAndLastName))
                s.append(": "+userInfo.friendFirstAndLastName);
            else if(StringUtil.hasText(userInfo.friendNick))
                s.append(": "+userInfo.friendNick);
        }
        return s.toString();
    }

    @Override
    protected long getUserId() {
        return userId;
    }
}
