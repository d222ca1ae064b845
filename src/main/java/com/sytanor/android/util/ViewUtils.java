/*
 * Static helpers for the app's Android views: they show or hide text and count labels depending on
 * whether there is anything to show, inflate shared list and subhead layouts, bold substrings with
 * spans, and fill a list's empty-state view with a loader, text, comment and image. The
 * empty-state helpers look up fixed view ids (text, commentText, image, dummyProgress,
 * fbLoginButton), so the layouts passed in must use them. The Facebook path runs from a button
 * click through the session status callback to a server connect call, then reloads friends, clears
 * cached friend data and broadcasts a wall reset. View ids for code-built views come from one
 * shared atomic counter.
 */
package com.sytanor.android.util;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Typeface;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.style.CharacterStyle;
import android.text.style.StyleSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.facebook.Session;
import com.facebook.SessionState;
import com.sytanor.android.Sytanor;
import com.sytanor.android.R;
import com.sytanor.android.api.ApiMethodCall;
import com.sytanor.android.api.ApiMethodCallback;
import com.sytanor.android.api.activity.ApiClientActivity;
import com.sytanor.android.api.methods.get.GetUnreadFriendVoteFilmEventsCount;
import com.sytanor.android.api.methods.get.GetUserFriends;
import com.sytanor.android.api.methods.post.FbConnect;
import com.sytanor.android.common.SytanorLoginHelper;
import com.sytanor.android.data.db.FriendVoteFilmEvent;
import com.sytanor.android.data.db.cache.CacheHintString;
import com.sytanor.android.data.db.cache.CacheHintUserFriendsFilmWantToSee;
import com.sytanor.android.data.flat.UserSession;
import com.j256.ormlite.dao.Dao;

import java.sql.SQLException;
import java.util.concurrent.atomic.AtomicInteger;

public class ViewUtils {

	/**
	 * Private so the class is used only through its static members.
	 */
	private ViewUtils() {
	}

	public static void setCountOrHide(TextView tv, Integer count) {
		if (tv != null) {
			// Zero, negative and null counts all hide the label, so a badge never shows "0"; the
			// text is cleared as well so no old number remains.
			if (count != null && count > 0) {
				tv.setText(String.valueOf(count));
				tv.setVisibility(View.VISIBLE);
			} else {
				tv.setVisibility(View.GONE);
				tv.setText("");
			}
		}
	}

	public static void setTextOrHide(TextView tv, CharSequence text) {
		if (tv != null) {
			// TextUtils.isEmpty treats both null and "" as nothing to show, and GONE frees the
			// label's layout space.
			if (TextUtils.isEmpty(text)) {
				tv.setVisibility(View.GONE);
				tv.setText("");
			} else {
				tv.setText(text);
				tv.setVisibility(View.VISIBLE);
			}
		}
	}

	public static void setTextOrHide(TextView tv, int resId) {
		if (tv != null) {
			// Any id above zero counts as a real resource, so passing 0 is the way to hide the
			// label.
			if (resId > 0) {
				tv.setText(resId);
				tv.setVisibility(View.VISIBLE);
			} else {
				tv.setVisibility(View.GONE);
				tv.setText("");
			}
		}
	}

	public static void setTextOrObscure(TextView tv, CharSequence text) {
		if (tv != null) {
			if (TextUtils.isEmpty(text)) {
				// INVISIBLE keeps the label's space in the layout, unlike setTextOrHide, so nearby
				// views do not shift when the text comes and goes.
				tv.setVisibility(View.INVISIBLE);
				tv.setText("");
			} else {
				tv.setText(text);
				tv.setVisibility(View.VISIBLE);
			}
		}
	}

	public static TextView createSubHead(ViewGroup parent) {
		// Inflating with attachToRoot false gives the parent's layout params without adding the
		// view, so the caller decides where it goes.
		return (TextView) LayoutInflater.from(parent.getContext()).inflate(
				R.layout.common_text_list_subhead, parent, false);
	}

	public static TextView createTextItemWithArrow(ViewGroup parent) {
		return (TextView) LayoutInflater.from(parent.getContext()).inflate(
				R.layout.common_text_list_item_with_arrow, parent, false);
	}

	public static ListView createBaseList(ViewGroup parent) {
		return (ListView) LayoutInflater.from(parent.getContext()).inflate(
				R.layout.base_list, parent, false);
	}

	public static View createBaseListWithEmptyTag(ViewGroup parent) {
		// The layout must contain a ListView with id listView and a view with id empty, or the
		// cast and setEmptyView below fail.
		View view = LayoutInflater.from(parent.getContext()).inflate(
				R.layout.base_list_with_empty_view, parent, false);
		final ListView lvItems = (ListView) view.findViewById(R.id.listView);
		lvItems.setAnimationCacheEnabled(true);
		View emptyTagView = view.findViewById(R.id.empty);
		// ListView then shows the empty view by itself whenever its adapter has no items.
		lvItems.setEmptyView(emptyTagView);
		return view;
	}

