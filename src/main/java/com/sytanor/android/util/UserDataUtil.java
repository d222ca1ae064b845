/*
 * Reads the signed-in user's and friends' film, person, cinema and TV-channel data from the local
 * ORMLite database through static query helpers. Many methods come in pairs: a "current user" form
 * reads the id from UserSession and forwards it to a general form that takes any user id.
 * Single-entry lookups for votes and want-to-see rows return a new, unsaved placeholder instead of
 * null. Queries over more than 100 film ids run in batches. Several count methods also write their
 * result into counters on the application object, so calling them refreshes those shared values.
 */
package com.sytanor.android.util;

import com.sytanor.android.Sytanor;
import com.sytanor.android.data.FwOrmLiteHelper;
import com.sytanor.android.data.HasFriend;
import com.sytanor.android.data.db.FilmInfo;
import com.sytanor.android.data.db.FriendVoteFilmEvent;
import com.sytanor.android.data.db.UserFavoriteCinemas;
import com.sytanor.android.data.db.UserFavoriteTvChannels;
import com.sytanor.android.data.db.UserFilmConnectionsCount;
import com.sytanor.android.data.db.UserFilmVote;
import com.sytanor.android.data.db.UserFilmWantToSee;
import com.sytanor.android.data.db.UserFilmWantToSeeDetails;
import com.sytanor.android.data.db.UserFriendFilmVote;
import com.sytanor.android.data.db.UserFriendFilmWantToSee;
import com.sytanor.android.data.db.UserFriendInfo;
import com.sytanor.android.data.db.UserFriendPersonVote;
import com.sytanor.android.data.db.UserPersonVote;
import com.sytanor.android.data.db.VoteFilmFriendComment;
import com.sytanor.android.data.flat.UserSession;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.Where;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;

public class UserDataUtil {

	/**
	 * Looks the row up by primary key equal to the user id, so one UserFavoriteTvChannels row
	 * holds all of a user's channels. A missing row and a null id list both yield an empty list,
	 * and the copy lets callers change the result without changing the loaded entity.
	 */
	public static List<Long> getUserFavoriteTvChannelIds(long userId) throws SQLException {
		FwOrmLiteHelper orm = Sytanor.getOrmLiteHelper();
		Dao<UserFavoriteTvChannels, Long> ufcDao = orm.getDao(UserFavoriteTvChannels.class);

		UserFavoriteTvChannels result = ufcDao.queryForId(userId);
		if (result == null || result.channelIds == null) {
			return new ArrayList<Long>();
		}
		return new ArrayList<Long>(result.channelIds);
	}

	public static boolean isUserFavoriteTvChannel(FwOrmLiteHelper orm, long userId, long channelId) throws SQLException {
		List<Long> userChannels = getUserFavoriteTvChannelIds(userId);
		// indexOf boxes the primitive channelId and compares by value, so membership is a linear
		// scan of the user's list.
		return userChannels != null && userChannels.indexOf(channelId) != -1;
	}

	public static List<Long> getCurrentUserFavoriteTvChannelIds() throws SQLException {
		return getUserFavoriteTvChannelIds(UserSession.getCurrentUserId());
	}

	/**
	 * Same primary-key lookup as the TV-channel version, but against UserFavoriteCinemas and using
	 * the helper passed in by the caller.
	 */
	public static List<Long> getUserFavoriteCinemaIds(FwOrmLiteHelper orm, long userId) throws SQLException {
		Dao<UserFavoriteCinemas, Long> ufcDao = orm.getDao(UserFavoriteCinemas.class);

		UserFavoriteCinemas result = ufcDao.queryForId(userId);
		if (result == null || result.cinemaIds == null) {
			return new ArrayList<Long>();
		}
		return new ArrayList<Long>(result.cinemaIds);
	}

	/**
	 * Returns the ids from cinemaIds that are among the user's favorites, in the order of
	 * cinemaIds. Each match is removed from a working copy, so a favorite is matched at most once:
	 * with favorites [5, 7] and input [5, 5, 9] the result is [5].
	 */
	public static List<Long> filterUserFavoriteCinemaIds(FwOrmLiteHelper orm, long userId,
			Collection<Long> cinemaIds) throws SQLException {
		ArrayList<Long> userCinemas = new ArrayList<Long>(getUserFavoriteCinemaIds(orm, userId));
		List<Long> filtered = new ArrayList<Long>();
		// The enhanced for unboxes each Long, so a null element in cinemaIds throws
		// NullPointerException.
		for (long id : cinemaIds) {
			// remove receives a boxed Long here, so Java picks remove(Object) and deletes by value
			// rather than by index.
			if (userCinemas.remove(id)) {
				filtered.add(id);
			}
		}
		return filtered;
	}

	public static boolean isUserFavoriteCinema(FwOrmLiteHelper orm, long userId, long cinemaId) throws SQLException {
		List<Long> userCinemas = getUserFavoriteCinemaIds(orm, userId);
		return userCinemas != null && userCinemas.indexOf(cinemaId) != -1;
	}

