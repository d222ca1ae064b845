/*
 * Queries the Cinema and City tables through ORMLite DAOs taken from a FwOrmLiteHelper. It covers
 * nearest cinemas by a squared coordinate difference, lookups by id, city or name, the current
 * user's favourite cinemas, and cities grouped by first letter. The nearest-cinema queries build a
 * raw SELECT with PseudeDistance's computed column, order and limit on it, and map rows back with
 * CINEMA_ROW_MAPPER or LongUtil.LONG_ROW_MAPPER. getCinemaIdsByCityId obtains its own helper
 * through OrmLiteTemplate; the other methods use the caller's helper.
 */
package com.sytanor.android.util;

import com.sytanor.android.data.FwOrmLiteHelper;
import com.sytanor.android.data.OrmLiteHelperAction;
import com.sytanor.android.data.OrmLiteTemplate;
import com.sytanor.android.data.db.Cinema;
import com.sytanor.android.data.db.City;
import com.sytanor.android.data.db.cache.CacheHintShared;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.dao.RawRowMapper;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.Where;

import java.sql.SQLException;
import java.text.Collator;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.TreeMap;

public class CinemaCityUtil {

    /**
     * Matches columns by name, so column order does not matter, and unlisted columns such as
     * pseudoDistance are skipped. cinemaId and cityId go through Long.parseLong, so a null in
     * either throws NumberFormatException.
     */
    public final static RawRowMapper<Cinema> CINEMA_ROW_MAPPER = new RawRowMapper<Cinema>() {
        public Cinema mapRow(String[] columnNames, String[] resultColumns) throws SQLException {
            Cinema cinema = new Cinema();

            for (int i = 0 ; i < columnNames.length; i++) {
                if ("cinemaId".equals(columnNames[i])) {
                    cinema.setId(Long.parseLong(resultColumns[i]));
                } else if ("cinemaName".equals(columnNames[i])) {
                    cinema.name = resultColumns[i];
                } else if ("latitude".equals(columnNames[i])) {
                    // A null coordinate becomes 0 instead of failing to parse; the distance
                    // queries already filter such rows out.
                    cinema.latitude = (null == resultColumns[i]) ? 0 : Double.valueOf(resultColumns[i]);
                } else if ("longitude".equals(columnNames[i])) {
                    cinema.longitude = (null == resultColumns[i]) ? 0 : Double.valueOf(resultColumns[i]);
                } else if ("cityId".equals(columnNames[i])) {
                    cinema.cityId = Long.parseLong(resultColumns[i]);
                } else if ("address".equals(columnNames[i])) {
                    cinema.address = resultColumns[i];
                } else if ("phone".equals(columnNames[i])) {
                    cinema.phone = resultColumns[i];
                } else if ("cacheId".equals(columnNames[i])) {
                    CacheHintShared cacheHint = new CacheHintShared();
                    cacheHint.setId(resultColumns[i]);
                    cinema.setCacheHint(cacheHint);
                }
            }

            return cinema;
        }
    };

    /**
     * Retrieve the closest cinemas to the location and sort the cinemas according to the distance 
     */
    public static List<Cinema> getClosestCinemas(FwOrmLiteHelper ormLiteHelper, double _latitude, double _longitude, long limit) throws SQLException {
        Dao<Cinema, Long> dao = ormLiteHelper.getDao(Cinema.class);

        // The SQL text is built with the query builder and then run through queryRaw, because the
        // computed pseudoDistance column has no field in Cinema. Rows without coordinates are
        // excluded in the WHERE clause so that they cannot take part in the ordering.
        String query = dao.queryBuilder()
            .selectRaw(new StringBuffer()
                .append("cinemaId").append(", ")
                .append("cinemaName").append(", ")
                .append("latitude").append(", ")
                .append("longitude").append(", ")
                .append("cityId").append(", ")
                .append("address").append(", ")
                .append("phone").append(", ")
                .append(PseudeDistance.getColumnString(_latitude, _longitude))
                .toString())
        	.orderByRaw(PseudeDistance.ORDER)
        	.limit(limit)
        	.where().isNotNull("latitude").and().isNotNull("longitude")
        	.prepare().getStatement();
        
        List<Cinema> results = dao.queryRaw(query, CINEMA_ROW_MAPPER).getResults();

        return results;
    }

