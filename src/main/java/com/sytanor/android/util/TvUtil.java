/*
 * Reads TV channels, a film's upcoming broadcasts and scheduled TV notifications from the local
 * ORMLite database. Each query runs inside an OrmLiteHelperAction callback handed to
 * OrmLiteTemplate.doHelperAction, which supplies the FwOrmLiteHelper used to get a DAO. Several
 * methods call getAllTvChannels or getTvChannelsForIds from inside their own callback, so one
 * request can pass through nested helper actions. groupByDay and loadChannels work on seance
 * collections already in memory, grouping them by date or attaching each seance's channel.
 */
package com.sytanor.android.util;

import com.sytanor.android.data.FwOrmLiteHelper;
import com.sytanor.android.data.OrmLiteHelperAction;
import com.sytanor.android.data.OrmLiteTemplate;
import com.sytanor.android.data.SimpleDate;
import com.sytanor.android.data.db.FilmNearestBroadcast;
import com.sytanor.android.data.db.TvChannel;
import com.sytanor.android.data.db.TvScheduleNotification;
import com.sytanor.android.data.db.TvSeanceInfo;
import com.sytanor.android.data.flat.UserSession;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.QueryBuilder;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class TvUtil {
    public static List<TvChannel> getAllTvChannels() {
        return OrmLiteTemplate.doHelperAction(new OrmLiteHelperAction<List<TvChannel>>() {
            @Override
            public List<TvChannel> doWithHelper(FwOrmLiteHelper helper) throws SQLException {
                return helper.getDao(TvChannel.class).queryBuilder().query();
            }
        });
    }

    public static List<TvChannel> getTvChannelsForIds(final Iterable<Long> channelIds) {
        return OrmLiteTemplate.doHelperAction(new OrmLiteHelperAction<List<TvChannel>>() {
            @Override
            public List<TvChannel> doWithHelper(FwOrmLiteHelper helper) throws SQLException {
                // Selects channels whose tvChannelId is among the given ids; ids with no matching
                // row are simply absent from the result.
                return helper.getDao(TvChannel.class).queryBuilder()
                        .where().in("tvChannelId", ArgumentUtil.getArgs(channelIds))
                        .query();
            }
        });
    }

    public static List<TvChannel> getTvChannelsExcludingIds(final Iterable<Long> channelIds) throws SQLException {
        return OrmLiteTemplate.doHelperAction(new OrmLiteHelperAction<List<TvChannel>>() {
            @Override
            public List<TvChannel> doWithHelper(FwOrmLiteHelper helper) throws SQLException {
                // The complement of getTvChannelsForIds: every channel whose tvChannelId is not
                // among the given ids.
                return helper.getDao(TvChannel.class).queryBuilder()
                        .where().notIn("tvChannelId", ArgumentUtil.getArgs(channelIds))
                        .query();
            }
        });
    }

    public static List<TvChannel> getTvChannelsMatchingQuery(final String queryString) {
        return OrmLiteTemplate.doHelperAction(new OrmLiteHelperAction<List<TvChannel>>() {
            @Override
            public List<TvChannel> doWithHelper(FwOrmLiteHelper helper) throws SQLException {
                // Filtering happens in memory over all channels: the channel name and the query go
                // through the same CharConverter call, and a channel is kept when its converted
                // name contains the converted query, in the order getAllTvChannels returned them.
                List<TvChannel> filteredList = new ArrayList<TvChannel>();
                List<TvChannel> tvChannels = getAllTvChannels();
                for (TvChannel tvChannel : tvChannels) {
                    String tvChannelWithoutPolishLettersLower = CharConverter.toLowerCaseWithoutPolishLetters(tvChannel.name);
                    if (tvChannelWithoutPolishLettersLower.contains(CharConverter.toLowerCaseWithoutPolishLetters(queryString))) {
                        filteredList.add(tvChannel);
                    }
                }
                return filteredList;
            }
        });
    }

    public static List<TvChannel> getUserFavoriteTvChannels(final long userId) throws SQLException {
        return OrmLiteTemplate.doHelperAction(new OrmLiteHelperAction<List<TvChannel>>() {
            @Override
            public List<TvChannel> doWithHelper(FwOrmLiteHelper helper) throws SQLException {
                List<Long> userChannels = UserDataUtil.getUserFavoriteTvChannelIds(userId);
                // A null or empty id list yields an empty list without querying channels.
                return userChannels != null && userChannels.size() != 0 ? getTvChannelsForIds(userChannels) : new ArrayList<TvChannel>();
            }
        });
    }

    public static List<TvChannel> getCurrentUserFavoriteTvChannels() throws SQLException {
        return getUserFavoriteTvChannels(UserSession.getCurrentUserId());
    }

    public static <T extends TvSeanceInfo> Map<String, ArrayList<T>> groupByDay(Collection<T> seances) {
        // LinkedHashMap keeps days in the order each first appears, so seances sorted by day give
        // groups sorted by day, and seances within a group keep their input order.
        LinkedHashMap<String, ArrayList<T>> byDays = new LinkedHashMap<String, ArrayList<T>>();

        // One SimpleDate is reused; readInteger overwrites it for every seance before its
        // formatted string becomes the key, so seances on the same day share one list.
        SimpleDate date = new SimpleDate();

        for (T seance : seances) {
            date.readInteger(seance.day);
            String key = date.toFormatedString();
            ArrayList<T> dayList = byDays.get(key);
            if (dayList == null) {
                dayList = new ArrayList<T>();
                byDays.put(key, dayList);
            }
            dayList.add(seance);
        }

        return byDays;
    }

    public static HashMap<Long, TvChannel> getTvChannelsByIds(final Iterable<Long> channelIds) throws SQLException {
        return OrmLiteTemplate.doHelperAction(new OrmLiteHelperAction<HashMap<Long, TvChannel>>() {
            @Override
            public HashMap<Long, TvChannel> doWithHelper(FwOrmLiteHelper helper) throws SQLException {
                HashMap<Long, TvChannel> map = new HashMap<Long, TvChannel>();

                // Channels are keyed by getId(); ids that match no channel have no entry, so
                // callers get null from map.get.
                List<TvChannel> channels = TvUtil.getTvChannelsForIds(channelIds);

                for (TvChannel channel : channels) {
                    map.put(channel.getId(), channel);
                }

                return map;
            }
        });

    }

    public static <T extends TvSeanceInfo> void loadChannels(Collection<T> seances) throws SQLException {
        // Ids are collected as they come, duplicates included; the IN query still returns each
        // matching channel row once.
        ArrayList<Long> ids = new ArrayList<Long>();
        for (T seance : seances) {
            ids.add(seance.tvChannelId);
        }

        // An empty collection skips the channel query altogether.
        if (ids.size() > 0) {
            HashMap<Long, TvChannel> map = getTvChannelsByIds(ids);

            for (T seance : seances) {
                // A seance whose channel is not found gets null here, replacing any channel it
                // already held.
                seance.channel = map.get(seance.tvChannelId);
            }
        }
    }

    public static TvChannel getTvChannelById(final long tvChannelId) throws SQLException {
        return OrmLiteTemplate.doHelperAction(new OrmLiteHelperAction<TvChannel>() {
            @Override
            public TvChannel doWithHelper(FwOrmLiteHelper helper) throws SQLException {
                // queryForId returns null when no channel has this id.
                return helper.<Dao<TvChannel, Long>, TvChannel>getDao(TvChannel.class).queryForId(tvChannelId);
            }
        });
    }

    public static List<FilmNearestBroadcast> getFilmNearestBroadcasts(final long filmId, final long limit, final long offset) throws SQLException {
        return OrmLiteTemplate.doHelperAction(new OrmLiteHelperAction<List<FilmNearestBroadcast>>() {
            @Override
            public List<FilmNearestBroadcast> doWithHelper(FwOrmLiteHelper helper) throws SQLException {
                // Returns one page of the film's broadcasts, earliest timestamp first: limit caps
                // the page size and offset skips earlier rows, so limit 10 with offset 20 gives
                // the third page of ten.
                return helper.getDao(FilmNearestBroadcast.class)
                        .queryBuilder()
                        .limit(limit)
                        .offset(offset)
                        .orderBy("timestamp", true)
                        .where()
                        .eq("filmId", filmId)
                        .query();
            }
        });
    }

    public static List<TvScheduleNotification> getTvScheduleNotificationsAfter(final long timestamp) throws SQLException {
        return OrmLiteTemplate.doHelperAction(new OrmLiteHelperAction<List<TvScheduleNotification>>() {
            @Override
            public List<TvScheduleNotification> doWithHelper(FwOrmLiteHelper helper) throws SQLException {
                QueryBuilder<TvScheduleNotification, ?> builder = helper.getDao(TvScheduleNotification.class).queryBuilder();
                // Rows are kept when notificationTimestamp is at or after the argument, but
                // ordered by the separate timestamp column, oldest first.
                builder.orderBy("timestamp", true);
                builder.where().ge("notificationTimestamp", timestamp);
                return builder.query();
            }
        });
    }

    public static TvScheduleNotification getNearestFutureTvScheduleNotication(final long timestampFrom) {
        return OrmLiteTemplate.doHelperAction(new OrmLiteHelperAction<TvScheduleNotification>() {
            @Override
            public TvScheduleNotification doWithHelper(FwOrmLiteHelper helper) throws SQLException {
                Dao<TvScheduleNotification, Long> dao = helper.getDao(TvScheduleNotification.class);
                QueryBuilder<TvScheduleNotification, ?> builder = dao.queryBuilder();
                builder.orderBy("notificationTimestamp", true);
                // Strictly later than timestampFrom and not yet notified; ascending order plus
                // queryForFirst yields the earliest such notification, or null when none exists.
                builder.where().gt("notificationTimestamp", timestampFrom).and().eq("notified", false);
                return dao.queryForFirst(builder.prepare());
            }
        });
    }

    public static List<Long> getTvScheduleNotificationSeanceIds() throws SQLException {
        return OrmLiteTemplate.doHelperAction(new OrmLiteHelperAction<List<Long>>() {
            @Override
            public List<Long> doWithHelper(FwOrmLiteHelper helper) throws SQLException {
                Dao<TvScheduleNotification, ?> dao = helper.getDao(TvScheduleNotification.class);
                QueryBuilder<TvScheduleNotification, ?> subQuery = dao.queryBuilder();
                // Selecting only tvSeanceId lets LONG_ROW_MAPPER read it as the first column of
                // each raw row; the query has no DISTINCT, so a seance id appears once per
                // notification row.
                subQuery.selectColumns("tvSeanceId");
                return dao.queryRaw(subQuery.prepareStatementString(), LongUtil.LONG_ROW_MAPPER).getResults();
            }
        });
    }

    private TvUtil() {
    }
}
