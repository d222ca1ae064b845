/*
 * Shows and edits the current user's vote on one person: a rating image, a favourite toggle and a
 * link to friends' votes. setPersonId loads the stored vote from the local database through an
 * ORMLite task, and updateVoteView draws it. Clicking favourite posts an add or remove request to
 * the API, changing the vote locally first and reverting it if the call fails. While attached,
 * login, logout and person-vote broadcasts each trigger refresh, which drops any pending save
 * reply and reloads the vote.
 */
package com.sytanor.android.cinema;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.sytanor.android.R;
import com.sytanor.android.api.ApiMethodCall;
import com.sytanor.android.api.ApiMethodCallback;
import com.sytanor.android.api.activity.ApiClientFragment;
import com.sytanor.android.api.methods.post.AddUserPersonVote;
import com.sytanor.android.api.methods.post.RemoveUserPersonVote;
import com.sytanor.android.common.LoginLogoutReceiver;
import com.sytanor.android.common.RetryDialogListener;
import com.sytanor.android.data.FwOrmLiteHelper;
import com.sytanor.android.data.async.FwOrmliteTask;
import com.sytanor.android.data.db.UserPersonVote;
import com.sytanor.android.data.flat.UserSession;
import com.sytanor.android.user.PersonVoteReceiver;
import com.sytanor.android.util.ActivityUtil;
import com.sytanor.android.util.UserDataUtil;

import java.sql.SQLException;

