package com.sytanor.android.api.methods.get;

import com.sytanor.android.api.ApiMethodCallback;
import com.sytanor.android.api.cache.CacheHelperOneTable;
import com.sytanor.android.api.methods.CommonGetMethodCall;
import com.sytanor.android.data.db.UserFilmConnectionsCount;
import com.sytanor.android.data.flat.UserSession;

import java.sql.SQLException;

import org.json.JSONArray;

/**
 * Gets the count of the currently logged in user's connections for the given film.
 * If no user is logged in, the cached result is always treated as valid.
 */
public class GetFilmUserConnectionsCount extends CommonGetMethodCall<UserFilmConnectionsCount> {

	public static final String METHOD_NAME = "getFilmUserConnectionsCount";
	
	final long filmId;

	/**
	 * Creates instance of this method call.
	 * @param filmId Film ID.
	 * @param callback Callback object which will be triggered after method execution finished
	 */
	public GetFilmUserConnectionsCount(long filmId, ApiMethodCallback ...callback) {
		super(METHOD_NAME, callback);
		this.filmId = filmId;
	}
	
	@Override protected String createApiSignature() {
		return getMethodName()+" ["+filmId+"]";
	}

	private CacheHelperOneTable<String, UserFilmConnectionsCount> helper;

	@Override protected void onInit() throws Exception {
		super.onInit();
		// The helper exists only for a logged-in user, keyed "userId,filmId", e.g. "12,34".
		if (UserSession.isLoggedIn())
			helper = new CacheHelperOneTable<String, UserFilmConnectionsCount>(UserSession.getCurrentUserId()+","+filmId, UserFilmConnectionsCount.class);
	}
	
	@Override protected boolean isCachedResultValid() {
		// With no user logged in there is no helper, so the cache always counts as valid.
		return helper==null || helper.isAllreadyReady();
	}

	@Override protected int parseSuccessResponse(String response, int cacheMaxAge, int cacheFlag) {
		// A "null" response returns 102 without delegating to the base parse.
		if ("null".equalsIgnoreCase(response))
			return STATUS_SUCCESS_NO_UPDATE_NEEDED;
		
		return super.parseSuccessResponse(response, cacheMaxAge, cacheFlag);
	}
	
	@Override protected UserFilmConnectionsCount parseSuccessResponseData(String responseData) throws Exception {
		if ("null".equalsIgnoreCase(responseData))
			return null;
		
	    JSONArray json = new JSONArray(responseData);
	    // An empty array or a null first element gives null.
	    if (json.length() <= 0 || json.isNull(0))
	    	return null;
	    
	    // Relies on the helper being set, which only happens for a logged-in user.
	    UserFilmConnectionsCount result = helper.getOrCreateCacheEntity();
    	result.count = json.getInt(0);
    	result.userId = UserSession.getCurrentUserId();
    	result.filmId = filmId;
	    return result;
	}

	@Override protected void saveSuccessResponseData(UserFilmConnectionsCount result, int cacheMaxAge, int cacheFlag) throws SQLException, InstantiationException, IllegalAccessException {
		// Also relies on the helper being set for a logged-in user.
		helper.commit(cacheMaxAge, cacheFlag);
	}
}
