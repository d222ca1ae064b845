/*
 * Hosts a four-tab screen of the user's votes. Each of the four selector views found in initUI
 * routes clicks through onClick to showTab, which marks the view and swaps in a subclass-made
 * fragment at R.id.tabTarget. The current tab name is kept in selectedTab and saved under the
 * "tab" key, so onCreate can reopen that tab after recreation and falls back to the film tab
 * otherwise.
 */
package com.sytanor.android.user;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.View;

import com.sytanor.android.R;
import com.sytanor.android.common.SytanorCommonMenuActivity;

public abstract class UserVoteSummaryAbstractActivity extends SytanorCommonMenuActivity implements View.OnClickListener {
	/**
	 * These names are also saved-state values and back-stack entry names, and createFragment
	 * implementations compare against the same strings.
	 */
	public final String TAB_FILM = "tabFilm";
	public final String TAB_SERIAL = "tabSerial";
	public final String TAB_VIDEOGAME = "tabVideogame";
	public final String TAB_PERSON = "tabPerson";
	
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		outState.putString("tab", selectedTab);
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// initUI must run before showTab because markTab uses the four views it assigns.
		initUI();
		if (savedInstanceState != null && savedInstanceState.getString("tab") != null) {
			showTab(savedInstanceState.getString("tab"));
		} else {
			showTab(TAB_FILM);
		}
	}
	
	@Override
	public void onClick(View v) {
		// Clicking the view that is already selected does nothing, so the current fragment is not
		// recreated.
		if (!v.isSelected()) {
			if (v == votesFilm) {
				showTab(TAB_FILM);
			} else if (v == votesSerial) {
				showTab(TAB_SERIAL);
			} else if (v == votesVideogame) {
				showTab(TAB_VIDEOGAME);
			} else if (v == votesPerson) {
				showTab(TAB_PERSON);
			}
		}
	}
	
	protected abstract Fragment createFragment(String name);
	
	public void showTab(String name) {
		markTab(name);
		
		FragmentManager fm = getSupportFragmentManager();
		// If a back-stack entry with this name exists, popping to it shows that fragment, and no
		// new fragment is created; selectedTab is left unchanged in that case.
		if (fm.popBackStackImmediate(name, 0))
			return;
		
		FragmentTransaction t = fm.beginTransaction();
		t.replace(R.id.tabTarget, createFragment(name));
		t.commit();
		selectedTab = name;
	}
	
	
	/**
	 * For a known name exactly one view is selected. For any other name all four are cleared.
	 */
	void markTab(String name) {	
		votesFilm.setSelected(TAB_FILM.equals(name));
		votesSerial.setSelected(TAB_SERIAL.equals(name));
		votesVideogame.setSelected(TAB_VIDEOGAME.equals(name));
		votesPerson.setSelected(TAB_PERSON.equals(name));
	}
	
	protected View votesFilm;
	protected View votesSerial;
	protected View votesVideogame;
	protected View votesPerson;
	
	void initUI() {
		setContentView(R.layout.user_vote_summary_activity);
		setBarTitle(getString(R.string.profile_votes));
		
		votesFilm = findViewById(R.id.votesFilm);
		votesSerial = findViewById(R.id.votesSerial);
		votesVideogame = findViewById(R.id.votesVideogame);
		votesPerson = findViewById(R.id.votesPerson);
		
		votesFilm.setOnClickListener(this);
		votesSerial.setOnClickListener(this);
		votesVideogame.setOnClickListener(this);
		votesPerson.setOnClickListener(this);
	}
	
	protected String selectedTab;
}