    /**
     * notIn adds one marker per id, and the same ids are then bound as string values. _cinemas is
     * therefore iterated twice and must give the same sequence both times.
     */
    public static List<Cinema> getClosestCinemasExcluding(FwOrmLiteHelper ormLiteHelper, double _latitude, double _longitude, Iterable<Long> _cinemas, final long limit) throws SQLException {
        Dao<Cinema, Long> dao = ormLiteHelper.getDao(Cinema.class);

        String query = dao.queryBuilder()
            .selectRaw(new StringBuffer()
                .append("cinemaId").append(", ")
                .append("cinemaName").append(", ")
                .append("latitude").append(", ")
                .append("longitude").append(", ")
                .append("cityId").append(", ")
                .append("address").append(", ")
                .append("phone").append(", ")
                .append(PseudeDistance.getColumnString(_latitude, _longitude))
                .toString()
            )
            .orderByRaw(PseudeDistance.ORDER)
            .limit(limit)
            .where().isNotNull("latitude").and().isNotNull("longitude").and()
            .notIn("cinemaId", ArgumentUtil.getArgs(_cinemas))
            .prepare().getStatement();

        // The raw query gets the excluded ids as the values of its parameter markers.
        List<String> excluded = new ArrayList<String>();
        // The values are bound in the same order as the markers, because both come from iterating
        // _cinemas in the same way.
        for (Long id : _cinemas) {
            excluded.add(String.valueOf(id));
        }
        List<Cinema> results = dao.queryRaw(query, CINEMA_ROW_MAPPER, excluded.toArray(new String[excluded.size()])).getResults();

        return results;
    }

    /**
     * Selects cinemaId first and the distance second; LONG_ROW_MAPPER turns the rows into ids in
     * nearest-first order.
     */
    public static List<Long> getClosestCinemaIds(FwOrmLiteHelper ormLiteHelper, double _latitude, double _longitude, final long limit) throws SQLException {
        Dao<Cinema, Long> dao = ormLiteHelper.getDao(Cinema.class);

        String query =
            dao.queryBuilder()
            .selectRaw(new StringBuffer()
                .append("cinemaId").append(", ")
                .append(PseudeDistance.getColumnString(_latitude, _longitude))
                .toString()
            )
            .orderByRaw(PseudeDistance.ORDER)
            .limit(limit)
            .where().isNotNull("latitude").and().isNotNull("longitude")
            .prepare().getStatement();

        List<Long> foundCinemas = dao.queryRaw(query, LongUtil.LONG_ROW_MAPPER).getResults();

        return foundCinemas;
    }

    public static Long getClosestCinemaId(FwOrmLiteHelper ormLiteHelper, double latitude, double longitude) throws SQLException {
        // With limit 1, the result is null only when no cinema has both coordinates.
        List<Long> foundCinemas = getClosestCinemaIds(ormLiteHelper, latitude, longitude, 1);
        return 0 == foundCinemas.size() ? null : foundCinemas.get(0);
    }

    public static Cinema getClosestCinema(FwOrmLiteHelper ormLiteHelper, double latitude, double longitude) throws SQLException {
        // Builds a full Cinema from the raw row; null when no cinema has coordinates.
        List<Cinema> foundCinemas = getClosestCinemas(ormLiteHelper, latitude, longitude, 1);
        return 0 == foundCinemas.size() ? null : foundCinemas.get(0);
    }

    /**
     * Get cinema by id
     */
    public static Cinema getCinemaById(FwOrmLiteHelper ormLiteHelper, long id) throws SQLException {
        Dao<Cinema, Long> cinemaDao = ormLiteHelper.getDao(Cinema.class);
        // queryForId returns null when no row has this id.
        return cinemaDao.queryForId(id);
    }

    public static List<Long> getCinemaIdsByCityId(final long cityId) throws SQLException {
        // Runs inside OrmLiteTemplate, which supplies the helper. cityId is final so that the
        // anonymous action can read it.
        return OrmLiteTemplate.doHelperAction(new OrmLiteHelperAction<List<Long>>() {
            public List<Long> doWithHelper(FwOrmLiteHelper helper) throws SQLException {
                Dao<Cinema, Long> dao = helper.getDao(Cinema.class);

                String query =
                    dao.queryBuilder()
                    .selectColumns("cinemaId")
                    .where().eq("cityId", cityId)
                    .prepare().getStatement();

                List<Long> foundCinemas = dao.queryRaw(query, LongUtil.LONG_ROW_MAPPER).getResults();

                return foundCinemas;
            }
        });
    }

