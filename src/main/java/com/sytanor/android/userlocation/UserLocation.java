/*
 * A serializable record of where the user is. It holds a city id and a cinema id, optional raw
 * coordinates, an automatic-versus-manual flag and a creation timestamp. The Cinema and City
 * entities are transient, and populate loads them from the database by id. populate also derives
 * the ids from coordinates: a point outside a fixed latitude/longitude box falls back to the
 * default city. Any other point takes the city of the nearest cinema, and takes that cinema as
 * well when it is close enough. equals and coordsOnlyChanged let the manager decide whether a new
 * location is a change and what kind.
 */
package com.sytanor.android.userlocation;

import com.crittercism.app.Crittercism;
import com.sytanor.android.Sytanor;
import com.sytanor.android.R;
import com.sytanor.android.data.FwOrmLiteHelper;
import com.sytanor.android.data.db.Cinema;
import com.sytanor.android.data.db.City;
import com.sytanor.android.util.CinemaCityUtil;

import java.io.Serializable;
import java.sql.SQLException;

public class UserLocation implements Serializable {

	private static final long serialVersionUID = 5087009073950548048L;

	public static final long ID_NONE = -1;
	
	// bounding box of Poland
	private static final double NORTH_LATITUDE = 54.90662;
	private static final double SOUTH_LATITUDE = 48.9225;
	private static final double WEST_LONGITUDE = 14.150391;
	private static final double EAST_LONGITUDE = 24.191895;
	
	public static final String NAME_CITY_DEFAULT = "Warszawa";
	
	long cityId = ID_NONE;
	long cinemaId = ID_NONE;
	Double longitude;
	Double latitude;
	boolean auto;
	/**
	 * Set when the object is created and serialized with it; the manager measures manual-mode
	 * expiry from this value.
	 */
	long timestamp = System.currentTimeMillis();

	/**
	 * Not serialized, so these are null after deserialization until populate looks them up by id.
	 */
	transient Cinema cinema;
	transient City city;

	public static boolean equals(UserLocation a, UserLocation b) {
		if (a == null)
			return b == null;
		return a.equals(b);
	}

	/**
	 * Returns true when both locations still point at the same place. If a has a cinema, the
	 * cinema ids must match. Otherwise neither may have a cinema, both must be on the same side of
	 * the box, and the city ids must match. A null on either side gives false.
	 */
	public static boolean coordsOnlyChanged(UserLocation a, UserLocation b) {
		if (a == null || b == null)
			return false;
		if (a.hasCinema())
			return a.getCinemaId() == b.getCinemaId();
		if (a.hasCinema() || b.hasCinema())
			return false;
		if (a.isOutsidePoland() != b.isOutsidePoland())
			return false;
		return a.getCityId() == b.getCityId();
	}

	UserLocation() {

	}

	public long getCinemaId() {
		return cinemaId;
	}

	public long getCityId() {
		return cityId;
	}

	public Double getLongitude() {
		// With no stored coordinates, falls back to the selected cinema's coordinates, for example
		// for a manually picked cinema; otherwise returns null.
		return (longitude == null) ? (cinema == null) ? null : cinema.longitude : longitude;
	}

	public Double getLatitude() {
		return (latitude == null) ? (cinema == null) ? null : cinema.latitude : latitude;
	}

	public boolean isAuto() {
		return auto;
	}

	public boolean hasCoords() {
		return latitude != null && longitude != null;
	}
	
	public long getTimestamp() {
		return timestamp;
	}

	public boolean hasCinema() {
		return cinemaId != ID_NONE;
	}

	public boolean hasCity() {
		return cityId != ID_NONE;
	}
	
	public boolean isEmpty() {
		return cityId == ID_NONE && cinemaId == ID_NONE;
	}

	public Cinema getCinema() {
		return cinema;
	}

	public City getCity() {
		return city;
	}

	public String getDescription() {
		// Prefers the cinema name, then the city name, then a localized "unavailable" string.
		return (cinema != null) ? cinema.name
				: (city != null) ? city.name : Sytanor.getApp().getResources().getString(R.string.userLocation_unavailable);
	}

	@Override
	public boolean equals(Object o) {
		if (this == o)
			return true;
		if (o == null || !(o instanceof UserLocation))
			return false;
		UserLocation loc = (UserLocation) o;
		// Coordinates are compared only when this object has them; when only o has coordinates,
		// they are ignored.
		if (hasCoords()) {
			if (!loc.hasCoords() || !latitude.equals(loc.latitude) || !longitude.equals(loc.longitude))
				return false;
		}
		// The timestamp is left out, so choosing the same place again does not count as a change.
		if (isAuto() != loc.isAuto() || cityId != loc.cityId || cinemaId != loc.cinemaId
				|| isOutsidePoland() != loc.isOutsidePoland())
			return false;
		return true;
	}

	public boolean isOutsidePoland() {
		if (hasCoords()) {
			// The box edges count as outside; for example, a latitude of exactly 54.90662 returns
			// true. Without coordinates the result is false.
			if (latitude >= NORTH_LATITUDE || latitude <= SOUTH_LATITUDE) {
				return true;
			} else if (longitude <= WEST_LONGITUDE || longitude >= EAST_LONGITUDE) {
				return true;
			}
		}
		return false;
	}

	/**
	 * A SQLException is logged, and the fields stay as far as they were filled before the failure.
	 */
	void populate() {
		try {
			FwOrmLiteHelper ormLiteHelper = Sytanor.getOrmLiteHelper();
			if (hasCoords()) {
				if (isOutsidePoland()) {
					// Outside the box, any cinema is dropped and the default city is used.
					City city = CinemaCityUtil.getCityForName(ormLiteHelper, NAME_CITY_DEFAULT);
					cinemaId = ID_NONE;
					cityId = city.getId();
				} else {
					Cinema cinema = CinemaCityUtil.getClosestCinema(ormLiteHelper, latitude, longitude);
					if (cinema != null) {
						Float distance = cinema.getDistance(latitude, longitude);
						// the closest cinema counts only when it is near enough
						if (distance != null && distance < 250.0F) {
							cinemaId = cinema.getId();
							this.cinema = cinema;
						}
						// The city follows the nearest cinema even when that cinema was too far to
						// be selected.
						cityId = cinema.cityId;						
					}
				}
			}
			// Fills in entities that are not yet set, for example after deserialization or when
			// only ids were given.
			if (cinema == null && cinemaId != ID_NONE) {
				cinema = CinemaCityUtil.getCinemaById(ormLiteHelper, cinemaId);
			}
			if (city == null && cityId != ID_NONE) {
				city = CinemaCityUtil.getCityById(ormLiteHelper, cityId);
			}
		} catch (SQLException e) {
			Crittercism.logHandledException(e);
		}

	}

}
