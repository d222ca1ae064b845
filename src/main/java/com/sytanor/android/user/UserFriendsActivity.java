/*
 * Shows the current user's friends in a list that can be searched. On each resume, loadHelper
 * calls GetUserFriends. When that call returns, displayUserFriends reads the friends from the
 * local database in a managed task and passes them to the adapter. Text typed in the search box
 * reaches the adapter's filter through a delayed watcher, and the filter matches nick or full name
 * without regard to case. updateEmptyView switches the empty view between a loading state, a
 * no-search-results state and a no-friends state, and tapping a row opens that friend's info
 * unless the row is the current user.
 */
package com.sytanor.android.user;

import android.os.Bundle;
import android.text.Editable;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ListView;
import android.widget.TextView;

import com.sytanor.android.R;
import com.sytanor.android.api.ApiMethodCall;
import com.sytanor.android.api.ApiMethodCallback;
import com.sytanor.android.api.activity.ApiLoadHelperWithMessage;
import com.sytanor.android.api.methods.get.GetUserFriends;
import com.sytanor.android.common.DelayedTextWatcher;
import com.sytanor.android.common.SytanorCommonMenuActivity;
import com.sytanor.android.common.adapter.BaseListAdapter;
import com.sytanor.android.data.FwOrmLiteHelper;
import com.sytanor.android.data.async.FwOrmliteTask;
import com.sytanor.android.data.db.UserFriendInfo;
import com.sytanor.android.data.flat.UserSession;
import com.sytanor.android.user.view.UserFriendView;
import com.sytanor.android.util.ActivityUtil;
import com.sytanor.android.util.UserDataUtil;
import com.sytanor.android.util.ViewUtils;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

public class UserFriendsActivity extends SytanorCommonMenuActivity implements AdapterView.OnItemClickListener, View.OnTouchListener {
	
	private ListView vList;
	
	private TextView searchText;
	
	/**
	 * Set on any ACTION_MOVE and cleared on ACTION_DOWN, so an ACTION_UP calls performClick only
	 * when the touch did not drag the list.
	 */
	private boolean listMoved;
	
	 final UserFriendsAdapter adapter = new UserFriendsAdapter();
	 
	 final ApiLoadHelperWithMessage loadHelper = new ApiLoadHelperWithMessage() {
		

		@Override
		public void onMethodReturn(ApiMethodCall<?> method) {
			displayUserFriends();
		}

		@Override
		protected ApiMethodCall<?>[] prepareMethods() {
			return new ApiMethodCall<?>[] { 
					(new GetUserFriends(false))
			};
		}
		 
	
	};


	/**
	 * Refilters through updateToFilter once DelayedTextWatcher reports that its delay of 250 has
	 * passed after an edit, not on every keystroke.
	 */
	private DelayedTextWatcher textWatcher = new DelayedTextWatcher(250) {
		
		@Override
		public void onAfterDelay(Editable s) {
			updateToFilter();
		}
	};
	
	void updateToFilter()
	{
		// With text present, the empty view shows the search-result-empty state. With empty text
		// the empty view is left as it is, and filtering on an empty constraint brings back the
		// full originalData.
		if ( searchText.getText().length() > 0)
			updateEmptyView(false, true);
		adapter.getFilter().filter(searchText.getText());
	}
	
	void hideKeyboard()
	{
		if ( searchText.hasFocus()){
			InputMethodManager inputManager = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
			inputManager.hideSoftInputFromWindow(searchText.getWindowToken(), 0);
		}
	}
	
	  @Override
	    public boolean onTouch(View v, MotionEvent event) {
	        boolean performed = false;
	        // Touching the list closes the soft keyboard that the search box may have opened.
	        if (event.getAction() == MotionEvent.ACTION_DOWN) {
	            hideKeyboard();
	            listMoved = false;
	        }
	        if (event.getAction() == MotionEvent.ACTION_UP) {
	            if (!listMoved) {
	                performed = v.performClick();
	            }
	        }
	        if (event.getAction() == MotionEvent.ACTION_MOVE) {
	            listMoved = true;
	        }
	        // Returning false leaves the event to the ListView's own scrolling and item clicks.
	        // The event is consumed only when an ACTION_UP led to performClick returning true.
	        return performed;
	    }
	  
