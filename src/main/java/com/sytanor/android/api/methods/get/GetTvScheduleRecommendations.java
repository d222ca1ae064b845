/*
 * Fetches ranked TV recommendations for one day and the user who is current when the call is
 * built. Each JSON row becomes a TvSeanceRecommendation, and the results are cached per user and
 * day by the nested helper. For an anonymous user, the favourite channel ids are read in onInit
 * and written into the API signature. onInit must run before the cache methods, because it creates
 * the helper. The static clearCacheByUserId removes one user's cached hints and entries in a
 * single transaction.
 */
package com.sytanor.android.api.methods.get;

import android.content.Intent;

import com.sytanor.android.api.ApiMethodCallback;
import com.sytanor.android.api.cache.CacheHelperTwoTables;
import com.sytanor.android.api.methods.CommonGetMethodCall;
import com.sytanor.android.data.FwOrmLiteHelper;
import com.sytanor.android.data.OrmLiteTemplate;
import com.sytanor.android.data.SimpleDate;
import com.sytanor.android.data.SimpleTime;
import com.sytanor.android.data.VoidOrmLiteHelperAction;
import com.sytanor.android.data.db.TvSeanceInfo;
import com.sytanor.android.data.db.TvSeanceRecommendation;
import com.sytanor.android.data.db.cache.CacheHintTvSeanceRecommendation;
import com.sytanor.android.data.flat.UserSession;
import com.sytanor.android.util.UserDataUtil;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.DeleteBuilder;
import com.j256.ormlite.stmt.QueryBuilder;

import java.sql.SQLException;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;

