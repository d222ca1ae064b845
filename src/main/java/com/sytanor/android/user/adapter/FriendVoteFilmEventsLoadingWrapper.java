/*
 * Loads friends' film-vote events page by page. Each load step sends a GetFriendVoteFilmEvents
 * request for the next server page. When that request returns, it reads up to PAGE_SIZE events
 * from the local database, starting at the adapter's current row count. Each event gets its vote
 * and friend info attached before it is appended to the inner adapter, and a page with no rows
 * marks the list fully loaded. The inner adapter binds rows and sends like taps to the shared
 * like/unlike helper. onLikeUnlike and onComment refresh a single visible row after a change made
 * elsewhere.
 */
package com.sytanor.android.user.adapter;

import android.view.View;
import android.view.ViewGroup;

import com.sytanor.android.api.ApiMethodCall;
import com.sytanor.android.api.ApiMethodCallback;
import com.sytanor.android.api.activity.ApiClientActivity;
import com.sytanor.android.api.methods.get.GetFriendVoteFilmEvents;
import com.sytanor.android.common.adapter.ApiLoadingListWrapper;
import com.sytanor.android.common.adapter.BaseListAdapter;
import com.sytanor.android.common.adapter.LoadingControl;
import com.sytanor.android.common.adapter.SingleViewAdapter;
import com.sytanor.android.data.FwOrmLiteHelper;
import com.sytanor.android.data.db.FriendVoteFilmEvent;
import com.sytanor.android.data.db.UserFriendFilmVote;
import com.sytanor.android.data.db.UserFriendInfo;
import com.sytanor.android.user.WallEntryLikeUnlikeHelper;
import com.sytanor.android.user.view.FriendVoteFilmEventItem;
import com.sytanor.android.user.view.VoteFilmFriendListener;
import com.sytanor.android.util.UserDataUtil;
import com.j256.ormlite.dao.Dao;

import java.sql.SQLException;
import java.util.List;

public class FriendVoteFilmEventsLoadingWrapper extends ApiLoadingListWrapper<BaseListAdapter<FriendVoteFilmEvent>> {
	/**
	 * Number of events read from the database per step; the offset comes from the adapter's row
	 * count, not from the page number.
	 */
	protected static final int PAGE_SIZE = 20;
	/**
	 * Server page for the next request; it starts at 1 and is post-incremented in doLoadMore, so
	 * the first request asks for page 1 and the next for page 2.
	 */
	private int page = 1;
	OnLoadListener onLoadListener;
	/**
	 * Set only when a database step returns no rows, and cleared by startLoad.
	 */
	boolean fullyLoaded;
	WallEntryLikeUnlikeHelper likeUnlikeHelper;
	SingleViewAdapter emptyAdapter;

	
	public FriendVoteFilmEventsLoadingWrapper(ApiClientActivity activity,  WallEntryLikeUnlikeHelper likeUnlikeHelper) {
		super(activity);
		this.loadingControl = new LoadingControl.Impl();
		this.dataAdapter = new InnerAdapter();
		this.likeUnlikeHelper = likeUnlikeHelper;
	}


	@Override
	public void dispose()
	{
		super.dispose();
		emptyAdapter = null;
	}
	
	
	@Override
	public void startLoad() {
		// After dispose a restart is ignored, so the flag and the base load stay untouched.
		if(!isDisposed()){
			fullyLoaded = false;
			super.startLoad();
		}
	}

	@Override
	protected void doLoadMore(final int loadedCount) {
		
		// page++ passes the current value and then advances it, so each call asks for a new page
		// even if the previous reply has not arrived.
		GetFriendVoteFilmEvents method = new GetFriendVoteFilmEvents(page++);
		
		// The database read happens only from this callback, so events are read after the API
		// method has returned and only while the activity reference is still set.
		method.addCallbackBeforeExecute(new ApiMethodCallback(activity) {
			@Override
			public void onMethodReturn(ApiMethodCall<?> m) {
				if (FriendVoteFilmEventsLoadingWrapper.this.activity != null) {
					FriendVoteFilmEventsLoadingWrapper.this.loadNext(loadedCount);
					onLoadSuccess();
				}
			}
		});

        // Without an activity or service connection the request is not sent, the callback never
        // fires, and this step adds nothing.
        if (activity != null && activity.getApiServiceConnection() != null) {
        	activity.getApiServiceConnection().sendMethodsGet(method);
        }
	}
	
	
	protected void loadNext(final int loadedCount) {
		runDbQuery(new DbQueryThread<List<FriendVoteFilmEvent>>() {
			@Override
			public List<FriendVoteFilmEvent> doQuery(FwOrmLiteHelper helper) throws SQLException {
				Dao<UserFriendInfo, ?> userFriendInfoDao = helper.getDao(UserFriendInfo.class);
				// The offset is the adapter's current count rather than loadedCount; for example,
				// with 40 rows shown this reads rows 40 to 59.
				List<FriendVoteFilmEvent> list = UserDataUtil.getFriendVoteFilmEvents(helper, ((BaseListAdapter<FriendVoteFilmEvent>)dataAdapter).getCount(), PAGE_SIZE);
				
				for(FriendVoteFilmEvent event : list)
				{
					event.vote = UserDataUtil.getCurrentUserFriendFilmVoteByFilmId(event.filmId, event.friendUserId);					
					// ORMLite's queryForFirst returns the first UserFriendInfo whose friendUserId
					// matches, or null if none does.
					UserFriendInfo info = userFriendInfoDao.queryForFirst(userFriendInfoDao.queryBuilder().where().eq("friendUserId", event.friendUserId).prepare());
				    // Friend info is applied only when a vote was found for this film and friend;
				    // events without a vote keep a null vote.
				    if (event.vote != null) {
				    	event.vote.updateFriendInfo(info);
				    }
				}
				return list;
			}

			@Override
			public boolean afterQuery(List<FriendVoteFilmEvent> result) {
				// A null result counts as an empty page.
				int amount = result == null ? 0 : result.size();
				if(amount == 0)
				{
					// Only an empty page ends loading; a short page such as 7 rows does not, so
					// one more round trip is needed to confirm the end.
					fullyLoaded = true;
				}
				else
				{
					((BaseListAdapter) dataAdapter).addData(result);	
				}
				if(onLoadListener != null)
				{
					// The listener receives the loaded count after this page has been appended or
					// found empty.
					onLoadListener.onLoad(FriendVoteFilmEventsLoadingWrapper.this.getLoadedCount());
				}
				// Returns true only for an empty result.
				return amount == 0;
			}
		});
	}

