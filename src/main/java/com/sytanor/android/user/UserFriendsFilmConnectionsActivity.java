/*
 * Shows which of the user's friends voted for one film and which want to see it, in two tabs, each
 * backed by a fragment. onCreate reads the film id and an optional title from the intent and stops
 * with a dialog if the id is missing or nobody is logged in. On resume, loadHelper fetches short
 * film info and both friend lists. The film info updates the bar title, and once all calls have
 * returned selectTab chooses a tab. It takes the tab from saved state first, then from the intent
 * extra, else the first tab with friend data in the local database, defaulting to votes.
 */
package com.sytanor.android.user;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.text.TextUtils;
import android.view.View;

import com.sytanor.android.R;
import com.sytanor.android.api.ApiMethodCall;
import com.sytanor.android.api.ApiMethodCallback;
import com.sytanor.android.api.activity.ApiLoadHelperWithMessage;
import com.sytanor.android.api.methods.get.GetFilmsInfoShort;
import com.sytanor.android.api.methods.get.GetUserFriendsFilmVotesByFilm;
import com.sytanor.android.api.methods.get.GetUserFriendsFilmWantToSeeByFilm;
import com.sytanor.android.common.SytanorCommonMenuActivity;
import com.sytanor.android.data.FwOrmLiteHelper;
import com.sytanor.android.data.async.FwOrmliteTask;
import com.sytanor.android.data.flat.UserSession;
import com.sytanor.android.util.RepertoireUtil;
import com.sytanor.android.util.UserDataUtil;

import java.sql.SQLException;

public class UserFriendsFilmConnectionsActivity extends SytanorCommonMenuActivity implements View.OnClickListener {

	/**
	 * Tab names are fragment class names, used both by Fragment.instantiate and as back stack
	 * names in showTab.
	 */
	public static final String TAB_VOTES = UserFriendsVotesForFilmFragment.class.getName();
	public static final String TAB_WANT_TO_SEES = UserFriendsWantToSeesForFilmFragment.class.getName();
	public static final String EXTRA_TAB_NAME = UserFriendsFilmConnectionsActivity.class.getName() + ".EXTRA_TAB_NAME";
	
	long filmId;
	String filmTitle;
	
	private String selectedTab;
	/**
	 * Starts true, so showTab calls made before the first onResume are ignored.
	 */
	private boolean paused = true;
	/**
	 * Keeps onResume from starting the load again. onStop resets it, so the data is loaded again
	 * after the activity is stopped.
	 */
	private boolean loaded = false;
	private View tabVotes;
	private View tabWantToSees;
	


