/*
 * Lists a user's person votes. onActivityCreated builds and binds the loading wrapper, then
 * mainLoad requests the user's person votes from the API. Once all calls return,
 * initAdapterLoading starts the wrapper load and sets the bar title from a vote count and friend
 * info read in a background ORM task. A person-vote broadcast receiver, registered from onAttach
 * to onDetach, reruns initAdapterLoading for the whole list. Teardown is split: the API and
 * wrapper loads stop in onDestroyView, and the receiver and ORM tasks are released in onDetach.
 */
package com.sytanor.android.user;

import android.app.Activity;
import android.os.Bundle;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.sytanor.android.R;
import com.sytanor.android.api.ApiMethodCall;
import com.sytanor.android.api.activity.ApiClientFragment;
import com.sytanor.android.api.activity.ApiLoadHelperWithMessage;
import com.sytanor.android.api.methods.get.GetUserPersonVotes;
import com.sytanor.android.data.FwOrmLiteHelper;
import com.sytanor.android.data.async.FwOrmliteTask;
import com.sytanor.android.data.db.Person;
import com.sytanor.android.data.db.UserFriendInfo;
import com.sytanor.android.data.db.UserPersonVote;
import com.sytanor.android.user.adapter.UserVotesPersonLoadingWrapper;
import com.sytanor.android.util.StringUtil;
import com.sytanor.android.util.UserDataUtil;
import com.sytanor.android.util.ViewUtils;

import java.sql.SQLException;

public abstract class UserVotesPersonAbstractFragment extends
		ApiClientFragment {

	public UserVotesPersonAbstractFragment() {
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup aContainer,
			Bundle savedInstanceState) {

		View container = ViewUtils.createBaseListWithEmptyTag(aContainer);

		vList = (ListView) container.findViewById(R.id.listView);
		vList.setAnimationCacheEnabled(true);
		vList.setFastScrollEnabled(true);
		vList.setFooterDividersEnabled(false);

		return container;
	}

	protected abstract long getUserId();

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		getActivity().registerReceiver(voteReceiver,
				PersonVoteReceiver.getApiFilter());
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		loadingWrapper = createLoadingWrapper();
		loadingWrapper.bind(vList);
		mainLoad.start(getApiClientActivity(),
				StringUtil.getString(R.string.dialog_loading_votes));

	}

	/**
	 * This default wrapper sets no empty-list texts, and subclasses may override it to add them.
	 */
	protected UserVotesPersonLoadingWrapper createLoadingWrapper() {
		return new UserVotesPersonLoadingWrapper(getApiClientActivity());
	}

	@Override
	public void onStart() {
		super.onStart();
	}

	@Override
	public void onDetach() {
		getActivity().unregisterReceiver(voteReceiver);
		cancelOrmliteTasks();
		super.onDetach();
	}

	@Override
	public synchronized void onDestroyView() {
		// Loading stops when the list view goes away, but the wrapper field is not cleared, so a
		// receiver callback that arrives before onDetach still finds it.
		mainLoad.stop();
		loadingWrapper.cancelLoad();
		super.onDestroyView();
	}

	protected UserVotesPersonLoadingWrapper loadingWrapper = null;

	protected PersonVoteReceiver voteReceiver = new PersonVoteReceiver() {

		@Override
		public void onPersonVote(long personId, long userId) {
			// Any person vote reloads the whole list and the title, not a single entry.
			initAdapterLoading();
		}
	};

	protected ApiLoadHelperWithMessage mainLoad = new ApiLoadHelperWithMessage() {
		@Override
		protected ApiMethodCall<?>[] prepareMethods() {
			return new ApiMethodCall[] { new GetUserPersonVotes(getUserId()) };
		}

		@Override
		public void onAllReturned(ApiMethodCall<?>[] success,
				ApiMethodCall<?>[] failure) {
			super.onAllReturned(success, failure);
			initAdapterLoading();
		}

		@Override
		public void onMethodUpdated(ApiMethodCall<?> method) {
		}
	};

	protected void initAdapterLoading() {
		final long userId = getUserId();
		loadingWrapper.startLoad(userId);

		getOrCreateOrmliteTaskManager().runTask(0,
				new FwOrmliteTask<Pair<Long, UserFriendInfo>>() {
					@Override
					protected Pair<Long, UserFriendInfo> runQuery(
							FwOrmLiteHelper orm) throws SQLException {
						return new Pair<Long, UserFriendInfo>(UserDataUtil
								.getUserPersonVotesCount(orm, userId),
								UserDataUtil.getCurrentUserFriendInfo(orm,
										userId));
					}

					@Override
					protected void afterQuery(Pair<Long, UserFriendInfo> result) {
						getApiClientActivity().setBarTitle(
								getBarTitle(result.first, result.second));
					}

				});

	}

	protected abstract String getBarTitle(Long personVotes, UserFriendInfo info);

	protected void refreshEntry(long personId) {

		final Person person = loadingWrapper.getPerson(personId);
		final UserPersonVote vote = loadingWrapper.getUserPersonVote(personId);

		// Returns early when the person is in neither the wrapper's persons nor the user's votes.
		if (person == null && vote == null) {
			return;
		}

		getOrCreateOrmliteTaskManager().runTask(1,
				new FwOrmliteTask<UserPersonVote>() {

					@Override
					protected UserPersonVote runQuery(FwOrmLiteHelper orm)
							throws SQLException {
						// Each non-null object is reloaded in place on the ORM task, and
						// afterQuery then only asks the adapter to redraw.
						if (person != null)
							orm.getDao(Person.class).refresh(person);

						if (vote != null)
							orm.getDao(UserPersonVote.class).refresh(vote);

						return vote;
					}

					@Override
					protected void afterQuery(UserPersonVote wallEntry) {
						loadingWrapper.getAdapter().notifyDataSetChanged();
					}

				});

	}

	protected ListView vList;

}