	public static List<Long> getCurrentUserFavoriteCinemaIds(FwOrmLiteHelper orm) throws SQLException {
		return getUserFavoriteCinemaIds(orm, UserSession.getCurrentUserId());
	}

	public static List<Long> filterCurrentUserFavoriteCinemaIds(FwOrmLiteHelper orm, Collection<Long> cinemaIds)
			throws SQLException {
		return filterUserFavoriteCinemaIds(orm, UserSession.getCurrentUserId(), cinemaIds);
	}

	public static boolean isCurrentUserFavoriteCinema(FwOrmLiteHelper orm, long cinemaId) throws SQLException {
		return isUserFavoriteCinema(orm, UserSession.getCurrentUserId(), cinemaId);
	}

	/**
	 * Returns every vote of the user in database order, with no paging or sorting.
	 */
	public static List<UserFilmVote> getUserFilmVotes(FwOrmLiteHelper orm, long userId) throws SQLException {
		Dao<UserFilmVote, ?> uDao = orm.getDao(UserFilmVote.class);
		return uDao.queryForEq("userId", userId);
	}

	/**
	 * Pages through the current user's friend-vote events: after the timestamp ordering, offset
	 * rows are skipped and at most limit rows are returned.
	 */
	public static List<FriendVoteFilmEvent> getFriendVoteFilmEvents(FwOrmLiteHelper orm, int offset, int limit)
			throws SQLException {
		Dao<FriendVoteFilmEvent, ?> fDao = orm.getDao(FriendVoteFilmEvent.class);
		// Newest first, as the server sends them.
		QueryBuilder<FriendVoteFilmEvent, ?> qb = fDao.queryBuilder().orderBy(FriendVoteFilmEvent.TIMESTAMP, false).offset((long) offset).limit((long) limit);
		Where<FriendVoteFilmEvent, ?> where = qb.where();
		where.eq("userId", UserSession.getCurrentUserId());
		return where.query();
	}

	public static List<UserFilmVote> getCurrentUserFilmVotes(FwOrmLiteHelper orm, Collection<Long> filmIds)
			throws SQLException {
		return getUserFilmVotes(orm, UserSession.getCurrentUserId(), filmIds);
	}

	/**
	 * Returns the user's votes for the given films, each query sorted by seen date (year, then
	 * month, then day), newest first. With more than 100 ids, the ids are split by
	 * ArgumentUtil.getSubCollections with a size of 100, and one query runs per piece. For
	 * example, 250 ids take the batch path, while exactly 100 ids still take the single query.
	 */
	public static List<UserFilmVote> getUserFilmVotes(FwOrmLiteHelper orm, long userId, Collection<Long> filmIds)
			throws SQLException {
		QueryBuilder<UserFilmVote, ?> qb;
		Dao<UserFilmVote, ?> uDao = orm.getDao(UserFilmVote.class);
		qb = uDao.queryBuilder();
		qb.orderBy("seenYear", false).orderBy("seenMonth", false).orderBy("seenDay", false);

		List<UserFilmVote> list;
		if (filmIds.size() > 100) {
			list = new ArrayList<UserFilmVote>(filmIds.size());
			ArgumentUtil.SubCollection[] scArr = ArgumentUtil.getSubCollections(filmIds, 100);
			for (final ArgumentUtil.SubCollection subFilmIds : scArr) {
				List<UserFilmVote> subList = qb.where().eq("userId", ArgumentUtil.getArg(userId)).and()
						.in("filmId", ArgumentUtil.getArgs(subFilmIds.list)).query();
				// addAll appends each piece's sorted rows, so the final list is sorted only within
				// each piece, not across pieces.
				list.addAll(subList);
			}
		} else {
			list = qb.where().eq("userId", ArgumentUtil.getArg(userId)).and()
					.in("filmId", ArgumentUtil.getArgs(filmIds)).query();
		}
		return list;
	}

	/**
	 * Forwards with a film type of -1, which the overload below treats as any type.
	 */
	public static List<UserFilmVote> getUserFilmVotes(final FwOrmLiteHelper orm, final long userId,
			final long offset, final long limit) throws SQLException {
		return getUserFilmVotes(userId, -1, offset, limit);
	}

	/**
	 * Pages through a user's votes, newest seen date first. A negative filmType means no type
	 * filter, while zero or above adds an equality condition. Offset and limit apply after the
	 * sort, so the second page of 20 is offset 20, limit 20.
	 */
	public static List<UserFilmVote> getUserFilmVotes(long userId, int filmType, final long offset, final long limit)
			throws SQLException {
		QueryBuilder<UserFilmVote, ?> qb;
		final FwOrmLiteHelper orm = Sytanor.getOrmLiteHelper();
		final Dao<UserFilmVote, ?> uDao = orm.getDao(UserFilmVote.class);
		qb = uDao.queryBuilder();
		Where<UserFilmVote, ?> where = qb.where();

		where.eq("userId", userId);
		if (filmType >= 0) {
			where.and().eq("filmType", filmType);
		}

		qb.orderBy("seenYear", false).orderBy("seenMonth", false).orderBy("seenDay", false);
		qb.offset(offset).limit(limit);
		return qb.query();
	}

