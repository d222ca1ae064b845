/*
 * Header for one friend: name, nickname, thumbnail and a single "label: count" line with only the
 * count styled. The text appearance span is built once in the constructor and reused.
 * setVotedCount and setWantedToSeeCount each build their label from a string resource and both go
 * through setTypeCount. Instances come from inflateInstance, and onFinishInflate binds the
 * children before any setter runs.
 */
package com.sytanor.android.user.view;

import android.content.Context;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.TextAppearanceSpan;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.sytanor.android.R;
import com.sytanor.android.data.db.UserFriendInfo;
import com.sytanor.android.view.LoadableImageView;

public class UserFriendSimpleHead extends RelativeLayout {

	private TextView vUserName;
	private TextView vUserNick;
	private TextView vText;
	private LoadableImageView vThumb;

	/**
	 * One span instance is reused on every call. Each call attaches it to a freshly built
	 * SpannableString, so it styles only the current text.
	 */
	private final TextAppearanceSpan boldSpan;

	public static UserFriendSimpleHead inflateInstance(ViewGroup parent) {
		return (UserFriendSimpleHead) LayoutInflater.from(parent.getContext()).inflate(R.layout.user_friend_simple_head, parent, false);
	}

	public UserFriendSimpleHead(Context context, AttributeSet attrs) {
		// The two-argument constructor chains here with defStyle 0, so the span is built no matter
		// which constructor inflation uses.
		this(context, attrs, 0);
	}

	public UserFriendSimpleHead(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		boldSpan = new TextAppearanceSpan(context, R.style.FwText_Bold_Smaller_Dark);
	}

	@Override
	protected void onFinishInflate() {
		vUserName = (TextView) findViewById(R.id.userName);
		vUserNick = (TextView) findViewById(R.id.nick);
		vText = (TextView) findViewById(R.id.textTarget);
		vThumb = (LoadableImageView) findViewById(R.id.imageThumb);
	}

	public void setUserInfo(UserFriendInfo userFriendInfo) {
		if (userFriendInfo == null) {
			// Null info goes through setUserName with a null full name and an empty nick. The name
			// line ends up empty and the nick line shows the not-available string.
			setUserName(null, "");
			vThumb.clearUrlPrefixAndPath();
		} else {
			setUserName(userFriendInfo.friendFirstAndLastName, userFriendInfo.friendNick);
			UserImageHelper.loadUserFriendImageNormalSizeForFacebook(userFriendInfo, vThumb);
		}
	}

	public void setVotedCount(long countVoted) {
		String prefix = getContext().getString(R.string.userFriends_voted) + ": ";
		setTypeCount(prefix, countVoted);
	}

	public void setWantedToSeeCount(long countWtS) {
		String prefix = getContext().getString(R.string.userFriends_wantedToSee) + ": ";
		setTypeCount(prefix, countWtS);
	}

	void setTypeCount(String prefix, long count) {
		SpannableString content = new SpannableString(prefix + String.valueOf(count));
		// The span runs from the end of the prefix to the end of the text, so only the digits are
		// styled. A 7-character prefix with count 12 gives 9 characters, with the span covering 7
		// to 9.
		content.setSpan(boldSpan, prefix.length(), content.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
		vText.setText(content, TextView.BufferType.SPANNABLE);
	}

	void setUserName(String firstAndLastName, String nick) {
		// Without a full name the nick moves up to the name line, and the nick line shows the
		// not-available string instead.
		if (TextUtils.isEmpty(firstAndLastName)) {
			vUserName.setText(nick);
			vUserNick.setText(R.string.userFriends_userNameNotAvailable);
		} else {
			vUserName.setText(firstAndLastName);
			vUserNick.setText(nick);
		}
	}
}