    /**
     * Raw results come back as String arrays; the only selected column is index 0. Returns null
     * when the id is not found.
     */
    public static String getCinemaNameById(FwOrmLiteHelper ormLiteHelper, long id) throws SQLException {
        Dao<Cinema, Long> cinemaDao = ormLiteHelper.getDao(Cinema.class);

        String query =
            cinemaDao.queryBuilder()
            .selectColumns("cinemaName")
            .where().idEq(id)
            .prepare().getStatement();

        Iterator<String[]> iterator = cinemaDao.queryRaw(query).getResults().iterator();

        if (iterator.hasNext()) {
            String[] results = iterator.next();
            return results[0];
        } else {
            return null;
        }
    }

    /**
     * Get current user's favorite cinemas
     */
    public static List<Cinema> getCurrentUserFavoriteCinemas(FwOrmLiteHelper ormLiteHelper) throws SQLException {
        // The favourite ids come from UserDataUtil, and each one becomes a bound marker in the IN
        // clause. queryBuilder.query() returns complete Cinema objects, not raw rows.
        Dao<Cinema, Long> cinemaDao = (Dao<Cinema, Long>) ormLiteHelper.getDao(Cinema.class);
        QueryBuilder<Cinema, Long> queryBuilder = (QueryBuilder<Cinema, Long>) cinemaDao.queryBuilder();
        List<Long> favCinemaIds = UserDataUtil.getCurrentUserFavoriteCinemaIds(ormLiteHelper);
        Where<Cinema, Long> where = (Where<Cinema, Long>) queryBuilder.where();
        where.in("cinemaId", ArgumentUtil.getArgs(favCinemaIds));
        return queryBuilder.query();
    }

    /**
     * Each id adds one parameter marker, so callers with very large id sets can split them with
     * ArgumentUtil.getSubCollections and call this once per part.
     */
    public static List<Cinema> getCinemasByIds(FwOrmLiteHelper ormLiteHelper, Iterable<Long> cinemas) throws SQLException {
        Dao<Cinema, Long> cinemaDao = (Dao<Cinema, Long>) ormLiteHelper.getDao(Cinema.class);
        QueryBuilder<Cinema, Long> queryBuilder = (QueryBuilder<Cinema, Long>) cinemaDao.queryBuilder();
        Where<Cinema, Long> where = (Where<Cinema, Long>) queryBuilder.where();
        where.in("cinemaId", ArgumentUtil.getArgs(cinemas));
        return queryBuilder.query();
    }

    public static List<Cinema> getCinemasByIds(FwOrmLiteHelper ormLiteHelper, Long[] cinemas) throws SQLException {
        return getCinemasByIds(ormLiteHelper, Arrays.asList(cinemas));
    }

    public static List<Cinema> getCinemasByIds(FwOrmLiteHelper ormLiteHelper, long[] cinemas) throws SQLException {
        // The primitive array is boxed by LongUtil.toObjectArray, then passed to the Long[]
        // overload and on through Arrays.asList to the Iterable overload.
        return getCinemasByIds(ormLiteHelper, LongUtil.toObjectArray(cinemas));
    }

    /**
     * Get cinemas for the given city id
     */
    public static List<Cinema> getCinemasForCityId(FwOrmLiteHelper ormLiteHelper, long cityId) throws SQLException {
        Dao<Cinema, Long> cinemaDao = ormLiteHelper.getDao(Cinema.class);
        return cinemaDao.queryForEq("cityId", cityId);
    }

    /**
     * Get all available cities (for the cinemas)
     */
    public static List<City> getAllCities(FwOrmLiteHelper ormLiteHelper) throws SQLException {
        Dao<City, Long> cityDao = ormLiteHelper.getDao(City.class);

        QueryBuilder<City, Long> queryBuilder = cityDao.queryBuilder();
        // COLLATE LOCALIZED makes Android SQLite sort names by the current locale rather than by
        // byte value.
        queryBuilder.orderByRaw("cityName" + " COLLATE LOCALIZED" + " ASC");

        return queryBuilder.query();
    }