	/**
	 * Reads the current user's all-types vote count and stores it in the app's userFilmVotesCount.
	 * The delegate stores the same value too, because it is reached with filmType -1 for the
	 * current user.
	 */
	public static long getCurrentUserFilmVotesCount(final FwOrmLiteHelper orm) throws SQLException {
		long userId = UserSession.getCurrentUserId();
		long count = getUserFilmVotesCount(orm, userId);
		Sytanor.getApp().userFilmVotesCount.set(count);
		return count;
	}

	public static long getUserFilmVotesCount(final FwOrmLiteHelper orm, long userId) throws SQLException {
		return getUserFilmVotesCount(orm, userId, -1);
	}

	/**
	 * Builds a COUNT query on userId, adding a filmType condition when filmType is 0 or more;
	 * filmType -1 counts votes of every type.
	 */
	public static long getUserFilmVotesCount(final FwOrmLiteHelper orm, long userId, int filmType)
			throws SQLException {
		Dao<UserFilmVote, ?> uDao = orm.getDao(UserFilmVote.class);
		QueryBuilder<UserFilmVote, ?> qb = uDao.queryBuilder();
		Where<UserFilmVote, ?> where = qb.setCountOf(true).where().eq("userId", userId);
		if (filmType > -1) {
			where.and().eq("filmType", filmType);
		}
		// setCountOf(true) makes the prepared statement yield a single number, which countOf
		// returns instead of rows.
		long count = uDao.countOf(qb.prepare());
		// Only the current user's all-types count (filmType below 0) is stored in the app counter,
		// so a per-type count or another user's count never overwrites the total.
		if (filmType < 0 && userId == UserSession.getCurrentUserId()) {
			Sytanor.getApp().userFilmVotesCount.set(count);
		}
		return count;
	}

	public static List<UserFilmWantToSee> getUserFilmWantToSees(FwOrmLiteHelper orm, long userId) throws SQLException {
		Dao<UserFilmWantToSee, ?> uDao = orm.getDao(UserFilmWantToSee.class);
		return uDao.queryForEq("userId", userId);
	}

	public static List<UserFilmWantToSee> getCurrentUserFilmWantToSees(FwOrmLiteHelper orm, Collection<Long> filmIds)
			throws SQLException {
		return getUserFilmWantToSees(orm, UserSession.getCurrentUserId(), filmIds);
	}

	/**
	 * Counts only entries with a level above 0, so rows at level 0 or at -1 (the level
	 * getUserFilmDoNotWantToSees reads) are excluded. The result is stored in the app's
	 * userWantToSeeCount before being returned.
	 */
	public static Long getCurrentUserFilmWantToSeeCount(FwOrmLiteHelper orm) throws SQLException {
		long userId = UserSession.getCurrentUserId();

		final Dao<UserFilmWantToSee, ?> uDao = orm.getDao(UserFilmWantToSee.class);
		Long count = uDao.countOf(uDao.queryBuilder().setCountOf(true).where().eq("userId", userId).and()
				.gt("level", 0).prepare());
		Sytanor.getApp().userWantToSeeCount.set(count);
		return count;
	}

	/**
	 * Uses the same batching as the vote lookup: more than 100 film ids are queried in pieces from
	 * ArgumentUtil.getSubCollections and the results appended. No ordering is applied.
	 */
	public static List<UserFilmWantToSee> getUserFilmWantToSees(FwOrmLiteHelper orm, long userId,
			Collection<Long> filmIds) throws SQLException {
		Dao<UserFilmWantToSee, ?> uDao = orm.getDao(UserFilmWantToSee.class);
		QueryBuilder<UserFilmWantToSee, ?> qb = uDao.queryBuilder();

		if (filmIds.size() > 100) {
			List<UserFilmWantToSee> result = new ArrayList<UserFilmWantToSee>(filmIds.size());
			ArgumentUtil.SubCollection[] scArr = ArgumentUtil.getSubCollections(filmIds, 100);
			for (final ArgumentUtil.SubCollection subFilmIds : scArr) {
				List<UserFilmWantToSee> subList = qb.where().eq("userId", ArgumentUtil.getArg(userId))
						.and().in("filmId", ArgumentUtil.getArgs(subFilmIds.list)).query();
				result.addAll(subList);
			}
			return result;
		} else {
			return qb.where().eq("userId", ArgumentUtil.getArg(userId)).and()
					.in("filmId", ArgumentUtil.getArgs(filmIds)).query();
		}
	}

