/*
 * Shows one user's vote on one film, either a friend's or the logged-in user's own entry, together
 * with its comment thread, and lets the logged-in user like it and post comments. The screen first
 * renders whatever the local ORMLite database holds, then voteLoadHelper fetches fresh data from
 * the API, and each returned method triggers a re-read from the database. Comment authors are
 * resolved to display info from the session, the friend table or the short user table; unknown ids
 * are fetched once through nonFriendsInfoLoadHelper before the list is drawn. A broadcast receiver
 * refreshes the screen when likes or comments change elsewhere.
 */
package com.sytanor.android.user;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.sytanor.android.R;
import com.sytanor.android.api.ApiMethodCall;
import com.sytanor.android.api.ApiMethodCallback;
import com.sytanor.android.api.ApiMethodGroupCallback;
import com.sytanor.android.api.activity.ApiLoadHelperWithMessage;
import com.sytanor.android.api.methods.get.GetFilmsInfoShort;
import com.sytanor.android.api.methods.get.GetUserFriendFilmVote;
import com.sytanor.android.api.methods.get.GetUsersInfoShort;
import com.sytanor.android.api.methods.get.GetWallEntryComments;
import com.sytanor.android.api.methods.post.AddVoteFilmFriendComment;
import com.sytanor.android.common.SytanorCommonMenuActivity;
import com.sytanor.android.common.RetryDialogListener;
import com.sytanor.android.common.adapter.BaseListAdapter;
import com.sytanor.android.data.FwOrmLiteHelper;
import com.sytanor.android.data.async.FwOrmliteTask;
import com.sytanor.android.data.db.UserFriendFilmVote;
import com.sytanor.android.data.db.UserFriendInfo;
import com.sytanor.android.data.db.UserInfoShort;
import com.sytanor.android.data.db.VoteFilmFriendComment;
import com.sytanor.android.data.flat.UserSession;
import com.sytanor.android.user.view.UserFriendVoteHead;
import com.sytanor.android.user.view.VoteFilmFriendCommentItem;
import com.sytanor.android.user.view.VoteFilmFriendListener;
import com.sytanor.android.util.ActivityUtil;
import com.sytanor.android.util.RepertoireUtil;
import com.sytanor.android.util.UserDataUtil;
import com.sytanor.android.util.ViewUtils;
import com.j256.ormlite.dao.Dao;

import java.sql.SQLException;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Implements the click listener for the film title and the send button, and the like callback
 * coming from the vote header view.
 */
public class VoteFilmFriendActivity extends SytanorCommonMenuActivity implements View.OnClickListener, VoteFilmFriendListener {

	/**
	 * Shown before closing when the extras are incomplete or nobody is logged in.
	 */
	private static final String msgClose = "Ta strona ma sens tylko dla zalogowanego uzytkownika";

	private static final int msgLoading = R.string.dialog_loading;

	private TextView titleView;

	private View commentButton;

	private EditText commentEditText;

	private TextView vCommentsHead;

	private UserFriendVoteHead voteItem;

	/**
	 * -1 marks an id missing from the intent; onCreate closes the screen if either id is still -1.
	 */
	private long filmId = -1;

	private long userId = -1;

	private String filmTitle;

	private UserFriendFilmVote wallEntry;

	/**
	 * Page number passed to every comments request made by voteLoadHelper.
	 */
	int page = 0;

	/**
	 * Rebuilt on each displayComments query with the comment authors that no local table could
	 * resolve; nonFriendsInfoLoadHelper sends exactly this set.
	 */
	private Set<Long> usersMissingInfo;

	/**
	 * Ids whose info was already fetched once, so an unresolved id is not requested again.
	 */
	private final Set<Long> usersInfoRequested = new HashSet<Long>();

	/**
	 * Lets onDestroy unregister only a receiver that onCreate actually registered.
	 */
	private boolean receiverRegistered;

	final WallEntryLikeUnlikeHelper likeUnlikeHelper = new WallEntryLikeUnlikeHelper(this);

