/*
 * Loads game platform info for one film into a single-row cache entry keyed by film id. onInit
 * builds the helper, which answers the cache check, is filled during parsing and is committed on
 * save. The parse result tells whether the server had data for the film.
 */
package com.sytanor.android.api.methods.get;

import android.content.Intent;

import com.sytanor.android.api.ApiMethodCallback;
import com.sytanor.android.api.cache.CacheHelperOneTable;
import com.sytanor.android.api.methods.CommonGetMethodCall;
import com.sytanor.android.data.db.GameInfo;

import java.sql.SQLException;

import org.json.JSONArray;
import org.json.JSONException;

public class GetGameInfo  extends CommonGetMethodCall<Boolean> {
	public final static String METHOD_NAME = "getGameInfo";
	private GameInfoCacheHelper gameInfoHelper;
	final long filmId;

	public GetGameInfo(long filmId, ApiMethodCallback... callback) {
		super(METHOD_NAME, callback);
		this.filmId = filmId;
		this.setArguments(filmId);
	}
	
	@Override
	protected void onInit() throws Exception {
		this.gameInfoHelper = new GameInfoCacheHelper(filmId);
	}	

	@Override
	protected boolean isCachedResultValid() {
        return gameInfoHelper.isAllreadyReady();
	}
		
	@Override
	protected Boolean parseSuccessResponseData(String response) throws JSONException, InstantiationException, IllegalAccessException {
        // A "null" response marks the cached entry for removal and returns false; the commit still
        // runs afterwards.
        if ("null".equalsIgnoreCase(response)) {
            gameInfoHelper.markToRemove();
            return false;
        } else {
            JSONArray entry = new JSONArray(response);
            GameInfo gameInfo = this.gameInfoHelper.getOrCreateCacheEntity();
            gameInfo.filmId = filmId;
            // Platforms arrive as one comma-separated string, so "a,b" becomes two entries and "a,
            // b" keeps the leading space in " b"; JSON null stays null.
            gameInfo.platforms = entry.isNull(0) ? null : entry.optString(0, "").split(",");
            return true;
        }
	}
	
	@Override
	protected void saveSuccessResponseData(Boolean filmExists, int cacheMaxAge, int cacheFlag) throws SQLException, InstantiationException, IllegalAccessException {
		// Commits whether or not the film exists, so a removal mark set during parsing is
		// committed too.
		gameInfoHelper.commit(cacheMaxAge, cacheFlag);
	}

	@Override
	protected Intent getBroadcastIntent() {
		return prepareBroadcastIntent("com.sytanor.android.action.ACTION_API_GET_GAME_INFO", filmId);		
	}

	static class GameInfoCacheHelper extends CacheHelperOneTable<Long, GameInfo> {
		
		GameInfoCacheHelper(long filmId) {
			super(filmId, GameInfo.class);
		}
		
		public long getFilmId() {
			return cacheEntityId;
		}
	}
}