	@Override
	public boolean isFullyLoaded() {
		return fullyLoaded;
	}

	
	class InnerAdapter extends BaseListAdapter<FriendVoteFilmEvent> {
		@Override
		public View getView(int position, View convertView, final ViewGroup parent) {
			final FriendVoteFilmEventItem fView;

			if (convertView == null) {
				fView = FriendVoteFilmEventItem.inflateInstance(parent);
				// The listener is attached only to newly inflated views; recycled views keep
				// theirs, and the closure captures fView, so the reply refreshes the same view the
				// tap came from.
				fView.setOnLikeClickListener(new VoteFilmFriendListener() {
					public void onLikeClick(final UserFriendFilmVote wallEntry) {
						ApiMethodCallback callback = new ApiMethodCallback(activity) {
							@Override
							public void onMethodReturn(ApiMethodCall<?> method) {
								// Rebinds the captured view with the entry once the like or unlike
								// call returns.
								fView.setWallEntry(wallEntry);
							}
						};
						// The entry's current iLike flag picks the direction: liked entries are
						// unliked, the others liked.
						if (wallEntry.iLike) {
							likeUnlikeHelper.unlike(wallEntry, callback);
						} else {
							likeUnlikeHelper.like(wallEntry, callback);
						}
					}
				});
			} else {
				fView = (FriendVoteFilmEventItem) convertView;
			}

			FriendVoteFilmEvent event = getItem(position);
			fView.setEvent(event);
			return fView;
		}

		@Override
		public long getItemId(int i) {
			// The id is the hash of the entity id, so two distinct ids can map to the same item
			// id.
			return getItem(i).getId().hashCode();
		}
	};

	@Override
	protected void resetAdapter() {
		((BaseListAdapter<FriendVoteFilmEvent>) getAdapter()).swapData(null);
	}

	@Override
	protected void onLoadSuccess() {
		if(!isDisposed()){
			super.onLoadSuccess();
		}
	}
	
	public void setOnLoadListener(OnLoadListener onLoadListener) {
		this.onLoadListener = onLoadListener;
	}
	
	/**
	 * Scans only the visible rows, matching on film, user and friend ids together. It reloads the
	 * vote for the first match and stops there.
	 */
	public void onLikeUnlike(long filmId, long userId, long friendUserId) {
		int start = listView.getFirstVisiblePosition();
		int end = listView.getLastVisiblePosition();
		UserFriendFilmVote old;
		for (int i = start; i <= end; i++) {
			// child views are indexed relative to the first visible position
			View cell = listView.getChildAt(i - start);
			if (cell instanceof FriendVoteFilmEventItem) {
				FriendVoteFilmEventItem voteFriendFilmView = (FriendVoteFilmEventItem) cell;
				old = voteFriendFilmView.getWallEntry();
				if (old.userId == userId && old.filmId == filmId && old.friendUserId == friendUserId) {
					final UserFriendFilmVote wallEntry = UserDataUtil.getCurrentUserFriendFilmVoteByFilmId(filmId, friendUserId);

					// If no vote is found the row keeps its old entry.
					if (wallEntry != null) {
						voteFriendFilmView.setWallEntry(wallEntry);
					}
					break;
				}
			}
		}
	}

	/**
	 * Compares the userId argument with the row's friendUserId and passes it as the friend id to
	 * the lookup, matching on film and friend only.
	 */
	public void onComment(long filmId, long userId) {
		int start = listView.getFirstVisiblePosition();
		int end = listView.getLastVisiblePosition();
		UserFriendFilmVote old;
		for (int i = start; i <= end; i++) {
			// child views are indexed relative to the first visible position
			View cell = listView.getChildAt(i - start);
			if (cell instanceof FriendVoteFilmEventItem) {
				FriendVoteFilmEventItem voteFriendFilmView = (FriendVoteFilmEventItem) cell;
				old = voteFriendFilmView.getWallEntry();

				if (old.friendUserId == userId && old.filmId == filmId) {
					final UserFriendFilmVote wallEntry = UserDataUtil.getCurrentUserFriendFilmVoteByFilmId(filmId, userId);

					if (wallEntry != null) {
						voteFriendFilmView.setWallEntry(wallEntry);
					}
					break;
				}
			}
		}
	}
}
