/*
 * Lists one user's votes for a given filmType. After the activity is created, the fragment builds
 * the subclass's loading wrapper, binds it to the list and starts mainLoad, which requests the
 * user's film votes from the API. When every call has returned, initAdapterLoading starts the
 * wrapper load. A background ORM task then reads the vote count and friend info to set the bar
 * title. removeEntry, updateVote and refreshEntry all use loadingWrapper, so they need it set,
 * which holds from onActivityCreated until onDetach nulls it.
 */
package com.sytanor.android.user;

import android.os.Bundle;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.sytanor.android.R;
import com.sytanor.android.api.ApiMethodCall;
import com.sytanor.android.api.activity.ApiClientActivity;
import com.sytanor.android.api.activity.ApiClientFragment;
import com.sytanor.android.api.activity.ApiLoadHelperWithMessage;
import com.sytanor.android.api.methods.get.GetUserFilmVotes;
import com.sytanor.android.data.FwOrmLiteHelper;
import com.sytanor.android.data.async.FwOrmliteTask;
import com.sytanor.android.data.db.UserFilmVote;
import com.sytanor.android.data.db.UserFriendFilmVote;
import com.sytanor.android.data.db.UserFriendInfo;
import com.sytanor.android.user.adapter.UserVotesFilmLoadingWrapper;
import com.sytanor.android.util.StringUtil;
import com.sytanor.android.util.UserDataUtil;
import com.sytanor.android.util.ViewUtils;

import java.sql.SQLException;

public abstract class UserVotesFilmAbstractFragment extends ApiClientFragment {

	public UserVotesFilmAbstractFragment(int filmType) {
		this.filmType = filmType;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup aContainer,
			Bundle savedInstanceState) {
		
		View container = ViewUtils.createBaseListWithEmptyTag(aContainer);
		
		vList = (ListView)container.findViewById(R.id.listView);
		vList.setAnimationCacheEnabled(true);
		vList.setFastScrollEnabled(true);
		vList.setFooterDividersEnabled(false);
		
		return container;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		loadingWrapper = createLoadingWrapper();
		loadingWrapper.bind(vList);
		mainLoad.start(getApiClientActivity(), StringUtil.getString(R.string.dialog_loading_votes));
		
	}
	
	protected abstract long getUserId();

	protected abstract UserVotesFilmLoadingWrapper createLoadingWrapper();

	@Override
	public void onDetach() {
		// The API load and the ORM tasks are stopped alongside disposing the wrapper, because
		// their callbacks use loadingWrapper, which is set to null here.
		mainLoad.stop();
		loadingWrapper.dispose();
		loadingWrapper = null;
		cancelOrmliteTasks();
		super.onDetach();
	}

	protected abstract String getBarTitle(Long filmVotes, UserFriendInfo info);
	
	@Override
	public synchronized void onDestroyView() {
		super.onDestroyView();
	}

	protected UserVotesFilmLoadingWrapper loadingWrapper = null;
	protected int filmType;

	protected ApiLoadHelperWithMessage mainLoad = new ApiLoadHelperWithMessage() {
		@Override
		protected ApiMethodCall<?>[] prepareMethods() {
			return new ApiMethodCall[] { new GetUserFilmVotes(getUserId()) };
		}

		@Override
		public void onAllReturned(ApiMethodCall<?>[] success,
				ApiMethodCall<?>[] failure) {
			super.onAllReturned(success, failure);
			// This runs whether the API call succeeded or failed, so the wrapper load and the
			// title update happen in both cases.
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
						// Both values are read in one query so that afterQuery gets this
						// filmType's vote count and the friend info together.
						return new Pair<Long, UserFriendInfo>(
							UserDataUtil.getUserFilmVotesCount(orm, userId, filmType), 
							UserDataUtil.getCurrentUserFriendInfo(orm, userId));
					}

					@Override
					protected void afterQuery(Pair<Long, UserFriendInfo> result) {
						ApiClientActivity activity = getApiClientActivity();
						// The fragment may already be detached when the query finishes, so the
						// title is set only while an activity is attached.
						if (activity != null) {
							activity.setBarTitle(getBarTitle(result.first, result.second));
						}
					}

				});

	}
	protected void removeEntry(long filmId) {
		loadingWrapper.removeFilmVote(filmId);
	}

	protected void updateVote(UserFilmVote vote) {
		loadingWrapper.updateFilmVote(vote);
	}

	protected void refreshEntry(long filmId) {

		final UserFriendFilmVote wallEntry = loadingWrapper
				.getWallEntryByFilmId(filmId);

		final UserFilmVote vote = loadingWrapper.getUserFilmVote(filmId);

		// There is nothing to refresh when the film is in neither the wrapper's wall entries nor
		// the user's votes.
		if (wallEntry == null && vote == null) {
			return;
		}

		getOrCreateOrmliteTaskManager().runTask(2, new FwOrmliteTask<UserFriendFilmVote>() {

			@Override
			protected UserFriendFilmVote runQuery(FwOrmLiteHelper orm)
					throws SQLException {
				// Each non-null object is reloaded in place from the database, so afterQuery only
				// asks the adapter to redraw instead of rebuilding its data.
				if (wallEntry != null)
					orm.getDao(UserFriendFilmVote.class).refresh(wallEntry);

				if (vote != null)
					orm.getDao(UserFilmVote.class).refresh(vote);

				return wallEntry;
			}

			@Override
			protected void afterQuery(UserFriendFilmVote wallEntry) {
				loadingWrapper.getAdapter().notifyDataSetChanged();
			}

		});

	}

	protected ListView vList;



}
