/*
 * Shows cinemas grouped under section headers, with MapAdapter handing out positions that are
 * either a section key or a list item. Cinema rows show the distance from the given coordinates
 * when both are known, and city rows show the city name. A Filter narrows every section by a
 * case-insensitive name match. The match runs against originalData, the unfiltered map kept apart
 * from the map the base class displays; swapData replaces that map.
 */
package com.sytanor.android.cinema.list;

import android.view.View;
import android.view.ViewGroup;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.TextView;

import com.sytanor.android.common.adapter.MapAdapter;
import com.sytanor.android.data.db.Cinema;
import com.sytanor.android.util.ViewUtils;
import com.sytanor.android.view.CinemaListCityItemView;
import com.sytanor.android.view.CinemaListItemView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class CinemaListAdapter extends MapAdapter<String, CinemaListItem> implements Filterable {
	
	/**
	 * Either value may be null, and distance is computed only when both are present.
	 */
	private final Double latitude;
	private final Double longitude;
			
	public CinemaListAdapter(HashMap<String, List<CinemaListItem>> entities, Double latitude, Double longitude) {
		super(entities);
		this.latitude = latitude;
		this.longitude = longitude;
		// Keeping the full map here lets every filter pass start from all cinemas instead of an
		// earlier filtered result.
		this.originalData = entities;
	}

	@Override
	protected View getListItemView(int position, View convertView, ViewGroup parent) {
		View ret = null;
		
		CinemaListItem item = (CinemaListItem) getItem(position);
		if (item instanceof CinemaItem) {
			CinemaListItemView itemView;
			// Both row types come through this method, so a recycled view of the other type is
			// rejected and a new view is created.
			if (convertView == null || !(convertView instanceof CinemaListItemView)) {
				itemView = new CinemaListItemView(parent.getContext());
			} else {
				itemView = (CinemaListItemView)convertView;
			}
			Cinema cinema = ((CinemaItem)item).cinema;
			Float distance = null;
			if (latitude != null && longitude != null) {
				distance = cinema.getDistance(latitude, longitude);
			}
			itemView.setCinema(cinema, distance);
			itemView.setFavorite(((CinemaItem)item).favorite);
			ret = itemView;
		} else if (item instanceof CityItem) {
			CinemaListCityItemView itemView;
			if (convertView == null || !(convertView instanceof CinemaListCityItemView)) {
				itemView = new CinemaListCityItemView(parent.getContext());
			} else {
				itemView = (CinemaListCityItemView)convertView;
			}
			itemView.setCity(((CityItem)item).city);
			ret = itemView;
		}
		
		return ret;
	}

	@Override
	protected View getHeaderView(int position, View convertView, ViewGroup parent) {
		TextView ret = null;
		if (convertView == null) {
			ret = (TextView) ViewUtils.createBaseSubHead(parent);
		} else {
			ret = (TextView)convertView;
		}
		
		// At header positions getItem returns the section key string, which is shown as the header
		// text.
		ret.setText((String) getItem(position));
		
		return ret;
	}
	
	private Map<String, ? extends List<CinemaListItem>> originalData;
	@Override
	public void swapData(Map<String, ? extends List<CinemaListItem>> data) {
        // originalData is updated before the base class so that later filtering works on the new
        // map.
        this.originalData = data;
        super.swapData(data);
    }
	
	private Filter filter;
	@Override
	public Filter getFilter() {
		if (filter == null) {
			filter = new Filter() {

				@Override
				protected FilterResults performFiltering(CharSequence constraint) {
					FilterResults results = new FilterResults();
					
					Map<String, List<CinemaListItem>> filteredMap = new LinkedHashMap<String, List<CinemaListItem>>();
					
					if (constraint != null && constraint.length() > 0) {
					
						// Every section is kept even when none of its items match, so its header
						// still appears over an empty list.
						for (Map.Entry<String, ? extends List<CinemaListItem>> entry : originalData.entrySet()) {
							List<CinemaListItem> filteredList = new ArrayList<CinemaListItem>();
							for (CinemaListItem cinema : entry.getValue()) {
								if (contains(cinema, constraint)) {
									filteredList.add(cinema);
								}
							}
							filteredMap.put(entry.getKey(), filteredList);
						}
						
						results.values = filteredMap;
						// count is the number of sections, not the number of matching cinemas.
						results.count = filteredMap.size();
					} else {
						// A null or empty constraint restores the full, unfiltered map.
						results.values = originalData;
						results.count = originalData.size();
					}
					
					return results;
				}
				
				private boolean contains(CinemaListItem item, CharSequence constraint) {
					// Both sides are lowercased, so a constraint of "PLA" matches the name
					// "Plaza".
					return item.getName().toLowerCase().contains(constraint.toString().toLowerCase());
				}
				
				@SuppressWarnings("unchecked")
				@Override
				protected void publishResults(CharSequence constraint, FilterResults result) {
					// The displayed map is replaced directly rather than through swapData, so
					// originalData keeps the full data.
					CinemaListAdapter.this.data = (Map<String, List<CinemaListItem>>)result.values;
					CinemaListAdapter.this.notifyDataSetChanged();
				}
			};
		}
		return filter;
	}
}
