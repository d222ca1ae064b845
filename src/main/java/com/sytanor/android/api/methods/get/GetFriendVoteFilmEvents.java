/*
 * Each row is parsed into two cache entities keyed by the current user, film and friend. Their
 * helpers are collected in lists that saveSuccessResponseData commits later, votes first and
 * events second. Parsing page 1 clears the whole FriendVoteFilmEvent table before refilling it.
 * Cached results are never valid, so every call goes to the server.
 */
package com.sytanor.android.api.methods.get;

import android.text.Html;

import com.sytanor.android.Sytanor;
import com.sytanor.android.api.ApiMethodCallback;
import com.sytanor.android.api.cache.CacheHelperOneTable;
import com.sytanor.android.api.methods.CommonGetMethodCall;
import com.sytanor.android.data.db.FriendVoteFilmEvent;
import com.sytanor.android.data.db.UserFriendFilmVote;
import com.sytanor.android.data.flat.UserSession;
import com.j256.ormlite.dao.Dao;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;

/**
 * Loads one page of friends' film votes. Each row fills both a FriendVoteFilmEvent entry and a
 * UserFriendFilmVote entry, written to the cache with the response's cache hint.
 */
public class GetFriendVoteFilmEvents extends CommonGetMethodCall<Void> {
	public static final String METHOD_NAME = "getFriendVoteFilmEvents";
	
	/**
	 * Both lists are filled by parseSuccessResponseData and read by saveSuccessResponseData;
	 * nothing clears them.
	 */
	private List<FriendVoteFilmEventCacheHelper> eventHelpers = new ArrayList<FriendVoteFilmEventCacheHelper>();
	private List<GetUserFriendFilmVote.UserFriendFilmVoteCacheHelper> voteHelpers = new ArrayList<GetUserFriendFilmVote.UserFriendFilmVoteCacheHelper>();
	/**
	 * Page 1 is special: parsing it wipes the event table first.
	 */
	private int page=1;
	
	public GetFriendVoteFilmEvents(int page, ApiMethodCallback ... callback) {
		super(METHOD_NAME, callback);
		this.page = page;
	}

	@Override
	protected String createApiSignature() {
		return getMethodName() + " [" + this.page + "]";
	}

	@Override
	protected boolean isCachedResultValid() {
		return false;
	}

	@Override
	protected Void parseSuccessResponseData(String response) throws Exception {
		// A literal "null" response or an empty array leaves the table untouched and collects no
		// helpers.
		if (!"null".equalsIgnoreCase(response)) {
			JSONArray responseJson = new JSONArray(response);
			
			int length = responseJson.length();
			if(length > 0){
				// The delete runs at once through the DAO, before the new rows are committed, and
				// only when page 1 returned at least one row.
				if(this.page == 1){
					Dao<FriendVoteFilmEvent, String> dao = Sytanor.getOrmLiteHelper().getDao(FriendVoteFilmEvent.class) ; 
					dao.executeRaw("DELETE FROM FriendVoteFilmEvent;");
				}
				for (int i = 0; i < length; i++) {
					JSONArray jsonEntry = responseJson.getJSONArray(i);
							
					long filmId = jsonEntry.getLong(0);
					long friendUserId = jsonEntry.getLong(1);
					
					// Row layout: 0 film id, 1 friend id, 2 film type, 3 title, 4 rate, 6 comment,
					// 7 comment count, 8 likes, 9 liked flag, 10 new flag, 11 other films count,
					// 13 time in seconds; indexes 5 and 12 are not read.
					FriendVoteFilmEventCacheHelper eventHelper = new FriendVoteFilmEventCacheHelper(filmId, friendUserId);
					FriendVoteFilmEvent entity = eventHelper.getOrCreateCacheEntity();
					
					// FriendVoteFilmEvent parse
					entity.filmId = filmId;
					entity.friendUserId = friendUserId;
					entity.userId = UserSession.getCurrentUserId();
					
					entity.filmType = jsonEntry.getString(2);
					entity.filmTitle = jsonEntry.getString(3);
					entity.isNew =  ( jsonEntry.getInt(10) != 0); 
					entity.otherFilmsCount = jsonEntry.getInt(11);
					// getLong returns a long, so the multiply does not overflow int; 90 seconds
					// becomes 90000 ms.
					entity.timestamp = jsonEntry.getLong(13) * 1000; // convert seconds to millis
										
					entity.updateId();
					eventHelpers.add(eventHelper);
					
					// UserFriendFilmVote parse
					GetUserFriendFilmVote.UserFriendFilmVoteCacheHelper userFriendHelper = new GetUserFriendFilmVote.UserFriendFilmVoteCacheHelper(UserSession.getCurrentUserId(), filmId, friendUserId);
					
					UserFriendFilmVote entity2 = userFriendHelper.getOrCreateCacheEntity();

					entity2.filmId = filmId;
					entity2.friendUserId = friendUserId;
					entity2.userId = UserSession.getCurrentUserId();
					entity2.rate = jsonEntry.getInt(4);
					// Comment text arrives as HTML and is reduced to plain text through
					// Html.fromHtml; JSON null stays null.
					entity2.comment = jsonEntry.isNull(6) ? null : Html.fromHtml(jsonEntry.getString(6)).toString();
					entity2.commentsCount =   jsonEntry.getInt(7);
					
					entity2.likesCount = jsonEntry.getInt(8);
					entity2.iLike =  ( jsonEntry.getInt(9) != 0);
					
					// The vote reuses the event's timestamp, already converted to milliseconds.
					entity2.timestamp = entity.timestamp;
					entity2.updateId();
					voteHelpers.add(userFriendHelper);
				}
			}
		}
		
		return null;
	}

	@Override
	protected void saveSuccessResponseData(Void values, int cacheMaxAge, int cacheFlag) throws Exception {
		// Votes are committed before events, and each helper writes its own entity with the
		// response's cache age and flag.
		for (GetUserFriendFilmVote.UserFriendFilmVoteCacheHelper userFriendHelper : voteHelpers)
		userFriendHelper.commit(cacheMaxAge, cacheFlag);
	
		for (FriendVoteFilmEventCacheHelper eventHelper : eventHelpers)
			eventHelper.commit(cacheMaxAge, cacheFlag);

		
	}
	
	public static class FriendVoteFilmEventCacheHelper extends CacheHelperOneTable<String, FriendVoteFilmEvent> {
		public FriendVoteFilmEventCacheHelper(long filmId, long userFriendId) {
			// The key joins the session user, film and friend with commas, so user 3, film 42 and
			// friend 7 give "3,42,7"; the user is read when the helper is constructed.
			super( UserSession.getCurrentUserId() + "," +  filmId + "," + userFriendId, FriendVoteFilmEvent.class);
		}
	}

}