	@Override
	public void onClick(View v) {
		// Tapping the tab that is already selected does nothing.
		if (v.isSelected())
			return;
		if (v == tabVotes)
			showTab(TAB_VOTES);
		else if (v == tabWantToSees)
			showTab(TAB_WANT_TO_SEES);
	}
	
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putString("tab", selectedTab);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Intent intent = getIntent();
		filmId = intent.getLongExtra("com.sytanor.android.extra.FILM_ID", -1);
		filmTitle = intent.getStringExtra("com.sytanor.android.extra.FILM_TITLE");
		// -1 is the default from getLongExtra, so it means the film id extra was not supplied.
		if (filmId == -1) {
			showBeforeCloseDialog("Wymagane film id");
		} else if (!UserSession.isLoggedIn()) {
			showBeforeCloseDialog("Tylko dla zalogowanego");
		} else {
			// restore the previously selected tab
			if (savedInstanceState != null && savedInstanceState.getString("tab") != null)
				selectedTab = savedInstanceState.getString("tab");
			initUI();
			loaded = false;

		}
	}

	final ApiLoadHelperWithMessage loadHelper = new ApiLoadHelperWithMessage() {

		@Override
		protected ApiMethodCall<?>[] prepareMethods() {
			return new ApiMethodCall<?>[] { new GetFilmsInfoShort(filmId, new ApiMethodCallback[0]),
					new GetUserFriendsFilmVotesByFilm(filmId),
					new GetUserFriendsFilmWantToSeeByFilm(filmId) };
		}

		@Override
		public void onAllReturned(ApiMethodCall<?>[] successMethods,
				ApiMethodCall<?>[] failureMethods) {
			super.onAllReturned(successMethods, failureMethods);
			// Chooses the tab only after every call has returned, so the database counts used by
			// selectTab are read after the fetched data arrives.
			selectTab();
		}

		@Override
		public void onMethodUpdated(ApiMethodCall<?> method) {
			if ("getFilmsInfoShort".equals(method.getMethodName()))
				displayFilmTitle();
		}

	};

	@Override
	protected void onResume() {
		super.onResume();
		paused = false;
		// tabVotes is null when initUI never ran, as in the error-dialog branches of onCreate, so
		// nothing is loaded then.
		if ( !loaded && tabVotes != null ){
			displayFilmTitle();
			loadHelper.start(UserFriendsFilmConnectionsActivity.this, "Pobieranie danych...");
			loaded = true;
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		paused = true;
	}

	@Override
	protected void onStop() {
		// Cancels the database tasks and the API load, and clears loaded so the next onResume
		// starts a fresh load.
		cancelAllManagedTasks();
		loadHelper.stop();
		loaded = false;
		super.onStop();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	@Override
	public void setBarTitle(CharSequence filmTitle) {
		// An empty title gives the plain userFriends_title. A title "X" gives that text followed
		// by ": X".
		if (TextUtils.isEmpty(filmTitle))
			super.setBarTitle(R.string.userFriends_title);
		else 
			super.setBarTitle(new StringBuilder(getString(R.string.userFriends_title)).append(": ").append(filmTitle));
	}

	@Override
	protected void onUserLogout() {
		super.onUserLogout();
		finish();
	}
	
	protected void selectTab(){
		String tab = null;
		if ( selectedTab != null )
			tab = selectedTab;
		else
			tab = getIntent().getStringExtra(EXTRA_TAB_NAME);
		
		// Only the two known tab names are accepted. Any other value falls through to choosing a
		// tab from the database.
		if ( tab != null && (TAB_VOTES.equals(tab) || TAB_WANT_TO_SEES.equals(tab))){
			showTab(tab);
		} else {
			// pick the first tab that has any friend data for this film
			runManagedTask(1, new FwOrmliteTask<String>() {

				@Override
				protected String runQuery(FwOrmLiteHelper helper) throws SQLException {
					long c = UserDataUtil.getCurrentUserFriendsVotesCountForFilm(helper, filmId);
					// Example: with 0 votes and 3 want-to-sees the result is TAB_WANT_TO_SEES.
					// With both counts at 0 it is null, and afterQuery turns null into TAB_VOTES.
					return ( c > 0 ) ? TAB_VOTES : ( UserDataUtil.getCurrentUserFriendsWantToSeesCountForFilm(helper, filmId) > 0 ) ? TAB_WANT_TO_SEES : null;
				}
				
				@Override
				protected void afterQuery(String result) {
					showTab((result == null) ? UserFriendsFilmConnectionsActivity.TAB_VOTES : result);
				}
			});
		}
	}

	protected void showTab(String name) {
		if (paused)
			return;
		markTab(name);
		FragmentManager fm = getSupportFragmentManager();
		// If a back stack entry with this name exists, popping back to it shows the tab. Otherwise
		// the fragment is replaced, and only in that case is selectedTab updated.
		if (!fm.popBackStackImmediate(name, 0)) {
			FragmentTransaction t = fm.beginTransaction();
			t.replace(R.id.tabTarget, getFragment(name));
			t.commit();
			selectedTab = name;
		}
	}

	private Fragment getFragment(String className) {
		Bundle args = new Bundle();
		// The fragment receives the film id under the same extra key that this activity reads from
		// its intent.
		args.putLong("com.sytanor.android.extra.FILM_ID", filmId);
		return Fragment.instantiate(this, className, args);
	}

	private void markTab(String name) {
		tabVotes.setSelected( TAB_VOTES.equals(name));
		tabWantToSees.setSelected( TAB_WANT_TO_SEES.equals(name));
	}

	/**
	 * A title from the intent is used as it is. Without one, the title is read from the database
	 * in managed task 0.
	 */
	private void displayFilmTitle() {
		if (filmTitle != null) {
			setBarTitle(filmTitle);
		} else {
			runManagedTask(0, new FwOrmliteTask<String>() {

				@Override
				protected String runQuery(FwOrmLiteHelper helper) throws SQLException {
					return RepertoireUtil.getFilmTitleById(helper, filmId);
				}
				
				@Override
				protected void afterQuery(String result) {
					setBarTitle(result);
					
				}
			});
		}
	}

	private void initUI() {
		setContentView(R.layout.user_friends_film_connections_activity);
		tabVotes = findViewById(R.id.friendsRates);
		tabWantToSees = findViewById(R.id.friendsWantToSees);
		tabVotes.setOnClickListener(this);
		tabWantToSees.setOnClickListener(this);

	}
	
	/**
	 * Starts all three calls again, and onAllReturned then runs selectTab once more.
	 */
	public void reload(){
		
		loadHelper.start(UserFriendsFilmConnectionsActivity.this, "Pobieranie danych...");
		
	}



}
