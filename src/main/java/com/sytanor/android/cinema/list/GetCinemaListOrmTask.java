/*
 * Loads cinemas from the database and sets a sectioned CinemaListAdapter on the given ListView.
 * runQuery builds an ordered map of up to three sections: favourites, cinemas in the preferred
 * city (optionally led by a city row), and, when the city has fewer than ten cinemas, the nearest
 * others to top the list up toward ten. The coordinates are fixed in the constructor and shared by
 * the distance comparator and the adapter. afterQuery passes the map returned by runQuery to the
 * adapter.
 */
package com.sytanor.android.cinema.list;

import android.widget.ListView;

import com.sytanor.android.R;
import com.sytanor.android.data.FwOrmLiteHelper;
import com.sytanor.android.data.async.FwOrmliteTask;
import com.sytanor.android.data.db.Cinema;
import com.sytanor.android.userlocation.UserLocation;
import com.sytanor.android.userlocation.UserLocationManager;
import com.sytanor.android.util.CinemaCityUtil;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;

public class GetCinemaListOrmTask extends FwOrmliteTask<HashMap<String, List<CinemaListItem>>>{
    
	private final ListView vCinemaList;
	private final boolean mShowOnlyFavourites;
	private final boolean mShowCityItem;

	/**
	 * May be null. When it is null or has no coordinates, latitude and longitude come from
	 * preferredLocation instead.
	 */
	protected final UserLocation autoLocation;

	/**
	 * Location of user - city is used for cinemas
	 */
	protected final UserLocation preferredLocation;

	/**
	 * Latitude of user or default preferredLocation
	 */
	protected final Double latitude;

	/**
	 * Longitude of user or default preferredLocation
	 */
	protected final Double longitude;


	public GetCinemaListOrmTask(ListView vCinemaList, boolean showOnlyFavourites, boolean showCityItem) {
		this.vCinemaList = vCinemaList;
		mShowOnlyFavourites = showOnlyFavourites;
		mShowCityItem = showCityItem;
		autoLocation = UserLocationManager.getInstance().getAutoLocation();
		preferredLocation = UserLocationManager.getInstance().getUserLocation(false);
		// The fallback values may themselves be null; the lists are then left unsorted and the
		// adapter shows no distances.
		latitude = autoLocation != null && autoLocation.hasCoords() ? autoLocation.getLatitude() : preferredLocation.getLatitude();
		longitude = autoLocation != null && autoLocation.hasCoords() ? autoLocation.getLongitude() : preferredLocation.getLongitude();
	}

	@Override
	protected void afterQuery(HashMap<String, List<CinemaListItem>> result) {
		vCinemaList.setAdapter(new CinemaListAdapter(result, latitude, longitude));
	}

