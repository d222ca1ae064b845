/*
 * Fetches the TV schedule of one channel for one day, turns each JSON row into a TvSeance, and
 * stores the rows in a two-table cache keyed by channel and day. onInit builds the cache helper,
 * and the validity check, save and load steps all use it, so onInit must run before any of them.
 * Expired cached schedules may be served. Seances loaded from the cache get the channel object of
 * this call attached again.
 */
package com.sytanor.android.api.methods.get;

import android.content.Intent;

import com.sytanor.android.api.ApiMethodCallback;
import com.sytanor.android.api.cache.CacheHelperTwoTables;
import com.sytanor.android.api.methods.CommonGetMethodCall;
import com.sytanor.android.data.SimpleDate;
import com.sytanor.android.data.SimpleTime;
import com.sytanor.android.data.db.TvChannel;
import com.sytanor.android.data.db.TvSeance;
import com.sytanor.android.data.db.TvSeanceInfo;
import com.sytanor.android.data.db.cache.CacheHintTvSeance;

import java.util.List;

import org.json.JSONArray;

public class GetTvSchedule extends CommonGetMethodCall<TvSeance[]> {

	public static final String METHOD_NAME = "getTvSchedule";
	public final TvChannel channel;
	public final long channelId;
	public final SimpleDate day;
	/**
	 * Null until onInit runs.
	 */
	private CacheHelperTwoTables<String, CacheHintTvSeance, TvSeance> helper;

	/**
	 * Set only when parsing gets a non-empty array.
	 */
	protected TvSeance[] cachedValues = null;

	public GetTvSchedule(TvChannel channel, SimpleDate day,
			ApiMethodCallback... callbacks) {
		super(METHOD_NAME, callbacks);
		this.channel = channel;
		// The channel must be non-null, because its id is read here.
		this.channelId = channel.getId();
		this.day = day;
		setExpiredCachedResultAllowed(true);
	}

	@Override
	protected void onInit() throws Exception {
		// The cache key joins the channel id and the day's string form with an underscore.
		helper = new CacheHelperTwoTables<String, CacheHintTvSeance, TvSeance>(
				channelId + "_" + day, CacheHintTvSeance.class, TvSeance.class);
	}

	@Override
	protected String createApiSignature() {
		// Builds the method name followed by the channel id and the quoted day string inside
		// brackets.
		return new StringBuffer(getMethodName()).append(" [").append(channelId)
				.append(",\"").append(day.toString()).append("\"]").toString();
	}

	@Override
	protected boolean isCachedResultValid() {
		return helper.isAllreadyReady();
	}

	@Override
	protected TvSeance[] parseSuccessResponseData(String response)
			throws Exception {
		TvSeance[] values = null;

		// A "null" body or an empty array leaves the result null, not an empty array.
		if (!"null".equalsIgnoreCase(response)) {
			JSONArray jsonResponse = new JSONArray(response);
			int length = jsonResponse.length();
			if (length > 0) {
				values = new TvSeance[length];
				if (values.length > 0) {
					for (int i = 0; i < values.length; i++) {
						JSONArray jsonEntry = jsonResponse.getJSONArray(i);
						TvSeance entry = new TvSeance();
						entry.setId(jsonEntry.getLong(0));
						// The channel id and the day come from this call, not from the JSON row.
						entry.tvChannelId = channelId;
						entry.day = day.asInteger();
						entry.title = jsonEntry.getString(1);
						entry.description = jsonEntry.isNull(2) ? null
								: jsonEntry.getString(2);
						// Index 3 holds a time string, which is stored in SimpleTime's integer
						// form.
						entry.hour = SimpleTime.fromString(
								jsonEntry.getString(3)).asInteger();
						// A missing or non-integer type at index 4 becomes 0.
						entry.seanceType = jsonEntry.optInt(4, 0);
						entry.filmId = jsonEntry.isNull(5) ? null : jsonEntry
								.getLong(5);
						entry.filmYear = jsonEntry.isNull(6) ? null
								: jsonEntry.getInt(6);
						entry.duration = jsonEntry.isNull(7) ? null
								: jsonEntry.getInt(7);
						entry.filmImagePath = jsonEntry.isNull(8) ? null
								: jsonEntry.getString(8);
						entry.channel = channel;
						values[i] = entry;
					}
				}
				cachedValues = values;
			}
		}

		return values;
	}

	@Override
	protected void saveSuccessResponseData(TvSeance[] values, int cacheMaxAge,
			int cacheFlag) throws Exception {
		// Timestamps are worked out before the commit, so the cached rows hold them.
		TvSeanceInfo.calculateTimestamps(values);
		helper.commit(values, cacheMaxAge, cacheFlag);
	}

	@Override
	public TvSeance[] loadCachedResult() throws Exception {
		TvSeance[] values = null;
		List<TvSeance> list = helper.getCachedValues();
		if (list != null) {
			for (TvSeance tvSeance : list) {
				// The channel object is set here because it is not read back from the cache rows.
				tvSeance.channel = channel;
			}
			values = list.toArray(new TvSeance[list.size()]);
		}
		return values;
	}

	@Override
	protected Intent getBroadcastIntent() {
		// The broadcast carries the channel id and the day.
		return prepareBroadcastIntent("com.sytanor.android.action.API_GET_TV_SCHEDULE",
				channelId, day);
	}
}
