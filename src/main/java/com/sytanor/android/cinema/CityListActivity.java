/*
 * City picker: loads all cities grouped by first letter from the database, shows them in a
 * sectioned list with letter headers, filters them by typed prefix and returns the chosen city's
 * id. fetchCities swaps the loaded map into the adapter and then scrolls to the user's current
 * city. The adapter keeps the full map in originalData and the shown map in the inherited data
 * field; the filter always reads originalData and publishes into data, so clearing the text
 * restores the full list.
 */
package com.sytanor.android.cinema;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ListView;
import android.widget.TextView;

import com.sytanor.android.R;
import com.sytanor.android.common.DelayedTextWatcher;
import com.sytanor.android.common.SytanorCommonMenuActivity;
import com.sytanor.android.common.adapter.MapAdapter;
import com.sytanor.android.data.FwOrmLiteHelper;
import com.sytanor.android.data.async.FwOrmliteTask;
import com.sytanor.android.data.db.City;
import com.sytanor.android.userlocation.UserLocation;
import com.sytanor.android.userlocation.UserLocationManager;
import com.sytanor.android.util.ActivityUtil;
import com.sytanor.android.util.CinemaCityUtil;
import com.sytanor.android.util.ViewUtils;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public class CityListActivity extends SytanorCommonMenuActivity implements 
View.OnTouchListener, AdapterView.OnItemClickListener, View.OnClickListener {
	public static final String EXTRA_SET_USER_LOCATION = "com.sytanor.android.cinema.setlocationonresult";
	final CityListAdapter adapter = new CityListAdapter();
	/**
	 * Only when something matched does the list jump back to the first row after the header view.
	 */
	final Filter.FilterListener filterListener = new Filter.FilterListener() {
		public void onFilterComplete(int count) {
			if (count > 0) {
				vList.setSelectionAfterHeaderView();
			}
		}
	};
	
	ListView vList;
	EditText filterTextEdit;
	
	final DelayedTextWatcher textWatcher = new DelayedTextWatcher(250) {
		@Override
		public void onAfterDelay(Editable text) {
			updateToFilter();
		}
	};
	
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);		
		initUi();
		fetchCities();
	}

	
	/**
	 * Items that are not a City, such as letter headers, are ignored.
	 */
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		Object item = adapter.getItem(position);
		if (item instanceof City) {
			City city = (City) item;
			Intent data = new Intent();
			data.putExtra("com.sytanor.android.extra.CITY_ID", city.getId());
			setResult(RESULT_OK, data);
			// Defaults to false here, so location is changed only when the caller asks.
			if (getIntent().getBooleanExtra(EXTRA_SET_USER_LOCATION, false)) {
				UserLocationManager.getInstance().setLocation(city);
				ActivityUtil.openCinemaHomeActivity(this);
			}
			finish();
		}
	}

	/**
	 * The confirm button filters at once instead of waiting for the watcher's delay, and hides the
	 * keyboard.
	 */
	public void onClick(View v) {
		textWatcher.stop();
		hideKeyboard();
		updateToFilter();
	}

	public boolean onTouch(View v, MotionEvent event) {
		if (event.getAction() == MotionEvent.ACTION_DOWN) {
			hideKeyboard();
		}
		return false;
	}
	

	void initUi() {
		setContentView(R.layout.citylist_activity);
		setBarTitle(R.string.citylist_select);
		
		vList = (ListView) findViewById(R.id.listView);
		
		vList.setTextFilterEnabled(true);
		vList.setItemsCanFocus(true);
		vList.setFastScrollEnabled(true);
		vList.setOnItemClickListener(this);
		vList.setAdapter(adapter);
		vList.setOnTouchListener(this);
		vList.setEmptyView(findViewById(R.id.empty));
		
		filterTextEdit = (EditText) findViewById(R.id.filterEditText);
		filterTextEdit.addTextChangedListener(textWatcher);
		
		findViewById(R.id.confirmButton).setOnClickListener(this);
	}
	
	
	/**
	 * Does nothing until a non-empty location exists; the selection uses the city name, not its
	 * id.
	 */
	void displayLocation() {
		UserLocation pli = UserLocationManager.getInstance().getUserLocation(false);
		if (pli != null && !pli.isEmpty()) {
			selectCityByName(pli.getCity().name);
		}
	}

	void selectCityByName(CharSequence cityName) {
		// -1 means no match, and an empty adapter is also skipped.
		int idx = adapter.getPositionForConstraintText(cityName);
		if (idx >= 0 && adapter.getCount() > 0) {
			vList.setSelection(idx);
		}
	}
	
	void fetchCities() {
		runManagedTask(0, new FwOrmliteTask<Map<String, ? extends List<City>>>() {
			public Map<String, ? extends List<City>> runQuery(FwOrmLiteHelper helper) throws SQLException {
				// Keys of this map are expected to be upper-case first letters, since lookups
				// uppercase the typed letter.
				return CinemaCityUtil.getAllCitiesGroupedByLetter(helper);
			}
			public void afterQuery(Map<String, ? extends List<City>> result) {
				adapter.swapData(result);
				displayLocation();
				// The empty view is set up only after the first load, so before that it keeps its
				// layout content.
				ViewUtils.updateEmptyView(vList.getEmptyView(), R.string.search_result_empty, 0, R.drawable.lupa);
			}
		});
	}

	
	void updateToFilter() {
		// Fast scroll is turned on only when the filter text is empty, since a filtered list holds
		// at most one section.
		vList.setFastScrollEnabled(filterTextEdit.getText().length() == 0);
		adapter.getFilter().filter(filterTextEdit.getText(), filterListener);
	}
	
	void hideKeyboard() {
		if (filterTextEdit.hasFocus()) {
			((InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE))
				.hideSoftInputFromWindow(filterTextEdit.getWindowToken(), 0);
		}
	}

	class CityListAdapter extends MapAdapter.SectionedImpl<String, City> implements Filterable {
		/**
		 * Starts as an empty map so filtering before the load finishes yields no rows instead of
		 * failing.
		 */
		Map<String, ? extends List<City>> originalData = new TreeMap<String, List<City>>();
		CityListFilter filter;
		@Override
		protected View getHeaderView(int position, View convertView, ViewGroup parent) {
			if (convertView == null) {
				convertView = ViewUtils.createBaseSubHead(parent);
			}
			((TextView) convertView).setText((String) getItem(position));

			return convertView;
		}

		@Override
		protected View getListItemView(int position, View convertView, ViewGroup parent) {
			if (convertView == null) {
				convertView = ViewUtils.createBaseTextItemWithArrow(parent);
			}
			((TextView) convertView).setText(((City) getItem(position)).name);
			return convertView;
		}
		
		@Override
		public void swapData(Map<String, ? extends List<City>> data) {
			// The full map must be kept before super shows it, since later filtering derives from
			// it.
			this.originalData = data;
			super.swapData(data);
		}
		
		public Filter getFilter() {
			if (filter == null) {
				filter = new CityListFilter();
			}
			return filter;
		}
		
		
		
		/**
		 * Position of the header is positionForSection and the i-th city of that section is
		 * positionForSection + i + 1. Example: "kr" looks in section "K"; if its header sits at 10
		 * and the third city (i = 2) starts with "kr" ignoring case, 13 is returned. One character
		 * returns the header itself.
		 */
		public int getPositionForConstraintText(CharSequence constraint) {
			if (data != null && constraint != null && constraint.length() > 0) {
				String letter = Character.toString(constraint.charAt(0)).toUpperCase();
				List<City> list = data.get(letter);
				if (list != null && list.size() > 0) {
					int positionForSection = getPositionForSection(Arrays.asList(sections).indexOf(letter));
					
					if (constraint.length() == 1) {
						return positionForSection;
					} else {
						String matchString = constraint.toString();
						int matchLength = matchString.length();
						int i = 0;
						for (City city : list) {
							// Names shorter than the text are skipped, which also keeps substring
							// from running past the name.
							if (matchLength <= city.name.length()) {
								if (matchString.equalsIgnoreCase(city.name.substring(0, matchLength))) {
									return (positionForSection + i + 1);
								}
							}
							i++;
						}
					}
				}
				
			}
			return -1;
			
		}

		private class CityListFilter extends Filter {

			protected FilterResults performFiltering(CharSequence constraint) {
				FilterResults results = new FilterResults();

				// Empty or blank text restores everything; count is then the number of sections,
				// not cities.
				if (constraint == null || constraint.toString().trim().length() <= 0) {
					results.values = originalData;
					results.count = originalData.size();
				} else {
					// Only the section of the uppercased first letter is scanned, and names are
					// compared in lower case, so "WA" and "wa" match the same cities.
					String letter = Character.toString(constraint.charAt(0)).toUpperCase();
					List<City> matchList = new ArrayList<City>();
					
					if (originalData.get(letter) == null) {
						// No section for this letter, so nothing matches.
					} else if (constraint.length() == 1) {
						matchList.addAll(originalData.get(letter));
					} else {
						String matchString = constraint.toString().toLowerCase();
						for (City city : originalData.get(letter)) {
							if (city.name.toLowerCase().startsWith(matchString)) {
								matchList.add(city);
							}
						}
					}
					
					// The result holds at most one section; an empty map and count 0 mean nothing
					// matched, so the listener does not scroll.
					TreeMap<String, List<City>> res = new TreeMap<String, List<City>>();
					if (matchList.size() > 0) {
						res.put(letter, matchList);
					}
					results.values = res;
					results.count = matchList.size();
				}
				return results;
			}

			@SuppressWarnings("unchecked")
			protected void publishResults(CharSequence constraint, FilterResults results) {
				// Only the shown map is replaced; originalData stays whole for the next filter.
				data = (Map<String, ? extends List<City>>) results.values;
				notifyDataSetChanged();
			}

		}
	}
}