	/**
	 * Pages through every want-to-see row of the user regardless of level. With no orderBy, which
	 * rows fall on a page depends on the database's row order.
	 */
	public static List<UserFilmWantToSee> getUserFilmWantToSees(final long userId, final long offset, final long limit)
			throws SQLException {
		final FwOrmLiteHelper orm = Sytanor.getOrmLiteHelper();
		final Dao<UserFilmWantToSee, ?> uDao = orm.getDao(UserFilmWantToSee.class);
		return uDao.queryBuilder().offset(offset).limit(limit).where().eq("userId", userId).query();
	}

	/**
	 * Counts the user's rows at every level, unlike getCurrentUserFilmWantToSeeCount, which counts
	 * only levels above 0, so the two results can differ.
	 */
	public static long getUserFilmWantToSeesCount(final FwOrmLiteHelper orm, final long userId)
			throws SQLException {
		Dao<UserFilmWantToSee, ?> uDao = orm.getDao(UserFilmWantToSee.class);
		QueryBuilder<UserFilmWantToSee, ?> qb = uDao.queryBuilder();
		qb.setCountOf(true).where().eq("userId", userId);
		return uDao.countOf(qb.prepare());
	}

	/**
	 * Never returns null: with no stored vote it builds an unsaved UserFilmVote, taking the film
	 * type from FilmInfo when that row exists. When a vote exists, its filmType is overwritten in
	 * memory with the FilmInfo value; this method does not write the change back.
	 */
	public static UserFilmVote getUserFilmVote(long filmId, long userId) throws SQLException {
		FwOrmLiteHelper orm = Sytanor.getOrmLiteHelper();
		Dao<UserFilmVote, ?> uDao = orm.getDao(UserFilmVote.class);
		final UserFilmVote vote = uDao.queryForFirst(uDao.queryBuilder().limit(1l).where().eq("filmId", filmId).and()
				.eq("userId", userId).prepare());

		final FilmInfo info = getFilmInfo(orm, filmId);

		UserFilmVote result;
		if (vote == null) {
			if (info != null) {
				result = new UserFilmVote(filmId, userId, info.filmType);
			} else {
				result = new UserFilmVote(filmId, userId);
			}
		} else {
			if (info != null) {
				vote.filmType = info.filmType;
			}
			result = vote;
		}
		return result;
	}

	/**
	 * Returns the first FilmInfo row for the film, or null when the film has none.
	 */
	public static FilmInfo getFilmInfo(FwOrmLiteHelper orm, long filmId) throws SQLException {
		final Dao<FilmInfo, ?> fDao = orm.getDao(FilmInfo.class);
		final FilmInfo info = fDao.queryForFirst(fDao.queryBuilder().limit(1l).where().eq("filmId", filmId)
				.prepare());
		return info;
	}

	/**
	 * A missing entry yields a new, unsaved UserFilmWantToSee for the film and user pair, so
	 * callers never get null.
	 */
	public static UserFilmWantToSee getUserFilmWantToSee(FwOrmLiteHelper orm, long filmId, long userId)
			throws SQLException {
		Dao<UserFilmWantToSee, ?> uDao = orm.getDao(UserFilmWantToSee.class);
		UserFilmWantToSee see = uDao.queryForFirst(uDao.queryBuilder().limit(1l).where().eq("filmId", filmId).and()
				.eq("userId", userId).prepare());
		return (see == null) ? new UserFilmWantToSee(filmId, userId) : see;
	}

	/**
	 * Collects only the film ids of the user's rows whose level is exactly -1.
	 */
	public static List<Long> getUserFilmDoNotWantToSees(FwOrmLiteHelper orm, long userId) throws SQLException {
		Dao<UserFilmWantToSee, ?> uDao = orm.getDao(UserFilmWantToSee.class);
		List<UserFilmWantToSee> l = uDao.queryBuilder().where().eq("userId", userId).and().eq("level", -1).query();
		List<Long> result = new ArrayList<Long>(l != null ? l.size() : 0);
		for (UserFilmWantToSee w : l) {
			result.add(w.filmId);
		}
		return result;
	}

	/**
	 * Unfiltered, unpaged list of all the current user's votes, delegating to the one-user form.
	 */
	public static List<UserFilmVote> getCurrentUserFilmVotes(FwOrmLiteHelper orm) throws SQLException {
		return getUserFilmVotes(orm, UserSession.getCurrentUserId());
	}

	public static List<UserFilmWantToSee> getCurrentUserFilmWantToSees(FwOrmLiteHelper orm) throws SQLException {
		return getUserFilmWantToSees(orm, UserSession.getCurrentUserId());
	}

	public static UserFilmVote getCurrentUserFilmVote(long filmId) throws SQLException {
		return getUserFilmVote(filmId, UserSession.getCurrentUserId());
	}

