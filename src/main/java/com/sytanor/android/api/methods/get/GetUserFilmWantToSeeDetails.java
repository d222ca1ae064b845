package com.sytanor.android.api.methods.get;

import android.content.Intent;

import com.sytanor.android.api.methods.CommonGetMethodCall;
import com.sytanor.android.data.SimpleDate;
import com.sytanor.android.data.SimpleTime;
import com.sytanor.android.data.db.UserFilmWantToSeeDetails;
import com.sytanor.android.data.flat.UserSession;
import com.sytanor.android.util.UserDataUtil;
import com.j256.ormlite.dao.Dao;

import org.json.JSONArray;

/**
 * Gets one page (at most 20 films) of the current user's want-to-see list of one detail type in
 * one city. The page is stored as one UserFilmWantToSeeDetails row.
 */
public class GetUserFilmWantToSeeDetails extends CommonGetMethodCall<UserFilmWantToSeeDetails> {

	public static final String METHOD_NAME = "getUserFilmWantToSeeDetails";

	final int detailsType;
	final long cityId;
	final int page;
	final long userId;

	/**
	 * The stored row of this page, or null.
	 */
	private UserFilmWantToSeeDetails cached;

	public GetUserFilmWantToSeeDetails(int detailsType, long cityId, int page) {
		super(METHOD_NAME);
		this.detailsType = detailsType;
		this.cityId = cityId;
		this.page = page;
		this.userId = UserSession.getCurrentUserId();
	}

	@Override
	protected void onInit() throws Exception {
		// The row has a generated id, so it is found by its user, city, type and page.
		cached = UserDataUtil.getUserFilmWantToSeeDetails(service.getOrmLiteHelper(), userId, cityId, detailsType, page);
	}

	@Override
	protected String createApiSignature() {
		// e.g. "getUserFilmWantToSeeDetails ["showtimes",1,0]"; the page is 0-based.
		return getMethodName() + " [\"" + UserFilmWantToSeeDetails.typeName(detailsType) + "\"," + cityId + "," + page
				+ "]";
	}

	@Override
	protected boolean isCachedResultValid() {
		return cached != null && !cached.needsUpdate();
	}

	@Override
	protected UserFilmWantToSeeDetails parseSuccessResponseData(String response) throws Exception {
		// Response: [[filmId,title,originalTitle|null,year|null,imagePath|null,wtsLevel,
		// recommendationPercent (-1 = none),inCinemas 0/1,worldReleaseDate|null,countryReleaseDate|null,
		// tvDate "yyyy-mm-dd"|null,tvTime "HH:mm"|null,tvChannelId|null,friendsCount]...]
		// Release dates are "yyyy[-mm[-dd]]". At most 20 entries; fewer means the last page.
		JSONArray responseJson = new JSONArray(response);
		int length = responseJson.length();
		UserFilmWantToSeeDetails.Entry[] entries = new UserFilmWantToSeeDetails.Entry[length];
		for (int i = 0; i < length; i++) {
			JSONArray json = responseJson.getJSONArray(i);
			UserFilmWantToSeeDetails.Entry entry = new UserFilmWantToSeeDetails.Entry();
			entry.filmId = json.getLong(0);
			entry.filmTitle = json.getString(1);
			entry.originalFilmTitle = json.isNull(2) ? null : json.getString(2);
			entry.filmYear = json.isNull(3) ? null : json.getInt(3);
			entry.filmImagePath = json.isNull(4) ? null : json.getString(4);
			entry.wtsLevel = json.getInt(5);
			entry.recommendationPercent = json.getInt(6);
			entry.inCinemas = json.getInt(7) == 1;
			entry.worldReleaseDate = json.isNull(8) ? null : SimpleDate.fromString(json.getString(8));
			entry.countryReleaseDate = json.isNull(9) ? null : SimpleDate.fromString(json.getString(9));
			entry.tvDate = json.isNull(10) ? null : SimpleDate.fromString(json.getString(10));
			entry.tvTime = json.isNull(11) ? null : SimpleTime.fromString(json.getString(11));
			entry.tvChannelId = json.isNull(12) ? null : json.getLong(12);
			entry.friendsCount = json.getInt(13);
			entries[i] = entry;
		}

		UserFilmWantToSeeDetails details = cached != null ? cached : new UserFilmWantToSeeDetails();
		details.userId = userId;
		details.cityId = cityId;
		details.type = detailsType;
		details.pageNo = page;
		details.entries = entries;
		return details;
	}

	@Override
	protected void saveSuccessResponseData(UserFilmWantToSeeDetails details, int cacheMaxAge, int cacheFlag)
			throws Exception {
		details.setFlags(cacheMaxAge, cacheFlag);
		Dao<UserFilmWantToSeeDetails, ?> dao = service.getOrmLiteHelper().getDao(UserFilmWantToSeeDetails.class);
		// A stored row keeps its id and is updated; a new one is created.
		dao.createOrUpdate(details);
	}

	@Override
	protected Intent getBroadcastIntent() {
		return prepareBroadcastIntent("com.sytanor.android.action.API_GET_USER_FILM_WANT_TO_SEE_DETAILS", detailsType,
				cityId, page);
	}

}
