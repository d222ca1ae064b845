/*
 * Person-vote fragment for the signed-in user. It takes the user id from the session, adds
 * person-specific empty-list texts to the base wrapper, and titles the bar with the rates string
 * plus the vote count.
 */
package com.sytanor.android.user;

import com.sytanor.android.R;
import com.sytanor.android.data.db.UserFriendInfo;
import com.sytanor.android.data.flat.UserSession;
import com.sytanor.android.user.adapter.UserVotesPersonLoadingWrapper;
import com.sytanor.android.util.StringUtil;

/**
 * Wyświetla głosy użytkownika na osoby.
 *
 */
public class UserVotesPersonFragment extends UserVotesPersonAbstractFragment {
	
	@Override
	protected UserVotesPersonLoadingWrapper createLoadingWrapper() {
		UserVotesPersonLoadingWrapper w = super.createLoadingWrapper();
			
		w.setEmptyMessage(R.string.dummy_text_votes_person);		
		w.setEmptyComment(R.string.dummy_comment_votes_person);
		
		return w;
	}
		
	@Override
	protected String getBarTitle(Long personVotes, UserFriendInfo info) {
		int res = R.string.user_your_rates;
		String title = null; 
		// For example, 5 votes gives the rates string followed by " (5)", while a null or 0 count
		// shows the string alone.
		if (personVotes != null && personVotes != 0) {
			title = StringUtil.getString(res) + " (" + personVotes + ")"; 
		}
		else {
			title = StringUtil.getString(res);
		}
		return title;
	}

	@Override
	protected long getUserId() {
		return UserSession.getCurrentUserId();
	}
}