public class GetTvScheduleRecommendations extends
		CommonGetMethodCall<TvSeanceRecommendation[]> {
	
	public static final String METHOD_NAME = "getTvScheduleRecommendations";
	public final SimpleDate day;
	/**
	 * Set only for anonymous users; it stays null otherwise.
	 */
	public List<Long> channelIds;
	public final long userId;
	public TvScheduleRecommendationsCacheHelper helper;
	
	
	public static void clearCacheByUserId(final long userId) throws SQLException {
		OrmLiteTemplate.doTransactionalHelperAction(new VoidOrmLiteHelperAction() {
			
			@Override
			protected void doWithHelperInternal(FwOrmLiteHelper helper) throws SQLException {
				//first delete the user's cache hints, then the entries
				Dao<TvSeanceRecommendation, ?> entityDao = helper.getDao(TvSeanceRecommendation.class);
				// The cache ids are found through the user's entries, so the hints have to go
				// while those entries still exist; once the entries are deleted, the subquery
				// matches nothing.
				QueryBuilder<TvSeanceRecommendation, ?> subQuery = entityDao.queryBuilder().distinct().selectColumns("cacheId");
				subQuery.where().eq("userId", userId);
				DeleteBuilder<CacheHintTvSeanceRecommendation, ?> deleteBuilder = helper.getDao(CacheHintTvSeanceRecommendation.class).deleteBuilder();
				deleteBuilder.where().in("cacheId", subQuery);
				deleteBuilder.delete();
				DeleteBuilder<TvSeanceRecommendation, ?> entityDeleteBuilder = entityDao.deleteBuilder();
				entityDeleteBuilder.where().eq("userId", userId);
				entityDeleteBuilder.delete();
			}
			
		});
	}

	public GetTvScheduleRecommendations(SimpleDate day,
			ApiMethodCallback... callbacks) {
		super(METHOD_NAME, callbacks);
		this.day = day;
		// The user id is fixed when the call is built, so later session changes do not affect it.
		userId = UserSession.getCurrentUserId();
	}

	@Override
	protected void onInit() throws Exception {
		if (UserSession.isAnonymousUser(userId)) {
			channelIds = UserDataUtil.getCurrentUserFavoriteTvChannelIds();
			// An empty favourites list and no list at all both give ",[]" in the signature.
			if (channelIds.size() == 0) {
				channelIds = Collections.emptyList();
			}
		}

		// Cache helper keyed by this user and day.
		helper = new TvScheduleRecommendationsCacheHelper(userId, day);
	}

	@Override
	protected String createApiSignature() {
		StringBuffer b = new StringBuffer(getMethodName());
		b.append(" [\"").append(day.toString()).append("\"");
		// Example: a day string D with channels 3 and 7 gives getTvScheduleRecommendations
		// ["D",[3,7]], and with no channels it gives ["D",[]].
		if (channelIds != null && channelIds.size() > 0) {
			b.append(",[").append(channelIds.get(0));
			for (int i = 1; i < channelIds.size(); i++) {
				b.append(",").append(channelIds.get(i));
			}
			b.append("]");
		} else {
			b.append(",[]");
		}
		b.append("]");
		return b.toString();
	}

	@Override
	protected boolean isCachedResultValid() {
		return helper.isAllreadyReady();
	}

	@Override
	protected TvSeanceRecommendation[] parseSuccessResponseData(String response)
			throws Exception {
		TvSeanceRecommendation[] values = null;

		if (!"null".equalsIgnoreCase(response)) {
			JSONArray jsonResponse = new JSONArray(response);
			int length = jsonResponse.length();
			// A "null" body gives null, but an empty array gives an empty array here.
			values = new TvSeanceRecommendation[length];
			if (values.length > 0) {
				for (int i = 0; i < values.length; i++) {
					JSONArray jsonEntry = jsonResponse.getJSONArray(i);
					TvSeanceRecommendation entry = new TvSeanceRecommendation();
					entry.day = day.asInteger();
					entry.userId = userId;
					// Priority is the row's index in the response, so the server's ranking order
					// is kept, with 0 first.
					entry.priority = i;
					entry.tvSeanceId = jsonEntry.getLong(0);
					entry.title = jsonEntry.isNull(1) ? null : jsonEntry.getString(1);
					entry.description = jsonEntry.isNull(2) ? null
							: jsonEntry.getString(2);
					// Each row names its own channel, unlike the single-channel schedule.
					entry.tvChannelId = jsonEntry.getLong(3);
					entry.hour = SimpleTime.fromString(jsonEntry.getString(4))
							.asInteger();
					// A missing or non-integer type becomes 0.
					entry.seanceType = jsonEntry.optInt(5, 0);
					entry.filmId = jsonEntry.isNull(6) ? null : jsonEntry
							.getLong(6);
					entry.filmImagePath = jsonEntry.isNull(7) ? null
							: jsonEntry.getString(7);
					entry.filmYear = jsonEntry.isNull(8) ? null : jsonEntry
							.getInt(8);
					entry.duration = jsonEntry.isNull(9) ? null : jsonEntry
							.getInt(9);
					values[i] = entry;
				}
			}

		}
		return values;
	}

	@Override
	protected void saveSuccessResponseData(TvSeanceRecommendation[] values,
			int cacheMaxAge, int cacheFlag) throws Exception {
		// Timestamps are worked out before the rows are committed to the cache.
		TvSeanceInfo.calculateTimestamps(values);
		helper.commit(values, cacheMaxAge, cacheFlag);
	}

	@Override
	public TvSeanceRecommendation[] loadCachedResult() throws Exception {
		TvSeanceRecommendation[] values = null;
		List<TvSeanceRecommendation> list = helper.getCachedValues();
		if (list != null) {
			values = list.toArray(new TvSeanceRecommendation[list.size()]);
		}
		return values;
	}

	@Override
	protected Intent getBroadcastIntent() {
		// The broadcast carries the day and the user id.
		return prepareBroadcastIntent(
				"com.sytanor.android.action.API_GET_TV_SCHEDULE_RECOMMENDATIONS", day,
				userId);
	}

	/**
	 * The cache key is the user id and the day's integer form joined by an underscore, which also
	 * separates cache entries of different users.
	 */
	public static class TvScheduleRecommendationsCacheHelper extends
			CacheHelperTwoTables<String, CacheHintTvSeanceRecommendation, TvSeanceRecommendation> {

		public TvScheduleRecommendationsCacheHelper(long userId, SimpleDate day) {
			super(userId + "_" + day.asInteger(),
					CacheHintTvSeanceRecommendation.class, TvSeanceRecommendation.class);
		}

	}
}