	public static UserFilmWantToSee getCurrentUserFilmWantToSee(FwOrmLiteHelper orm, long filmId) throws SQLException {
		return getUserFilmWantToSee(orm, filmId, UserSession.getCurrentUserId());
	}

	/**
	 * Returns the cached details row matching user, city, detail type and page number together, or
	 * null when none is stored.
	 */
	public static UserFilmWantToSeeDetails getUserFilmWantToSeeDetails(FwOrmLiteHelper orm, long userId, long cityId,
			int type, int pageNo) throws SQLException {
		final Dao<UserFilmWantToSeeDetails, ?> uDao = orm.getDao(UserFilmWantToSeeDetails.class);
		final QueryBuilder<UserFilmWantToSeeDetails, ?> qb = uDao.queryBuilder();
		return uDao.queryForFirst(qb.where().eq("userId", userId).and().eq("cityId", cityId).and()
				.eq("detailType", type).and().eq("pageNo", pageNo).prepare());
	}

	/**
	 * Lists the comments on one film under one user's vote, ordered by timestamp ascending, so the
	 * oldest comes first.
	 */
	public static List<VoteFilmFriendComment> getVoteFilmFriendComments(FwOrmLiteHelper orm, long filmId, long userId)
			throws SQLException {
		final Dao<VoteFilmFriendComment, ?> vcDao = orm.getDao(VoteFilmFriendComment.class);
		final QueryBuilder<VoteFilmFriendComment, ?> qb = vcDao.queryBuilder();
		qb.orderBy("timestamp", true);
		Where<VoteFilmFriendComment, ?> where = qb.where();
		where.eq("filmId", filmId).and().eq("userId", userId);
		return where.query();
	}

	/**
	 * The userId parameter is matched against friendUserId, while the owner column is always the
	 * current user, so this fetches the current user's stored copy of that person's vote, or null.
	 * SQLException is rethrown unchecked, so callers need no throws clause.
	 */
	public static UserFriendFilmVote getCurrentUserFriendFilmVoteByFilmId(long filmId, long userId) {
		try {
			final Dao<UserFriendFilmVote, ?> uDao = Sytanor.getOrmLiteHelper().getDao(UserFriendFilmVote.class);
			return uDao.queryForFirst(uDao.queryBuilder().limit(1l).where().eq("filmId", filmId).and()
					.eq("userId", UserSession.getCurrentUserId()).and().eq("friendUserId", userId).prepare());
		} catch (SQLException ex) {
			throw new RuntimeException(ex);
		}
	}

	/**
	 * Lists friends' votes on a film from userId's table, newest first. The condition friendUserId
	 * != userId drops the user's own entry, which this table can hold, as
	 * getOrCreateCurrentUserWallEntry shows.
	 */
	public static List<UserFriendFilmVote> getUserFriendsFilmVotesForFilm(FwOrmLiteHelper orm, long filmId, long userId)
			throws SQLException {
		final Dao<UserFriendFilmVote, ?> ffvDao = orm.getDao(UserFriendFilmVote.class);
		final QueryBuilder<UserFriendFilmVote, ?> qb = ffvDao.queryBuilder();
		qb.orderBy("timestamp", false);
		Where<UserFriendFilmVote, ?> where = qb.where();
		where.eq("filmId", filmId).and().eq("userId", userId).and().ne("friendUserId", userId);
		return where.query();
	}

	public static List<UserFriendFilmVote> getCurrentUserFriendsVotesForFilm(FwOrmLiteHelper orm, long filmId)
			throws SQLException {
		return getUserFriendsFilmVotesForFilm(orm, filmId, UserSession.getCurrentUserId());
	}

	/**
	 * Same shape as the friends' vote list, but ordered by level descending and excluding the
	 * user's own row through the column userFriendId.
	 */
	public static List<UserFriendFilmWantToSee> getCurrentUserFriendsWantToSeesForFilm(FwOrmLiteHelper orm, long filmId)
			throws SQLException {
		final long userId = UserSession.getCurrentUserId();
		final Dao<UserFriendFilmWantToSee, ?> ffwsDao = orm.getDao(UserFriendFilmWantToSee.class);
		final QueryBuilder<UserFriendFilmWantToSee, ?> qb = ffwsDao.queryBuilder();
		qb.orderBy("level", false);
		Where<UserFriendFilmWantToSee, ?> where = qb.where();
		where.eq("filmId", filmId).and().eq("userId", userId).and().ne("userFriendId", userId);
		return where.query();
	}

	/**
	 * Uses exactly the filter of getUserFriendsFilmVotesForFilm for the current user, so the count
	 * equals the size of that list.
	 */
	public static long getCurrentUserFriendsVotesCountForFilm(final FwOrmLiteHelper orm, final long filmId)
			throws SQLException {
		final long userId = UserSession.getCurrentUserId();
		final Dao<UserFriendFilmVote, ?> ffvDao = orm.getDao(UserFriendFilmVote.class);
		final QueryBuilder<UserFriendFilmVote, ?> qb = ffvDao.queryBuilder();
		qb.setCountOf(true);
		qb.where().eq("filmId", filmId).and().eq("userId", userId).and()
				.ne("friendUserId", userId);
		return ffvDao.countOf(qb.prepare());
	}