	  @Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		initUI();
		
	}
	  
	  @Override
	protected void onDestroy() {
		// Stops the pending friends load before the activity goes away, so displayUserFriends is
		// not reached afterwards.
		loadHelper.stop();
		super.onDestroy();
	}
	  @Override
	protected void onResume() {
		super.onResume();
		// Runs on every resume, not only at creation, so the friends list is fetched again when
		// the user comes back from a friend's screen.
		loadHelper.start(this, getString(R.string.dialog_loading_friends));
	}
	  
	  

	  
	  @Override
	protected void onUserLogout() {
		super.onUserLogout();
		finish();
	}
	  
	  void displayUserFriends()
	  {
		  runManagedTask(0, new FwOrmliteTask<List<UserFriendInfo>>() {
		
			@Override
			protected List<UserFriendInfo> runQuery(FwOrmLiteHelper helper) throws SQLException {
				return UserDataUtil.getCurrentUserFriendsInfo();
			}
			
			@Override
			protected void afterQuery(List<UserFriendInfo> result) {
				// Switches from the loading state to the no-friends state with connect buttons.
				// The list shows that empty view only while the adapter holds no rows.
				updateEmptyView(false, false);
				// For an empty result the button bar is hidden and the adapter is left as it was.
				if ( result.isEmpty()){
					((ViewGroup)findViewById(R.id.buttonBar)).setVisibility(View.GONE);
				} else {
					adapter.swapData(result);
				}
			}
		});
	  }
	  
	void initUI(){
		setContentView(R.layout.user_friends_list_activity);
		setBarTitle(R.string.userFriends_title);
		// Hides the Facebook login button when the session is already connected.
		if  (UserSession.getInstance().facebookConnected)
			((Button)findViewById(R.id.fbLoginButton)).setVisibility(View.GONE);
				
		searchText  = (TextView) findViewById(R.id.searchText);
		searchText.addTextChangedListener(textWatcher);
		// Keeps the soft keyboard hidden for the search box when the screen opens.
		InputMethodManager inputManager = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
		inputManager.hideSoftInputFromWindow(searchText.getWindowToken(), 0);
		vList = (ListView) findViewById(R.id.listView);
		vList.setOnTouchListener(this);
		vList.setOnItemClickListener(this);
		vList.setEmptyView(findViewById(R.id.empty));
		vList.setAdapter(adapter);
		// Starts in the loading state until the first database query finishes.
		updateEmptyView(true, false);
	}
	



	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// The id comes from getItemId, which returns friendUserId, so a tap on the current user's
		// own row does nothing. Clearing the search text afterwards fires the watcher, so the full
		// list is shown again on return.
		if ( id != UserSession.getCurrentUserId() ) {
			ActivityUtil.openUserFriendInfoActivity(this, id, false);
			searchText.setText(null);
		}
		
	}
	
	/**
	 * loading takes precedence over search. The callback redisplays the friends list once a method
	 * started from the connect buttons returns.
	 */
	protected void updateEmptyView(boolean loading, boolean search) {

		ApiMethodCallback callback = new ApiMethodCallback(this) {
			@Override
			public void onMethodReturn(ApiMethodCall<?> method) {
				displayUserFriends();
			}
		};

		if (loading) {

			ViewUtils.updateEmptyViewLoader(vList.getEmptyView(), R.string.dialog_loading, true);
			ViewUtils.updateEmptyViewConnectButtons(vList.getEmptyView(), false, this, callback);

		} else if ( search){
			
			ViewUtils.updateEmptyViewConnectButtons(vList.getEmptyView(), false, this, callback);
			ViewUtils.updateEmptyView(vList.getEmptyView(),
					R.string.search_result_empty, 0,
					R.drawable.lupa);
			
		}else {

			ViewUtils.updateEmptyViewConnectButtons(vList.getEmptyView(), true, this, callback);
			
			ViewUtils.updateEmptyView(vList.getEmptyView(),
					R.string.dummy_text_friends, R.string.dummy_comment_friends, R.drawable.dummy_icon_friends);
		}
	}
	
	
	
	
	/**
	 * originalData keeps the unfiltered list as the source for every search, while the base
	 * adapter's data holds the rows currently shown.
	 */
	class UserFriendsAdapter extends BaseListAdapter<UserFriendInfo> implements Filterable {

		private Filter filter;
		List<UserFriendInfo> originalData = new ArrayList<UserFriendInfo>(); 
		
		@Override
		public synchronized Filter getFilter() {
			if ( filter == null ){
				filter = new Filter() {
					
					@Override
					protected void publishResults(CharSequence constraint, FilterResults results) {
						// Replaces only the visible list. originalData stays whole, so the next
						// search starts from all friends again.
						data = (List<UserFriendInfo>) results.values;
						notifyDataSetChanged();
					}
					
					@Override
					protected FilterResults performFiltering(CharSequence constraint) {
						FilterResults results = new FilterResults();
						ArrayList<UserFriendInfo> arrayList = new ArrayList<UserFriendInfo>();
						// A null or empty constraint returns originalData itself, with nothing
						// removed.
						if ( constraint == null || constraint.length() == 0){
							results.values = originalData;
							results.count = originalData.size();
						} else {
							for ( UserFriendInfo info : originalData ){
								if (contains(info,constraint))
									arrayList.add(info);
							}
							results.values = arrayList;
							results.count = arrayList.size();
						}
						return results;
					}

					private boolean contains(UserFriendInfo info,
							CharSequence constraint) {
						// Both sides are lowercased, so the constraint "AN" matches the nick
						// "dan". A null nick or null name is skipped rather than failing.
						return (info.friendNick != null && info.friendNick.toLowerCase().contains(constraint.toString().toLowerCase()))
								|| (info.friendFirstAndLastName != null && info.friendFirstAndLastName.toLowerCase().contains(constraint.toString().toLowerCase()));
					}
				};
			}
			return filter;
		}
		
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// Inflates a row only when there is no view to recycle. The friend and the activity
			// are set on every call because a recycled view may have shown another friend.
			if (convertView == null) {
				UserFriendView view = (UserFriendView) LayoutInflater.from(
						parent.getContext()).inflate(R.layout.user_friend_view_item,
						parent, false);
				convertView = view;
			}
			UserFriendInfo friend = getItem(position);
			((UserFriendView) convertView).setUserInfo(friend);
			((UserFriendView) convertView).setApiClientActivity(UserFriendsActivity.this);
			return convertView;
		}

		@Override
		public long getItemId(int position) {
			// Row ids are friend user ids, which onItemClick compares with the current user id.
			return getItem(position).friendUserId;
		}

		@Override
		public void swapData(List<UserFriendInfo> data, boolean notifyChange) {
			// Stores the new list as the filter source before the base class swaps the visible
			// data.
			originalData = data;
			super.swapData(data, notifyChange);
		}
		
		
	}

}
