/*
 * Cinema row keyed by a supplied id, with optional coordinates that are used to compute the
 * distance from a given point. Equality and hashing use only that id.
 */
package com.sytanor.android.data.db;

import android.location.Location;

import com.sytanor.android.data.db.cache.CacheHintShared;
import com.sytanor.android.data.db.cache.CachedEntity;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

@DatabaseTable(tableName = Cinema.TABLE_NAME)
public final class Cinema extends CachedEntity.StringImpl<CacheHintShared> {

	public static final String TABLE_NAME = "cinema";

	public static final String CINEMA_ID = "cinemaId";
	public static final String CITY_ID = "cityId";
	public static final String NAME = "cinemaName";

    public static final String ADDRESS = "address";
    public static final String PHONE = "phone";
    public static final String LATITUDE = "latitude";
    public static final String LONGITUDE = "longitude";

	/**
	 * id = true rather than generatedId, so the key comes from the caller and not the database.
	 * setId unboxes its argument, so passing null throws.
	 */
	@DatabaseField(columnName = CINEMA_ID, id = true)
	private long cinemaId;

	@DatabaseField(canBeNull = false, columnName = CITY_ID)
	public long cityId;

	@DatabaseField(canBeNull = false, columnName = NAME)
	public String name;

    @DatabaseField(columnName = ADDRESS)
    public String address;

    @DatabaseField(columnName = PHONE)
    public String phone;

    @DatabaseField(columnName = LATITUDE)
    public Double latitude;

    @DatabaseField(columnName = LONGITUDE)
    public Double longitude;

    @Override
	public Long getId() {
		return cinemaId;
	}

	@Override
	public void setId(Long cinemaId) {
		this.cinemaId = cinemaId;
	}

    /**
     * Returns null for a null location; otherwise it returns the distance computed by the overload
     * below.
     */
    public Float getDistance(Location location) {
        if (location == null) {
            return null;
        }
        return getDistance(location.getLatitude(), location.getLongitude());
    }

    /**
     * Returns null when either of this cinema's coordinates is missing. The caller's latitude and
     * longitude are unboxed, so passing null throws. Location.distanceBetween writes the distance
     * in meters into results[0].
     */
    public Float getDistance(Double latitude, Double longitude) {
        Float distance = null;
        if (this.latitude != null && this.longitude != null) {
            float results[] = new float[1];
            Location.distanceBetween(latitude, longitude, this.latitude, this.longitude, results);
            distance = results[0];
        }
        return distance;
    }

    @Override
    public int hashCode() {
        // Folds the 64-bit id into an int by XORing its high and low halves. For id 5 the result
        // is 31 * 1 + 5 = 36.
        final int prime = 31;
        int result = 1;
        result = prime * result + (int) (cinemaId ^ (cinemaId >>> 32));
        return result;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        // The exact class check means only another Cinema with the same id is equal, which matches
        // hashCode.
        if (getClass() != obj.getClass())
            return false;
        Cinema other = (Cinema) obj;
        if (cinemaId != other.cinemaId)
            return false;
        return true;
    }
}