	@Override
	protected HashMap<String, List<CinemaListItem>> runQuery(FwOrmLiteHelper database) throws SQLException {
		// LinkedHashMap keeps insertion order, so sections appear as favourites, then city, then
		// nearest.
		LinkedHashMap<String, List<CinemaListItem>> result = new LinkedHashMap<>();

		List<Cinema> favourites = CinemaCityUtil.getCurrentUserFavoriteCinemas(database);
		List<Cinema> inCity;
		if(mShowOnlyFavourites) {
            // In favourites-only mode the city list is empty, but its section is still added
            // below.
            inCity = new ArrayList<>();
        } else {
            inCity = CinemaCityUtil.getCinemasForCityId(database, preferredLocation.getCityId());
        }
		// Orders null cinemas last, cinemas with unknown distance after known ones, and the rest
		// by ascending distance. For example, distances 1.5 and 3.0 give a difference of -1.5,
		// which is not above 0, so the result is -1 and the 1.5 cinema comes first.
		Comparator<Cinema> comparator = new Comparator<Cinema>() {

			@Override
			public int compare(Cinema lhs, Cinema rhs) {
				if (lhs == rhs) {
					return 0;
				}
				if (lhs == null) {
					return 1;
				}
				if (rhs == null) {
					return -1;
				}
				Float lhsDist = lhs.getDistance(latitude, longitude);
				Float rhsDist = rhs.getDistance(latitude, longitude);

				if (lhsDist == rhsDist || (lhsDist != null && lhsDist.equals(rhsDist))) { // Równe
					return 0;
				} else {
					if (lhsDist == null && rhsDist != null) {
						return 1;
					}

					if (lhsDist != null && rhsDist == null) { // Znany dystans jest przed nieznanym
						return -1;
					}

					if ((lhsDist - rhsDist) > 0) {
						return 1;
					} else {
						return -1;
					}
				}
			}
		};
		for (Cinema cinema : favourites) {
			// Each favourite is removed from the city list so that it is shown only in the
			// favourites section; this relies on Cinema equality.
			inCity.remove(cinema);
		}
		// Without both coordinates, each list keeps the order in which CinemaCityUtil returned it.
		if (latitude != null && longitude != null) { // Mamy pozycję usera, sortujemy
			Collections.sort(favourites, comparator);
			Collections.sort(inCity, comparator);
		}
		List<CinemaListItem> favouritesList = new ArrayList<>();
		for(Cinema cinema: favourites) {
			favouritesList.add(new CinemaItem(cinema, true));
		}
		List<CinemaListItem> inCityList = new ArrayList<>();
		if(mShowCityItem) {
			inCityList.add(new CityItem(preferredLocation.getCity()));
		}
		for(Cinema cinema: inCity) {
			inCityList.add(new CinemaItem(cinema, false));
		}
        if (favouritesList.size() > 0) {
            result.put(getString(R.string.cinema_list_favourites), favouritesList);
        }
        // The city section is always added, even when empty. Its header uses the "another in city"
        // text only when favourites exist.
        result.put(favourites.size() > 0 ? getString(R.string.cinema_list_another_in_city) : getString(R.string.cinema_list_in_city), inCityList);
        // For example, six remaining city cinemas request 10 - 6 = 4 more, excluding the ids of
        // those six. Favourites are not in the exclude list, so they can be returned and are
        // filtered out below, which leaves the nearest section with fewer than the number
        // requested.
        if (inCity.size() < 10 && mShowOnlyFavourites == false) { // W mieście jest mniej niż 10 kin, dociągamy najbliższe do 10
        	List<Cinema> closest = null;
        	Long[] exclude = new Long[inCity.size()];
        	int i = 0;
        	for (Cinema c : inCity) {
        		exclude[i] = c.getId();
        		i++;
        	}
			// With an automatic location, the search starts from the preferred location's own
			// coordinates.
			if (preferredLocation.isAuto()) { // Mamy lokację automatyczną, można tylko jej szukać
				closest = CinemaCityUtil.getClosestCinemasExcluding(database, preferredLocation.getLatitude(), preferredLocation.getLongitude(), Arrays.asList(exclude), 10 - inCity.size());
			} else {
				Cinema startingPoint = preferredLocation.getCinema();
				// Otherwise the search starts from the chosen cinema. If that cinema is missing or
				// lacks coordinates, it starts from the first city cinema, which is the closest
				// one when the list was sorted.
				if (startingPoint == null || startingPoint.latitude == null || startingPoint.longitude == null) { // Kino bez współrzędnych nie nadaje się do ustalenia pozycji startowej
					if (inCity.size() > 0) {
						startingPoint = inCity.get(0); // Bierzemy pierwsze kino z listy
					}
				}
				if (startingPoint != null) {
					if (startingPoint.latitude != null && startingPoint.longitude != null) {
						closest = CinemaCityUtil.getClosestCinemasExcluding(database, startingPoint.latitude, startingPoint.longitude, Arrays.asList(exclude), 10 - inCity.size());
					}
				}
			}
			// No nearest section is added when the search finds nothing.
			if (closest != null && closest.size() > 0) {
				List<Cinema> closestNotFavourite = new ArrayList<>();
				List<CinemaListItem> resultList = new ArrayList<>();
				for (Cinema cinema : closest) {
					if (favourites.contains(cinema) == false) {
						closestNotFavourite.add(cinema);
					}
				}
				if (latitude != null && longitude != null) { // Mamy pozycję usera, sortujemy
					Collections.sort(closestNotFavourite, comparator);
				}
				for (Cinema cinema : closestNotFavourite) {
					resultList.add(new CinemaItem(cinema, false));
				}
				result.put(getString(R.string.cinema_list_nearest), resultList);
			}
        }
		return result;
	}

	public boolean isShowOnlyFavourites() {
		return mShowOnlyFavourites;
	}
	
	protected String getString(int res) {
		// Strings are resolved through the ListView's resources, so the section titles follow its
		// context.
		return vCinemaList.getResources().getString(res);
	}


}
