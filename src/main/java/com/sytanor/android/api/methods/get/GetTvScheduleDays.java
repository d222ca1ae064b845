/*
 * Fetches the list of days that have a TV schedule and keeps only the days on or after a
 * threshold. The threshold is today's integer form plus an offset, which defaults to -1. The raw
 * response caching is left to the base class.
 */
package com.sytanor.android.api.methods.get;

import com.sytanor.android.api.cache.CachedRawResponseMethodCall;
import com.sytanor.android.data.SimpleDate;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;

public class GetTvScheduleDays extends CachedRawResponseMethodCall<SimpleDate[]> {

	/**
	 * With the default of -1, the day just before today is still kept.
	 */
	private static final int DEFAULT_DAYS_CORRECTION = -1;
	public static final String METHOD_NAME = "getTvScheduleDays";

	private Integer daysScheduleOffset;

	/**
	 * This constructor does not allow expired cached results. The no-argument one does allow them
	 * and leaves the offset null, so the default applies.
	 */
	public GetTvScheduleDays(Integer daysScheduleOffset) {
		super(METHOD_NAME);
		this.daysScheduleOffset = daysScheduleOffset;
	}

	public GetTvScheduleDays() {
		super(METHOD_NAME);
		setExpiredCachedResultAllowed(true);
	}

	@Override
	public String getMethodName() {
		return METHOD_NAME;
	}

	@Override
	protected String createApiSignature() {
		return getMethodName();
	}

	@Override
	protected SimpleDate[] parseSuccessResponseData(String response) {
		SimpleDate[] returnValue;
		try {
			List<SimpleDate> values = new ArrayList<SimpleDate>();
			JSONArray responseJson = new JSONArray(response);
			int length = responseJson.length();
			
			if (length > 0) {
				SimpleDate today = SimpleDate.now();
				// Example: if today's integer is N and no offset is given, the threshold is N - 1.
				// A day equal to N - 1 is kept and N - 2 is dropped.
				int fromDateOffset = (daysScheduleOffset == null) ? DEFAULT_DAYS_CORRECTION : daysScheduleOffset;
				SimpleDate lastScheduleDate = new SimpleDate(today.asInteger() + fromDateOffset);
				
				for (int i = 0; i < length; i++) {
					SimpleDate scheduleDayDate = SimpleDate.fromString(responseJson.getString(i));
					
					// Dates are compared by their integer forms, and the server's order is kept.
					if(scheduleDayDate.asInteger() >= lastScheduleDate.asInteger()) {
						values.add(scheduleDayDate);
					}
				}
			}

			returnValue = values.toArray(new SimpleDate[values.size()]);
			
		} catch (JSONException e) {
			// JSON errors are rethrown unchecked, because this override declares no checked
			// exceptions.
			throw new RuntimeException(e);
		}
		return returnValue;
	}

}