	/**
	 * Mirrors the filter of getCurrentUserFriendsWantToSeesForFilm, so the count equals that
	 * list's size.
	 */
	public static long getCurrentUserFriendsWantToSeesCountForFilm(final FwOrmLiteHelper orm, final long filmId)
			throws SQLException {
		final long userId = UserSession.getCurrentUserId();
		final Dao<UserFriendFilmWantToSee, ?> ffwsDao = orm.getDao(UserFriendFilmWantToSee.class);
		final QueryBuilder<UserFriendFilmWantToSee, ?> qb = ffwsDao.queryBuilder();
		qb.setCountOf(true);
		qb.where().eq("filmId", filmId).and().eq("userId", userId).and()
				.ne("userFriendId", userId);
		return ffwsDao.countOf(qb.prepare());
	}

	public static List<UserFriendPersonVote> getCurrentUserFriendsVotesForPerson(FwOrmLiteHelper orm, long personId)
			throws SQLException {
		return getUserFriendsVotesForPerson(orm, personId, UserSession.getCurrentUserId());
	}

	/**
	 * Unlike the film-vote lists, this neither orders the rows nor excludes the user's own entry.
	 */
	public static List<UserFriendPersonVote> getUserFriendsVotesForPerson(FwOrmLiteHelper orm, long personId,
			long userId) throws SQLException {
		final Dao<UserFriendPersonVote, ?> vDao = orm.getDao(UserFriendPersonVote.class);
		final QueryBuilder<UserFriendPersonVote, ?> qb = vDao.queryBuilder();
		Where<UserFriendPersonVote, ?> where = qb.where();
		where.eq("personId", personId).and().eq("userId", userId);
		return where.query();
	}

	/**
	 * Counts the UserFriendInfo rows owned by the current user and stores the count in the app's
	 * userFriendsCount.
	 */
	public static long getCurrentUserFriendsCount(final FwOrmLiteHelper orm) throws SQLException {
		final long userId = UserSession.getCurrentUserId();
		final Dao<UserFriendInfo, ?> fDao = orm.getDao(UserFriendInfo.class);
		final QueryBuilder<UserFriendInfo, ?> qb = fDao.queryBuilder();
		qb.setCountOf(true);
		qb.where().eq("userId", userId);
		final long countOf = fDao.countOf(qb.prepare());
		Sytanor.getApp().userFriendsCount.set(countOf);
		return countOf;
	}

	public static List<UserFriendInfo> getCurrentUserFriendsInfo() throws SQLException {
		final FwOrmLiteHelper orm = Sytanor.getOrmLiteHelper();
		final Dao<UserFriendInfo, ?> fDao = orm.getDao(UserFriendInfo.class);
		return fDao.queryForEq("userId", UserSession.getCurrentUserId());
	}

	/**
	 * Returns the current user's friend rows whose friendUserId is in friendIds. Every id goes
	 * into one IN clause; unlike the film-id lookups, there is no batching.
	 */
	public static List<UserFriendInfo> getCurrentUserFriendsInfo(FwOrmLiteHelper orm, Iterable<Long> friendIds)
			throws SQLException {
		final QueryBuilder<UserFriendInfo, ?> qb;
		final Dao<UserFriendInfo, ?> fDao = orm.getDao(UserFriendInfo.class);
		qb = fDao.queryBuilder();
		Where<UserFriendInfo, ?> where = qb.where();
		where.eq("userId", ArgumentUtil.getArg(UserSession.getCurrentUserId())).and()
				.in("friendUserId", ArgumentUtil.getArgs(friendIds));
		return where.query();
	}

	/**
	 * Filters the current user's friends in memory. The query is lowercased with Polish letters
	 * removed, and each friend's full name and nick get the same treatment. A friend is kept when
	 * either contains the query as a substring, so a query typed without diacritics still matches
	 * names written with them.
	 */
	public static List<UserFriendInfo> getFilteredCurrentUserFriendsInfo(String searchString) throws SQLException {
		List<UserFriendInfo> filteredList = new ArrayList<UserFriendInfo>();
		String queryNoPolishCharsLowerCase = CharConverter.toLowerCaseWithoutPolishLetters(searchString);

		List<UserFriendInfo> fullList = getCurrentUserFriendsInfo();
		for (final UserFriendInfo userFriendInfo : fullList) {
			String friendFirstAndLastName = CharConverter.removePolishLetters(userFriendInfo.friendFirstAndLastName);
			String friendNick = CharConverter.removePolishLetters(userFriendInfo.friendNick);

			// A null full name skips the name test and leaves the nick to decide the match.
			if ((friendFirstAndLastName != null
					&& CharConverter.toLowerCase(friendFirstAndLastName).contains(queryNoPolishCharsLowerCase))
					|| CharConverter.toLowerCase(friendNick).contains(queryNoPolishCharsLowerCase)) {
				filteredList.add(userFriendInfo);
			}
		}
		return filteredList;
	}

