/*
 * Shows a vote row for one person, with the friend's rating and favourite mark, built on
 * BaseVoteItem, which owns the rate bar, rate text and thumbnail. setPerson and setVote fill their
 * halves independently, and reset clears both. Tapping the row itself opens the person's page,
 * while clicks on other children go to the base class handler. onFinishInflate runs the base
 * version before binding this class's own views and registering the row as its own click listener.
 */
package com.sytanor.android.user.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.sytanor.android.R;
import com.sytanor.android.api.ImageHint;
import com.sytanor.android.api.ImageHintHelper;
import com.sytanor.android.data.db.Person;
import com.sytanor.android.data.db.UserPersonVote;
import com.sytanor.android.util.ActivityUtil;

public class PersonFriendVoteItem extends BaseVoteItem {

	TextView vPersonName;
	private ImageView vFavouriteButton;
	boolean isLoggedUser;
	/**
	 * The value -1 means no person is bound, and taps on the row then do nothing.
	 */
	long personId = -1;

	public static PersonFriendVoteItem inflateInstance(ViewGroup parent) {
		return (PersonFriendVoteItem) LayoutInflater.from(parent.getContext()).inflate(R.layout.friend_person_vote_item, parent, false);
	}

	public PersonFriendVoteItem(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public PersonFriendVoteItem(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	public void onClick(View v) {
		// The row is registered as its own listener in onFinishInflate, so v == this means a tap
		// on the row itself. Any other view is passed to BaseVoteItem.
		if (v == this) {
			if (personId != -1) {
				ActivityUtil.openPersonPage(getContext(), personId);
			}
		} else {
			super.onClick(v);
		}
	}

	public void setVote(UserPersonVote vote) {
		if (vote == null) {
			setVote(0, null, null);
			hideRateBar();
			vFavouriteButton.setSelected(false);
			vFavouriteButton.setVisibility(View.INVISIBLE);
		} else {
			setVote(vote.rate, "", vote.timestamp);
			// Only a positive rate shows the bar. A rate of 0 hides it.
			if (vote.rate > 0) {
				showRateBar();
			} else {
				hideRateBar();
			}
			vFavouriteButton.setSelected(vote.favourite);
			// INVISIBLE rather than GONE keeps the favourite mark's space, so the layout does not
			// shift between favourite and non-favourite rows.
			vFavouriteButton.setVisibility(vote.favourite == false ? View.INVISIBLE : View.VISIBLE);
		}
	}

	@Override
	protected void displayRateTextValue(int rate) {
		// A rate of 0 or below shows empty text rather than "0".
		vRateText.setText(rate > 0 ? String.valueOf(rate) : "");
	}

	public void setPerson(Person person) {
		if (person == null) {
			personId = -1;
			vPersonName.setText("");
			vThumb.clearUrlPrefixAndPath();
		} else {
			personId = person.getId();
			vPersonName.setText(person.name);
			ImageHint hint = ImageHintHelper.getImageHintMediumXhigh(person, 2, 1);
			vThumb.loadUrlPrefixAndPath(hint);
		}
	}

	/**
	 * Returns the row to its empty state: no person id, blank name, cleared thumbnail, hidden rate
	 * bar and hidden favourite mark.
	 */
	public void reset() {
		setVote(null);
		setPerson(null);
	}

	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();
		vPersonName = (TextView) findViewById(R.id.personName);
		vFavouriteButton = (ImageView) findViewById(R.id.favouriteButton);
		setOnClickListener(this);
	}
}
