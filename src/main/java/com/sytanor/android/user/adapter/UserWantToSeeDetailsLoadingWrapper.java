/*
 * Loads, page by page, the current user's "want to see" entries of a chosen type and city, along
 * with the TV channels they refer to. doLoadMore turns the loaded count into a page number. For
 * type 3 on the first page it first counts the user's friends, and stops if there are none.
 * doLoadNext sends a GetUserFilmWantToSeeDetails request whose callback reads the page from the
 * database and fetches only channels not yet cached. The callback then appends the entries to the
 * adapter. The row views and onLoadSuccess read the channel cache and friendsCount that these
 * steps fill in.
 */
package com.sytanor.android.user.adapter;

import android.util.Pair;
import android.view.View;
import android.view.ViewGroup;

import com.sytanor.android.R;
import com.sytanor.android.api.activity.ApiClientActivity;
import com.sytanor.android.api.methods.get.GetUserFilmWantToSeeDetails;
import com.sytanor.android.common.adapter.ApiLoadingListWrapper;
import com.sytanor.android.common.adapter.BaseListAdapter;
import com.sytanor.android.common.adapter.LoadingControl;
import com.sytanor.android.data.FwOrmLiteHelper;
import com.sytanor.android.data.db.TvChannel;
import com.sytanor.android.data.db.UserFilmWantToSeeDetails;
import com.sytanor.android.data.flat.UserSession;
import com.sytanor.android.user.view.UserFilmWantToSeeItem;
import com.sytanor.android.util.TvUtil;
import com.sytanor.android.util.UserDataUtil;
import com.sytanor.android.util.ViewUtils;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class UserWantToSeeDetailsLoadingWrapper extends ApiLoadingListWrapper<BaseListAdapter<UserFilmWantToSeeDetails.Entry>> {
	long cityId;
	int detailsType;
	/**
	 * Channel cache shared by the background query, which reads its keys, and the row views, which
	 * read its values.
	 */
	final Map<Long, TvChannel> tvChannelsByIds=new HashMap<Long, TvChannel>(); 
	
	/**
	 * True until startLoad, so nothing loads before a type and city are set.
	 */
	boolean fullyLoaded = true;
	public UserWantToSeeDetailsLoadingWrapper(ApiClientActivity activity) {
		super(activity);
		this.loadingControl = new LoadingControl.Impl();
		this.dataAdapter = new InnerAdapter();
	}

	public void startLoad(int detailsType, long cityId) {
		if (isDisposed()) return;
		this.detailsType = detailsType;
		this.cityId = cityId;
		// Emptied so that a new query fetches the channels it needs again.
		tvChannelsByIds.clear();
		fullyLoaded = false;
		ViewUtils.updateEmptyViewLoader(this.listView.getEmptyView(), R.string.dialog_loading_votes ,true);
		super.startLoad();
	}

	/**
	 * Set only by getFriendsCount; onLoadSuccess reads it for type 3 to pick the empty-view text.
	 */
	long friendsCount;
	
	@Override
	protected void doLoadMore(final int loadedCount) {
		// The integer division runs before Math.ceil, so 40 loaded gives page 2 and 25 gives page
		// 1.
		int page= (int) Math.ceil(loadedCount / 20);
		// type 3 lists friends: check first whether the user has any
		if ((page == 0) && (detailsType == 3)) {
			getFriendsCount();				
		} else {
			doLoadNext(page);						
		}
	}
	
	private void doLoadNext(final int page) {
		// Copied into finals so the background query uses the values current when the request was
		// sent.
		final long cityId = this.cityId;
		final int detailsType = this.detailsType;
		// A live view of the cache's keys, so channels cached by earlier pages are skipped.
		final Set<Long> channelIds= tvChannelsByIds.keySet();
		if ((activity == null) || (activity.getApiServiceConnection() == null)) {			
			return;
		}
		activity.getApiServiceConnection()
		.sendMethodsGet(addCallback(new DbQueryThread<Pair<UserFilmWantToSeeDetails.Entry[], List<TvChannel>>>() {
					@Override
					public Pair<UserFilmWantToSeeDetails.Entry[], List<TvChannel>> doQuery(FwOrmLiteHelper helper)
							throws SQLException {
						UserFilmWantToSeeDetails details = UserDataUtil.getUserFilmWantToSeeDetails(helper, UserSession.getCurrentUserId(), cityId, detailsType, page);
						UserFilmWantToSeeDetails.Entry[] entries=(details==null)?null:details.entries;
						List<TvChannel> channels=null;						
						if ((entries != null) && (entries.length>0)) {
							List<Long> missingChannels = new ArrayList<Long>();
							for (UserFilmWantToSeeDetails.Entry entry: entries) {
								// Entries without a channel are skipped, and an id repeated within
								// one page is added once per entry.
								if ((entry.tvChannelId != null) && (!channelIds.contains(entry.tvChannelId))) {
									missingChannels.add(entry.tvChannelId);
								}
							}
							if (missingChannels.size() > 0) {
								channels = TvUtil.getTvChannelsForIds(missingChannels);
							}
						}
						return new Pair<UserFilmWantToSeeDetails.Entry[], List<TvChannel>>(entries, channels);
					}
					@Override
					public boolean afterQuery(Pair<UserFilmWantToSeeDetails.Entry[], List<TvChannel>> result) {
							if (result != null) {
								int entriesCount = result.first==null?0:result.first.length;
								// Pages hold 20 entries, so a shorter page means there is no more
								// data.
								if (entriesCount < 20) {
									fullyLoaded = true;
								}
								if ((result.second != null) && (result.second.size() > 0)) {
									for (TvChannel channel: result.second) {
										tvChannelsByIds.put(channel.getId(), channel);
									}
								}
								if (entriesCount > 0) {
									List<UserFilmWantToSeeDetails.Entry> adapterData= getAdapter().getData();
									// The first page installs a new list; later pages append to
									// the adapter's list in place and then notify.
									if (adapterData == null) {
										adapterData = new ArrayList<UserFilmWantToSeeDetails.Entry>();
										for (int i=0;i<entriesCount;i++) {
											adapterData.add(result.first[i]);
										}
										getAdapter().swapData(adapterData);
									} else {
										for (int i=0;i<entriesCount;i++) {
											adapterData.add(result.first[i]);
										}
										getAdapter().notifyDataSetChanged();
									}
								}
							}
							// Returns true even for a null result, where nothing is added and
							// fullyLoaded is left unchanged.
							return true;
						}
					}, new GetUserFilmWantToSeeDetails(detailsType, cityId, page)));
	}

	private void getFriendsCount() {
		runDbQuery(new DbQueryThread<Long>() {
			
			@Override
			public Long doQuery(FwOrmLiteHelper helper) throws SQLException {				
				return UserDataUtil.getCurrentUserFriendsCount(helper);
			}
			@Override
			public boolean afterQuery(Long result) {
				friendsCount = result; 
				// With no friends the load ends here and no request is sent.
				if (result==0) {
					fullyLoaded= true;
					return true;
				}
				doLoadNext(0);
				// Returns false once the first page has been requested.
				return false;
			}			
		});
	}
	@Override
	public boolean isFullyLoaded() {
		return fullyLoaded;
	}

	@Override
	protected void resetAdapter() {
		getAdapter().swapData(null);
	}

	class InnerAdapter extends BaseListAdapter<UserFilmWantToSeeDetails.Entry> {
		@Override
		public View getView(int position, View rowView, ViewGroup parent) {
			UserFilmWantToSeeItem item = null;
			if (rowView == null) {
				item = UserFilmWantToSeeItem.inflateInstance(parent);				
			} else {
				item = (UserFilmWantToSeeItem) rowView;
			}			
			UserFilmWantToSeeDetails.Entry userVote = (UserFilmWantToSeeDetails.Entry) this.getItem(position);
			// The lookup gives null for entries without a channel or with an uncached one.
			item.setUserFilmWantToSeeDetails(userVote, tvChannelsByIds.get(userVote.tvChannelId));
			return item;
		}
		@Override
		public long getItemId(int position) {
			// Ids are list positions and therefore change if entries are inserted before a row.
			return position;
		}
	}
	@Override
	protected void onLoadSuccess() {
		if (isDisposed()) return;
		switch (detailsType) {
		case 1:
			ViewUtils.updateEmptyView(listView.getEmptyView(), R.string.dummy_text_wts_upcomming, 0, R.drawable.dummy_icon_eye);
			break;
		case 2:
			ViewUtils.updateEmptyView(listView.getEmptyView(), R.string.dummy_text_wts_showtimes, 0, R.drawable.dummy_icon_eye);
			break;
		case 3:
			// Uses friendsCount to tell "has friends, but none want to see anything" apart from
			// "has no friends".
			if (friendsCount > 0) {
				ViewUtils.updateEmptyView(listView.getEmptyView(), R.string.dummy_text_wts_friends_nofriendwts, R.string.dummy_comment_wts_friends_nofriendwts, R.drawable.dummy_icon_eye);
			} else {
				ViewUtils.updateEmptyView(listView.getEmptyView(), R.string.dummy_text_wts_friends_nofriends, R.string.dummy_comment_wts_friends_nofriends, R.drawable.dummy_icon_friends);
			}
			break;
		default:
			ViewUtils.updateEmptyView(listView.getEmptyView(), R.string.dummy_text_wts_all, R.string.dummy_comment_wts_all, R.drawable.dummy_icon_eye);
			break;
		}			
		super.onLoadSuccess();
	}
}
