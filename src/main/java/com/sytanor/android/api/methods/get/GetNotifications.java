/*
 * Fetches the logged-in user's notifications and parses each positional JSON row into a
 * Notification with up to three users. It builds a localised description for each one and, for
 * first and second users that have no image, looks up their Facebook id in the stored friend
 * records. onInit requires a logged-in session and records its user id before parsing, and
 * parseSuccessResponse then fills the array that getNotifications returns. DescriptionHelper
 * chooses a string resource by notification type and user count, and fills in gender and plural
 * wording from ChoiceFormat patterns loaded from resources.
 */
package com.sytanor.android.api.methods.get;

import android.content.res.Resources;
import android.util.SparseArray;

import com.sytanor.android.R;
import com.sytanor.android.api.ApiMethodCallback;
import com.sytanor.android.api.methods.CacheHintedApiMethodCall;
import com.sytanor.android.data.FwOrmLiteHelper;
import com.sytanor.android.data.db.Notification;
import com.sytanor.android.data.db.Notification.UserData;
import com.sytanor.android.data.db.UserFriendInfo;
import com.sytanor.android.data.flat.Gender;
import com.sytanor.android.data.flat.UserSession;
import com.j256.ormlite.dao.CloseableIterator;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.QueryBuilder;

import java.sql.SQLException;
import java.text.ChoiceFormat;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;

public class GetNotifications extends CacheHintedApiMethodCall {

	public static final String METHOD_NAME = "getNotifications";

	/**
	 * Replaced only when a non-empty response parses and is enriched without error; in every other
	 * case it keeps its previous value, which starts as null.
	 */
	private volatile Notification[] notifications;
	private boolean isReady;
	private long loggedUserId;

	public static class DescriptionHelper {

		/**
		 * Keeps one parsed ChoiceFormat per resource id, so each pattern string is parsed only
		 * once per helper; a new helper is created for each response.
		 */
		final SparseArray<ChoiceFormat> choiceFormats = new SparseArray<ChoiceFormat>();
		final Resources r;

		public DescriptionHelper(Resources r) {
			super();
			this.r = r;
		}

		private ChoiceFormat getChoiceFormat(int resId) {
			ChoiceFormat c = choiceFormats.get(resId);
			if (c == null) {
				c = new ChoiceFormat(r.getString(resId));
				choiceFormats.put(resId, c);
			}
			return c;
		}

		public String createDescription(Notification n) {
			if ("conn-inv".equals(n.type)) {
				return r.getString(R.string.notifications_conn_inv, n.user.toString());
			} else if ("conn-inv-acc".equals(n.type)) {
				// The user's gender value is run through the ChoiceFormat pattern, and the chosen
				// text fills the extra placeholder of the message.
				return r.getString(R.string.notifications_conn_inv_acc, n.user.toString(), getChoiceFormat(R.string.notifications_choice_accepted).format(n.user.gender));
			} else if ("conn-inv-re".equals(n.type)) {
				return r.getString(R.string.notifications_conn_inv_re, n.user.toString());
			} else if ("fb-friend-found".equals(n.type)) {
				return r.getString(R.string.notifications_fb_friend_found, n.user.toString(), getChoiceFormat(R.string.notifications_choice_found).format(n.user.gender));
			} else if ("fb-imp-friends".equals(n.type)) {
				return r.getString(
						R.string.notifications_fb_imp_friends, getChoiceFormat(R.string.notifications_choice_you_found).format(UserSession.getLoggedUser().gender),
						String.format(getChoiceFormat(R.string.notifications_choice_friends).format(n.numberOfFriends), n.numberOfFriends)
						);
			} else if ("vote-comm".equals(n.type)) {
				// For the vote types, counts of 1, 2 and more than 2 each select a different
				// string; any other count falls through to the final return.
				if (n.numberOfUsers == 1) {
					if (n.user.userId == n.thirdUser.userId) {
						return r.getString(R.string.notifications_vote_comm_self, n.user.toString(), getChoiceFormat(R.string.notifications_choice_commented).format(n.user.gender), n.filmTitle);
					} else {
						return r.getString(R.string.notifications_vote_comm, n.user.toString(), getChoiceFormat(R.string.notifications_choice_commented).format(n.user.gender),
								n.thirdUser.toString(), n.filmTitle);
					}
				} else if (n.numberOfUsers == 2) {
					return r.getString(R.string.notifications_vote_comm_2, n.user.toString(), n.secondUser.toString(), n.thirdUser.toString(), n.filmTitle);
				} else if (n.numberOfUsers > 2) {
					// othersMore counts everyone except the first user, e.g. 4 users give 3, which
					// selects and fills the plural phrase for the others.
					final int othersMore = n.numberOfUsers - 1;
					final String othersString = String.format(getChoiceFormat(R.string.notifications_choice_commented_others).format(othersMore), othersMore);
					return r.getString(R.string.notifications_vote_comm_more, n.user.toString(), othersString, n.thirdUser.toString(), n.filmTitle);
				}

			} else if ("vote-comm-my".equals(n.type)) {
				if (n.numberOfUsers == 1) {
					return r.getString(R.string.notifications_vote_comm_my, n.user.toString(), getChoiceFormat(R.string.notifications_choice_commented).format(n.user.gender), n.filmTitle);
				} else if (n.numberOfUsers == 2) {
					return r.getString(R.string.notifications_vote_comm_my_2, n.user.toString(), n.secondUser.toString(), n.filmTitle);
				} else if (n.numberOfUsers > 2) {
					return r.getString(R.string.notifications_vote_comm_my_more, n.user.toString(), n.numberOfUsers - 1, n.filmTitle);
				}

			} else if ("vote-like".equals(n.type)) {
				if (n.numberOfUsers == 1) {
					return r.getString(R.string.notifications_vote_like, n.user.toString(), getChoiceFormat(R.string.notifications_choice_liked).format(n.user.gender), n.filmTitle);
				} else if (n.numberOfUsers == 2) {
					return r.getString(R.string.notifications_vote_like_2, n.user.toString(), n.secondUser.toString(), n.filmTitle);
				} else if (n.numberOfUsers > 2) {
					return r.getString(R.string.notifications_vote_like_more, n.user.toString(), n.numberOfUsers - 1, n.filmTitle);
				}

			}

			// Reached for unknown types and for vote types whose numberOfUsers is below 1, so such
			// notifications get a null description.
			return null;
		}
	}