public class PersonVotingBar extends ApiClientFragment implements
		View.OnClickListener {
	/**
	 * -1 means no person is set; setPersonId hides the whole bar in that case.
	 */
	private long personId = -1;
	private View vFavourite;
	private ImageView vRate;
	private View vFriends;
	/**
	 * Null until a query returns a stored vote, and null again if the query finds none.
	 */
	private UserPersonVote vote = null;
	/**
	 * Callback of the newest favourite request, kept so a later save, refresh or detach can kill
	 * it.
	 */
	private ApiMethodCallback lastSaveCallback;

	public void setPersonId(long idPerson) {
		// A true PERSON_SET_FAVOURITE extra forces a re-fetch even for the same id, so the
		// requested favourite is still applied.
		if (this.personId != idPerson
				|| getActivity().getIntent().getBooleanExtra(
						"com.sytanor.android.extra.PERSON_SET_FAVOURITE", false)) {
			this.personId = idPerson;
			if (personId == -1)
				getView().setVisibility(View.GONE);
			else {
				getView().setVisibility(View.VISIBLE);
				fetchUserVotes();
			}
		}
	}

	protected void fetchUserVotes() {
		// Copied into a final local so the query uses the id that was current when the task
		// started.
		final long personId = this.personId;
		getOrCreateOrmliteTaskManager().runTask(0,
				new FwOrmliteTask<UserPersonVote>() {

					@Override
					protected UserPersonVote runQuery(FwOrmLiteHelper helper)
							throws SQLException {
						return UserDataUtil.getCurrentUserPersonVote(helper,
								personId);
					}

					@Override
					protected void afterQuery(UserPersonVote result) {
						vote = result;
						updateVoteView();
						if (vote != null && getActivity() != null) {
							boolean setTo = getActivity().getIntent()
									.getBooleanExtra(
											"com.sytanor.android.extra.PERSON_SET_FAVOURITE", false);
							// Removed so the requested favourite is applied only once; later
							// refreshes do not apply it again.
							getActivity().getIntent()
									.removeExtra("com.sytanor.android.extra.PERSON_SET_FAVOURITE");
							if (setTo && !vote.favourite) {
								saveFavorite(true);
							}
						}
					}
				});
	}

	protected void updateVoteView() {
		int rate = vote == null ? -1 : vote.rate;
		// A positive rate is used as the level directly, so rate 7 gives level 7. No vote, or a
		// rate of 0, gives level 11.
		vRate.setImageLevel((rate > 0) ? rate : 11);
		vFavourite.setSelected(vote != null && vote.favourite);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.person_voting_bar, container, false);
		vRate = (ImageView) v.findViewById(R.id.rate);
		vRate.setOnClickListener(this);
		vFavourite = v.findViewById(R.id.favourite);
		vFavourite.setOnClickListener(this);
		vFriends = v.findViewById(R.id.friendRates);
		vFriends.setOnClickListener(this);
		return v;
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		getActivity()
				.registerReceiver(loginChangeReceiver,
						LoginLogoutReceiver.getApiFilter());
		getActivity().registerReceiver(voteReceiver,
				PersonVoteReceiver.getApiFilter());
		// Reloads the vote on re-attach, because the task manager's tasks were cancelled in
		// onDetach.
		if (personId != -1)
			fetchUserVotes();
	}

	@Override
	public void onDetach() {
		// Receivers and pending work are released here, so no broadcast or reply reaches the bar
		// after it is detached.
		getActivity().unregisterReceiver(voteReceiver);
		getActivity().unregisterReceiver(loginChangeReceiver);
		cancelLastSaveCallback();
		if (ormliteTaskManager != null)
			ormliteTaskManager.cancelAllTasks();
		super.onDetach();
	}

	final PersonVoteReceiver voteReceiver = new PersonVoteReceiver() {
		@Override
		public void onPersonVote(long idPerson, long idUser) {
			if (idPerson == personId)
				refresh();
		}
	};

	final LoginLogoutReceiver loginChangeReceiver = new LoginLogoutReceiver() {

		@Override
		protected void onUserLogout() {
			refresh();
		}

		@Override
		protected void onUserLogin() {
			refresh();
		}
	};

	@Override
	public void onClick(View v) {
		if (v == vRate) {
			startVoting();
		} else if (v == vFavourite) {
			// A logged-out user is sent to ActivityUtil.openPersonAndSetFavourite instead of
			// saving, since saving needs a session.
			if (UserSession.isLoggedIn())
				saveFavorite(!vFavourite.isSelected());
			else
				ActivityUtil.openPersonAndSetFavourite(this, personId);
		} else if (v == vFriends) {
			ActivityUtil.openUserFriendsVotesForPerson(getActivity(), personId);
		}
	}

	public void startVoting() {
		ActivityUtil.openPersonVoteActivityForResult(getActivity(), personId);
	}

	void saveFavorite(final boolean favourite) {
		cancelLastSaveCallback();
		showActivityLoadingDialog(getString(favourite ? R.string.dialog_favouring
				: R.string.dialog_favouring_not));
		// The local copy keeps both callbacks reverting the same object, even if a refresh has
		// replaced this.vote in the meantime.
		final UserPersonVote vote = this.vote;
		final boolean oldfav = vote.favourite;
		vote.favourite = favourite;
		// The view is updated optimistically, before the server replies; each failure branch
		// restores oldfav.
		if (oldfav != favourite) {
			updateVoteView();
			// With no positive rate, unfavouriting leaves nothing worth keeping, so the whole vote
			// is removed. For example, rate 0 going from favourite to not favourite sends
			// RemoveUserPersonVote. Rate 5, or any change to favourite, sends AddUserPersonVote
			// with the updated vote.
			if (vote.rate <= 0 && !favourite)// we can remove vote
				getApiServiceConnection().sendMethodsPost(
						new RemoveUserPersonVote(vote.personId,
								lastSaveCallback = new ApiMethodCallback(
										getApiClientActivity()) {
									public void onMethodReturn(
											ApiMethodCall<?> method) {
										clearActivityLoadingDialog();
										if (!method.isSuccess()) {
											vote.favourite = oldfav;
											updateVoteView();
											showRetryLoadDialog(
													new RetryDialogListener() {
														@Override
														protected void onRetryClick() {
															// Retry repeats the same target value; the next call
															// reads oldfav again from the restored vote.
															saveFavorite(favourite);
														}
													}, method);
										} else {
											showSuccesToast(favourite ? R.string.toast_vote_favourite
													: R.string.toast_vote_favourite_not);
										}
									}
								}));
			else
				getApiServiceConnection().sendMethodsPost(
						new AddUserPersonVote(vote, lastSaveCallback = new ApiMethodCallback(
								getApiClientActivity()) {
							public void onMethodReturn(ApiMethodCall<?> method) {
								clearActivityLoadingDialog();
								if (!method.isSuccess()) {
									vote.favourite = oldfav;
									updateVoteView();
									showRetryLoadDialog(
											new RetryDialogListener() {
												@Override
												protected void onRetryClick() {
													saveFavorite(favourite);
												}
											}, method);
								} else {
									showSuccesToast(favourite ? R.string.toast_vote_favourite
											: R.string.toast_vote_favourite_not);
								}
							}
						}));
		}

	}

	void cancelLastSaveCallback() {
		// Only a live callback is killed, so the reply to a superseded request is ignored.
		if (lastSaveCallback != null && !lastSaveCallback.isDead()) {
			lastSaveCallback.kill();
			lastSaveCallback = null;
		}
	}

	void refresh() {
		// The pending save is cancelled first, so its reply cannot overwrite the vote that was
		// just reloaded.
		cancelLastSaveCallback();
		fetchUserVotes();
	}
}
