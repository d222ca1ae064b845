/*
 * Lets the user rate a person and mark them as a favourite. onStart reads the person id, then
 * loads the name for the title and the user's stored vote from the database. Edits on the rate bar
 * and favourite button are compared with the stored vote to enable saving. Saving writes the new
 * values into the vote at once and posts AddUserPersonVote, or RemoveUserPersonVote when nothing
 * remains set. Success returns the person id and rate as the result and finishes; failure restores
 * the old values and offers a retry. onStop kills a pending save callback.
 */
package com.sytanor.android.cinema;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.sytanor.android.R;
import com.sytanor.android.api.ApiMethodCall;
import com.sytanor.android.api.ApiMethodCallback;
import com.sytanor.android.api.activity.ApiClientActivity;
import com.sytanor.android.api.methods.post.AddUserPersonVote;
import com.sytanor.android.api.methods.post.RemoveUserPersonVote;
import com.sytanor.android.common.RetryDialogListener;
import com.sytanor.android.data.FwOrmLiteHelper;
import com.sytanor.android.data.async.FwOrmliteTask;
import com.sytanor.android.data.db.UserPersonVote;
import com.sytanor.android.util.RepertoireUtil;
import com.sytanor.android.util.UserDataUtil;
import com.sytanor.android.view.RateBar;

import java.sql.SQLException;

/**
 *
 * This activity allows rating and marking as favourite a person.
 *
 */

