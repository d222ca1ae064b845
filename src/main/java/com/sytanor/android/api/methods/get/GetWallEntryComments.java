/*
 * Loads the comments on the film vote of user userId for filmId, one page at a time, and mirrors
 * them into the local ORMLite database. onInit reads the stored cache hint for this page.
 * isCachedResultValid loads the comments already stored into oldValues and decides whether the
 * server must be asked. parseSuccessResponseData turns the JSON array into comment rows and, for
 * page 0, prepares the vote record with its counts. saveSuccessResponseData then writes the hint,
 * the comments and the vote. The fields cacheHint, oldValues and vote carry state between these
 * steps, so they must run in that order on the same instance.
 */
package com.sytanor.android.api.methods.get;

import com.sytanor.android.api.ApiMethodCallback;
import com.sytanor.android.api.methods.CommonGetMethodCall;
import com.sytanor.android.data.db.UserFilmVote;
import com.sytanor.android.data.db.UserFriendFilmVote;
import com.sytanor.android.data.db.UserFriendInfo;
import com.sytanor.android.data.db.VoteFilmFriendComment;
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

public class GetWallEntryComments extends CommonGetMethodCall<List<VoteFilmFriendComment>> {
	
	public static final String METHOD_NAME = "getWallEntryComments";
	/**
	 * Page 0 is the only page whose response starts with the counts header, and the only page
	 * whose save deletes stored comments.
	 */
	private int page = 0;
	
	private Long userId;
	private final long filmId;
	/**
	 * When true, isCachedResultValid asks the server even if the cache hint and every stored
	 * comment are still fresh.
	 */
	private final boolean forceRequestEvenWhenNonCommentsCount;

	CacheHintString cacheHint = null;
	Dao<CacheHintString, String> cacheDao;
	/**
	 * oldValues holds every stored comment of this vote, for all pages, not just this one; values
	 * holds the last parsed page.
	 */
	List<VoteFilmFriendComment> oldValues, values;
	/**
	 * Built only while parsing page 0, and saved after the comments.
	 */
	UserFriendFilmVote vote;

	public GetWallEntryComments(long userId, long filmId, int page, boolean forceRequestEvenWhenNonCommentsCount,
			ApiMethodCallback ...callbacks) {
		super(METHOD_NAME, callbacks);
		this.userId = userId;
		this.page = page;
		this.filmId = filmId;
		this.forceRequestEvenWhenNonCommentsCount = forceRequestEvenWhenNonCommentsCount;
	}

	/**
	 * Same as the main constructor, with forcing turned off.
	 */
	public GetWallEntryComments(long userId, long filmId, int page, 
			ApiMethodCallback ...callbacks) {
		this(userId, filmId, page, false, callbacks);
	}	

	/**
	 * One hint per page: user 7, film 42, page 1 gives "getWallEntryComments,7,42,1".
	 */
	private String getCacheId() {
		return METHOD_NAME + "," + userId + "," + filmId + "," + page;
	}

	@Override
	protected void onInit() throws Exception {
		if (UserSession.isLoggedIn()) {
			// Any failure, or a user who is not logged in, leaves cacheHint null, which forces a
			// request; saveCacheHint fetches the DAO later if it is still null.
			try {
				cacheDao = service.getOrmLiteHelper().getDao(CacheHintString.class);
				cacheHint = cacheDao.queryForId(getCacheId());
			} catch (Exception e) {}
		}
	}	
	
	@Override
	protected String createApiSignature() {
		return getMethodName() + " [" + userId + "," + filmId + "," + page + "]"; 
	}	
	
	@Override
	protected boolean isCachedResultValid() {
		boolean requestApi = true;
		if (userId != null) {
			try {
				// A database failure leaves oldValues null, which skips both the freshness check
				// below and the later deletion.
				oldValues = UserDataUtil.getVoteFilmFriendComments(service.getOrmLiteHelper(), filmId, userId);
			} catch (SQLException e) {
			}
			// A fresh hint with forcing off still triggers a request if any one stored comment
			// reports needsUpdate.
			requestApi = forceRequestEvenWhenNonCommentsCount || cacheHint == null || cacheHint.needsUpdate();
			if (!requestApi && oldValues != null) {
				for (VoteFilmFriendComment oldValue : oldValues) {
					if (oldValue.needsUpdate()) {
						requestApi = true;
						break;
					}
				}
			}
		}
		// The result is true only when no request is needed.
		return !requestApi;
	}
	