	@Override
	protected void onInit() throws Exception {
		// Parsing needs the current user id to set notifiedUserId, so the call fails here when
		// there is no session.
		if (!UserSession.isLoggedIn()) {
			throw new IllegalStateException("user must be logged in");
		}
		loggedUserId = UserSession.getCurrentUserId();
	}

	public GetNotifications(ApiMethodCallback... callback) {
		super(METHOD_NAME, callback);
	}

	public Notification[] getNotifications() {
		return notifications;
	}

	@Override
	protected String createApiSignature() {
		return getMethodName();
	}

	@Override
	protected boolean isCachedResultValid() {
		return isReady;
	}

	@Override
	protected int parseSuccessResponse(String response, int cacheMaxAge, int cacheFlag) {

		// A "null" body counts as a successful update and leaves the notifications unchanged.
		if ("null".equalsIgnoreCase(response)) {
			return STATUS_SUCCESS_UPDATED;
		} else {
			try {
				final JSONArray json = new JSONArray(response);
				final int length = json.length();
				// An empty array also succeeds without replacing the previous notifications.
				if (length > 0) {
					final Notification[] notifications = new Notification[length];
					final DescriptionHelper descriptionHelper = new DescriptionHelper(service.getResources());

					for (int i = 0; i < length; i++) {
						notifications[i] = parseSingleNotification(descriptionHelper, json.getJSONArray(i));
					}

					// Runs once after all rows are parsed, so one database query covers every user
					// without an image; a SQLException here is reported as a client update
					// failure.
					addFacebookUserIdWhenThumbnailNotAvailable(service.getOrmLiteHelper(), notifications);

					// Assigned only after parsing and enrichment finish, so getNotifications never
					// sees a partly built array from this call.
					this.notifications = notifications;
				}
			} catch (JSONException e) {
				this.failureException = e;
				return STATUS_FAILURE_METHOD_CLIENT_PARSE;
			} catch (SQLException e) {
				this.failureException = e;
				return STATUS_FAILURE_METHOD_CLIENT_UPDATE;
			}
		}

		return STATUS_SUCCESS_UPDATED;
	}

