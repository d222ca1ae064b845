/*
 * Loads short user records (nick, image URL, id) for a batch of user ids and keeps them in
 * per-user one-table cache helpers. onInit builds a helper for each id and keeps only those whose
 * cache is not already ready. That filtered list sets the ids in the signature, the validity check
 * and the order the response must follow. Parsing fills or marks each helper in place, and saving
 * commits them all.
 */
package com.sytanor.android.api.methods.get;

import com.sytanor.android.api.ApiMethodCallback;
import com.sytanor.android.api.cache.CacheHelperOneTable;
import com.sytanor.android.api.methods.CommonGetMethodCall;
import com.sytanor.android.data.db.UserInfoShort;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;

/**
 * Fetches user info in form of "short" object.
 */
public class GetUsersInfoShort extends CommonGetMethodCall<Void> {

	public static final String METHOD_NAME = "getUsersInfoShort";

	private Long[] userIds;

	private List<CacheHelperOneTable<Long, UserInfoShort>> helpers;

	public GetUsersInfoShort(long userId, ApiMethodCallback... callback) {
		this(new Long[] { userId }, callback);
	}

	public GetUsersInfoShort(Long[] userIds, ApiMethodCallback... callback) {
		super(METHOD_NAME, callback);
		this.userIds = userIds;
	}

	@Override
	protected void onInit() throws Exception {
		helpers = new ArrayList<CacheHelperOneTable<Long, UserInfoShort>>(userIds.length);
		for (int i = 0; i < userIds.length; i++) {
			CacheHelperOneTable<Long, UserInfoShort> helper = new CacheHelperOneTable<Long, UserInfoShort>(userIds[i],
					UserInfoShort.class);
			// Ready ids are left out, so for ids [5, 7] with 5 cached only 7 is requested and the
			// list holds one helper.
			if (!helper.isAllreadyReady()) {
				helpers.add(helper);
			}
		}
	}

	@Override
	protected String createApiSignature() {
		StringBuffer buffer = new StringBuffer();
		if (helpers.size() > 0) {
			for (int i = 0; i < helpers.size(); i++) {
				buffer.append(helpers.get(i).getCacheEntityId());
				if (i < helpers.size() - 1) {
					buffer.append(", ");
				}
			}
		}
		// Yields for example "getUsersInfoShort [[7, 9]]", or "getUsersInfoShort [[]]" when no
		// helper is pending.
		return getMethodName() + " [[" + buffer.toString() + "]]";
	}

	@Override
	protected boolean isCachedResultValid() {
		// True only when every requested id was already cached, so no request is needed.
		return helpers.size() == 0;
	}

	@Override
	protected Void parseSuccessResponseData(String response) throws Exception {
		if (!"null".equalsIgnoreCase(response)) {
			JSONArray responseJson = new JSONArray(response);
			int size = responseJson.length();
			// Rows are matched to helpers purely by position, so any count mismatch aborts the
			// parse.
			if (size != helpers.size()) {
				throw new IllegalStateException("Response lines count does not match count of sent userIds!");
			}
			for (int i = 0; i < size; i++) {
				CacheHelperOneTable<Long, UserInfoShort> helper = helpers.get(i);
				JSONArray user = responseJson.optJSONArray(i);
				if (user == null) {
					// A null row means the server returned no user, so that cached entry is
					// flagged for removal on commit.
					helper.markToRemove();
				} else {
					UserInfoShort userInfo = helper.getOrCreateCacheEntity();
					userInfo.nick = user.getString(0);
					userInfo.userImageUrl = user.isNull(1)? null:user.optString(1, null);
					userInfo.id = user.getLong(2);
				}
			}
		}
		// Results live in the helpers, not in a returned value, so nothing is passed on to saving.
		return null;
	}

	@Override
	protected void saveSuccessResponseData(Void value, int cacheMaxAge, int cacheFlag) throws Exception {
		for (CacheHelperOneTable<Long, UserInfoShort> helper : helpers) {
			helper.commit(cacheMaxAge, cacheFlag);
		}
	}

}