	/**
	 * Returns true when at least one friend row links the current user to friendId; the IN clause
	 * holds a single value, so it acts as an equality test.
	 */
	public static boolean isFriendOfCurrentUser(FwOrmLiteHelper orm, long friendId) throws SQLException {
		final QueryBuilder<UserFriendInfo, ?> qb;
		final Dao<UserFriendInfo, ?> fDao = orm.getDao(UserFriendInfo.class);
		qb = fDao.queryBuilder();
		qb.setCountOf(true);
		Where<UserFriendInfo, ?> where = qb.where();
		where.eq("userId", ArgumentUtil.getArg(UserSession.getCurrentUserId())).and()
				.in("friendUserId", ArgumentUtil.getArg(friendId));
		return fDao.countOf(qb.prepare()) > 0;
	}
	
	/**
	 * Same filter as isFriendOfCurrentUser, but returns the first matching row, or null when
	 * friendId has no friend row.
	 */
	public static UserFriendInfo getCurrentUserFriendInfo(final FwOrmLiteHelper orm, final long friendId) throws SQLException {
		final QueryBuilder<UserFriendInfo, ?> qb;
		final Dao<UserFriendInfo, ?> fDao = orm.getDao(UserFriendInfo.class);
		qb = fDao.queryBuilder();
		Where<UserFriendInfo, ?> where = qb.where();
		where.eq("userId", ArgumentUtil.getArg(UserSession.getCurrentUserId())).and()
				.in("friendUserId", ArgumentUtil.getArg(friendId));
		return fDao.queryForFirst(qb.prepare());
	}

	/**
	 * Fills each item's friend data in place and returns the same list. Friend ids are gathered
	 * into a HashSet so each appears once in the IN clause, and the query filters only on
	 * friendUserId. An empty list skips the database.
	 */
	public static <T extends HasFriend> List<T> loadUserInfo(final FwOrmLiteHelper orm, final List<T> hasFriends)
			throws SQLException {
		int length = hasFriends.size();
		if (length > 0) {
			HashSet<Long> friendsIds = new HashSet<Long>();
			for (T fv : hasFriends) {
				friendsIds.add(fv.getFriendId());
			}
			Dao<UserFriendInfo, ?> ufDao = orm.getDao(UserFriendInfo.class);
			List<UserFriendInfo> users = ufDao.queryBuilder().where().in("friendUserId", ArgumentUtil.getArgs(friendsIds))
					.query();
			// Each item takes the first UserFriendInfo row whose friend id matches, so items that
			// share a friend id all get the same info. The break skips scanning when no row exists.
			for (T fv : hasFriends) {
				if (users.size() == 0)
					break;
				for (int i = 0; i < users.size(); i++) {
					if (users.get(i).friendUserId == fv.getFriendId()) {
						fv.updateFriendInfo(users.get(i));
						break;
					}
				}
			}
		}
		return hasFriends;
	}

	/**
	 * Returns the current user's stored entry for the film and friend. When there is none and
	 * friendUserId is the current user, it builds an unsaved entry from the user's own vote,
	 * copying comment, rate and seen time. For any other friend with no entry, the result is null.
	 */
	public static UserFriendFilmVote getOrCreateCurrentUserWallEntry(FwOrmLiteHelper orm, long filmId, long friendUserId)
			throws SQLException {
		UserFriendFilmVote wallEntry = getCurrentUserFriendFilmVoteByFilmId(filmId, friendUserId);
		if (wallEntry == null && friendUserId == UserSession.getCurrentUserId()) {
			wallEntry = new UserFriendFilmVote(filmId, UserSession.getCurrentUserId(), friendUserId);
			UserFilmVote v = getUserFilmVote(filmId, friendUserId);
			// getUserFilmVote returns a placeholder rather than null, so for a film the user never
			// rated this copies the placeholder's default values.
			if (v != null) {
				wallEntry.comment = v.comment;
				wallEntry.rate = v.rate;
				final Long timestamp = v.getSeen();
				// A null seen date is stored as timestamp -1.
				wallEntry.timestamp = (timestamp==null)?-1:timestamp;
			}
		}
		return wallEntry;
	}