	/**
	 * Like and unlike events refresh only when both the film and the friend match this screen,
	 * while comment events match on the film alone and refresh the comment list as well as the
	 * vote header.
	 */
	final VoteFilmFriendReceiver receiver = new VoteFilmFriendReceiver() {

		@Override
		public void onLike(long filmId, long userId, long friendUserId) {
			if (filmId == VoteFilmFriendActivity.this.filmId && friendUserId == VoteFilmFriendActivity.this.userId) {
				displayVote();
			}
		}

		@Override
		public void onUnLike(long filmId, long userId, long friendUserId) {
			if (filmId == VoteFilmFriendActivity.this.filmId && friendUserId == VoteFilmFriendActivity.this.userId) {
				displayVote();
			}
		};

		@Override
		public void onComment(long filmId, long userId) {
			if (filmId == VoteFilmFriendActivity.this.filmId) {
				displayComments();
				displayVote();
			}
		};
	};

	/**
	 * Adapter for the comment rows; list header views are added separately in initUI.
	 */
	final BaseListAdapter<VoteFilmFriendComment> adapter = new BaseListAdapter<VoteFilmFriendComment>() {

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			VoteFilmFriendCommentItem item;

			if (convertView == null) {
				item = VoteFilmFriendCommentItem.inflateInstance(parent);

			} else {
				item = (VoteFilmFriendCommentItem) convertView;
			}

			item.setComment(getItem(position));

			return item;
		}

