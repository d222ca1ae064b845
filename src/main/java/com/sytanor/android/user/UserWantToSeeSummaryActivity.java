/*
 * Shows the user's "want to see" films in one list with four filter views, of which at most one is
 * selected. onCreate creates the loading wrapper before initUI binds it to the list, then applies
 * the filter type from the intent extra, which defaults to 0. Every filter change goes through
 * setDetailsType, which marks the matching view and restarts the wrapper load with that type and
 * the city id of the user's location.
 */
package com.sytanor.android.user;

import android.os.Bundle;
import android.view.View;
import android.widget.ListView;

import com.sytanor.android.R;
import com.sytanor.android.common.SytanorCommonMenuActivity;
import com.sytanor.android.user.adapter.UserWantToSeeDetailsLoadingWrapper;
import com.sytanor.android.userlocation.UserLocationManager;

/**
 * Activity pokazująca filmy z listy "Chcę zobaczyć", z filtrami.
 */
public class UserWantToSeeSummaryActivity extends SytanorCommonMenuActivity {
		
	/**
	 * This is the intent extra key for the starting filter type, where 0 to 3 match filterAll,
	 * filterUpcomming, filterShowtimes and filterFriends in that order.
	 */
	public static final String EXTRA_DETAIL_TYPE = UserWantToSeeSummaryActivity.class.getCanonicalName();
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// The wrapper must exist before initUI, which binds it to the list view.
		loadingWrapper = new UserWantToSeeDetailsLoadingWrapper(this);
		initUI();
		setDetailsType(getIntent().getIntExtra(EXTRA_DETAIL_TYPE, 0));
	}
	
	@Override
	protected void onUserLogout() {
		super.onUserLogout();
		finish();
	}
	
	@Override
	protected void onDestroy() {
		loadingWrapper.dispose();
		loadingWrapper = null;
		super.onDestroy();
	}
	
	void setDetailsType(int detailsType) {
		
		// A type outside 0..3 clears all four views but is still passed to startLoad.
		filterAll.setSelected(detailsType == 0);
		filterUpcomming.setSelected(1 == detailsType);
		filterShowtimes.setSelected(2 == detailsType);
		filterFriends.setSelected(3 == detailsType);
		
		loadingWrapper.startLoad(detailsType, UserLocationManager.getInstance().getUserLocation(false).getCityId());				
	}
	
	
	View filterAll;
	View filterUpcomming;
	View filterShowtimes;
	View filterFriends;
	
	final View.OnClickListener onFilterClick = new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			// Clicking a selected view toggles it off and loads type 0. Clicking filterAll also
			// gives 0, because no branch maps it to another type.
			boolean sel = !v.isSelected();
			v.setSelected(sel);
			// deselecting a filter falls back to type 0 (all)
			int t = 0;
			if (sel) {
				if (v == filterUpcomming)
					t = 1;
				else if (v == filterShowtimes)
					t = 2;
				else if (v == filterFriends)
					t = 3;
			}
				
			setDetailsType(t);
		}
	};
	
	void initUI() {
		setContentView(R.layout.user_wanttosee_summary_activity);
		setBarTitle(R.string.wantToSeeSummary_title);	
		
		filterAll = findViewById(R.id.allFilterButton);
		filterUpcomming = findViewById(R.id.soonFilterButton);
		filterShowtimes = findViewById(R.id.hotFilterButton);
		filterFriends = findViewById(R.id.friendsFilterButton);
		
		filterAll.setOnClickListener(onFilterClick);
		filterUpcomming.setOnClickListener(onFilterClick);
		filterShowtimes.setOnClickListener(onFilterClick);
		filterFriends.setOnClickListener(onFilterClick);
		
		ListView list = (ListView)findViewById(R.id.listView);
		list.setAnimationCacheEnabled(true);
		list.setFastScrollEnabled(false);
		list.setFooterDividersEnabled(false);
		list.setEmptyView(findViewById(R.id.empty));
		
		loadingWrapper.bind(list);
	}
	
	
    UserWantToSeeDetailsLoadingWrapper loadingWrapper;
	
	
}