	/**
	 * Returns the count from the first matching row for the current user and film. It returns 0
	 * when there is no row, the row is null, or the query throws SQLException.
	 */
	public static int getUserFilmConnectionsCount(FwOrmLiteHelper orm, long filmId) {
		final int defaultSize = 0;
		try {
			Dao<UserFilmConnectionsCount, ?> c = orm.getDao(UserFilmConnectionsCount.class);
			List<UserFilmConnectionsCount> query = c.queryBuilder().where()
					.eq("userId", UserSession.getCurrentUserId()).and().eq("filmId", filmId)
					.query();
			if (!query.isEmpty()){
				UserFilmConnectionsCount ufc = query.get(0);
				return ufc != null ? ufc.count : defaultSize;
			}
			
		} catch (SQLException e) {
			return defaultSize;
		}
		return defaultSize;
	}

	public static UserPersonVote getCurrentUserPersonVote(FwOrmLiteHelper orm, long personId) throws SQLException {
		return getUserPersonVote(orm, UserSession.getCurrentUserId(), personId);
	}

	/**
	 * A missing vote yields a new, unsaved UserPersonVote for the person and user, so callers
	 * never get null.
	 */
	public static UserPersonVote getUserPersonVote(FwOrmLiteHelper orm, long userId, long personId) throws SQLException {
		Dao<UserPersonVote, ?> uDao = orm.getDao(UserPersonVote.class);
		final UserPersonVote vote = uDao.queryForFirst(uDao.queryBuilder().limit(1l).where()
				.eq("personId", personId).and().eq("userId", userId).prepare());
		return (vote == null) ? new UserPersonVote(personId, userId) : vote;
	}

	/**
	 * Pages through a user's person votes, newest timestamp first; offset and limit apply after
	 * that sort.
	 */
	public static List<UserPersonVote> getUserPersonVotes(final long userId, final long offset, final long limit)
			throws SQLException {
		final Dao<UserPersonVote, ?> uDao = Sytanor.getOrmLiteHelper().getDao(UserPersonVote.class);
		QueryBuilder<UserPersonVote, ?> qb = uDao.queryBuilder();

		Where<UserPersonVote, ?> where = qb.where();
		where.eq("userId", userId);
		qb.offset(offset).limit(limit).orderBy("timestamp", false);
		return qb.query();
	}

	/**
	 * Stores the current user's person-vote count in the app's userPersonVotesCount before
	 * returning it.
	 */
	public static long getCurrentUserPersonVotesCount(final FwOrmLiteHelper orm)
			throws SQLException {
		long count = getUserPersonVotesCount(orm, UserSession.getCurrentUserId());
		Sytanor.getApp().userPersonVotesCount.set(count);
		return count;
	}

	public static long getUserPersonVotesCount(final FwOrmLiteHelper orm, final long userId)
			throws SQLException {
		final Dao<UserPersonVote, ?> uDao = orm.getDao(UserPersonVote.class);
		final QueryBuilder<UserPersonVote, ?> qb = uDao.queryBuilder();
		qb.setCountOf(true).where().eq("userId", ArgumentUtil.getArg(userId));
		return uDao.countOf(qb.prepare());
	}

	/**
	 * Batches like the other film-id lookups: above 100 ids, one query runs per sub-collection
	 * from ArgumentUtil.getSubCollections, with the results appended in piece order. Every query
	 * also requires both the owner userId and the friendUserId.
	 */
	public static List<UserFriendFilmVote> getUserFriendVotesForFilmIds(FwOrmLiteHelper orm, long userId,
			long friendUserId, Collection<Long> filmIds) throws SQLException {
		Dao<UserFriendFilmVote, ?> uDao = orm.getDao(UserFriendFilmVote.class);
		QueryBuilder<UserFriendFilmVote, ?> qb = uDao.queryBuilder();

		if (filmIds.size() > 100) {
			List<UserFriendFilmVote> result = new ArrayList<UserFriendFilmVote>(filmIds.size());
			ArgumentUtil.SubCollection[] scArr = ArgumentUtil.getSubCollections(filmIds, 100);
			for (final ArgumentUtil.SubCollection subFilmIds : scArr) {
				List<UserFriendFilmVote> subList = qb.where().eq("userId", ArgumentUtil.getArg(userId))
						.and().eq("friendUserId", ArgumentUtil.getArg(friendUserId)).and()
						.in("filmId", ArgumentUtil.getArgs(subFilmIds.list)).query();
				result.addAll(subList);
			}
			return result;
		} else {
			return qb.where().eq("userId", ArgumentUtil.getArg(userId)).and()
					.eq("friendUserId", ArgumentUtil.getArg(friendUserId)).and()
					.in("filmId", ArgumentUtil.getArgs(filmIds)).query();
		}
	}

	public static List<UserFriendFilmVote> getCurrentUserFriendVotesForFilmIds(FwOrmLiteHelper orm, long friendUserId,
			List<Long> filmIds) throws SQLException {
		return getUserFriendVotesForFilmIds(orm, UserSession.getCurrentUserId(), friendUserId, filmIds);
	}

	/**
	 * Private, so the class holds only static helpers and is never instantiated from outside.
	 */
	private UserDataUtil() {
	}
}