		@Override
		public long getItemId(int position) {
			// Uses the row position as the id, so ids are not stable across swapData calls.
			return position;
		}
	};

	/**
	 * Callback of the newest comment post; held so it can be killed when a new post starts or the
	 * activity is destroyed.
	 */
	ApiMethodCallback setCommentCallback;

	/**
	 * Loads the vote, the first comments page and the film info together, redrawing each part as
	 * its method updates the database.
	 */
	final ApiLoadHelperWithMessage voteLoadHelper = new ApiLoadHelperWithMessage() {

		@Override
		public void onMethodUpdated(ApiMethodCall<?> method) {
			String name = method.getMethodName();

			// Methods are matched by their API name, so a renamed method would silently stop
			// refreshing its part of the screen.
			if ("getUserFriendsFilmVotesByFilm".equals(name)) {
				displayVote();
			}

			if ("getFilmsInfoShort".equals(name)) {
				// Clearing the title forces displayFilmTitle to read it from the database rather
				// than reuse the intent extra.
				filmTitle = null;
				displayFilmTitle();
			}
		}
		
		@Override
		public void onAllReturned(ApiMethodCall<?>[] successMethods, ApiMethodCall<?>[] failureMethods) {
			super.onAllReturned(successMethods, failureMethods);
			// Comments are redrawn once, after every method has returned, not per update.
			displayComments();
		}

		@Override
		protected ApiMethodCall<?>[] prepareMethods() {
			// For the user's own entry the friend-vote request is skipped; the header then comes
			// from getOrCreateCurrentUserWallEntry.
			if (userId == UserSession.getCurrentUserId()) {
				return new ApiMethodCall[] { new GetWallEntryComments(userId, filmId, page),
						new GetFilmsInfoShort(filmId) };
			} else {
				return new ApiMethodCall[] { new GetUserFriendFilmVote(filmId, userId),
						new GetWallEntryComments(userId, filmId, page), new GetFilmsInfoShort(filmId) };
			}
		}
	};
	
	/**
	 * Second loader, started only from displayComments, that fetches short info for comment
	 * authors missing locally.
	 */
	final ApiLoadHelperWithMessage nonFriendsInfoLoadHelper = new ApiLoadHelperWithMessage() {
		
		@Override
		public void onMethodUpdated(ApiMethodCall<?> method) {
		}
		
		@Override
		protected ApiMethodCall<?>[] prepareMethods() {
			// Reads usersMissingInfo at start time, so it sends the set left by the most recent
			// displayComments query.
			return new ApiMethodCall[] { new GetUsersInfoShort(
					usersMissingInfo.toArray(new Long[usersMissingInfo.size()])) };
		}
		
		@Override
		public void onAllReturned(ApiMethodCall<?>[] successMethods, ApiMethodCall<?>[] failureMethods) {
			super.onAllReturned(successMethods, failureMethods);
			// Redraws only if some method updated data; otherwise the ids are already in
			// usersInfoRequested and a redraw would show the same result.
			if(ApiMethodGroupCallback.atLeastOneUpdated(successMethods)) {
				displayComments();
			}
		}
	};

	@Override
	public void onClick(View v) {
		if (v == titleView) {
			ActivityUtil.openFilmPage(this, filmId, Intent.FLAG_ACTIVITY_CLEAR_TOP);
		} else if (v == commentButton) {
			String comment = commentEditText.getText().toString().trim();

			// Whitespace-only input is trimmed to empty and ignored, so no request is sent.
			if (TextUtils.isEmpty(comment)) {
				// do nothing
			} else {
				setComment(comment);
			}
		}
	}

	@Override
	public void onLikeClick(UserFriendFilmVote friendsVote) {
		// iLike decides the direction: an entry not yet liked is liked, a liked one is unliked.
		if (!friendsVote.iLike) {
			likeUnlikeHelper.like(friendsVote);
		} else {
			likeUnlikeHelper.unlike(friendsVote);
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		Intent intent = getIntent();

		// The UI is built before the extras are checked, so the close dialog has a laid-out screen
		// behind it.
		initUI(intent.getBooleanExtra("comment", false));

		filmId = intent.getLongExtra("com.sytanor.android.extra.FILM_ID", -1);
		userId = intent.getLongExtra("com.sytanor.android.extra.USER_ID", -1);
		filmTitle = intent.getStringExtra("com.sytanor.android.extra.FILM_TITLE");

		// Both ids are required; a missing one or a logged-out session leads to the same close
		// message.
		if (filmId == -1 || userId == -1) {
			showBeforeCloseDialog(msgClose);
		} else if (!UserSession.isLoggedIn()) {
			showBeforeCloseDialog(msgClose);
		} else {
			displayFilmTitle();
			displayVote();
			// Registered before the load starts, so broadcasts sent during the first load are
			// received.
			registerReceiver(receiver, VoteFilmFriendReceiver.getApiFilter());
			receiverRegistered = true;
			voteLoadHelper.start(this, getString(msgLoading));
		}
	}

	@Override
	protected void onUserLogout() {
		super.onUserLogout();
		finish();
	}

	@Override
	protected void onDestroy() {
		// the receiver is registered only when the page could be shown
		if (receiverRegistered) {
			unregisterReceiver(receiver);
			receiverRegistered = false;
		}
		// Stops every pending callback and loader so none of them touch views after the activity
		// is gone.
		clearLastSetCommentCallback();
		likeUnlikeHelper.clearCallback();
		voteLoadHelper.stop();
		nonFriendsInfoLoadHelper.stop();
		super.onDestroy();
	}

	void displayFilmTitle() {
		// An intent title is shown as is; without one the title is looked up in the local
		// repertoire data.
		if (filmTitle != null) {
			titleView.setText(filmTitle);
		} else {
			// The id is copied into a final local so the query uses the value from when the task
			// was created.
			final long filmId = this.filmId;

			// Task ids 0, 1 and 2 keep the title, vote and comments queries apart, one id per kind
			// of query.
			runManagedTask(0, new FwOrmliteTask<String>() {

				@Override
				protected String runQuery(FwOrmLiteHelper helper) throws SQLException {
					return RepertoireUtil.getFilmTitleById(helper, filmId);
				}

				@Override
				protected void afterQuery(String result) {
					filmTitle = result;
					titleView.setText(filmTitle == null ? "" : filmTitle);
				}
			});
		}
	}

	void displayVote() {
		final long userId = this.userId;
		final long filmId = this.filmId;

		runManagedTask(1, new FwOrmliteTask<UserFriendFilmVote>() {

			@Override
			protected UserFriendFilmVote runQuery(FwOrmLiteHelper helper) throws SQLException {
				// Returns the stored wall entry for this film and user, creating one for the
				// logged-in user where needed; null is handled in afterQuery.
				UserFriendFilmVote vote = UserDataUtil.getOrCreateCurrentUserWallEntry(helper, filmId, userId);

				if (vote != null) {
					// Attaches the author's name and image so the header and bar title can show
					// them.
					vote.updateFriendInfo(getFriendInfo(helper, userId));
				}

				return vote;
			}

			@Override
			protected void afterQuery(UserFriendFilmVote result) {
				wallEntry = result;
				// With no entry, every header field is reset so stale data from an earlier load is
				// not shown.
				if (wallEntry == null) {
					setBarTitle(null);
					voteItem.setWallEntry(null);
					voteItem.setFriendInfo(null);
					voteItem.setVote(0, null, null);
				} else {
					setBarTitle(getUserName(wallEntry.getFriendInfo()));
					voteItem.setWallEntry(wallEntry);
					voteItem.setFriendInfo(wallEntry.getFriendInfo());
					voteItem.setVote(wallEntry.rate, wallEntry.comment, wallEntry.timestamp);
				}
			}

			String getUserName(UserFriendInfo userFriendInfo) {
				// The nick is preferred; an empty nick falls back to the first and last name, and
				// null info gives null, which setBarTitle turns into the plain discussion title.
				return userFriendInfo == null ? null : TextUtils.isEmpty(userFriendInfo.friendNick) ? userFriendInfo.friendFirstAndLastName
						: userFriendInfo.friendNick;
			}

			UserFriendInfo getFriendInfo(FwOrmLiteHelper helper, long userId) throws SQLException {
				UserFriendInfo frInfo;
				// The logged-in user is not in the friend table, so their info is built from the
				// session.
				if (userId == UserSession.getCurrentUserId()) {
					frInfo = new UserFriendInfo();
					frInfo.friendUserId = userId;
					frInfo.friendFirstAndLastName = UserSession.getLoggedUser().firstAndLastName;
					frInfo.imagePath = UserSession.getLoggedUser().imagePath;
					frInfo.friendNick = UserSession.getLoggedUser().nick;
				} else {
					Dao<UserFriendInfo, ?> uDao = helper.getDao(UserFriendInfo.class);
					frInfo = uDao.queryForFirst(uDao.queryBuilder().where().eq("friendUserId", userId)
							.prepare());
				}

				return frInfo;
			}
		});
	}

	void displayComments() {
		// Reads the comments and the wall entry, resolves each author's display info and collects
		// the authors it cannot resolve.
		runManagedTask(2, new FwOrmliteTask<List<VoteFilmFriendComment>>() {

			@Override
			protected List<VoteFilmFriendComment> runQuery(FwOrmLiteHelper helper) throws SQLException {
				List<VoteFilmFriendComment> comments = UserDataUtil.getVoteFilmFriendComments(helper, filmId, userId);
				// A new set per query, so ids resolved since the last run are not requested again.
				usersMissingInfo = new HashSet<Long>(comments.size());
				
				// Reloaded here too so the comments count in the sub-head matches the comments
				// just read.
				wallEntry = UserDataUtil.getOrCreateCurrentUserWallEntry(helper, filmId, userId);
				
				for (VoteFilmFriendComment comment : comments) {
					UserFriendInfo info = null;
					
					// Resolution order per author: the logged-in user from the session, then the
					// friend table, then the short user table.
					if(comment.friendUserId == UserSession.getCurrentUserId()) {
						info = createCurrentUserFriendInfo(comment.friendUserId);
					}
					else {
						Dao<UserFriendInfo, ?> fDao = helper.getDao(UserFriendInfo.class);
						info = fDao.queryForFirst(fDao.queryBuilder().where().eq("friendUserId", comment.friendUserId).prepare());

						// A non-friend found in the short user table gets a partial info with
						// nick, image and id only.
						if (info == null) {
							Dao<UserInfoShort, ?> uDao = helper.getDao(UserInfoShort.class);
							UserInfoShort uInfo = uDao.queryForFirst(uDao.queryBuilder().where()
									.eq("id", comment.friendUserId).prepare());

							if (uInfo != null) {
								info = new UserFriendInfo();
								info.friendNick = uInfo.nick;
								info.imagePath = uInfo.userImageUrl;
								info.friendUserId = uInfo.id;
							}
						}
					}
										
					if(info != null) {
						comment.updateFriendInfo(info);
					}
					else {
						// Authors with no info keep their comment unchanged and are queued for a
						// fetch.
						usersMissingInfo.add(comment.friendUserId);
					}
					
				}

				return comments;
			}

			@Override
			protected void afterQuery(List<VoteFilmFriendComment> result) {
				// While a user is missing that was not requested yet, the list is left as it is.
				// The helper fetches the users and then calls displayComments again.
				if(usersInfoRequested.addAll(usersMissingInfo)) {
					getUsersShortInfo();
				}
				else {
					// Reached when every missing id was already requested once, including an empty
					// set, so unresolved authors are shown without info rather than fetched again.
					voteItem.setWallEntry(wallEntry);
					updateCommentsHead(wallEntry);
					if (result != null) {
						adapter.swapData(result);
					}					
				}
			}
		});
	}

	protected void getUsersShortInfo() {
		// Loading message and lifecycle are handled by the helper; its onAllReturned calls
		// displayComments again.
		nonFriendsInfoLoadHelper.start(this, getString(msgLoading));		
	}

	/**
	 * Same fields as the own-user branch of getFriendInfo in displayVote.
	 */
	protected UserFriendInfo createCurrentUserFriendInfo(long userId) {
		UserFriendInfo frInfo = new UserFriendInfo();
		frInfo.friendUserId = userId;
		frInfo.friendFirstAndLastName = UserSession.getLoggedUser().firstAndLastName;
		frInfo.imagePath = UserSession.getLoggedUser().imagePath;
		frInfo.friendNick = UserSession.getLoggedUser().nick;
		return frInfo;
	}

	void updateCommentsHead(UserFriendFilmVote wallEntry) {
		// A count of 0 or a null entry shows the no-comments text; a count of 3 shows "Komentarze
		// (3)".
		vCommentsHead
				.setText(wallEntry == null || wallEntry.commentsCount == 0 ? "Brak komentarzy" : "Komentarze ("
						+ wallEntry.commentsCount + ")");
	}

	@Override
	public void setBarTitle(CharSequence userName) {
		// A name N gives "N: " followed by the discussion string; a null or empty name gives the
		// discussion string alone.
		super.setBarTitle(TextUtils.isEmpty(userName) ? getString(R.string.userFriends_discussion) : userName + ": "
				+ getString(R.string.userFriends_discussion));
	}

	void initUI(boolean shouldFocusOnComment) {
		setContentView(R.layout.vote_film_friend_activity);

		titleView = (TextView) findViewById(R.id.filmTitle);
		titleView.setOnClickListener(this);

		ListView list = (ListView) findViewById(R.id.listView);
		// The vote header is inflated against the list so it can be added as the list's first
		// header.
		voteItem = UserFriendVoteHead.inflateInstance(list);
		voteItem.setOnLikeClickListener(this);

		// Headers are added before setAdapter; the comments sub-head follows the vote header.
		list.addHeaderView(voteItem);

		vCommentsHead = ViewUtils.createBaseSubHead(list);
		list.addHeaderView(vCommentsHead);
		list.setAnimationCacheEnabled(true);
		list.setAdapter(adapter);

		commentEditText = (EditText) findViewById(R.id.voteFilmFriendCommentEditText);

		commentButton = findViewById(R.id.voteFilmFriendCommentButton);
		commentButton.setOnClickListener(this);

		if (shouldFocusOnComment) {
			commentEditText.requestFocus();
		}
	}

	void clearLastSetCommentCallback() {
		// kill is called before dropping the reference so the old callback does not act on a later
		// result.
		if (setCommentCallback != null) {
			setCommentCallback.kill();
			setCommentCallback = null;
		}
	}

	void setComment(final String comment) {
		InputMethodManager inputManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		// The keyboard is hidden through the currently focused view's window token before saving.
		inputManager.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);

		// At most one comment post callback is held at a time.
		clearLastSetCommentCallback();

		showLoadingDialog(getString(R.string.dialog_saving_comment));

		// On success only the input is cleared; on failure the retry dialog re-sends the same text
		// through setComment.
		setCommentCallback = new ApiMethodCallback(this) {

			@Override
			public void onMethodReturn(ApiMethodCall<?> method) {
				clearLoadingDialog();
				if (method.isSuccess()) {
					commentEditText.setText("");
					commentEditText.clearFocus();
				} else {
					showRetryLoadDialog(new RetryDialogListener() {

						@Override
						protected void onRetryClick() {
							setComment(comment);
						}
					}, method);
				}
			}

		};

		// The post carries the entry owner, the film and the trimmed text, and reports back
		// through setCommentCallback.
		getApiServiceConnection().sendMethodsPost(
				new AddVoteFilmFriendComment(userId, filmId, comment, setCommentCallback));
	}
}
