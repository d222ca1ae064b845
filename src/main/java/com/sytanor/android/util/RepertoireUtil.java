/*
 * Reads repertoire, film and person data from the local database through the DAOs that
 * FwOrmLiteHelper hands out, as static helpers with no state beyond constants. The main path runs
 * through getFilmsInCinema and getFilmsInCity. They query repertoire rows into an ordered list of
 * film ids with premieres first, and record lastPremiereIdx, the index of the last premiere.
 * moveToEnd and moveToFront then reorder that list: 5D Extreme films, the logged-in user's "don't
 * want to see" films, and promoted ids read from UrlPrefixes. The films are loaded in that order
 * by getFilmsForIdsOrdered and split by getFilmMap. Overloads taking SimpleDate convert with
 * asInteger and delegate to the int versions; the other methods each run one query.
 */
package com.sytanor.android.util;

import com.sytanor.android.common.UrlPrefixes;
import com.sytanor.android.common.logging.Log;
import com.sytanor.android.data.FwOrmLiteHelper;
import com.sytanor.android.data.HasFilm;
import com.sytanor.android.data.SimpleDate;
import com.sytanor.android.data.db.Cinema;
import com.sytanor.android.data.db.CinemaRepertoireDay;
import com.sytanor.android.data.db.CityRepertoireDay;
import com.sytanor.android.data.db.Film;
import com.sytanor.android.data.db.FilmComment;
import com.sytanor.android.data.db.FilmDescription;
import com.sytanor.android.data.db.FilmImage;
import com.sytanor.android.data.db.FilmInfo;
import com.sytanor.android.data.db.FilmPerson;
import com.sytanor.android.data.db.FilmProfessionCount;
import com.sytanor.android.data.db.FilmReview;
import com.sytanor.android.data.db.FilmVideo;
import com.sytanor.android.data.db.GameInfo;
import com.sytanor.android.data.db.Person;
import com.sytanor.android.data.db.PersonBiography;
import com.sytanor.android.data.db.PersonFilm;
import com.sytanor.android.data.db.PersonFilmsLead;
import com.sytanor.android.data.db.PersonImage;
import com.sytanor.android.data.db.PersonProfessionCount;
import com.sytanor.android.data.db.Repertoire;
import com.sytanor.android.data.db.UpcommingFilm;
import com.sytanor.android.data.flat.UserSession;
import com.j256.ormlite.dao.CloseableIterator;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.dao.GenericRawResults;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.Where;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class RepertoireUtil {

   /**
    * Keys of the map returned by getFilmMap and the getFilmsIn* methods; premieres are stored
    * under CATEGORY_PREMIERE and every other film under CATEGORY_OTHER.
    */
   public static final int CATEGORY_OTHER = 0;
   public static final int CATEGORY_PREMIERE = 1;

   private static final String LOG_TAG = "RepertoireUtil";

   /**
    * Matched as a substring of the cinema name in getFilmsInCity; films whose row carries this
    * name are pushed to the end of their section.
    */
   private static final String CINEMA_NAME_5D_EXTREME = "Kino 5D Extreme";
   /**
    * Parameter names looked up through UrlPrefixes.getLong; a null result means nothing is
    * promoted and the ordering is left alone.
    */
   private static final String PROMOTED_PREMIERE_PARAM_NAME = "promotedPremiere";
   private static final String PROMOTED_FILM_PARAM_NAME = "promotedFilm";

   public static List<Long> getFilmIdsInCinema(FwOrmLiteHelper ormLiteHelper, long cinemaId, SimpleDate day) throws SQLException {
      return getFilmIdsInCinema(ormLiteHelper, cinemaId, day.asInteger());
   }

   /**
    * Runs the built statement as raw SQL and maps each row's single filmId column to a Long. There
    * is no grouping or distinct, so an id appears once per matching repertoire row.
    */
   public static List<Long> getFilmIdsInCinema(FwOrmLiteHelper ormLiteHelper, long cinemaId, int day) throws SQLException {
      Dao<Repertoire, Long> dao = ormLiteHelper.getDao(Repertoire.class);
      String sql = dao.queryBuilder()
                      .selectColumns("filmId")
                      .where()
                      .eq("cinemaId", cinemaId)
                      .and()
                      .eq("day", day)
                      .prepare()
                      .getStatement();

      return dao.queryRaw(sql, LongUtil.LONG_ROW_MAPPER).getResults();
   }

   public static List<Long> getFilmIdsInCity(FwOrmLiteHelper ormLiteHelper, Long cityId, SimpleDate day) throws SQLException {
      return getFilmIdsInCity(ormLiteHelper, cityId, day.asInteger());
   }

   /**
    * Restricts cinemas to the city with a subquery on the cinema table, so only repertoire rows of
    * cinemas in that city and on that day are returned. As in the cinema variant, ids can repeat
    * once per matching row.
    */
   public static List<Long> getFilmIdsInCity(FwOrmLiteHelper ormLiteHelper, Long cityId, int day) throws SQLException {
      Dao<Repertoire, Long> dao = ormLiteHelper.getDao(Repertoire.class);
      QueryBuilder<Cinema, Long> subQueryBuilder = ormLiteHelper.<Dao<Cinema, Long>, Cinema>getDao(Cinema.class).queryBuilder();
      subQueryBuilder.selectColumns("cinemaId").where().eq("cityId", ArgumentUtil.getArg(cityId));

      String sql = dao.queryBuilder()
                      .selectColumns("filmId")
                      .where()
                      .in("cinemaId", subQueryBuilder)
                      .and()
                      .eq("day", ArgumentUtil.getArgInt(day))
                      .prepare()
                      .getStatement();

      return dao.queryRaw(sql, LongUtil.LONG_ROW_MAPPER).getResults();
   }

   /** 
    * Returns a map with lists of films played in cinema, grouped by category, premieres first.
    */
   public static Map<Integer, List<Film>> getFilmsInCinema(FwOrmLiteHelper ormLiteHelper, long cinemaId, SimpleDate day) throws SQLException {
      return getFilmsInCinema(ormLiteHelper, cinemaId, day.asInteger());
   }

   /** 
    * Returns a map with lists of films played in cinema, grouped by category, premieres first.
    */
   public static Map<Integer, List<Film>> getFilmsInCinema(FwOrmLiteHelper ormLiteHelper, long cinemaId, List<SimpleDate> days)
                                                                                                                               throws SQLException {
      // Each SimpleDate is flattened to its integer day form, the same form stored in the
      // repertoire "day" column, before delegating.
      int[] daysArray = new int[days.size()];
      for (int i = 0; i < days.size(); i++)
         daysArray[i] = days.get(i).asInteger();
      return getFilmsInCinema(ormLiteHelper, cinemaId, daysArray);
   }

   /** 
    * Returns a map with lists of films played in cinema, grouped by category, premieres first.
    */
   public static Map<Integer, List<Film>> getFilmsInCinema(final FwOrmLiteHelper ormLiteHelper, long cinemaId, int day)
                                                                                                                       throws SQLException {
      return getFilmsInCinema(ormLiteHelper, cinemaId, new int[] { day });
   }

   /** 
    * Returns a map with lists of films played in cinema, grouped by category, premieres first.
    */
   public static Map<Integer, List<Film>> getFilmsInCinema(final FwOrmLiteHelper ormLiteHelper, long cinemaId, int[] days)
                                                                                                                         throws SQLException {
      // Produces one row per film for the given cinema and days. Films are ordered premieres
      // first, then by the earliest day they play, then by descending film id. The ids are
      // reordered in place and then turned into Film objects split into premiere and other lists.
      QueryBuilder<Repertoire, ?> builder = ormLiteHelper.getDao(Repertoire.class).queryBuilder();
      Where<Repertoire, ?> where = builder.where();
      where.eq("cinemaId", cinemaId);

      // A single day uses equality; several days are put into a set first, so duplicate days in
      // the array collapse into one IN value.
      if (days.length == 1) {
         where.and().eq("day", days[0]);
      } else {
         Set<Integer> d = new HashSet<Integer>(days.length);
         for (int i : days)
            d.add(i);

         where.and().in("day", ArgumentUtil.getArgsInt(d));
      }
      builder.groupBy("filmId");
      // isPremiere desc is what makes the premiere rows a contiguous prefix; lastPremiereIdx below
      // relies on that to mark where the premiere section ends.
      builder.orderByRaw("isPremiere desc, min(day) asc, filmId desc");

      List<Long> ids = new ArrayList<Long>();
      List<Repertoire> list = builder.query();
      // Stays -1 when no premiere is found, which makes every index fall into the "other" section
      // in moveToEnd, moveToFront and getFilmMap. With ids [A,B,C] and only A and B premieres, it
      // ends as 1.
      int lastPremiereIdx = -1;
      for (Repertoire r : list) {
         ids.add(r.filmId);
         if (r.isPremiere())
            lastPremiereIdx = ids.size() - 1;
      }

      /* move filmy "don't want to see" */
      if (UserSession.isLoggedIn()) {
         List<Long> doNotWantToSees = UserDataUtil.getUserFilmDoNotWantToSees(ormLiteHelper, UserSession.getCurrentUserId());
         for (Long dw : doNotWantToSees)
            moveToEnd(ids, dw, lastPremiereIdx);
      }

      Long promotedPremiere = UrlPrefixes.getLong(PROMOTED_PREMIERE_PARAM_NAME);
      Long promotedFilm = UrlPrefixes.getLong(PROMOTED_FILM_PARAM_NAME);
      // The promoted film goes to the front of its own section. Inside the premieres that is index
      // 0; otherwise it is placed at lastPremiereIdx + 1, the first non-premiere slot. It runs
      // after the unwanted-film moves, so promotion wins over them.
      if (promotedFilm != null && ids.contains(promotedFilm)) {
         Log.d("Repertoire", "Move film " + promotedFilm + " to idx " + lastPremiereIdx);
         moveToFront(ids, promotedFilm, lastPremiereIdx);
      }
      // A promoted premiere is moved only if it actually sits in the premiere section. It is
      // applied last, so when both promoted ids are premieres, this one ends up at index 0.
      if (promotedPremiere != null && ids.contains(promotedPremiere)) {
         if (ids.indexOf(promotedPremiere) <= lastPremiereIdx) {
            Log.d("Repertoire", "Move Premiere " + promotedPremiere + " to front");
            moveToFront(ids, promotedPremiere, lastPremiereIdx);
         }
      }

      // lastPremiereIdx still marks the section boundary here, because the moves above only shift
      // ids within their own section and never change the section sizes.
      return getFilmMap(getFilmsForIdsOrdered(ormLiteHelper, ids), lastPremiereIdx);
   }

   /**
    * Splits a list by position: indices 0 through lastPremiereIdx are premieres and the rest are
    * other. Example: 5 films with lastPremiereIdx 1 give 2 premieres and 3 others. A LinkedHashMap
    * keeps premieres first in iteration order, and an empty category gets no key, so the map can
    * be empty.
    */
   public static Map<Integer, List<Film>> getFilmMap(List<Film> films, int lastPremiereIdx) {
      Map<Integer, List<Film>> map = new LinkedHashMap<Integer, List<Film>>();

      List<Film> premiere = new ArrayList<Film>();
      List<Film> other = new ArrayList<Film>();

      for (int i = 0; i < films.size(); i++) {
         if (i <= lastPremiereIdx)
            premiere.add(films.get(i));
         else
            other.add(films.get(i));
      }

      if (premiere.size() > 0)
         map.put(CATEGORY_PREMIERE, premiere);
      if (other.size() > 0)
         map.put(CATEGORY_OTHER, other);

      return map;
   }

   /** 
    * Returns a map with lists of films played in city, grouped by category, premieres first.
    */
   public static Map<Integer, List<Film>> getFilmsInCity(FwOrmLiteHelper ormLiteHelper, Long cityId, SimpleDate day)
                                                                                                                    throws SQLException {
      return getFilmsInCity(ormLiteHelper, cityId, day.asInteger());
   }

   /** 
    * Returns a map with lists of films played in city, grouped by category, premieres first.
    */
   public static Map<Integer, List<Film>> getFilmsInCity(FwOrmLiteHelper ormLiteHelper, Long cityId, List<SimpleDate> days)
                                                                                                                            throws SQLException {
      int[] daysArray = new int[days.size()];
      for (int i = 0; i < days.size(); i++)
         daysArray[i] = days.get(i).asInteger();
      // The delegating overloads all pass premiereOnly as false, so every film playing in the city
      // is included.
      return getFilmsInCity(ormLiteHelper, cityId, daysArray, false);
   }

   /** 
    * Returns a map with lists of films played in city, grouped by category, premieres first.
    */
   public static Map<Integer, List<Film>> getFilmsInCity(final FwOrmLiteHelper ormLiteHelper, Long cityId, int day)
                                                                                                                   throws SQLException {
      return getFilmsInCity(ormLiteHelper, cityId, new int[] { day }, false);
   }

   /** 
    * Returns a map with lists of films played in cityId, grouped by category, premieres first.
    */
   public static Map<Integer, List<Film>> getFilmsInCity(FwOrmLiteHelper ormLiteHelper, Long cityId, int[] days) throws SQLException {
      return getFilmsInCity(ormLiteHelper, cityId, days, false);
   }

   /** 
    * Returns a map with lists of films played in cityId, grouped by category, premieres first.
    * 
    * @param premiereOnly
    *           if true, only premieres are included
    */
   public static Map<Integer, List<Film>> getFilmsInCity(FwOrmLiteHelper helper, Long cityId, int[] days, boolean premiereOnly)
                                                                                                                                throws SQLException {
      // Ranks the films playing in a city over the given days with one raw SQL join of repertoire
      // and cinema. The query groups rows by film and orders them by premiere flag, earliest day,
      // descending count of matching rows, then descending film id. The result then gets the same
      // reordering and category split as getFilmsInCinema, plus the 5D Extreme demotion.
      QueryBuilder<Cinema, ?> cinemaSubQuery = helper.getDao(Cinema.class).queryBuilder();
      cinemaSubQuery.selectColumns("cinemaId").where().eq("cityId", cityId);

      String dayWhere;
      // The day filter is spliced into the SQL text. Arrays.toString turns {20, 21} into "[20,
      // 21]", and the bracket replacement makes it the SQL list "(20, 21)".
      if (days.length == 1)
         dayWhere = " day = " + days[0];
      else
         dayWhere = " day in " + Arrays.toString(days).replace("[", "(").replace("]", ")");

      GenericRawResults<String[]> raw = null;
      CloseableIterator<String[]> iterator = null;
      try {
         // Because the count is ordered descending after min(day), a film with more screenings
         // ranks above one with fewer when both share premiere status and first day. When
         // premiereOnly is true, every row is a premiere and lastPremiereIdx ends at the last
         // index.
         String query = "select filmId, cinema.cinemaName, isPremiere, count(*)"
               + " from repertoire inner join cinema on (repertoire.cinemaId = cinema.cinemaId)"
               + " where " + dayWhere
               + " and cinema.cityId = " + cityId + " "
               + (premiereOnly ? " and isPremiere = 1 " : "")
               + "group by filmId"
               + " order by isPremiere desc"
               + ", min(day)"
               + ", count(*) desc"
               + ", filmId desc";
         
         raw = helper.getDao(Repertoire.class).queryRaw(query);
         List<Long> ids = new ArrayList<Long>();
         List<Long> cinema5d = new ArrayList<Long>();
         int lastPremiereIdx = -1;
         // Raw results arrive as string arrays in select order: [0] film id, [1] cinema name, [2]
         // premiere flag, [3] count. The flag is compared to the text "1" because raw columns are
         // strings.
         for (iterator = raw.closeableIterator(); iterator.hasNext();) {
            String[] res = iterator.next();
            long filmId = Long.parseLong(res[0]);
            ids.add(filmId);
            if (res[1].contains(CINEMA_NAME_5D_EXTREME)) {
               cinema5d.add(filmId);
            }
            if ("1".equals(res[2])) // is premiere
               lastPremiereIdx = ids.size() - 1;
         }

         Long promotedPremiere = UrlPrefixes.getLong(PROMOTED_PREMIERE_PARAM_NAME);
         Long promotedFilm = UrlPrefixes.getLong(PROMOTED_FILM_PARAM_NAME);
         
         /* move 5d filmy */
         for (Long filmId : cinema5d)
            moveToEnd(ids, filmId, lastPremiereIdx);

         /* move filmy "don't want to see" */
         if (UserSession.isLoggedIn()) {
            List<Long> doNotWantToSees = UserDataUtil.getUserFilmDoNotWantToSees(helper, UserSession.getCurrentUserId());
            for (Long dw : doNotWantToSees)
               moveToEnd(ids, dw, lastPremiereIdx);
         }

         if (promotedFilm != null && ids.contains(promotedFilm)) {
            Log.d("Repertoire", "Move film " + promotedFilm + " to idx " + lastPremiereIdx);
            moveToFront(ids, promotedFilm, lastPremiereIdx);
         }
         if (promotedPremiere != null && ids.contains(promotedPremiere)) {
            if (ids.indexOf(promotedPremiere) <= lastPremiereIdx) {
               Log.d("Repertoire", "Move Premiere " + promotedPremiere + " to front");
               moveToFront(ids, promotedPremiere, lastPremiereIdx);
            }
         }
         
         return getFilmMap(getFilmsForIdsOrdered(helper, ids), lastPremiereIdx);

      } finally {
         if (iterator != null)
            iterator.close();
         if (raw != null)
            raw.close();
      }
   }

   /**
    * Moves id to the last slot of its own section and does nothing if id is absent. For a
    * premiere, removing it first shifts the later ids left, so inserting at lastPremiereIdx lands
    * it exactly at the end of the premieres. Example: [A,B,C,D] with lastPremiereIdx 2 and id B
    * gives [A,C,B,D]. A non-premiere is simply appended.
    */
   private static void moveToEnd(List<Long> ids, long id, int lastPremiereIdx) {
      int idx = ids.indexOf(id);
      if (idx > -1) {
         if (idx <= lastPremiereIdx) {
            if (idx != lastPremiereIdx) {
               ids.remove(idx);
               ids.add(lastPremiereIdx, id);
            }
         } else {
            ids.remove(idx);
            ids.add(id);
         }
      }
   }

   /**
    * Moves id to the first slot of its own section: index 0 for a premiere, or lastPremiereIdx + 1
    * otherwise. Example: [A,B,C,D,E] with lastPremiereIdx 1 and id E gives [A,B,E,C,D]. When
    * lastPremiereIdx is -1, a non-premiere goes to index 0.
    */
   private static void moveToFront(List<Long> ids, long id, int lastPremiereIdx) {
      int idx = ids.indexOf(id);
      if (idx > -1) {
         if (idx <= lastPremiereIdx) {
            ids.remove(idx);
            ids.add(0, id);
         } else {
            ids.remove(idx);
            ids.add(lastPremiereIdx + 1, id);
         }
      }
   }

   public static List<Repertoire> getRepertoireForFilmInCinema(FwOrmLiteHelper ormLiteHelper, long filmId, long cinemaId, SimpleDate day)
                                                                                                                                         throws SQLException {
      return getRepertoireForFilmInCinema(ormLiteHelper, filmId, cinemaId, day.asInteger());
   }

   /**
    * Returns every repertoire row for the film in that cinema on that day.
    */
   public static List<Repertoire> getRepertoireForFilmInCinema(FwOrmLiteHelper ormLiteHelper, long filmId, long cinemaId, int day)
                                                                                                                                   throws SQLException {
      return ormLiteHelper.getDao(Repertoire.class).queryBuilder().where().eq("filmId", filmId).and()
                          .eq("day", day).and().eq("cinemaId", cinemaId).query();
   }

   public static List<Repertoire> getRepertoireForFilmInCity(FwOrmLiteHelper ormLiteHelper, long filmId, long cityId, SimpleDate day)
                                                                                                                                     throws SQLException {
      return getRepertoireForFilmInCity(ormLiteHelper, filmId, cityId, day.asInteger());
   }
   
   /**
    * Same as the cinema variant, but the cinema is any cinema whose id is in the city subquery.
    */
   public static List<Repertoire> getRepertoireForFilmInCity(FwOrmLiteHelper helper, long filmId, long cityId, int day)
                                                                                                                        throws SQLException {
      QueryBuilder<Cinema, ?> subQuery = helper.getDao(Cinema.class).queryBuilder();
      subQuery.selectColumns("cinemaId");
      subQuery.where().eq("cityId", ArgumentUtil.getArg(cityId));

      return helper.getDao(Repertoire.class).queryBuilder()
                               .where()
                               .eq("filmId", ArgumentUtil.getArg(filmId))
                               .and()
                               .eq("day", ArgumentUtil.getArgInt(day))
                               .and()
                               .in("cinemaId", subQuery)
                               .query();
   }
   
   public static long getRepertoireCountForFilmInCity(FwOrmLiteHelper ormLiteHelper, long filmId, long cityId, SimpleDate day) throws SQLException {
      return getRepertoireCountForFilmInCity(ormLiteHelper, filmId, cityId, day.asInteger());
   }

   /**
    * Counts the matching rows with a COUNT query instead of loading them. It uses the same film,
    * day and city-subquery filter as getRepertoireForFilmInCity.
    */
   public static long getRepertoireCountForFilmInCity(FwOrmLiteHelper ormLiteHelper, long filmId, long cityId, int day)
                                                                                                                   throws SQLException {
      QueryBuilder<Cinema, ?> subQuery = ormLiteHelper.getDao(Cinema.class).queryBuilder();
      subQuery.selectColumns("cinemaId");
      subQuery.where().eq("cityId", ArgumentUtil.getArg(cityId));

      Dao<Repertoire, ?> dao = ormLiteHelper.getDao(Repertoire.class);
      return dao.countOf(dao.queryBuilder()
                            .setCountOf(true)
                            .where()
                            .eq("filmId", ArgumentUtil.getArg(filmId))
                            .and()
                            .eq("day", ArgumentUtil.getArgInt(Integer.valueOf(day)))
                            .and()
                            .in("cinemaId", subQuery)
                            .prepare());
   }

   public static List<CityRepertoireDay> getCityRepertoireDays(FwOrmLiteHelper ormLiteHelper, long cityId) throws SQLException {
      return ormLiteHelper.getDao(CityRepertoireDay.class).queryBuilder().where().eq("cityId", cityId).query();
   }

   public static List<CinemaRepertoireDay> getCinemaRepertoireDays(FwOrmLiteHelper ormLiteHelper, long cinemaId) throws SQLException {
      return ormLiteHelper.getDao(CinemaRepertoireDay.class).queryBuilder().where().eq("cinemaId", cinemaId)
                          .query();
   }

   public static List<Repertoire> getRepertoireForCinema(FwOrmLiteHelper ormLiteHelper, long cinemaId, SimpleDate day)
                                                                                                                      throws SQLException {
      return getRepertoireForCinema(ormLiteHelper, cinemaId, day.asInteger());
   }

   public static List<Repertoire> getRepertoireForCinema(FwOrmLiteHelper ormLiteHelper, long cinemaId, int day) throws SQLException {
      return ormLiteHelper.getDao(Repertoire.class).queryBuilder().where().eq("day", day).and()
                          .eq("cinemaId", cinemaId).query();
   }

   /**
    * Attaches Film objects to each holder with a single query. Ids are collected into a set so
    * each film is fetched once, and an empty collection skips the query entirely. Each holder gets
    * the first film whose id matches; a holder with no matching film is left unchanged.
    */
   public static void loadFilms(FwOrmLiteHelper helper, Collection<? extends HasFilm> hasFilmCollection) throws SQLException {
      HashSet<Long> filmIds = new HashSet<Long>();

      for (HasFilm hasFilm : hasFilmCollection) {
         filmIds.add(hasFilm.getFilmId());
      }

      if (filmIds.size() > 0) {
         List<Film> films = RepertoireUtil.getFilmsForIds(helper, filmIds);
         for (HasFilm hasFilm : hasFilmCollection) {
            for (Film f : films) {
               if (hasFilm.getFilmId() == f.getId().longValue()) {
                  hasFilm.setFilm(f);
                  break;
               }
            }
         }
      }
   }

   /* returns list ordered as argument */
   public static List<Film> getFilmsForIdsOrdered(FwOrmLiteHelper helper, List<Long> filmIds) throws SQLException {
      // Loads all requested films with one IN query, whose row order is not relied on, then
      // rebuilds the order of filmIds by a linear lookup per id. Ids with no film are logged and
      // skipped, so the result can be shorter than the input. A repeated id yields the same Film
      // object twice.
      QueryBuilder<Film, ?> queryBuilder = helper.getDao(Film.class).queryBuilder();
      queryBuilder.where().in("filmId", ArgumentUtil.getArgs(filmIds));
      List<Film> list = queryBuilder.query();
      List<Film> result = new ArrayList<Film>();
      for (Long l : filmIds) {
         Film f = getFilmFromList(list, l);
         if (f != null)
            result.add(f);
         else
            Log.e(LOG_TAG, "Film not found: " + l + ", ids: " + filmIds);
      }
      return result;
   }

   /**
    * A null id never matches, so it returns null and the caller logs it as not found.
    */
   private static Film getFilmFromList(List<Film> list, Long id) {
      if (id != null)
         for (Film film : list)
            if (id.equals(film.getId()))
               return film;

      return null;
   }

   /**
    * The row order is whatever the database returns; use getFilmsForIdsOrdered when the caller's
    * order matters.
    */
   public static List<Film> getFilmsForIds(FwOrmLiteHelper helper, Collection<Long> filmIds) throws SQLException {
      return helper.getDao(Film.class).queryBuilder().where().in("filmId", ArgumentUtil.getArgs(filmIds)).query();
   }

   public static List<Film> getFilmsForIds(FwOrmLiteHelper ormLiteHelper, long[] filmIds) throws SQLException {
      return getFilmsForIds(ormLiteHelper, LongUtil.toList(filmIds));
   }

   public static Film getFilmById(FwOrmLiteHelper helper, long filmId) throws SQLException {
      return helper.<Dao<Film, Long>, Film>getDao(Film.class).queryForId(filmId);
   }
   
   public static FilmInfo getFilmInfoById(FwOrmLiteHelper helper, long filmId) throws SQLException {
      return helper.<Dao<FilmInfo, Long>, FilmInfo>getDao(FilmInfo.class).queryForId(filmId);
   }

   public static FilmReview getFilmReview(FwOrmLiteHelper ormLiteHelper, long filmId) throws SQLException {
      return ormLiteHelper.<Dao<FilmReview, Long>, FilmReview>getDao(FilmReview.class).queryForId(filmId);
   }

   /**
    * Selects only the title column by primary key. It returns the first column of the first row,
    * or null when no film has that id.
    */
   public static String getFilmTitleById(FwOrmLiteHelper ormLiteHelper, long filmId) throws SQLException {
      Dao<Film, Long> dao = ormLiteHelper.getDao(Film.class);
      String sql = dao.queryBuilder().selectColumns("title").where().idEq(filmId).prepare().getStatement();
      List<String[]> results = dao.queryRaw(sql).getResults();
      return results.size() > 0 ? results.get(0)[0] : null;
   }

   public static List<FilmProfessionCount> getFilmRoles(FwOrmLiteHelper ormLiteHelper, long filmId) throws SQLException {
      return ormLiteHelper.getDao(FilmProfessionCount.class).queryForEq("filmId", filmId);
   }

   /**
    * Same single-column pattern as getFilmTitleById, reading the description column; null when no
    * description row exists.
    */
   public static String getFilmDescription(FwOrmLiteHelper ormLiteHelper, long filmId) throws SQLException {
      Dao<FilmDescription, Long> dao = ormLiteHelper.getDao(FilmDescription.class);
      String sql = dao.queryBuilder().selectColumns("description").where().idEq(filmId).prepare().getStatement();
      List<String[]> results = dao.queryRaw(sql).getResults();
      return results.size() > 0 ? results.get(0)[0] : null;
   }

   public static List<FilmComment> getFilmComments(FwOrmLiteHelper helper, long filmId, int pageNo) throws SQLException {
      // pages of 5 comments
      long offset = pageNo * 5;
      long limit = 5L;
      return helper.getDao(FilmComment.class).queryBuilder().limit(limit).offset(offset).where()
                        .eq("filmId", filmId).query();
   }

   public static List<FilmImage> getFilmImages(final FwOrmLiteHelper helper, long filmId) throws SQLException {
      return helper.getDao(FilmImage.class).queryForEq("filmId", filmId);
   }

   /**
    * The limit variants cap the number of rows returned but request no ordering, so which rows
    * come back is up to the database.
    */
   public static List<FilmImage> getFilmImages(final FwOrmLiteHelper helper, long filmId, long limit) throws SQLException {
      return helper.getDao(FilmImage.class).queryBuilder().limit(limit).where().eq("filmId", filmId).query();
   }

   public static List<FilmVideo> getFilmVideos(final FwOrmLiteHelper helper, long filmId) throws SQLException {
      return helper.getDao(FilmVideo.class).queryForEq("filmId", filmId);
   }

   public static List<FilmVideo> getFilmVideos(final FwOrmLiteHelper helper, long filmId, long limit) throws SQLException {
      return helper.getDao(FilmVideo.class).queryBuilder().limit(limit).where().eq("filmId", filmId).query();
   }

   public static Person getPersonById(FwOrmLiteHelper helper, long personId) throws SQLException {
      return helper.<Dao<Person, Long>, Person>getDao(Person.class).queryForId(personId);
   }
   
   /**
    * One IN query for all ids; the result order does not follow the argument order.
    */
   public static List<Person> getPersonByIds(FwOrmLiteHelper helper, Iterable<Long> personIds) throws SQLException {
      QueryBuilder<Person, Long> builder = helper.<Dao<Person, Long>, Person>getDao(Person.class).queryBuilder();
      builder.where().in("personId", ArgumentUtil.getArgs(personIds));
      return builder.query();
   }

   /**
    * Returns the biography text of the first matching row, or null when the person has none.
    */
   public static String getPersonBiography(FwOrmLiteHelper ormLiteHelper, long personId) throws SQLException {
      Dao<PersonBiography, Long> dao = ormLiteHelper.getDao(PersonBiography.class);
      String sql = dao.queryBuilder().selectColumns("biography").where().idEq(personId).prepare().getStatement();
      List<String[]> results = dao.queryRaw(sql).getResults();
      return results.size() > 0 ? results.get(0)[0] : null;
   }

   public static List<FilmPerson> getFilmPersonsByType(final FwOrmLiteHelper ormLiteHelper, final long filmId, final int type)
                                                                                                                             throws SQLException {
      return ormLiteHelper.getDao(FilmPerson.class).queryBuilder().where().eq("filmId", filmId).and()
                          .eq("assocType", type).query();
   }

   public static List<PersonProfessionCount> getPersonProfessionCounts(final FwOrmLiteHelper ormLiteHelper, final long personId,
                                                                       final int filmType) throws SQLException {
      return ormLiteHelper.getDao(PersonProfessionCount.class).queryBuilder().where()
                          .eq("personId", personId).and().eq("filmType", filmType).query();
   }

   /**
    * Returns the stored name of the first matching row, or null for an unknown id.
    */
   public static String getPersonNameById(FwOrmLiteHelper ormLiteHelper, long personId) throws SQLException {
      Dao<Person, Long> dao = ormLiteHelper.getDao(Person.class);
      String sql = dao.queryBuilder().selectColumns("personName").where().idEq(personId).prepare().getStatement();
      List<String[]> results = dao.queryRaw(sql).getResults();
      return results.size() > 0 ? results.get(0)[0] : null;
   }

   /**
    * The offset and limit give paging over one person's associations filtered by film type and
    * association type.
    */
   public static List<PersonFilm> getPersonFilms(FwOrmLiteHelper ormLiteHelper, long personId, int filmType, int type,
                                                 long offset, long limit) throws SQLException {
      return ormLiteHelper.getDao(PersonFilm.class).queryBuilder().offset(offset).limit(limit).where()
                          .eq("personId", personId).and().eq("filmType", filmType).and()
                          .eq("assocType", type).query();
   }

   public static List<PersonFilmsLead> getPersonFilmsLead(FwOrmLiteHelper ormLiteHelper, long personId) throws SQLException {
      return ormLiteHelper.getDao(PersonFilmsLead.class).queryForEq("pesronId", personId);
   }

   public static List<PersonImage> getPersonImages(FwOrmLiteHelper ormLiteHelper, long personId) throws SQLException {
      return ormLiteHelper.getDao(PersonImage.class).queryForEq("personId", personId);
   }

   public static List<PersonImage> getPersonImages(FwOrmLiteHelper ormLiteHelper, long personId, long limit) throws SQLException {
      return ormLiteHelper.getDao(PersonImage.class).queryBuilder().limit(limit).where().eq("personId", personId).query();
   }

   public static List<UpcommingFilm> getUpcommingFilms(FwOrmLiteHelper ormLiteHelper, SimpleDate fromDate, SimpleDate toDate)
                                                                                                                            throws SQLException {
      // A null fromDate means from today. A null toDate leaves the range open-ended, and both
      // bounds are inclusive. Results are sorted by premiere date ascending.
      SimpleDate date = fromDate == null ? SimpleDate.now() : fromDate;
      QueryBuilder<UpcommingFilm, ?> builder = ormLiteHelper.getDao(UpcommingFilm.class).queryBuilder();
      Where<UpcommingFilm, ?> where = builder.where().ge("premiereDate", date.asInteger());
      if (toDate != null)
         where.and().le("premiereDate", toDate.asInteger());
      builder.orderBy("premiereDate", true);
      return builder.query();
   }

   public static GameInfo getGameInfoById(FwOrmLiteHelper ormLiteHelper, long filmId) throws SQLException {
      // Returns the first game info row for the film, or null when there is none.
      QueryBuilder<GameInfo, ?> builder = ormLiteHelper.getDao(GameInfo.class).queryBuilder();
      builder.where().eq("filmId", filmId);
      return builder.queryForFirst();
   }

   /**
    * Private so the class is used only through its static methods.
    */
   private RepertoireUtil() {
   }
}