	@Override
	protected List<VoteFilmFriendComment> parseSuccessResponseData(
			String response) throws Exception {
		// A literal "null" body yields a null list, and saveValues then deletes, for page 0, every
		// comment loaded into oldValues.
		if ("null".equalsIgnoreCase(response)) {
			values = null;
		} else {
			// Any body other than "null" must be a JSON array, or the parse throws.
			JSONArray res = new JSONArray(response);
			int resLen = res.length();
			int idx = 0;
			
			// Only the first page starts with comments count, likes count and liking users; the rest are comment entries.
			if (page == 0) {
				// Null header entries count as 0; an entry past the end also reads as null, so a
				// short page-0 array gives zero counts.
				int commentsCount = res.isNull(idx) ? 0 : res.getInt(idx);
				idx++;
				int likesCount = res.isNull(idx) ? 0 : res.getInt(idx);
				idx++;
				JSONArray likeUsersArr = res.isNull(idx) ? null : res.getJSONArray(idx);
				idx++;
				boolean iLike = false;
				// Builds a comma list, so liking users [3,5] give "3,5"; iLike turns true if the
				// current user's id is among them.
				StringBuilder likeUserIds = new StringBuilder();
				if (likeUsersArr != null) {
					for (int i = 0; i < likeUsersArr.length(); i++) {
						long likeUserId = likeUsersArr.getLong(i);
						if (likeUserId == UserSession.getCurrentUserId()) {
							iLike = true;
						}
						
						likeUserIds.append(likeUserId);
						if (i < likeUsersArr.length() - 1) {
							likeUserIds.append(',');
						}
					}
				}
				
				Dao<UserFriendFilmVote, ?> friendVoteDao = service.getOrmLiteHelper().getDao(UserFriendFilmVote.class);
				// Looks up the stored vote of friend userId on this film, as seen by the current
				// user.
				vote = friendVoteDao.queryForFirst(friendVoteDao.queryBuilder()
						.where().eq("filmId", filmId)
						.and().eq("userId", UserSession.getCurrentUserId())
						.and().eq("friendUserId", userId).prepare());
				
				UserFilmVote currentUserVote = UserDataUtil.getUserFilmVote(filmId, UserSession.getCurrentUserId()); 
				// The counts and iLike are written only when the current user has a vote of their
				// own on the film. A missing friend vote is then rebuilt from that own vote, with
				// friendUserId set to the current user and the logged user's profile.
				if (currentUserVote != null) {
					if (vote == null) {
						vote = new UserFriendFilmVote();
						vote.comment = currentUserVote.comment;
						vote.rate = currentUserVote.rate;
						vote.filmId = currentUserVote.filmId;
						vote.userId = currentUserVote.userId;
						vote.friendUserId = currentUserVote.userId;
						Long tStamp = currentUserVote.getSeen();
						// A null seen time is stored as -1.
						vote.timestamp = tStamp != null ? tStamp : -1L;

						UserFriendInfo userFriendInfo = new UserFriendInfo();
						userFriendInfo.friendUserId = currentUserVote.userId;
						userFriendInfo.friendFirstAndLastName = UserSession.getLoggedUser().firstAndLastName;
						userFriendInfo.imagePath = UserSession.getLoggedUser().imagePath;
						userFriendInfo.friendNick = UserSession.getLoggedUser().nick;
						vote.updateFriendInfo(userFriendInfo);
						vote.updateId();
					}
					
					vote.commentsCount = commentsCount;
					vote.likesCount = likesCount;
					vote.iLike = iLike;
				}
				
				// likeUsers is set on any vote found or built, even when the counts above were
				// skipped.
				if (vote != null) {
					vote.likeUsers = likeUserIds.toString();
				}
			}
			
			// Math.max keeps the capacity from going negative: a page-0 body of "[]" leaves idx at
			// 3 and resLen at 0.
			values = new ArrayList<VoteFilmFriendComment>(Math.max(resLen - idx, 0));
			for (; idx < resLen; idx++) {
				// Each entry is [authorId, text, timestamp]; userId on the row is the vote owner,
				// and friendUserId is the comment's author.
				JSONArray comment = res.getJSONArray(idx);
				int i = 0;
				
				VoteFilmFriendComment value = new VoteFilmFriendComment();
				value.filmId = filmId;
				value.userId = userId;
				value.friendUserId = comment.getLong(i++);
				value.comment = comment.getString(i++);
				value.timestamp = comment.getLong(i++);
				value.updateId();

				values.add(value);
			}
		}
		return values;
	}

	@Override
	protected void saveSuccessResponseData(final List<VoteFilmFriendComment> values, final int cacheMaxAge,
			final int cacheFlag) throws Exception {
		// One transaction, so the hint, the comments and the vote are committed or rolled back
		// together.
		TransactionManager.callInTransaction(service.getOrmLiteHelper().getConnectionSource(), new Callable<Void>() {
			
			@Override
			public Void call() throws Exception {
				// The hint is written only when shouldBeCached accepts the max age and flag.
				if (CacheHintString.shouldBeCached(cacheMaxAge, cacheFlag)) {
					saveCacheHint(cacheMaxAge, cacheFlag);
				}
				saveValues(values);
				
				// vote is assigned only while parsing page 0, so later pages skip this write.
				if (vote != null) {
					Dao<UserFriendFilmVote, ?> friendVoteDao = service.getOrmLiteHelper().getDao(UserFriendFilmVote.class);
					friendVoteDao.createOrUpdate(vote);
				}

				return null;
			}
		});
	}
	
	protected void saveValues(List<VoteFilmFriendComment> values) throws SQLException {
		Dao<VoteFilmFriendComment, ?> valuesDao = service.getOrmLiteHelper().getDao(VoteFilmFriendComment.class);
		
		if (values != null && values.size() > 0) {
			for (VoteFilmFriendComment value : values) {
				value.setFlags(0, 2);
				valuesDao.createOrUpdate(value);
				if (oldValues != null) {
					// Removing each returned comment (matched by equals) leaves oldValues holding
					// only comments the server no longer lists.
					oldValues.remove(value);
				}
			}
		}
		
		// Deletion is limited to page 0 because oldValues spans all pages; on a later page it
		// would drop comments returned on earlier pages.
		if (oldValues != null && page == 0) {
			valuesDao.delete(oldValues);
		}
	}
	
	protected void saveCacheHint(int cacheMaxAge, int cacheFlag) throws SQLException {
		// When onInit found no hint, a new one is created under this page's id.
		if(cacheHint == null) {
			cacheHint = new CacheHintString();
			cacheHint.setId(getCacheId());
		}
		cacheHint.setFlags(cacheMaxAge, cacheFlag);		
		if (cacheDao == null) {
			cacheDao = service.getOrmLiteHelper().getDao(CacheHintString.class);
		}
		cacheDao.createOrUpdate(cacheHint);		
	}
}
