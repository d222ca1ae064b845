package com.sytanor.android.api.methods.get;

import com.sytanor.android.api.ApiMethodCallback;
import com.sytanor.android.api.methods.CommonGetMethodCall;
import com.sytanor.android.data.db.UserFriendPersonVote;
import com.sytanor.android.data.db.cache.CacheHintString;
import com.sytanor.android.data.flat.UserSession;
import com.sytanor.android.util.UserDataUtil;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.misc.TransactionManager;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import org.json.JSONArray;

/**
 * Fetches votes of the user's friends for the given person.
 */
public class GetUserFriendsPersonVotesByPerson extends CommonGetMethodCall<List<UserFriendPersonVote>> {

	public static final String METHOD_NAME = "getUserFriendsPersonVotesByPerson";

	private final long personId;

	CacheHintString cacheHint = null;

	List<UserFriendPersonVote> oldValues;

	Dao<CacheHintString, String> cacheDao;
	Dao<UserFriendPersonVote, String> valuesDao;

	private Long userId;

	public GetUserFriendsPersonVotesByPerson(long personId, ApiMethodCallback... callback) {
		super(METHOD_NAME, callback);
		this.personId = personId;
	}

	/**
	 * Not logged in leaves userId null, and isCachedResultValid then reports a valid cache, so no
	 * request is made. A failure reading the hint is ignored and leaves cacheHint null, which
	 * forces a fetch.
	 */
	@Override
	protected void onInit() throws Exception {
		if (UserSession.isLoggedIn()) {
			userId = UserSession.getCurrentUserId();
			// trying to fetch cache info
			try {
				cacheDao = service.getOrmLiteHelper().getDao(CacheHintString.class);
				cacheHint = cacheDao.queryForId(getCacheId());
			} catch (Exception ex) {
			}
		}
	}

	@Override
	protected String createApiSignature() {
		return getMethodName() + " [" + personId + "]";
	}

	/**
	 * Valid only with a fresh hint and no stale vote. oldValues is loaded on both paths, so
	 * saveValues deletes the votes absent from the new response.
	 */
	@Override
	protected boolean isCachedResultValid() {
		if (userId != null) {
			if (cacheHint != null && !cacheHint.needsUpdate()) {
				try {
					oldValues = UserDataUtil.getUserFriendsVotesForPerson(service.getOrmLiteHelper(), personId, userId);
					if (oldValues != null) {
						// check if any of entries needs update
						for (UserFriendPersonVote vote : oldValues) {
							if (vote.needsUpdate()) {
								return false;
							}
						}
						return true;
					}
				} catch (SQLException ex) {
					return false;
				}
			} else {
				try {
					oldValues = UserDataUtil.getUserFriendsVotesForPerson(service.getOrmLiteHelper(), personId, userId);
				} catch (SQLException ex) {
				}
				return false;
			}
		}
		return true;
	}

	/**
	 * One hint per user and person. For example, user 12 and person 34 give
	 * "getUserFriendsPersonVotesByPerson,12,34".
	 */
	private String getCacheId() {
		return METHOD_NAME + "," + userId + "," + personId;
	}

	@Override
	protected List<UserFriendPersonVote> parseSuccessResponseData(String response) throws Exception {
		List<UserFriendPersonVote> newValues;
		if ("null".equalsIgnoreCase(response)) {
			newValues = null;
		} else {
			JSONArray responseJson = new JSONArray(response);
			int size = responseJson.length();
			newValues = new ArrayList<UserFriendPersonVote>(size);
			if (size > 0) {
				for (int i = 0; i < size; i++) {
					// Each entry is [friendUserId, rate, favourite]. A missing rate becomes 0, and
					// only a favourite of exactly 1 counts as true.
					JSONArray jsonEntry = responseJson.getJSONArray(i);
					UserFriendPersonVote newVote = new UserFriendPersonVote();
					// mandatory:
					newVote.userId = userId;
					newVote.personId = personId;
					newVote.friendUserId = jsonEntry.getLong(0);
					newVote.rate = jsonEntry.optInt(1, 0);
					newVote.favourite = jsonEntry.optInt(2, 0) == 1;
					// setting entry id
					newVote.updateId();
					newValues.add(newVote);
				}
			}
		}
		return newValues;
	}

	@Override
	protected void saveSuccessResponseData(final List<UserFriendPersonVote> values, final int cacheMaxAge, final int cacheFlag)
			throws Exception {
		// save in transaction
		TransactionManager.callInTransaction(service.getOrmLiteHelper().getConnectionSource(), new Callable<Void>() {

			@Override
			public Void call() throws Exception {
				saveCacheHint(cacheMaxAge, cacheFlag);
				saveValues(values, cacheMaxAge, cacheFlag);
				return null;
			}
		});
	}

	/**
	 * Persists fetched values.
	 * 
	 * @param values
	 *            List of fetched values.
	 * @param cacheMaxAge
	 *            Cache max age.
	 * @param cacheFlag
	 *            Cache flag.
	 * @throws SQLException
	 */
	protected void saveValues(List<UserFriendPersonVote> values, int cacheMaxAge, int cacheFlag) throws SQLException {
		Dao<UserFriendPersonVote, ?> valuesDao = service.getOrmLiteHelper().getDao(UserFriendPersonVote.class);
		// A null or empty list writes nothing, so every old vote left in oldValues is then
		// deleted.
		if (values != null && values.size() > 0) {
			for (UserFriendPersonVote value : values) {
				value.setFlags(cacheMaxAge, cacheFlag);
				valuesDao.createOrUpdate(value);
				if (oldValues != null) {
					// Removal matches by equals. Whatever remains afterwards was not returned this
					// time.
					oldValues.remove(value);
				}
			}
		}
		// delete old values if any left
		if (oldValues != null) {
			valuesDao.delete(oldValues);
		}
	}

	/**
	 * Persists cache hint.
	 * 
	 * @param cacheMaxAge
	 *            Cache max age.
	 * @param cacheFlag
	 *            Cache flag.
	 * @throws SQLException
	 */
	protected void saveCacheHint(int cacheMaxAge, int cacheFlag) throws SQLException {
		if (cacheHint == null) {
			// create new cache
			cacheHint = new CacheHintString();
			cacheHint.setId(getCacheId());
		}
		cacheHint.setFlags(cacheMaxAge, cacheFlag);
		cacheDao.createOrUpdate(cacheHint);
	}

}