    /**
     * Partitions list of cities by first letter of city name and returns
     * {@code TreeMap<String, ArrayList<City>>}
     * 
     * @return TreeMap of grouped by first letter cities {@code TreeMap<String, ArrayList<City>>}
     * @throws SQLException
     */
    public static TreeMap<String, ArrayList<City>> getAllCitiesGroupedByLetter(FwOrmLiteHelper helper) throws SQLException {

        List<City> cities = getAllCities(helper);

        // A Collator compares the letter keys, so groups are ordered by the default locale's rules
        // instead of by char code.
        TreeMap<String, ArrayList<City>> groupedCities = new TreeMap<String, ArrayList<City>>(Collator.getInstance());

        for (City city : cities) {
            // The key is the uppercased first char of the name, so a city with an empty name
            // throws StringIndexOutOfBoundsException. Because the cities arrive already sorted,
            // each group's list keeps that sorted order.
            String letterKey = Character.toString(city.name.charAt(0)).toUpperCase();

            ArrayList<City> cityList = groupedCities.get(letterKey);

            if (null == cityList) {
                cityList = new ArrayList<City>();
                groupedCities.put(letterKey, cityList);
            }

            cityList.add(city);
        }

        return groupedCities;
    }

    /**
     * Get city by given id
     */
    public static City getCityById(FwOrmLiteHelper ormLiteHelper, long id) throws SQLException {
        Dao<City, Long> cityDao = ormLiteHelper.getDao(City.class);
        return cityDao.queryForId(id);
    }

    public static City getCityForName(FwOrmLiteHelper ormLiteHelper, String name) throws SQLException {
        Dao<City, Long> dao = ormLiteHelper.getDao(City.class);
        // queryForFirst returns the first city with exactly this name, or null when there is none.
        return dao.queryForFirst(dao.queryBuilder().where().eq("cityName", name).prepare());
    }

    public static Long getCityIdForName(FwOrmLiteHelper ormLiteHelper, String name) throws SQLException {
        Dao<City, Long> dao = ormLiteHelper.getDao(City.class);

        String query =
            dao.queryBuilder()
            .selectColumns("cityId").limit(1L)
            .where()
            .eq("cityName", name)
            .prepare().getStatement();

        Iterator<Long> iterator = dao.queryRaw(query, LongUtil.LONG_ROW_MAPPER).getResults().iterator();

        // Returns null when no city has this name; with limit 1, at most one id is read.
        return iterator.hasNext() ? iterator.next() : null;
    }

    public static String getCityNameById(FwOrmLiteHelper ormLiteHelper, long id) throws SQLException {
        Dao<City, Long> dao = ormLiteHelper.getDao(City.class);

        String query =
            dao.queryBuilder()
            .selectColumns("cityName").limit(1L)
            .where()
            .idEq(id)
            .prepare().getStatement();

        Iterator<String[]> iterator = dao.queryRaw(query).getResults().iterator();

        // Returns the first column of the single row, or null when the id is not found.
        return iterator.hasNext() ? iterator.next()[0] : null;
    }

    private CinemaCityUtil() {

    }

    /**
     * Builds the sort key as the sum of squared latitude and longitude differences in degrees,
     * with no square root and no scaling by latitude. It is meant only for ordering; for example,
     * from (52.0, 21.0) a cinema at (52.1, 21.2) scores 0.01 + 0.04 = 0.05.
     */
    public static class PseudeDistance {
        public static final String NAME = "pseudoDistance";

        /**
         * Ascending order on the alias puts the nearest cinema first; the queries rely on the
         * select list naming the column NAME.
         */
        public static final String ORDER = new StringBuffer()
            .append(NAME).append(" ASC ")
            .toString();

        /**
         * Each coordinate is placed in its own parentheses, so a negative value such as -0.5 gives
         * "latitude - (-0.5)" rather than a double minus sign.
         */
        public static String getColumnString(double _latitude, double _longitude) {
            String latitudeDiff =
                new StringBuffer("(")
                .append("latitude").append(" - ")
                .append("(").append(_latitude).append(")")
                .append(")").toString();

            String longitudeDiff =
                new StringBuffer("(")
                .append("longitude").append(" - ")
                .append("(").append(_longitude).append(")")
                .append(")").toString();

            return new StringBuffer()
                .append("(")
                    .append("(")
                        .append(latitudeDiff).append(" * ").append(latitudeDiff)
                    .append(")")
                .append(" + ")
                    .append("(")
                        .append(longitudeDiff).append(" * ").append(longitudeDiff)
                    .append(")")
                .append(")")
                .append(" AS ").append(NAME)
            .toString();
        }
    }
}
