/*
 * Renders one notification row: a spannable description, the related user's picture, and a
 * background level that marks unread items. Instances come from inflateInstance, and the framework
 * calls onFinishInflate to bind the two children before setNotification is used.
 */
package com.sytanor.android.user.view;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.sytanor.android.R;
import com.sytanor.android.data.db.Notification;

public class NotificationListItem extends RelativeLayout {

	TextView vTitle;
	ImageView vThumb;
	/**
	 * Id of the notification last bound. It is -1 until the first bind.
	 */
	long id = -1;

	public static NotificationListItem inflateInstance(ViewGroup parent) {
		return (NotificationListItem) LayoutInflater.from(parent.getContext()).inflate(R.layout.custom_notification, parent, false);
	}

	public NotificationListItem(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setNotification(Notification notification) {
		// Text, image and background are refreshed only when the id changes. Binding the same
		// notification again does nothing, not even an update of the unread level.
		if (notification.id != id) {
			id = notification.id;
			// The background drawable picks its look from the level: 1 for unread, 0 for read. A
			// row with no background skips this step.
			setBackgroundLevel(notification.unread ? 1 : 0);

			vTitle.setText(notification.getDescriptionSpannable(), TextView.BufferType.SPANNABLE);
			// A notification without a user passes null for both the image path and the Facebook
			// id.
			UserImageHelper.loadUserFriendImageNormalSizeForFacebook((notification.user == null) ? null : notification.user.imagePath,
					(notification.user == null) ? null : notification.user.facebookUserId, vThumb);
		}
	}

	private void setBackgroundLevel(int level) {
		Drawable background = getBackground();
		if (background != null) {
			background.setLevel(level);
		}
	}

	@Override
	protected void onFinishInflate() {
		vTitle = (TextView) findViewById(R.id.notificationTitle);
		vThumb = (ImageView) findViewById(R.id.notificationIcon);
	}
}
