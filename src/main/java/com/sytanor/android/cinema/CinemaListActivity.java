/*
 * Shows a searchable list of cinemas, and optionally cities, and turns a tap into an activity
 * result or a new user location. onCreate reads three intent flags before initUI, because initUI's
 * footer rows and click handlers depend on them. display() loads the list through an ORM task
 * under id 0. Typing filters the list adapter after a delay, and touching the list hides the
 * keyboard. A cinema tap either opens the favourites dialog or returns the cinema id, and a city
 * tap stores that city as the location; footer rows open a city picker, whose result
 * onActivityResult handles, or try automatic location.
 */
package com.sytanor.android.cinema;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Adapter;
import android.widget.AdapterView;
import android.widget.Filterable;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.sytanor.android.R;
import com.sytanor.android.cinema.list.CinemaItem;
import com.sytanor.android.cinema.list.CinemaListItem;
import com.sytanor.android.cinema.list.CityItem;
import com.sytanor.android.cinema.list.GetCinemaListOrmTask;
import com.sytanor.android.common.DelayedTextWatcher;
import com.sytanor.android.data.db.Cinema;
import com.sytanor.android.userlocation.UserLocationManager;
import com.sytanor.android.util.ActivityUtil;
import com.sytanor.android.view.CinemaListOtherItemView;

public class CinemaListActivity extends CinemaListAbstractActivity implements View.OnTouchListener {
	public static final String EXTRA_EDIT_FAVORITES = "com.sytanor.android.extra.EXTRA_EDIT_FAVORITES";
	public static final String EXTRA_SET_USER_LOCATION = "com.sytanor.android.cinema.setlocationonresult";
	public static final String EXTRA_DISPLAY_CITIES = "com.sytanor.android.cinema.displaycities";
	private boolean editFavorites;
	private boolean displayCities = true;
	private boolean setUserLocation = true;
	private TextView searchText;
	private ListView vCinemaList;
	private View otherLocalization;
	private View autoLocalization;

	/**
	 * The delay is passed to DelayedTextWatcher, which later calls onAfterDelay; the callback
	 * ignores the text it is given and updateToFilter reads searchText again.
	 */
	private DelayedTextWatcher textWatcher = new DelayedTextWatcher(2666L) {
		@Override
		public void onAfterDelay(Editable text) {
			Log.d("ApiClientActivity", "updateToFilter() after delay");
			updateToFilter();
		}
	};

	/**
	 * The adapter must implement Filterable, because the cast runs before the null checks; a null
	 * adapter passes the cast and is skipped, as is a missing filter or search field.
	 */
	void updateToFilter() {
		Filterable filterable = (Filterable) vCinemaList.getAdapter();
		if (filterable != null && filterable.getFilter() != null && searchText != null) {
			filterable.getFilter().filter(searchText.getText());
		}
	}

