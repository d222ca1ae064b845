/*
 * Loads a friend's want-to-see list in two stages per page. It first reads up to PAGE_SIZE
 * UserFilmWantToSee rows from the database at the current offset. It then sends a
 * GetFilmsInfoShort request for those film ids and, when that returns, reads the films in id order
 * and appends them to the adapter. The wantToSees list and the adapter's films grow side by side,
 * so row N pairs film N with entry N. A page shorter than PAGE_SIZE marks the list fully loaded.
 */
package com.sytanor.android.user.adapter;

import android.view.View;
import android.view.ViewGroup;

import com.sytanor.android.R;
import com.sytanor.android.api.methods.get.GetFilmsInfoShort;
import com.sytanor.android.api.activity.ApiClientActivity;
import com.sytanor.android.common.adapter.ApiLoadingListWrapper;
import com.sytanor.android.common.adapter.EntityListAdapter;
import com.sytanor.android.common.adapter.LoadingControl;
import com.sytanor.android.common.adapter.SingleViewAdapter;
import com.sytanor.android.data.FwOrmLiteHelper;
import com.sytanor.android.data.db.Film;
import com.sytanor.android.data.db.UserFilmWantToSee;
import com.sytanor.android.user.view.FriendFilmWantToSeeItem;
import com.sytanor.android.util.RepertoireUtil;
import com.sytanor.android.util.UserDataUtil;
import com.sytanor.android.util.ViewUtils;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

public class UserFriendWantToSeesLoadingWrapper extends ApiLoadingListWrapper<EntityListAdapter<Film>> {
	static final int PAGE_SIZE = 20;
	/**
	 * Kept parallel to the adapter's films; getView indexes it by row position, and startLoad
	 * clears it.
	 */
	final List<UserFilmWantToSee> wantToSees = new ArrayList<UserFilmWantToSee>();
	SingleViewAdapter emptyAdapter;
	/**
	 * Starts true so that nothing more is reported to load before startLoad(long) is called.
	 */
	boolean fullyLoaded = true;
	long friendUserId;

	
	public UserFriendWantToSeesLoadingWrapper(ApiClientActivity activity) {
		super(activity);
		this.loadingControl = new LoadingControl.Impl();
		this.dataAdapter = new InnerAdapter();
	}

	@Override
	public void dispose()
	{
		super.dispose();
		emptyAdapter = null;
	}

	/**
	 * Uses listView's empty view, so it needs the list view to be set; it shows a loading message
	 * before starting.
	 */
	public void startLoad(long friendUserId) {
		if(!isDisposed()){
			this.friendUserId = friendUserId;
			wantToSees.clear();
			fullyLoaded = false;
			ViewUtils.updateEmptyViewLoader(this.listView.getEmptyView(), R.string.dialog_loading_votes, true);
			super.startLoad();
		}
	}

	@Override
	protected void doLoadMore(final int loadedCount) {
		// Copied into a final local so the query uses the friend this step began for.
		final long friendUserId = this.friendUserId;
		
		runDbQuery(new DbQueryThread<List<UserFilmWantToSee>>() {

			@Override
			public List<UserFilmWantToSee> doQuery(FwOrmLiteHelper helper) throws SQLException {
				return UserDataUtil.getUserFilmWantToSees(friendUserId, loadedCount, PAGE_SIZE);
			}

			@Override
			public boolean afterQuery(List<UserFilmWantToSee> result) {
				int amount = result == null ? 0 : result.size();

				// For example, 20 rows leave loading open while 7 rows close it; an exact multiple
				// of 20 needs one further empty query.
				if (amount < PAGE_SIZE) {
					fullyLoaded = true;
				}

				if (amount > 0) {
					// Entries are appended before their films are fetched; the films arrive later
					// in the same order.
					wantToSees.addAll(result);
					doLoadNext(result);
					// Returns false when a film request was started, true when the page was empty.
					return false;
				}
				
				return true;
			}
		});

	}
	
	
	protected void doLoadNext(List<UserFilmWantToSee> result)
	{
		final List<Long> filmIdsSubset = new ArrayList<Long>();
		for(UserFilmWantToSee wts : result)
		{
			filmIdsSubset.add(wts.filmId);
		}
		if (activity != null && activity.getApiServiceConnection() != null) {
			activity.getApiServiceConnection().sendMethodsGet(addCallback(new DbQueryThread<List<Film>>() {

				@Override
				public List<Film> doQuery(FwOrmLiteHelper helper) throws SQLException {
					// Films come back ordered by the id list, which keeps film N aligned with
					// entry N.
					List<Film> results = RepertoireUtil.getFilmsForIdsOrdered(helper, filmIdsSubset);
					return results;
				}

				@Override
				public boolean afterQuery(List<Film> result) {
					((EntityListAdapter<Film>) getAdapter()).addData(result);
					return true;
				}
			}, new GetFilmsInfoShort(filmIdsSubset)));
		}		
	}
	

	@Override
	public boolean isFullyLoaded() {
		return fullyLoaded;
	}

	
	class InnerAdapter extends EntityListAdapter<Film> {
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			FriendFilmWantToSeeItem wtsView = convertView == null ? (FriendFilmWantToSeeItem) FriendFilmWantToSeeItem.inflateInstance(parent) : (FriendFilmWantToSeeItem) convertView;
			Film film = getItem(position);
			// Relies on the row position matching the index in wantToSees.
			UserFilmWantToSee wts = wantToSees.get(position);
			wtsView.setWantToSee(wts.level, null);
			wtsView.setFilmData(film.getId(), film.title, film);
			return wtsView;
		}
	};

	@Override
	protected void resetAdapter() {
		((EntityListAdapter<Film>) getAdapter()).swapData(null);
		
	}
	

	@Override
	protected void onLoadSuccess() {
		if(!isDisposed()){
			// Replaces the loading message with the friend want-to-see placeholder before the base
			// success handling.
			ViewUtils.updateEmptyView(this.listView.getEmptyView(), R.string.dummy_text_friend_wts, 0, R.drawable.dummy_icon_eye);
			
			super.onLoadSuccess();
		}
	}
}
