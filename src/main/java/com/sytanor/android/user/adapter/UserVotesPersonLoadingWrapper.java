/*
 * Pages through a user's person votes and shows each with its person's details. doLoadMore reads
 * up to PAGE_SIZE votes from the local database at the current offset and appends them to the
 * votes list. doLoadNext then sends one GetPersonInfoFull request per vote. Its callback reads
 * those persons from the database into the persons map and only then adds the page to the adapter.
 * The row views look up each vote's person through that map, and startLoad must be called first to
 * set the user and reset the state.
 */
package com.sytanor.android.user.adapter;

import android.view.View;
import android.view.ViewGroup;

import com.sytanor.android.R;
import com.sytanor.android.api.ApiMethodCall;
import com.sytanor.android.api.activity.ApiClientActivity;
import com.sytanor.android.api.methods.get.GetPersonInfoFull;
import com.sytanor.android.common.adapter.ApiLoadingListWrapper;
import com.sytanor.android.common.adapter.EntityListAdapter;
import com.sytanor.android.common.adapter.LoadingControl;
import com.sytanor.android.data.FwOrmLiteHelper;
import com.sytanor.android.data.db.Person;
import com.sytanor.android.data.db.UserPersonVote;
import com.sytanor.android.user.view.PersonFriendVoteItem;
import com.sytanor.android.util.RepertoireUtil;
import com.sytanor.android.util.UserDataUtil;
import com.sytanor.android.util.ViewUtils;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class UserVotesPersonLoadingWrapper extends ApiLoadingListWrapper<EntityListAdapter<UserPersonVote>> {
	long userId;
	static final int PAGE_SIZE=20;
	/**
	 * Every vote loaded since the last startLoad, in load order; getUserPersonVote searches it.
	 */
	final List<UserPersonVote> votes = new ArrayList<UserPersonVote>();
	/**
	 * Person cache keyed by personId, filled after each page's requests complete; startLoad does
	 * not clear it.
	 */
	final Map<Long, Person> persons = new HashMap<Long, Person>();
	/**
	 * Starts true so nothing loads before startLoad sets it false.
	 */
	boolean fullyLoaded=true;
	
	/**
	 * String resource ids for the empty view; 0 unless a setter is called before loading ends.
	 */
	int emptyMessage=0;
	int emptyComment=0;
	public void setEmptyMessage(int emptyMessage) {
		this.emptyMessage = emptyMessage;
	}

	public void setEmptyComment(int emptyComment) {
		this.emptyComment = emptyComment;
	}

	@Override
	protected void resetAdapter() {
		((EntityListAdapter<UserPersonVote>)getAdapter()).swapData(null);
	}
	
	@Override
	protected void doLoadMore(final int loadedCount) {
		// Offset paging: with 40 votes loaded, this reads rows 40 to 59.
		runDbQuery(new DbQueryThread<List<UserPersonVote>>() {
			@Override
			public List<UserPersonVote> doQuery(FwOrmLiteHelper helper)
					throws SQLException {
				return UserDataUtil.getUserPersonVotes(userId, loadedCount, PAGE_SIZE);				
			}
			@Override
			public boolean afterQuery(List<UserPersonVote> result) {
				int votesCount = result==null?0:result.size();
				// A short page, including an empty or null result, marks the end, so a page of
				// exactly 20 needs one more empty read to finish.
				if (votesCount < PAGE_SIZE) {
					fullyLoaded = true;
				}
				if (votesCount > 0) {
					votes.addAll(result);
					doLoadNext(result);
					// Returns false once the person requests are started, and true when the page
					// is empty.
					return false;
				}
				return true;
			}
		});
	}
	
	/**
	 * The parameter shadows the field and holds only the current page.
	 */
	protected void doLoadNext(final List<UserPersonVote> votes) {		
		final List<Long> personIdsSubset = new ArrayList<Long>();
		final List<GetPersonInfoFull> getCalls = new ArrayList<GetPersonInfoFull>();
		for (UserPersonVote vote: votes) {
			personIdsSubset.add(vote.personId);
			getCalls.add(new GetPersonInfoFull(vote.personId));
 		}		
		// Without a service connection the page stays in the votes field but never reaches the
		// adapter.
		if ((activity == null) || (activity.getApiServiceConnection() == null)) {			
			return;
		}
		activity.getApiServiceConnection()
		.sendMethodsGet(addCallback(new DbQueryThread<List<Person>>() {
					@Override
					public List<Person> doQuery(FwOrmLiteHelper helper)
							throws SQLException {
						return RepertoireUtil.getPersonByIds(helper, personIdsSubset);
					}
					@Override
					public boolean afterQuery(List<Person> result) {
							// The page is added to the adapter only after its persons are cached,
							// so rows render with their details available.
							if (result != null) {
								for (Person person: result) {
									persons.put(person.personId, person);
								}
								getAdapter().addData(votes);
							}
							return true;
						}
					}, getCalls.toArray(new ApiMethodCall[getCalls.size()])));	
	}

	@Override
	public boolean isFullyLoaded() {
		return fullyLoaded;
	}
	
	public Person getPerson(long personId) {
		return persons.get(personId);
	}
	
	/**
	 * Linear scan that returns the first vote with this personId, or null.
	 */
	public UserPersonVote getUserPersonVote(long personId) {
		for (UserPersonVote v: votes) {
			if (v.personId==personId) {
				return v;
			}
		}
		return null;
	}

	public UserVotesPersonLoadingWrapper(ApiClientActivity activity) {
		super(activity);
		this.dataAdapter = new InnerAdapter();
		this.loadingControl = new LoadingControl.Impl();
	}

	public void startLoad(long userId) {
		if (isDisposed()) return;
		this.userId = userId;
		// Clears the votes before the base load starts so a new user's votes never follow the old
		// ones.
		votes.clear();
		fullyLoaded = false;
		startLoad();		
		ViewUtils.updateEmptyViewLoader(this.listView.getEmptyView(), R.string.dialog_loading_votes ,true);
	}
	
	class InnerAdapter extends EntityListAdapter<UserPersonVote> {
		@Override
		public View getView(int position, View rowView, ViewGroup parent) {
			PersonFriendVoteItem item = null;
			if (rowView == null) {
				item = PersonFriendVoteItem.inflateInstance(parent);
			} else {
				item = (PersonFriendVoteItem) rowView;
			}			
			UserPersonVote userVote = (UserPersonVote) this.getItem(position);
			item.setVote(userVote);
			// May pass null when the person is not cached.
			item.setPerson(getPerson(userVote.personId));
			return item;
		}
	}
	@Override
	protected void onLoadSuccess() {
		if (isDisposed()) return;
		// Uses the configured message and comment ids with a fixed star icon.
		ViewUtils.updateEmptyView(listView.getEmptyView(), emptyMessage, emptyComment, R.drawable.dummy_icon_star);
		super.onLoadSuccess();
	}
}
