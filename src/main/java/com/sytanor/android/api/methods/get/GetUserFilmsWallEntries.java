/*
 * Fetches friend-wall entries for a batch of films and stores each one as a UserFriendFilmVote
 * cache row for the logged-in user and a target user. onInit builds one cache helper per film id
 * and keeps only those whose cache is not ready yet. The signature lists just those film ids, and
 * the cached result counts as valid once none remain. Parsing matches response entries to helpers
 * by position, fills the comment and counters, and copies rate and seen time from a UserFilmVote
 * list that is either passed in or loaded from the database. Saving commits each helper, and the
 * call's own result is always null.
 */
package com.sytanor.android.api.methods.get;

import android.text.Html;

import com.sytanor.android.api.ApiMethodCallback;
import com.sytanor.android.api.methods.CommonGetMethodCall;
import com.sytanor.android.data.db.UserFilmVote;
import com.sytanor.android.data.db.UserFriendFilmVote;
import com.sytanor.android.data.flat.UserSession;
import com.sytanor.android.util.UserDataUtil;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;

public class GetUserFilmsWallEntries extends CommonGetMethodCall<Void> {

	public static final String	METHOD_NAME	= "getUserFilmsWallEntries";

	private Long				userId;

	private final List<UserFilmVote> votesList;

	private final long[] filmIds;

	/**
	 * Starts empty, so when no user is logged in onInit leaves it empty and isCachedResultValid
	 * reports the cache as valid.
	 */
	private List<GetUserFriendFilmVote.UserFriendFilmVoteCacheHelper> helpers = new ArrayList<>();

	/**
	 * votesList may be null, in which case the matching UserFilmVote rows are loaded from the
	 * database during parsing.
	 */
	public GetUserFilmsWallEntries( long[] filmIds, Long userId, List<UserFilmVote> votesList,
			ApiMethodCallback... callback) {
		super( METHOD_NAME, callback );
		this.userId = userId;
		this.filmIds = filmIds;
		this.votesList = votesList;

	}

	public GetUserFilmsWallEntries( long[] filmIds, Long userId, ApiMethodCallback... callback) {
		this( filmIds, userId, null, callback);
	}



	@Override
	protected void onInit() throws Exception {
		if (UserSession.isLoggedIn()) {

			// A null userId means the logged-in user's own wall.
			if (userId == null) {
				userId = UserSession.getCurrentUserId();
			}

			helpers = new ArrayList<>( filmIds.length );

			GetUserFriendFilmVote.UserFriendFilmVoteCacheHelper helper;
			for (int i = 0; i < filmIds.length; i++) {
				helper = new GetUserFriendFilmVote.UserFriendFilmVoteCacheHelper( UserSession.getCurrentUserId(),
						filmIds[i], userId );
				// Films whose cache row is already ready are skipped, so only stale films are
				// requested and later matched to the response.
				if (!helper.isAllreadyReady()) {
					helpers.add( helper );
				}
			}
		}
	}

	@Override
	protected String createApiSignature() {

		StringBuffer buffer = new StringBuffer();

		if (helpers.size() > 0) {
			for (int i = 0; i < helpers.size(); i++) {
				buffer.append( helpers.get( i ).filmId );
				if (i < helpers.size() - 1) {
					buffer.append( ", " );
				}
			}
		}

		// Example: userId 7 with helpers for films 10 and 12 gives "getUserFilmsWallEntries
		// [7,[10, 12]]".
		return getMethodName() + " [" + userId + ",[" + buffer.toString() + "]]";
	}

	@Override
	protected boolean isCachedResultValid() {
		return helpers.size() == 0;
	}

	@Override
	protected Void parseSuccessResponseData(String response) throws Exception {

		if (! "null".equalsIgnoreCase( response )) {
			JSONArray array = new JSONArray( response );

			UserFriendFilmVote value;
			JSONArray jsonEntry;
			GetUserFriendFilmVote.UserFriendFilmVoteCacheHelper helper;
			final int length = array.length();

			// Entries are paired with helpers by index, so nothing is filled unless the response
			// has exactly one entry per requested film.
			if (length == helpers.size() && length > 0) {

				List<UserFilmVote> votes = new ArrayList<UserFilmVote>();
				if (votesList == null) {

					List<Long> filmIds = new ArrayList<Long>();
					for( GetUserFriendFilmVote.UserFriendFilmVoteCacheHelper h : helpers )
						filmIds.add( h.filmId );

					votes = UserDataUtil.getUserFilmVotes( service.getOrmLiteHelper(), userId, filmIds );
				} else {
					votes.addAll( votesList );
				}

				for (int i = 0; i < length; i++) {

					helper = helpers.get( i );
					jsonEntry = array.getJSONArray( i );
					value = helper.getOrCreateCacheEntity();
					value.filmId = helper.filmId;
					value.userId = UserSession.getCurrentUserId();
					value.friendUserId = userId;
					// Index 1 is the comment, converted from HTML to plain text. Index 2 is the
					// comment count, 3 the like count, and 4 a like flag, where any positive value
					// means true.
					value.comment = jsonEntry.isNull( 1 ) ? null : Html.fromHtml( jsonEntry.getString( 1 ) ).toString();
					value.commentsCount = jsonEntry.optInt( 2, 0 );
					value.likesCount = jsonEntry.optInt( 3, 0 );
					value.iLike = jsonEntry.optInt( 4, 0 ) > 0;

					// The first vote for the same film wins. It is removed from the list, so later
					// films scan fewer votes, and the loop breaks straight after the removal.
					for( UserFilmVote vote : votes ) {
						if (vote.filmId != helper.filmId)
							continue;

						value.rate = vote.rate;
						Long seenTimestamp = vote.getSeen();
						// A vote with no seen time is stored with timestamp -1.
						value.timestamp = seenTimestamp != null ? seenTimestamp : -1;
						votes.remove( vote );
						break;
					}

					value.updateId();
				}
			}

		}

		return null;
	}

	@Override
	protected void saveSuccessResponseData(Void value, int cacheMinutes, int cacheFlags) throws Exception {

		// Commits every helper built in onInit, whether or not parsing filled its entity.
		for( GetUserFriendFilmVote.UserFriendFilmVoteCacheHelper helper : helpers )
			helper.commit( cacheMinutes, cacheFlags );
	}
}
