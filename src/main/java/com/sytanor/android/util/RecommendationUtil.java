/*
 * Queries stored recommended films for one user and city through ORMLite, optionally narrowed by
 * one filter constant, and returns them sorted by the value column, highest first. Both
 * getUserRecommendedFilms overloads take the user from UserSession and delegate to
 * getRecommendedFilms.
 */
package com.sytanor.android.util;

import com.sytanor.android.data.FwOrmLiteHelper;
import com.sytanor.android.data.SimpleDate;
import com.sytanor.android.data.db.RecommendedFilm;
import com.sytanor.android.data.flat.UserSession;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.Where;

import java.sql.SQLException;
import java.util.List;

public class RecommendationUtil {
    public static final int FILTER_ALL = 0;

    public static final int FILTER_FILM = 1;

    public static final int FILTER_SERIAL = 2;

    public static final int FILTER_CINEMA = 4;

    public static final int FILTER_TV = 8;

    public static List<RecommendedFilm> getUserRecommendedFilms(FwOrmLiteHelper helper, long cityId) throws SQLException {
        return getRecommendedFilms(helper, UserSession.getCurrentUserId(), cityId, FILTER_ALL);
    }

    public static List<RecommendedFilm> getUserRecommendedFilms(FwOrmLiteHelper helper, long cityId, int filter) throws SQLException {
        return getRecommendedFilms(helper, UserSession.getCurrentUserId(), cityId, filter);
    }

    /**
     * Each filter is tested with ==, so only an exact FILTER_FILM, FILTER_SERIAL, FILTER_CINEMA or
     * FILTER_TV narrows the query; FILTER_ALL or any other value, including a combination such as
     * FILTER_FILM | FILTER_TV (9), keeps only the user and city conditions.
     */
    public static List<RecommendedFilm> getRecommendedFilms(FwOrmLiteHelper helper, long userId, long cityId, int filter) throws SQLException {
        Dao<RecommendedFilm, Long> dao = helper.getDao(RecommendedFilm.class);
        QueryBuilder<RecommendedFilm, Long> queryBuilder = dao.queryBuilder();

        Where<RecommendedFilm, Long> w = queryBuilder.where();
        w = w.eq("userId", userId).and().eq("cityId", cityId);

        if (filter == FILTER_FILM) {
            w = w.and().eq("isSerial", false);
        }

        // Cinema films must also have a cinemaDate at or above the integer form of
        // SimpleDate.now().
        if (filter == FILTER_CINEMA) {
            w = w.and()
                    .eq("inCinemas", true)
                    .and()
                    .ge("cinemaDate", SimpleDate.now().asInteger());
        }

        if (filter == FILTER_TV) {
            w = w.and().eq("inTv", true);
        }

        if (filter == FILTER_SERIAL) {
            w.and().eq("isSerial", true);
        }

        return queryBuilder.orderBy("value", false).query();
    }
}
