/*
 * Shows a friend's vote on a person, built on BaseUserVoteItem. setVote hands the rating to the
 * base class, shows the rate bar only for a positive rating, and shows the favourite mark only
 * when favourite is true. onFinishInflate runs the base version before binding the favourite view,
 * which setVote then relies on.
 */
package com.sytanor.android.user.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.sytanor.android.R;

public class UserFriendPersonVoteItem extends BaseUserVoteItem {

	private View favouriteButton;

	public static UserFriendPersonVoteItem inflateInstance(ViewGroup parent) {
		return (UserFriendPersonVoteItem) LayoutInflater.from(parent.getContext()).inflate(R.layout.user_friend_person_vote_item, parent, false);
	}

	public UserFriendPersonVoteItem(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public UserFriendPersonVoteItem(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setVote(int rating, boolean favourite) {
		super.setVote(rating, null, null);
		if (rating > 0) {
			showRateBar();
		} else {
			hideRateBar();
		}
		favouriteButton.setSelected(favourite);
		// INVISIBLE keeps the mark's space, so rows line up whether or not it is shown.
		favouriteButton.setVisibility(favourite ? View.VISIBLE : View.INVISIBLE);
	}

	@Override
	protected void displayRateTextValue(int rate) {
		// A rating of 0 or below shows as empty text.
		vRateText.setText(rate > 0 ? String.valueOf(rate) : "");
	}

	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();
		favouriteButton = findViewById(R.id.favouriteButton);
	}

}