	public static TextView createBaseSubHead(ViewGroup parent) {
		return (TextView) LayoutInflater.from(parent.getContext()).inflate(
				R.layout.base_text_list_subhead, parent, false);
	}

	public static TextView createBaseTextItemWithArrow(ViewGroup parent) {
		return (TextView) LayoutInflater.from(parent.getContext()).inflate(
				R.layout.base_text_list_item_with_arrow, parent, false);
	}

	/**
	 * Only the first character is upper-cased, for example "heat" becomes "Heat"; a null or empty
	 * value is returned unchanged, while other input comes back as a new StringBuilder.
	 */
	public static CharSequence capitalize(CharSequence str) {
		if (!TextUtils.isEmpty(str)) {
			StringBuilder sb = new StringBuilder(str);
			str = sb.replace(0, 1, String.valueOf(str.charAt(0)).toUpperCase());
		}
		return str;
	}

	/**
	 * One shared bold span reused by setFilmTitleAndYear for every title it formats.
	 */
	public static final StyleSpan boldSpan = new StyleSpan(Typeface.BOLD);

	public static Spannable makeBold(Spannable spannable, String string,
			String substring) {
		// Builds a fresh StyleSpan for each call, so spans set by separate calls do not share an
		// object.
		return addSpan(spannable, string, substring, new StyleSpan(
				Typeface.BOLD));
	}

	public static Spannable addSpan(String string, String substring, Object what) {
		// Wraps a plain string so spans can be set on it, then searches that same text.
		return addSpan(new SpannableString(string), substring, what);
	}

	public static Spannable addSpan(Spannable spanable, String substring,
			Object what) {
		// Searches the spannable's own text, so span offsets match the characters they mark.
		return addSpan(spanable, spanable.toString(), substring, what);
	}