	void hideKeyboard() {
		if (searchText.hasFocus()) {
			((InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(searchText.getWindowToken(), 0);
		}
	}

	/**
	 * Returning false leaves the event to the list, so scrolling and item clicks still work while
	 * the keyboard is dismissed.
	 */
	public boolean onTouch(View v, MotionEvent event) {
		if (event.getAction() == MotionEvent.ACTION_DOWN) {
			hideKeyboard();
		}
		return false;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Defaults when an extra is absent: favourites editing off, cities shown, and a cinema
		// pick also sets the user location.
		editFavorites = getIntent().getBooleanExtra(EXTRA_EDIT_FAVORITES, false);
		displayCities = getIntent().getBooleanExtra(EXTRA_DISPLAY_CITIES, true);
		setUserLocation = getIntent().getBooleanExtra(EXTRA_SET_USER_LOCATION, true);
		// Must come after the flags are read, since displayCities decides whether the footer rows
		// are built.
		initUI();
	}

	@Override
	protected void display() {
		// Task id 0 is reused, so any earlier load is cancelled before a new one starts; the task
		// is given the list view, false and the displayCities flag.
		cancelManagedTask(0);
		getOrCreateOrmliteTaskManager().runTask(0, new GetCinemaListOrmTask(vCinemaList, false, displayCities));
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
			case ActivityUtil.REQUEST_CODE_CITY_LIST:
				if (resultCode == RESULT_OK) {
					// -1 is the absent-extra sentinel; the cityId > 0 test means a missing or
					// non-positive id leaves the activity open with nothing changed, as does any
					// result code other than RESULT_OK.
					long cityId = data.getLongExtra("com.sytanor.android.extra.CITY_ID", -1);
					if (cityId > 0) {
						UserLocationManager.getInstance().setLocation(cityId);
						// Opens the home screen and closes this list so it does not stay behind
						// it.
						ActivityUtil.openCinemaHomeActivity(this);
						finish();
					}
				}
				break;
			default:
				super.onActivityResult(requestCode, resultCode, data);
		}
	}

	private void initUI() {
		setContentView(R.layout.cinemalist_activity);
		setBarTitle(R.string.cinema_list_title);
		View buttonBar = findViewById(R.id.buttonBar);
		buttonBar.setVisibility(View.VISIBLE);
		searchText = (TextView) findViewById(R.id.searchText);
		searchText.addTextChangedListener(textWatcher);
		vCinemaList = (ListView) findViewById(R.id.cinemaList);
		vCinemaList.setOnTouchListener(this);
		vCinemaList.setLongClickable(true);
		vCinemaList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				Adapter adapter = parent.getAdapter();
				if (adapter != null) {
					CinemaListItem item = (CinemaListItem) adapter.getItem(position);
					if (item instanceof CinemaItem) {
						CinemaItem cinemaItem = (CinemaItem) item;
						// In favourites mode a tap only opens the dialog and never sets a result
						// or finishes.
						if (editFavorites) {
							openCinemaClickDialog(cinemaItem.getCinema(), cinemaItem.isFavorite());
						} else if (cinemaItem.getCinema() != null) {
							Cinema cinema = ((CinemaItem) item).getCinema();
							// The result is set before finish() so the caller receives the cinema
							// id.
							Intent data = new Intent();
							data.putExtra("com.sytanor.android.extra.CINEMA_ID", cinema.getId());
							setResult(RESULT_OK, data);
							if (setUserLocation) {
								// Location gets both the cinema's city id and the cinema id; the
								// home screen opens only when the caller left setUserLocation on.
								UserLocationManager.getInstance().setLocation(cinema.cityId, cinema.getId().longValue());
								ActivityUtil.openCinemaHomeActivity(CinemaListActivity.this);
							}
							finish();
							return;
						}
					}
					// A city tap stores the city and returns RESULT_OK with an empty intent,
					// without opening the home screen, unlike the cinema path.
					if (item instanceof CityItem) {
						UserLocationManager.getInstance().setLocation(((CityItem) item).getCity());
						setResult(RESULT_OK, new Intent());
						finish();
					}
				}
			}
		});
		// Long press opens the dialog whatever editFavorites is; returning true consumes it so no
		// item click follows, and false is returned for non-cinema rows or a cinema item without a
		// cinema.
		vCinemaList.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
				Adapter adapter = parent.getAdapter();
				if (adapter != null) {
					CinemaListItem item = (CinemaListItem) adapter.getItem(position);
					if (item instanceof CinemaItem) {
						CinemaItem cinemaItem = (CinemaItem) item;
						if (cinemaItem.getCinema() != null) {
							openCinemaClickDialog(cinemaItem.getCinema(), cinemaItem.isFavorite());
							return true;
						}
					}
				}
				return false;
			}
		});
		// Both footer rows exist only when cities are displayed.
		if (displayCities) {
			otherLocalization = new CinemaListOtherItemView(CinemaListActivity.this);
			((CinemaListOtherItemView) otherLocalization).setText("Inne miasta", "");
			otherLocalization.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					// onActivityResult acts on this picker only for REQUEST_CODE_CITY_LIST with
					// RESULT_OK.
					ActivityUtil.openCityListForResult(CinemaListActivity.this);
				}
			});

			autoLocalization = new CinemaListOtherItemView(CinemaListActivity.this);
			((CinemaListOtherItemView) autoLocalization).setText("Lokalizacja automatyczna", "");
			autoLocalization.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					// On success the activity closes; on failure it stays open and the toast tells
					// apart "no enabled provider" (disabled) from "providers enabled but no fix"
					// (unavailable).
					if (UserLocationManager.getInstance().autoLocate()) {
						Toast.makeText(CinemaListActivity.this, getResources().getString(R.string.userLocation_autolocation), Toast.LENGTH_SHORT).show();
						finish();
					} else {
						if (UserLocationManager.getInstance().isAtLeastOneProviderEnabled()) {
							Toast.makeText(CinemaListActivity.this, getResources().getString(R.string.userLocation_unavailable), Toast.LENGTH_SHORT).show();
						} else {
							Toast.makeText(CinemaListActivity.this, getResources().getString(R.string.userLocation_disabled), Toast.LENGTH_SHORT).show();
						}
					}
				}
			});
			vCinemaList.addFooterView(otherLocalization);
			vCinemaList.addFooterView(autoLocalization);
		}
	}
}
