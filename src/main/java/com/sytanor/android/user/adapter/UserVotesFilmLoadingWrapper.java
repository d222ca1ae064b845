/*
 * Loads one user's film votes of a given film type page by page. It also acts as the
 * UserFilmVotesHelper for the supplied adapter, resolving films and wall entries. Each step reads
 * up to PAGE_SIZE votes from the database, then sends GetFilmsInfoShort and
 * GetUserFilmsWallEntries for their film ids. Once those return, films and wall entries are read
 * into maps keyed by film id, and only then are the votes appended, so rows find their film on
 * first bind. Public methods let callers find, remove or re-rate a loaded vote in place.
 */
package com.sytanor.android.user.adapter;

import android.util.Pair;

import com.sytanor.android.R;
import com.sytanor.android.api.activity.ApiClientActivity;
import com.sytanor.android.api.methods.get.GetFilmsInfoShort;
import com.sytanor.android.api.methods.get.GetUserFilmsWallEntries;
import com.sytanor.android.common.adapter.ApiLoadingListWrapper;
import com.sytanor.android.common.adapter.EntityListAdapter;
import com.sytanor.android.common.adapter.LoadingControl;
import com.sytanor.android.data.FwOrmLiteHelper;
import com.sytanor.android.data.db.Film;
import com.sytanor.android.data.db.UserFilmVote;
import com.sytanor.android.data.db.UserFriendFilmVote;
import com.sytanor.android.util.LongUtil;
import com.sytanor.android.util.RepertoireUtil;
import com.sytanor.android.util.UserDataUtil;
import com.sytanor.android.util.ViewUtils;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class UserVotesFilmLoadingWrapper extends ApiLoadingListWrapper<EntityListAdapter<UserFilmVote>> implements UserFilmVotesHelper {
	static final int PAGE_SIZE = 20;
	/**
	 * Both maps are filled per page, keyed by film id, and cleared by startLoad(long).
	 */
	final Map<Long, UserFriendFilmVote> wallEntriesByFilmIds = new HashMap<Long, UserFriendFilmVote>();
	final Map<Long, Film> films = new HashMap<Long, Film>();
	long userId;
	/**
	 * String resource ids for the empty view; both are 0 until set.
	 */
	int emptyMessage = 0;
	int emptyComment = 0;
	boolean fullyLoaded = true;
	private int filmType;
	
	public UserVotesFilmLoadingWrapper(ApiClientActivity activity, UserFilmVoteInnerAdapter innerAdapter, int filmType) {
		super(activity);
		// Registers itself as the adapter's resolver so getView can look up films and wall entries
		// here.
		innerAdapter.setFilmResolver(this);
		this.dataAdapter = innerAdapter;
		this.loadingControl = new LoadingControl.Impl();
		this.filmType = filmType;
	}
	
	
	public void setEmptyMessage(int message)
	{
		emptyMessage = message;
	}
	
	
	public void setEmptyComment(int message)
	{
		emptyComment = message;
	}

	
	public void startLoad(long userId) {
		if(!isDisposed()){
			this.userId = userId;
			films.clear();
			wallEntriesByFilmIds.clear();
			fullyLoaded = false;
			// The base load starts first; the loading message is shown afterwards.
			startLoad();
			ViewUtils.updateEmptyViewLoader(this.listView.getEmptyView(), R.string.dialog_loading_votes, true);
		}
	}

	@Override
	protected void resetAdapter() {
		((EntityListAdapter<UserFilmVote>) getAdapter()).swapData(null);
	}

	@Override
	protected void onLoadSuccess() {
		if(!isDisposed()){
			super.onLoadSuccess();
			ViewUtils.updateEmptyView(this.listView.getEmptyView(), emptyMessage, emptyComment, R.drawable.dummy_icon_star);			
		}
	}

	@Override
	protected void doLoadMore(final int loadedCount) {
		final long userId = this.userId;
		final int filmType = this.filmType;

		runDbQuery(new DbQueryThread<List<UserFilmVote>>() {
			@Override
			public List<UserFilmVote> doQuery(FwOrmLiteHelper helper) throws SQLException {
				List<UserFilmVote> list = UserDataUtil.getUserFilmVotes(userId, filmType, loadedCount, PAGE_SIZE);
				return list;
			}

			@Override
			public boolean afterQuery(List<UserFilmVote> result) {
				int amount = result == null ? 0 : result.size();

				// For example, 20 votes keep loading open and 7 close it.
				if (amount < PAGE_SIZE) {
					fullyLoaded = true;
				}

				if (amount > 0) {
					doLoadNext(result);
					return false;
				}
				return true;
			}
		});

	}
	
	
	protected void doLoadNext(final List<UserFilmVote> votes)
	{
		// The user id is captured when the step starts, so the later reply uses the same user.
		final long friendUserId = userId;
		final List<Long> filmIdsSubset = new ArrayList<Long>();
		for (UserFilmVote vote : votes) {
			filmIdsSubset.add(vote.filmId);
		}		
		
		if (activity != null && activity.getApiServiceConnection() != null) {
			// One callback covers both API methods, and the database read runs only after they
			// return.
			activity.getApiServiceConnection().sendMethodsGet(addCallback(new DbQueryThread<Pair<List<Film>, List<UserFriendFilmVote>>>() {
				@Override
				public Pair<List<Film>, List<UserFriendFilmVote>> doQuery(FwOrmLiteHelper helper) throws SQLException {
					return new Pair<List<Film>, List<UserFriendFilmVote>>(RepertoireUtil.getFilmsForIds(helper, filmIdsSubset), 
							UserDataUtil.getCurrentUserFriendVotesForFilmIds(helper, friendUserId, filmIdsSubset));
				}

				@Override
				public boolean afterQuery(Pair<List<Film>, List<UserFriendFilmVote>> result) {
					// A null result appends nothing, so this page's votes are dropped.
					if(result != null){
						if(result.second != null && result.second.size() > 0){
							for(UserFriendFilmVote wallEntry : result.second){
								// Keyed by film id; a later entry for the same film replaces an
								// earlier one.
								wallEntriesByFilmIds.put(wallEntry.filmId, wallEntry);
							}
						}
						
						for(Film film : result.first){
							films.put(film.getId(), film);
						}
						((EntityListAdapter<UserFilmVote>) getAdapter()).addData(votes);
					}
					return true;
				}
			}, new GetFilmsInfoShort(filmIdsSubset),  new GetUserFilmsWallEntries(LongUtil.toPrimitiveArray(filmIdsSubset), friendUserId)));
		}		
	}
	

	@Override
	public boolean isFullyLoaded() {
		return fullyLoaded;
	}
	

	/**
	 * Scans the loaded votes linearly and returns the first with this film id; it returns null
	 * when there is no data or no match.
	 */
	public UserFilmVote getUserFilmVote(long filmId)
	{
		if(dataAdapter != null)
		{
			List<UserFilmVote> data = ((EntityListAdapter<UserFilmVote>) dataAdapter).getData();
			if(data != null && data.size() > 0)
			{
				for(UserFilmVote vote : data)
				{
					if(vote.filmId == filmId)
					{
						return vote;
					}
				}
			}
		}
		return null;
	}
	
	
	public void removeFilmVote(long filmId)
	{
		if(dataAdapter != null)
		{
			// Removes only the first matching vote and refreshes the list; the break ends the
			// iteration right after the removal.
			for (Iterator<UserFilmVote> it = ((EntityListAdapter<UserFilmVote>) dataAdapter).getData().iterator(); it.hasNext();) {
				UserFilmVote vote = it.next();
				if (vote.filmId == filmId) {
					it.remove();
					dataAdapter.notifyDataSetChanged();
					break;
				}
			}
		}
	}

	
	public void updateFilmVote(UserFilmVote vote)
	{
		if(dataAdapter != null)
		{
			UserFilmVote v = getUserFilmVote(vote.filmId);
			// Only a loaded vote of this wrapper's film type is updated, and only its rate
			// changes.
			if(v != null && v.filmType == filmType)	
			{
				v.rate = vote.rate;
				getAdapter().notifyDataSetChanged();
			}
		}
	}


	@Override
	public Film getFilm(long filmId) {
		// Returns null for films not yet loaded by any page.
		return films.get(filmId);
	}


	@Override
	public UserFriendFilmVote getWallEntryByFilmId(Long filmId) {
		return wallEntriesByFilmIds.get(filmId);
	}
}
