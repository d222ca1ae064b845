/*
 * Fetches short profile data (nick, image path, id) for a set of friend ids. The data is cached
 * per logged-in user in a two-table cache. onInit creates the helper only when someone is logged
 * in. The helper then drives validity and saving, and without it nothing is stored. A forced
 * refresh makes the cached result count as invalid, and the signature lists the requested ids.
 */
package com.sytanor.android.api.methods.get;

import com.sytanor.android.api.ApiMethodCallback;
import com.sytanor.android.api.cache.CacheHelperTwoTables;
import com.sytanor.android.api.methods.CommonGetMethodCall;
import com.sytanor.android.data.db.UserFriendInfo;
import com.sytanor.android.data.db.cache.CacheHintUserFriendsInfo;
import com.sytanor.android.data.flat.UserSession;

import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;

import org.json.JSONArray;

/**
 * <p>
 * Method call metadata for <b>getUsersInfoShort</b> operation.
 *
 */
public class GetCurrentUserFriendsInfo extends CommonGetMethodCall<UserFriendInfo[]> {

	/** The Constant METHOD_NAME. */
    public static final String METHOD_NAME="getUsersInfoShort";

    
    UserFriendsInfoCacheHelper helper;

    /**
     * When true, isCachedResultValid always returns false, so a fetch is made.
     */
    boolean force = false;

    /** The users ids to collect data */
    Collection<Long> friendIds;

    /**
     * Stays 0 if no user was logged in at init and is copied into every parsed entry.
     */
    long loggedUserId;

    public GetCurrentUserFriendsInfo(Long friendId, boolean forceRefresh, ApiMethodCallback... callbacks) {
        super(METHOD_NAME, callbacks);
        // The single-id form wraps the id in a one-element set.
        friendIds = new HashSet<Long>(1);
        friendIds.add(friendId);
        force = forceRefresh;
    }

    public GetCurrentUserFriendsInfo(Collection<Long> friendsIds, ApiMethodCallback... callbacks) {
        super(METHOD_NAME, callbacks);
        // The given collection is kept by reference, so later changes to it are seen when the
        // signature is built.
        friendIds = friendsIds;
    }


    @Override
    protected void onInit() throws Exception {
        // Without a logged-in user the helper stays null, validity then depends only on force, and
        // saveSuccessResponseData skips the commit.
        if(UserSession.isLoggedIn()) {
            loggedUserId = UserSession.getCurrentUserId();
            helper = new UserFriendsInfoCacheHelper(loggedUserId);
        }
    }

    @Override
    protected String createApiSignature() {
        StringBuilder ids = null;
        // Ids 3 and 5 give getUsersInfoShort [[3,5]], while a null or empty collection gives
        // getUsersInfoShort [null]. Id order follows the collection's iterator, which a HashSet
        // does not fix.
        if(friendIds != null && friendIds.size() > 0) {
            Iterator<Long> itr = friendIds.iterator();
            if(itr.hasNext()) {
                ids = new StringBuilder("[");
                ids.append(itr.next());
                while(itr.hasNext()) {
                    ids.append(",").append(itr.next());
                }
                ids.append("]");
            }
        }
        return new StringBuilder(getMethodName())
        .append(" [").append(ids == null ? "null" : ids.toString()).append("]").toString();
    }

	/**
	 * Cached result is valid if there is no cache helper or it is already ready,
	 * and <i>forceRefresh</i> was not specified.<br/>
	 */
	@Override
	protected boolean isCachedResultValid() {

		return ( helper == null || helper.isAllreadyReady() ) && ! force;
	}

    @Override
    protected UserFriendInfo[] parseSuccessResponseData(String responseContent) throws Exception {
        JSONArray json = new JSONArray(responseContent);
        final int size = json.length();
        UserFriendInfo[] res = new UserFriendInfo[size]; 

        for(int i=0; i< size; i++) {
            // An element that is not an array leaves its slot null in the result.
            JSONArray jsonEntry = json.optJSONArray(i);
            if(jsonEntry != null) {
                UserFriendInfo info = new UserFriendInfo();
                info.friendNick = jsonEntry.isNull(0) ? null : jsonEntry.getString(0);
                info.imagePath = jsonEntry.isNull(1) ? null : jsonEntry.getString(1);
                // Index 2 is required and getLong throws if it is missing or non-numeric. Nick and
                // image path may be JSON null.
                info.friendUserId = jsonEntry.getLong(2);
                info.userId = loggedUserId;
                res[i] = info;
            }
        }
        return res;
    }

    @Override
    protected void saveSuccessResponseData(UserFriendInfo[] infos, int contentResultFlag, int cacheStatus) 
    throws Exception {
        if(helper != null) {
            helper.commit(infos, contentResultFlag, cacheStatus);
        }
    }


    /**
     * Keys the two-table cache by the logged-in user's id.
     */
    static class UserFriendsInfoCacheHelper extends CacheHelperTwoTables<Long, CacheHintUserFriendsInfo, UserFriendInfo> {
        UserFriendsInfoCacheHelper(long userId) {
            super(userId, CacheHintUserFriendsInfo.class, UserFriendInfo.class);
        }
    }
}