public class PersonVotingActivity extends ApiClientActivity implements View.OnClickListener,
		RateBar.OnRateActionListener {

	static final int ID_CANCEL_BUTTON = R.id.cancelButton;
	static final int ID_SAVE_BUTTON = R.id.saveButton;

	private RateBar rateBar;
	private View favouriteButton, removeButton, saveButton;

	private long personId;
	private UserPersonVote vote;
	/**
	 * Only the latest save callback is kept. It is killed before a new save starts and in onStop.
	 */
	private ApiMethodCallback lastSaveCallback;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		initUI();
		// Stays disabled until updateSaveRemoveButtons finds the edits differ from the stored
		// vote.
		saveButton.setEnabled(false);
	}

	@Override
	protected void onStart() {
		super.onStart();

		// Read on every start, so the name and vote are reloaded each time the activity returns to
		// the foreground.
		personId = getIntent().getLongExtra("com.sytanor.android.extra.PERSON_ID", -1);
		if (personId == -1) {
			showBeforeCloseDialog("This activity requires personId!");
		}

		displayPersonName();
		fetchPersonVote();
	}

	private void displayPersonName() {
		runManagedTask(1, new FwOrmliteTask<String>() {

			@Override
			protected String runQuery(FwOrmLiteHelper helper) throws SQLException {
				return RepertoireUtil.getPersonNameById(helper, personId);
			}

			@Override
			protected void afterQuery(String result) {
				String text = getString(R.string.film_voting_title, result);
				setBarTitle(text);
			}

		});
	}

	private void fetchPersonVote() {
		final long personId = this.personId;

		// Task id 0. Until it sets vote, onClick ignores every button.
		runManagedTask(0, new FwOrmliteTask<UserPersonVote>() {

			@Override
			protected UserPersonVote runQuery(FwOrmLiteHelper helper) throws SQLException {
				return UserDataUtil.getCurrentUserPersonVote(helper, personId);
			}

			@Override
			protected void afterQuery(UserPersonVote result) {
				vote = result;
				updateVoteView();
			}

		});
	}

	protected void updateVoteView() {
		// Rates of zero or below are shown as an empty bar; for example, -1 gives 0.
		rateBar.setRate(vote.rate > 0 ? vote.rate : 0, false);
		favouriteButton.setSelected(vote.favourite);
		updateSaveRemoveButtons();
	}

	@Override
	protected void onStop() {
		cancelLastSaveCallback();
		super.onStop();
	}

	void initUI() {
		setContentView(R.layout.person_voting_activity);

		rateBar = (RateBar) findViewById(R.id.rateBar);
		rateBar.setOnRateChangeListener(this);

		favouriteButton = findViewById(R.id.favouriteButton);
		favouriteButton.setOnClickListener(this);
		removeButton = findViewById(R.id.removeButton);
		removeButton.setOnClickListener(this);
		saveButton = findViewById(R.id.titleBarSaveButton);
		saveButton.setOnClickListener(this);
	}

	void cancelLastSaveCallback() {
		// A dead callback stays in the field; only a live one is killed and cleared.
		if (lastSaveCallback != null && !lastSaveCallback.isDead()) {
			lastSaveCallback.kill();
			lastSaveCallback = null;
		}
	}

	void saveRateAndFavourite(final int rate, final boolean favourite) {
		// Cancels any earlier save so its return cannot finish the activity or roll back values.
		cancelLastSaveCallback();
		showLoadingDialog(getString(R.string.dialog_voting));
		// The previous values are captured so a failed call can restore both the vote and the
		// view.
		final int oldRate = vote.rate;
		final boolean oldFavourite = vote.favourite;

		// The vote is changed before sending because AddUserPersonVote receives this same vote
		// object.
		vote.rate = rate;
		vote.favourite = favourite;
		updateVoteView();

		lastSaveCallback = new ApiMethodCallback(this) {
			@Override
			public void onMethodReturn(ApiMethodCall<?> method) {
				clearLoadingDialog();
				if (method.isSuccess()) {
					// A positive rate shows the rate toast; otherwise a favourite shows the
					// favourite toast. A removal shows no toast.
					if (rate > 0) {
						showSuccesToast(R.string.toast_vote_person, rate);
					} else if (favourite) {
						showSuccesToast(R.string.toast_vote_favourite, rate);
					}
					exitSaved(rate, favourite);
				} else {
					vote.rate = oldRate;
					vote.favourite = oldFavourite;
					updateVoteView();
					// Retry reruns with the same values. The old values are captured again from
					// the vote that was just restored.
					showRetryLoadDialog(new RetryDialogListener() {
						@Override
						protected void onRetryClick() {
							saveRateAndFavourite(rate, favourite);
						}
					}, method);
				}
			}
		};

		// For example, rate 0 and not favourite sends a removal by person id. Any rate above 0 or
		// a favourite sends the whole vote.
		if (favourite == false && vote.rate <= 0) {
			getApiServiceConnection().sendMethodsPost(
					new RemoveUserPersonVote(
							vote.personId,
							lastSaveCallback));
		} else {
			getApiServiceConnection().sendMethodsPost(
					new AddUserPersonVote(
							vote,
							lastSaveCallback));
		}
	}

	@Override
	public void onClick(View v) {
		// Clicks before the vote loads are ignored, because the save path needs vote.
		if (vote != null) {
			if (v.equals(favouriteButton)) {
				favouriteButton.setSelected(!favouriteButton.isSelected());
				updateSaveRemoveButtons();
			} else if (v.equals(removeButton)) {
				favouriteButton.setSelected(false);
				// Clearing both values and refreshing shows the removal as an unsaved change; only
				// Save sends it.
				rateBar.setRate(0, true);
				updateSaveRemoveButtons();
			} else if (v.equals(saveButton)) {
				final int rate = rateBar.getRate();
				saveRateAndFavourite(rate, favouriteButton.isSelected());
			}
		}
	}

	void exitSaved(int rate, boolean favorite) {
		Intent data = new Intent();
		// The id comes from the loaded vote, not from the intent.
		data.putExtra("com.sytanor.android.extra.PERSON_ID", vote.personId);
		data.putExtra("com.sytanor.android.extra.PERSON_VOTE_RATE", rate);
		setResult(Activity.RESULT_OK, data);
		finish();
	}

	@Override
	public void onBackPressed() {
		// Back always returns RESULT_CANCELED, dropping any unsaved edits.
		setResult(Activity.RESULT_CANCELED);
		finish();
	}

	@Override
	public void onRateChange(int after, int before) {
		updateSaveRemoveButtons();
	}

	@Override
	public void onRateHighlight(int after, int before) {

	}

	// ui

	boolean voteChanged() {
		boolean changed = true;
		if (vote == null) {
			// With no stored vote, -1 on the bar counts as unchanged and any other value counts as
			// a change.
			changed = rateBar.getRate() == -1 ? false : true;
		} else {
			// Either field differing counts. For example, a stored 7 that is not a favourite,
			// against a bar at 7 with favourite selected, is changed.
			changed = !(vote.rate == rateBar.getRate()
					&& vote.favourite == favouriteButton.isSelected());
		}
		return changed;
	}

	void updateSaveRemoveButtons() {
		// Remove is hidden when the bar is at 0 or below and favourite is off, since there is then
		// nothing to clear.
		if (rateBar.getRate() <= 0 && favouriteButton.isSelected() == false) {
			removeButton.setVisibility(View.INVISIBLE);
		} else {
			removeButton.setVisibility(View.VISIBLE);
		}

		saveButton.setEnabled(voteChanged());
	}

}