	/**
	 * Marks every non-overlapping match of substring. The first match gets the what object; when
	 * what is a CharacterStyle, each later match gets its own wrapper of it.
	 * The search restarts at the end of the previous match, so "aaa" with "aa" matches only at 0.
	 * The empty-substring guard is required: indexOf("") would keep returning endIdx and the loop
	 * would never end.
	 */
	public static Spannable addSpan(Spannable spanable, String string,
			String substring, Object what) {
		if (TextUtils.isEmpty(substring) || TextUtils.isEmpty(string)) {
			return spanable;
		}
		int idx, startIdx = 0, endIdx = 0;
		do {
			idx = string.indexOf(substring, endIdx);
			if (idx > -1) {
				// With "a-b-a" and "a", the match at 0 gets what and the match at 4 gets a
				// wrapper, since a span object can sit at only one range of a Spannable.
				final Object span = endIdx > 0 && what instanceof CharacterStyle
						? CharacterStyle.wrap((CharacterStyle) what) : what;
				startIdx = idx;
				endIdx = startIdx + substring.length();
				spanable.setSpan(span, startIdx, endIdx,
						Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
			}
		} while (idx > -1 && endIdx < string.length());

		return spanable;
	}

	public static void setFilmTitleAndYear(TextView tv, String title,
			Integer year) {
		if (TextUtils.isEmpty(title)) {
			// A null or empty title clears the view and leaves the year out even when one is
			// given.
			tv.setText("", TextView.BufferType.NORMAL);
		} else {
			SpannableStringBuilder sb = new SpannableStringBuilder(title);
			// The bold span covers only the title; text appended later falls outside it because
			// SPAN_EXCLUSIVE_EXCLUSIVE does not grow at its end, so "Heat" and 1995 give "Heat
			// (1995)" with only "Heat" bold.
			sb.setSpan(ViewUtils.boldSpan, 0, sb.length(),
					Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
			if (year != null) {
				sb.append(" (").append(String.valueOf(year)).append(")");
			}
			tv.setText(sb, TextView.BufferType.SPANNABLE);
		}
	}

	public static void swapAdapter(ListView vList, ListAdapter adapter) {
		// setAdapter resets the list, so it is called only when a different adapter is given.
		if (vList.getAdapter() != adapter) {
			vList.setAdapter(adapter);
		}
	}

	public static void updateEmptyViewLoader(View view, int textId,
			boolean showLoader) {
		final View dummyProgress = view.findViewById(R.id.dummyProgress);
		if (dummyProgress != null) {
			// The progress view and the image swap places: while loading the image hides,
			// otherwise it shows.
			dummyProgress.setVisibility(showLoader ? View.VISIBLE : View.GONE);
		}
		final View image = view.findViewById(R.id.image);
		if (image != null) {
			image.setVisibility(showLoader ? View.GONE : View.VISIBLE);
		}
		// When the loader is off the text is left untouched, so callers such as updateEmptyView
		// set it themselves afterwards.
		if (showLoader) {
			final TextView tvText = (TextView) view.findViewById(R.id.text);
			ViewUtils.setTextOrHide(tvText, textId);
		}
	}

	public static void updateEmptyView(View view, int textId, int commentId,
			int imageResId) {
		final TextView tvText = (TextView) view.findViewById(R.id.text);
		final TextView tvComment = (TextView) view
				.findViewById(R.id.commentText);
		final ImageView image = (ImageView) view.findViewById(R.id.image);

		// Hides the progress view first; the image visibility it sets is then replaced by the
		// imageResId check below.
		ViewUtils.updateEmptyViewLoader(view, 0, false);

		// Resource ids of 0 hide the headline and comment, so callers pass 0 for parts they do not
		// want.
		ViewUtils.setTextOrHide(tvText, textId);
		ViewUtils.setTextOrHide(tvComment, commentId);
		if (image != null) {
			if (imageResId > 0) {
				image.setImageResource(imageResId);
				image.setVisibility(View.VISIBLE);
			} else {
				image.setVisibility(View.GONE);
			}
		}
	}

	public static void updateEmptyView(View view, CharSequence text,
			CharSequence comment, int imageResId) {
		final TextView tvText = (TextView) view.findViewById(R.id.text);
		final TextView tvComment = (TextView) view
				.findViewById(R.id.commentText);
		final ImageView image = (ImageView) view.findViewById(R.id.image);

		ViewUtils.updateEmptyViewLoader(view, 0, false);

		ViewUtils.setTextOrHide(tvText, text);
		ViewUtils.setTextOrHide(tvComment, comment);
		if (image != null) {
			image.setImageResource(imageResId);
			if (imageResId > 0) {
				image.setImageResource(imageResId);
				image.setVisibility(View.VISIBLE);
			} else {
				image.setVisibility(View.GONE);
			}
		}
	}

	public static void updateEmptyView(View view, CharSequence text,
			SpannableString comment, int imageResId) {
		final TextView tvText = (TextView) view.findViewById(R.id.text);
		final TextView tvComment = (TextView) view
				.findViewById(R.id.commentText);
		final ImageView image = (ImageView) view.findViewById(R.id.image);

		ViewUtils.updateEmptyViewLoader(view, 0, false);

		ViewUtils.setTextOrHide(tvText, text);
		// A SpannableString comment is set directly so its spans stay; this overload expects the
		// layout to have a commentText view.
		if (comment != null && comment.length() > 0) {
			tvComment.setText(comment);
			tvComment.setVisibility(View.VISIBLE);
		} else {
			tvComment.setVisibility(View.GONE);
		}

		if (image != null) {
			if (imageResId > 0) {
				image.setImageResource(imageResId);
				image.setVisibility(View.VISIBLE);
			} else {
				image.setVisibility(View.GONE);
			}
		}
	}

	public static void updateEmptyViewConnectButtons(View view,
			boolean connectWithFB, final ApiClientActivity apiClientActivity,
			final ApiMethodCallback callback) {
		final View fbLoginButton = view.findViewById(R.id.fbLoginButton);
		// The view must contain fbLoginButton, since it is used without a null check.
		if (connectWithFB) {
			// The button shows when no user is logged in, or when the logged-in user has no
			// Facebook link.
			fbLoginButton
					.setVisibility(!UserSession.isLoggedIn()
							|| !UserSession.getInstance().facebookConnected ? View.VISIBLE
							: View.GONE);
			// The click listener is attached only when the button is visible.
			if (fbLoginButton.getVisibility() == View.VISIBLE) {
				fbLoginButton.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						connectFacebook(apiClientActivity, callback);
					}
				});
			}
		} else {
			fbLoginButton.setVisibility(View.GONE);
		}
	}

	public static void connectFacebook(
			final ApiClientActivity apiClientActivity,
			final ApiMethodCallback callback) {
		SytanorLoginHelper.openActiveFacebookSession(apiClientActivity,
				new Session.StatusCallback() {
					@Override
					public void call(Session session, SessionState state,
							Exception exception) {
						// The status callback can report states other than opened; only an opened
						// session with a non-empty access token goes on to the server connect
						// call.
						if (state.isOpened()
								&& session.getAccessToken() != null
								&& session.getAccessToken().length() > 0) {
							doConnectFacebook(session.getAccessToken(),
									apiClientActivity, callback);
						}
					}
				});
	}

	private static void doConnectFacebook(final String fbToken,
			final ApiClientActivity fragment, final ApiMethodCallback callback) {
		// The modal dialog stays up until one of the clearLoadingDialog calls below closes it.
		fragment.showModalLoadingDialog(Sytanor.getApp().getResources()
				.getString(R.string.dialog_loading));
		fragment.getApiServiceConnection().sendMethodsPost(
				new FbConnect(fbToken, new ApiMethodCallback(null) {
					@Override
					public void onMethodReturn(final ApiMethodCall<?> method) {
						if (method.isSuccess()) {
							// After a successful connect, friends and the unread friend-vote count
							// are requested in one GET; only the count call has a callback, which
							// does the follow-up work.
							fragment.getApiServiceConnection()
									.sendMethodsGet(
											new GetUserFriends(true),
											new GetUnreadFriendVoteFilmEventsCount(
													new ApiMethodCallback(null) {
														@Override
														public void onMethodReturn(
																ApiMethodCall<?> method) {
															try {
																Dao<FriendVoteFilmEvent, String> dao = Sytanor
																		.getOrmLiteHelper()
																		.getDao(FriendVoteFilmEvent.class);
																// Friend vote events and both cache-hint tables are
																// emptied so data cached before the Facebook link is
																// reloaded.
																dao.executeRaw("DELETE FROM FriendVoteFilmEvent;");

																Dao<CacheHintString, String> cacheHint = Sytanor
																		.getOrmLiteHelper()
																		.getDao(CacheHintString.class);
																cacheHint
																		.executeRaw("DELETE FROM cacheHint;");

																Dao<CacheHintUserFriendsFilmWantToSee, String> cacheHintUserFriendsFilmWantToSee = Sytanor
																		.getOrmLiteHelper()
																		.getDao(CacheHintUserFriendsFilmWantToSee.class);
																cacheHintUserFriendsFilmWantToSee
																		.executeRaw("DELETE FROM cacheHintUserFriendsFilmWantToSee;");
															} catch (final SQLException e) {
																// do nothing
															}

															final Intent intent = new Intent(
																	"com.sytanor.android.action.WALL_RESET");
															intent.addCategory("com.sytanor.android.category.WALL_RESET");
															intent.setPackage("com.sytanor.android");
															fragment
																	.sendBroadcast(intent);

															fragment.clearLoadingDialog();
															if (callback != null) {
																// The method passed on is the unread-count call, not
																// the FbConnect call; the shadowing parameter name
																// hides this.
																callback.onMethodReturn(method);
															}
														}
													}));
						} else {
							final Exception failureReason = method
									.getFailureException();
							// A failure whose message contains DataIntegrityViolationException is
							// the only case that offers a retry dialog; other failures just close
							// the loader.
							if (failureReason != null
									&& failureReason.getMessage() != null
									&& failureReason
									.getMessage()
									.contains("DataIntegrityViolationException")) {
								fragment.showRetryLoadDialog(
										"Twoje konto na Facebooku jest już połączone z innym kontem na Filmwebie",
										new DialogInterface.OnClickListener() {
											@Override
											public void onClick(
													DialogInterface dialog,
													int which) {
												// Only the positive button retries, and it reruns
												// the whole connect with the same token.
												if (which == DialogInterface.BUTTON_POSITIVE) {
													doConnectFacebook(fbToken,
															fragment, callback);
												}
											}
										}, method);
							}

							// Runs for every failure, with or without the retry dialog; the
							// caller's callback is not called on failure.
							fragment.clearLoadingDialog();
						}
					}
				}));
	}

	public static View createSpacerView(Context ctx, int heightDimenId) {
		final View v = new View(ctx);
		// AbsListView.LayoutParams suit a ListView row such as a header or footer; the height
		// comes from the given dimension resource in pixels.
		v.setLayoutParams(new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
				ctx.getResources().getDimensionPixelSize(heightDimenId)));
		// Not clickable or focusable, so the spacer only takes up room and never takes a tap or
		// focus.
		v.setClickable(false);
		v.setFocusable(false);
		return v;
	}

	/**
	 * Starts at 1 so 0 is never handed out as an id.
	 */
	private static final AtomicInteger sNextGeneratedId = new AtomicInteger(1);

	public static int generateViewId() {
		for (;;) {
			final int result = sNextGeneratedId.get();
			// aapt-generated IDs have the high byte nonzero; clamp to the range
			// under that.
			int newValue = result + 1;
			if (newValue > 0x00FFFFFF)
				newValue = 1; // Roll over to 1, not 0.
			// compareAndSet retries when another thread moved the counter in between, so each
			// caller gets a distinct id; at 0x00FFFFFF that value is returned and the counter
			// wraps to 1.
			if (sNextGeneratedId.compareAndSet(result, newValue)) {
				return result;
			}
		}
	}
}
