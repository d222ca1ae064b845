/*
 * Shows the user's notifications in a list grouped under day headings, fetched through the API
 * service connection and then marked read on the server. onCreate builds the list and calls load.
 * load shows a loading dialog and sends a GetNotifications request, keeping its callback in a
 * field so a reload or onDestroy can kill it. A successful reply goes to displayNotification,
 * which fills the MapAdapter with day groups and calls markNotificationsRead. A failure shows a
 * retry dialog that calls load again, and tapping a row opens a screen chosen by the
 * notification's type string.
 */
package com.sytanor.android.common.activity;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.sytanor.android.Sytanor;
import com.sytanor.android.R;
import com.sytanor.android.api.ApiMethodCall;
import com.sytanor.android.api.ApiMethodCallback;
import com.sytanor.android.api.methods.get.GetNotifications;
import com.sytanor.android.api.methods.post.MarkNotificationsRead;
import com.sytanor.android.common.SytanorCommonMenuActivity;
import com.sytanor.android.common.RetryDialogListener;
import com.sytanor.android.common.TimeDistance;
import com.sytanor.android.common.adapter.MapAdapter;
import com.sytanor.android.data.db.Notification;
import com.sytanor.android.user.UserFriendRequestActivity;
import com.sytanor.android.user.view.NotificationListItem;
import com.sytanor.android.util.ActivityUtil;
import com.sytanor.android.util.ViewUtils;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class NotificationsActivity extends SytanorCommonMenuActivity implements AdapterView.OnItemClickListener {
	/**
	 * Resolved once, when the class loads, through the application singleton, so the app must
	 * already exist before this class is first touched.
	 */
	static final String msgLoading = Sytanor.getApp().getResources().getString(R.string.dialog_loading_notifications);
	/**
	 * Shared by every groupByDay call when turning a timestamp into a day label; its fields are
	 * set once in the static block below.
	 */
	static final TimeDistance.Options dayStrOptions = new TimeDistance.Options();
	static {
		dayStrOptions.forcePast = true;
		dayStrOptions.precision = 2;
	}
	
	/**
	 * Serves two row kinds: header rows, whose item is the String day label, and notification
	 * rows, whose item is a Notification. Each method casts convertView back to the view it
	 * creates for its kind, so it relies on the list recycling views per row kind.
	 */
	final MapAdapter<String, Notification> adapter = new MapAdapter<String, Notification>() {
		@Override
		protected View getListItemView(int position, View convertView, ViewGroup parent) {
			NotificationListItem view = null;
			if (convertView == null) {
				view = (NotificationListItem) NotificationListItem.inflateInstance(parent);
			} else {
				view = (NotificationListItem) convertView;
			}
			view.setNotification((Notification) getItem(position));
			return view;
		};
		
		@Override
		protected View getHeaderView(int position, View convertView, ViewGroup parent) {
			TextView view = null;
			if (convertView == null) {
				view = (TextView) ViewUtils.createBaseSubHead(parent);
			} else {
				view = (TextView) convertView;
			}
			String header = (String) getItem(position);
			view.setText(header);
			return view;
		};
	};
	
	/**
	 * Buckets each notification under the label TimeDistance.getMessage gives for its timestamp.
	 * The LinkedHashMap keeps labels in the order their first item appears, and items within a
	 * label keep input order. For example, labels [A, B, A] give {A: [n0, n2], B: [n1]}. Null or
	 * empty input returns null, not an empty map.
	 */
	static Map<String, List<Notification>> groupByDay(Notification[] items) {
		Map<String, List<Notification>> result = null;
		if (items != null && items.length > 0) {
			result = new LinkedHashMap<String, List<Notification>>();
			List<Notification> list;
			for (Notification n : items) {
				String dayStr = TimeDistance.getMessage(n.timestamp, dayStrOptions);
				list = result.get(dayStr);
				if (list == null) {
					list = new ArrayList<Notification>();
					result.put(dayStr, list);
				}
				list.add(n);
			}
		}
		return result;
	}

	private ListView vList;
	
	/**
	 * The pending GetNotifications callback, or null when no request is in flight; load and
	 * onDestroy kill it through killCallbackIfAny.
	 */
	ApiMethodCallback callback;
	/**
	 * Created on the first failed load and reused by later retry dialogs.
	 */
	DialogInterface.OnClickListener retryLoad;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		initUI();
		load();
	}
	
	@Override
	protected void onUserLogout() {
		super.onUserLogout();
		// After the base class handles logout, the screen closes rather than keep showing the
		// previous user's notifications.
		finish();
	}
	
	@Override
	protected void onDestroy() {
		// Drops any in-flight request callback before the base class tears the activity down.
		killCallbackIfAny();
		super.onDestroy();
	}
	
	/**
	 * Kills the callback only if it is not already dead, then clears the field either way; does
	 * nothing when no request is pending.
	 */
	private void killCallbackIfAny() {
		if (callback != null) {
			if (!callback.isDead()) {
				callback.kill();
			}
			callback = null;
		}
	}
	
	/**
	 * Mark notification(s) read only by direct communication with API.
	 * No local data is modified here.
	 */
	void markNotificationsRead(Notification[] result) {
		// The post is sent when the app-wide unread counter is above zero, or otherwise when any
		// fetched item is flagged unread. For example, a counter of 0 with items flagged false and
		// true sends one MarkNotificationsRead, while a counter of 0 with no unread items sends
		// nothing.
		boolean clearBadge = false;
		if (Sytanor.getApp().unreadNotificationsCount > 0) {
			clearBadge = true;
		} else if (result != null) {
			for (Notification n : result) {
				if (n.unread) {
					clearBadge = true;
					break;
				}
			}
		}
		if (clearBadge) {
			getApiServiceConnection().sendMethodsPost(new MarkNotificationsRead());
		}
	}
	
	private void initUI() {
		setContentView(R.layout.common_base_list_activity);
		setBarTitle(R.string.notifications_title);
		
		vList = (ListView) findViewById(R.id.listView);
		vList.setOnItemClickListener(this);
		vList.setAdapter(adapter);
		// The list shows R.id.empty while the adapter has no rows; displayNotification relies on
		// this after swapData(null).
		vList.setEmptyView(findViewById(R.id.empty));
	}
	
	protected void updateEmptyView(int msgResId) {
		// load uses this for the loading text and displayNotification for the no-notifications
		// text.
		ViewUtils.updateEmptyView(findViewById(R.id.emptyDummyView), msgResId, 0, R.drawable.dummy_icon_notifications);
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		Notification n = (Notification) adapter.getItem(position);
		// The type string picks the target. Own-comment and like votes open the film vote of the
		// notified user, and comment votes open that of the third user. Friend-found and
		// accepted-invitation types open that user's profile, and friend import opens the friend
		// list. Invitation types open the request screen, and any other type does nothing.
		if ("vote-comm-my".equals(n.type)
				|| "vote-like".equals(n.type)) {
			ActivityUtil.openVoteFilmFriend(view.getContext(), n.filmId, n.notifiedUserId);
		} else if ("vote-comm".equals(n.type)) {
			ActivityUtil.openVoteFilmFriend(view.getContext(), n.filmId, n.thirdUser.userId);
		} else if ("fb-friend-found".equals(n.type)) {
			ActivityUtil.openUserFriendInfoActivity(view.getContext(), n.user.userId, true);
		} else if ("fb-imp-friends".equals(n.type)) {
			ActivityUtil.openUserFriendsActivity(view.getContext());
		} else if ("conn-inv-acc".equals(n.type)) {
			ActivityUtil.openUserFriendInfoActivity(view.getContext(), n.user.userId, true);
		} else if ("conn-inv".equals(n.type) || "conn-inv-re".equals(n.type)) {
			Intent i = new Intent(parent.getContext(), UserFriendRequestActivity.class);
			Notification.UserData userData = n.user;
			// Extras are added only when user data is present. FLAG_ACTIVITY_NO_HISTORY keeps the
			// request screen off the back stack once the user leaves it.
			if (userData != null) {
				i.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
				i.putExtra("com.sytanor.android.extra.USER_ID", userData.userId);
				i.putExtra("invitationId", n.entityId);
				i.putExtra("nick", userData.nick);
				i.putExtra("firstAndLastName", userData.firstAndLastName);
				i.putExtra("thumb", userData.imagePath);
				i.putExtra("gender", userData.gender);
			}
			startActivity(i);
		}
	}
	
	public void load() {
		// Any earlier request is killed first, so only the newest callback is stored and can reach
		// this activity.
		killCallbackIfAny();
		showLoadingDialog(msgLoading);
		updateEmptyView(R.string.dialog_loading_notifications);
		
		// The field is assigned inside the call expression, so it is set before the request is
		// handed to the service.
		getApiServiceConnection().sendMethodsGet(new GetNotifications(callback = new ApiMethodCallback(this) {
			@Override
			public void onMethodReturn(ApiMethodCall<?> method) {
				// The field and the loading dialog are cleared before the result is handled, so a
				// retry started from the dialog begins from a clean state.
				callback = null;
				clearLoadingDialog();
				if (method.isSuccess()) {
					displayNotification(((GetNotifications)method).getNotifications());
				} else {
					if (retryLoad == null) {
						retryLoad = new RetryDialogListener() {
							@Override
							protected void onRetryClick() {
								load();
							}
						};
					}
					showRetryLoadDialog(retryLoad, method); 
				}
			}
		}));
	}
	
	void displayNotification(Notification[] result) {
		// Only a non-empty result is grouped and triggers the mark-read post. Null or empty clears
		// the adapter and switches the empty view to the no-notifications text.
		if (result != null && result.length != 0) {
			adapter.swapData(groupByDay(result));
			markNotificationsRead(result);
		} else {
			adapter.swapData(null);
			updateEmptyView(R.string.dummy_text_notifications);
		}
	}
}