	private Notification parseSingleNotification(DescriptionHelper descriptionHelper, JSONArray entry) throws JSONException {
		final Notification n = new Notification();
		n.setId(entry.getLong(0));
		n.notifiedUserId = loggedUserId;
		n.type = entry.isNull(1) ? null : entry.getString(1);
		n.entityName = entry.isNull(2) ? null : entry.getString(2);
		n.entityId = entry.isNull(3) ? null : entry.getLong(3);
		// Only the value 1 marks a notification unread; a missing value or any other value reads
		// as read.
		n.unread = entry.optInt(4, 0) == 1;

		// user
		n.user = parseUser(entry.optJSONArray(5));

		n.numberOfFriends = entry.optInt(6, 0);

		// A missing film id becomes -1.
		n.filmId = entry.isNull(7) ? -1L : entry.getLong(7);
		n.numberOfUsers = entry.optInt(8, 0);

		// second user
		n.secondUser = parseUser(entry.optJSONArray(9));

		// film title - we're going to read it only for certain types, but simpler to just read it in all cases
		n.filmTitle = entry.isNull(10) ? null : entry.getString(10);

		n.timestamp = entry.getLong(11);

		// user 3 - we're going to read it only for certain types, but simpler to just read it in all cases
		n.thirdUser = parseUser(entry.optJSONArray(12));

		// The swap happens before the description is built, so the first name in the text belongs
		// to the user who has an image.
		if (n.user != null && n.secondUser != null && n.user.imagePath == null && n.secondUser.imagePath != null) {
			// we want the user with avatar as first one, if we have such user:
			Notification.UserData tmp = n.user;
			n.user = n.secondUser;
			n.secondUser = tmp;
		}

		n.description = descriptionHelper.createDescription(n);

		return n;
	}

	private UserData parseUser(JSONArray entry) throws JSONException {
		// A user row holds an id, three optional strings and a gender at index 4; optJSONArray
		// gives null for a missing or non-array entry, and that maps to a null user.
		return entry == null ? null
				: new UserData(entry.getLong(0),
						entry.isNull(1) ? null : entry.getString(1),
						entry.isNull(2) ? null : entry.getString(2),
						entry.isNull(3) ? null : entry.getString(3),
						Gender.fromJsonArrayEntry(entry, 4));
	}

	/**
	 * Updates the UserData objects in place. It collects first and second users that have no image
	 * (third users are not included), queries the current user's UserFriendInfo rows for those
	 * friend ids that have a Facebook id, and copies each Facebook id onto every matching user.
	 */
	private void addFacebookUserIdWhenThumbnailNotAvailable(FwOrmLiteHelper helper, Notification[] notifications) throws SQLException {
		List<UserData> list = new ArrayList<UserData>();
		// The set removes duplicate ids for the IN clause, while the list keeps every UserData
		// object, because one user can appear in several notifications.
		Set<Long> ids = new HashSet<Long>();

		for (Notification n : notifications) {
			if (n.user != null && n.user.imagePath == null) {
				list.add(n.user);
				ids.add(n.user.userId);
			}
			if (n.secondUser != null && n.secondUser.imagePath == null) {
				list.add(n.secondUser);
				ids.add(n.secondUser.userId);
			}
		}

		if (list.size() > 0) {
			CloseableIterator<String[]> resultsIterator = null;
			try {
				final Dao<UserFriendInfo, ?> dao = helper.getDao(UserFriendInfo.class);
				final QueryBuilder<UserFriendInfo, ?> builder = dao.queryBuilder();
				builder.selectColumns("friendUserId", "facebookUserId");
				builder.where().eq("userId", UserSession.getCurrentUserId())
						.and().in("friendUserId", (Object[]) ids.toArray(new Long[ids.size()]))
						.and().isNotNull("facebookUserId");
				// Only the two selected columns are returned, as strings, so raw[0] is the friend
				// id and raw[1] the Facebook id.
				resultsIterator = dao.queryRaw(builder.prepare().getStatement()).closeableIterator();

				while (resultsIterator.hasNext()) {
					final String[] raw = resultsIterator.next();
					final long friendId = Long.valueOf(raw[0]);
					final long facebookId = Long.valueOf(raw[1]);

					Iterator<UserData> userIterator = list.iterator();
					while (userIterator.hasNext()) {
						UserData user = userIterator.next();
						if (user.userId == friendId) {
							user.facebookUserId = facebookId;
							// Matched entries are removed so later rows scan a shorter list; every
							// object with the same friend id is updated, not just the first.
							userIterator.remove();
						}
					}
				}
			} finally {
				if (resultsIterator != null) {
					// Closing in finally releases the database cursor even when reading a row
					// throws.
					resultsIterator.close();
				}
			}
		}
	}
}
