/*
 * Film-vote fragment for the signed-in user. It reads the user id from the session, titles the bar
 * with the vote count and picks empty-list texts by filmType. Between onAttach and onDetach it
 * listens for two kinds of broadcast. Changes to the user's own votes update or remove a list
 * entry, while friend likes, unlikes and comments on a film call refreshEntry for that film.
 */
package com.sytanor.android.user;

import android.annotation.SuppressLint;
import android.app.Activity;

import com.sytanor.android.R;
import com.sytanor.android.data.db.UserFilmVote;
import com.sytanor.android.data.db.UserFriendInfo;
import com.sytanor.android.data.flat.UserSession;
import com.sytanor.android.user.adapter.UserFilmVoteInnerAdapter;
import com.sytanor.android.user.adapter.UserVotesFilmLoadingWrapper;
import com.sytanor.android.util.StringUtil;

@SuppressLint("ValidFragment")
public class UserVotesFilmFragment extends UserVotesFilmAbstractFragment {
	
	public UserVotesFilmFragment(int filmType) {
		super(filmType);
	}
	
	@Override
	protected long getUserId() {
		return UserSession.getCurrentUserId();
	}
	
	@Override
	protected String getBarTitle(Long filmVotes, UserFriendInfo info) {
		int res = R.string.user_your_rates;
		String title = null; 
		// A null or zero count leaves the count out; for example, 12 votes gives the rates string
		// followed by " (12)".
		if (filmVotes != null && filmVotes != 0) {
			title = StringUtil.getString(res) + " (" + filmVotes + ")"; 
		}
		else {
			title = StringUtil.getString(res);
		}
		return title;
	}

	@Override
	protected UserVotesFilmLoadingWrapper createLoadingWrapper() {
		UserVotesFilmLoadingWrapper w = new UserVotesFilmLoadingWrapper(
				getApiClientActivity(),			
				new UserFilmVoteInnerAdapter(), filmType);

		// Types 1 and 2 get the serial and game texts; 0 and any other value fall back to the film
		// text.
		switch (filmType) {
			case 1:
				w.setEmptyMessage(R.string.dummy_text_votes_serial);
				break;
			case 2:
				w.setEmptyMessage(R.string.dummy_text_votes_game);
				break;
			default:
				w.setEmptyMessage(R.string.dummy_text_votes_film);
				break;
		}
		
		w.setEmptyComment(R.string.dummy_comment_votes);

		return w;
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		getActivity().registerReceiver(voteReceiver, FilmVoteReceiver.getApiFilter());
		getActivity().registerReceiver(voteFriendReciver, VoteFilmFriendReceiver.getApiFilter());
	}
	
	@Override
	public void onDetach() {
		// The receivers are unregistered before super.onDetach, where the base class disposes the
		// wrapper their callbacks use.
		getActivity().unregisterReceiver(voteReceiver);
		getActivity().unregisterReceiver(voteFriendReciver);
		super.onDetach();
	}
	
	protected FilmVoteReceiver voteReceiver = new EmptyFilmVoteReceiver(){
		
		@Override
		public void onAddFilmVote(long userId, UserFilmVote vote) {
			updateVote(vote);
		}
		
		@Override
		public void onRemoveFilmVote(long userId, long filmId) {
			removeEntry(filmId);
		}
		
	};
	
	final VoteFilmFriendReceiver voteFriendReciver = new VoteFilmFriendReceiver() {
		@Override
		public void onLike(long filmId, long userId, long friendUserId) {
			refreshEntry(filmId);
		}
		
		@Override
		public void onUnLike(long filmId, long userId, long friendUserId) {
			refreshEntry(filmId);
		}
		
		@Override
		public void onComment(long filmId, long userId) {
			refreshEntry(filmId);
		}

	};
}
