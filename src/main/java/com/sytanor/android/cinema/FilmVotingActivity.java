/*
 * Lets the user rate a film, comment on it, set a watch date and mark it favourite, then saves
 * this through the API. onStart reads the film id from the intent and starts managed database
 * tasks that load the title, the stored vote and the premiere date. Edits in the RateWidget and
 * the comment field go to onRateChange, which enables the save button only while the widget
 * differs from the loaded vote. Saving copies the widget state into the shared vote and posts add,
 * date-update or remove methods. On failure the old vote fields are restored and a retry is
 * offered; on success the rate and comment are returned to the caller.
 */
package com.sytanor.android.cinema;

import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.Scroller;

import com.crittercism.app.Crittercism;
import com.sytanor.android.R;
import com.sytanor.android.api.ApiMethodCall;
import com.sytanor.android.api.ApiMethodCallback;
import com.sytanor.android.api.activity.ApiClientActivity;
import com.sytanor.android.api.methods.post.AddUserFilmVote;
import com.sytanor.android.api.methods.post.RemoveUserFilmVote;
import com.sytanor.android.api.methods.post.UpdateUserFilmVoteDate;
import com.sytanor.android.common.RetryDialogListener;
import com.sytanor.android.data.FwOrmLiteHelper;
import com.sytanor.android.data.async.FwOrmliteTask;
import com.sytanor.android.data.db.FilmInfo;
import com.sytanor.android.data.db.UserFilmVote;
import com.sytanor.android.util.DateTimeUtil;
import com.sytanor.android.util.ObjectUtil;
import com.sytanor.android.util.RepertoireUtil;
import com.sytanor.android.util.StringUtil;
import com.sytanor.android.util.UserDataUtil;
import com.sytanor.android.view.RateWidget;

import java.sql.SQLException;

public class FilmVotingActivity extends ApiClientActivity implements TextWatcher, View.OnClickListener,
		RateWidget.OnRateChangeListener {

	/**
	 * Code the comment watcher passes to onRateChange; it lies outside the widget cases 0 to 3
	 * handled in the switch.
	 */
	private static final int CHANGE_COMMENT = 10;

	private EditText commentView;
	private RateWidget rateWidget;
	private View saveButton;
	private UserFilmVote vote;
	private long filmId;
	/**
	 * Callback of the latest save; it is killed before each new save and in onStop.
	 */
	private ApiMethodCallback lastSaveCallback;
	/**
	 * True only inside setCommentTextWithoutListener, so afterTextChanged still updates the
	 * commented flag but skips onRateChange.
	 */
	private boolean ignoreCommentListener;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		initUI();
	}

	@Override
	protected void onStart() {
		super.onStart();

		// basic params
		filmId = getIntent().getLongExtra("com.sytanor.android.extra.FILM_ID", -1);
		// -1 is the default when the extra is missing.
		if (filmId == -1) {
			showBeforeCloseDialog("This activity requires filmId!");
		}
		displayFilmTitle();
		fetchFilmVote();
		fetchFilmPremiereDate();
	}

	private void fetchFilmPremiereDate() {
		runManagedTask(2, new FwOrmliteTask<FilmInfo>() {

			@Override
			protected void afterQuery(FilmInfo result) {
				if (result != null) {
					// A missing premiere date becomes Integer.MAX_VALUE so that Math.min picks the
					// known one; country null and world 5 gives 5. If both are missing, MAX_VALUE
					// is passed to toDate.
					int premiereCountry = result.premiereCountry == null ? Integer.MAX_VALUE : result.premiereCountry;
					int premiereDate = Math.min(premiereCountry, result.premiereWorld == null ? Integer.MAX_VALUE
							: result.premiereWorld);
					rateWidget.setPremiereDate(DateTimeUtil.toDate(premiereDate));
				}
			}

			@Override
			protected FilmInfo runQuery(FwOrmLiteHelper helper) throws SQLException {
				return UserDataUtil.getFilmInfo(helper, filmId);
			}
		});
	}

	@Override
	protected void onStop() {
		// Pending save results and database tasks are cancelled before the activity stops.
		cancelLastSaveCallback();
		cancelAllManagedTasks();
		super.onStop();
	}

	void displayFilmTitle() {
		String filmTitle = getIntent().getStringExtra("com.sytanor.android.extra.FILM_TITLE");
		if (TextUtils.isEmpty(filmTitle)) {
			// The title is looked up in the database only when the intent carries none or an empty
			// one.
			runManagedTask(0, new FwOrmliteTask<String>() {

				@Override
				protected String runQuery(FwOrmLiteHelper dbHelper) throws SQLException {
					return RepertoireUtil.getFilmTitleById(dbHelper, filmId);
				}

				@Override
				protected void afterQuery(String title) {
					setBarTitle(title);
				}
			});
		} else {
			setBarTitle(filmTitle);
		}
	}

	@Override
	public void setBarTitle(CharSequence title) {
		// A null title is formatted into the string resource as an empty string.
		super.setBarTitle(getString(R.string.film_voting_title, title == null ? "" : title));
	}

	void fetchFilmVote() {
		// The anonymous task captures this local copy, so its query uses the id current when it
		// was scheduled.
		final long filmId = this.filmId;
		runManagedTask(1, new FwOrmliteTask<UserFilmVote>() {

			@Override
			protected UserFilmVote runQuery(FwOrmLiteHelper dbHelper) throws SQLException {
				return UserDataUtil.getCurrentUserFilmVote(filmId);
			}

			@Override
			protected void afterQuery(UserFilmVote result) {
				// keep a vote that is already set
				if (vote == null) {
					vote = result;
					updateToVote();
				}
			}
		});
	}

	/**
	 * Pushes every vote field into the widget and comment field. A non-empty comment is set
	 * through the listener, which calls onRateChange and recomputes the save button; an empty one
	 * is cleared silently.
	 */
	void updateToVote() {
		rateWidget.setRatedType(vote.filmType);
		rateWidget.setRate(vote.rate);
		if (StringUtil.hasText(vote.comment)) {
			commentView.setText(vote.comment);
			rateWidget.setRateCommented(true);
		} else {
			setCommentTextWithoutListener("");
			rateWidget.setRateCommented(false);
		}
		rateWidget.setWatchDate(vote.seenYear, vote.seenMonth, vote.seenDay);
		rateWidget.setFavourite(vote.favorite);
	}

	void initUI() {
		setContentView(R.layout.film_rate_activity);
		commentView = (EditText) findViewById(R.id.commentText);
		commentView.setScroller(new Scroller(this));
		commentView.addTextChangedListener(this);
		rateWidget = (RateWidget) findViewById(R.id.rateWidget);
		rateWidget.setOnRateChangeListener(this);
		saveButton = findViewById(R.id.titleBarSaveButton);
		saveButton.setOnClickListener(this);
		// Stays disabled until onRateChange finds a difference from the stored vote.
		saveButton.setEnabled(false);
	}

	void cancelLastSaveCallback() {
		if (lastSaveCallback != null && !lastSaveCallback.isDead()) {
			lastSaveCallback.kill();
			lastSaveCallback = null;
		}
	}

	void exitSaved(int rate, String comment) {
		Intent result = new Intent();
		result.putExtra("com.sytanor.android.extra.FILM_VOTE_RATE", rate);
		result.putExtra("com.sytanor.android.extra.FILM_VOTE_COMMENT", comment);
		setResult(RESULT_OK, result);
		finish();
	}

	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {
	}

	@Override
	public void beforeTextChanged(CharSequence s, int start, int count, int after) {
	}

	@Override
	public void afterTextChanged(Editable s) {
		// The commented flag follows the field's emptiness even while ignoreCommentListener is
		// set.
		if (TextUtils.isEmpty(s)) {
			rateWidget.setRateCommented(false);
		} else {
			rateWidget.setRateCommented(true);
		}
		if (!ignoreCommentListener) {
			onRateChange(CHANGE_COMMENT);
		}
	}

	private void setCommentTextWithoutListener(CharSequence text) {
		ignoreCommentListener = true;
		commentView.setText(text);
		ignoreCommentListener = false;
	}

	/**
	 * The non-zero cases evaluate the same four comparisons in different orders, which only
	 * changes where || short-circuits. Case 0 clears the comment silently and enables saving when
	 * the vote counts as seen; unknown codes disable the button.
	 */
	@Override
	public void onRateChange(int changedElement) {
		boolean enabled = true;
		switch (changedElement) {
		case 0: {
			setCommentTextWithoutListener("");
			enabled = vote.seen();
			break;
		}
		case 1: {
			enabled = rateChanged() || commentChanged() || dateChanged() || favouriteChanged();
			break;
		}
		case 2: {
			enabled = dateChanged() || commentChanged() || favouriteChanged() || rateChanged();
			break;
		}
		case 3: {
			enabled = favouriteChanged() || commentChanged() || dateChanged() || rateChanged();
			break;
		}
		case CHANGE_COMMENT: {
			enabled = commentChanged() || dateChanged() || favouriteChanged() || rateChanged();
			break;
		}
		default: {
			enabled = false;
			break;
		}
		}

		saveButton.setEnabled(enabled);
	}

	private boolean favouriteChanged() {
		// A missing vote counts as not favourite.
		return (vote != null && vote.favorite) != rateWidget.isFavourite();
	}

	private boolean commentChanged() {
		// A null stored comment counts as "", so an empty field against a null comment is no
		// change.
		String nonNullVoteComment = (vote == null || vote.comment == null) ? "" : vote.comment;
		return !TextUtils.equals(nonNullVoteComment, commentView.getText());
	}

	private boolean rateChanged() {
		return (vote == null ? 0 : vote.rate) != rateWidget.getRate();
	}

	private boolean dateChanged() {
		// A date difference counts only if the widget holds something to save: favourite, a
		// non-zero rate or a comment. With rate 0, no comment and no favourite it is false
		// whatever the date. Without a loaded vote, any chosen year counts as a change.
		return (rateWidget.isFavourite() || (rateWidget.getRate() != 0) || commentView.getText().length() != 0)
				&& (vote == null ? rateWidget.getWatchDateYear() != null
						: (!ObjectUtil.nullSafeEquals(vote.seenYear, rateWidget.getWatchDateYear())
						|| !ObjectUtil.nullSafeEquals(vote.seenMonth, rateWidget.getWatchDateMonth())
						|| !ObjectUtil.nullSafeEquals(vote.seenDay, rateWidget.getWatchDateDay())));
	}

	@Override
	public void onClick(View v) {
		if (v == saveButton) {
			saveRateAndComment();
		}
	}

	@Override
	public void onBackPressed() {
		// Back leaves with RESULT_CANCELED and sends nothing.
		setResult(RESULT_CANCELED);
		finish();
	}

	private void saveRateAndComment() {
		cancelLastSaveCallback();
		showLoadingDialog(getString(R.string.dialog_voting));
		// Fallback read on the calling thread; if it throws SQLException, the exception is logged,
		// the dialog closes and nothing is sent.
		if (vote == null) {
			// not loaded yet for some reason
			try {
				vote = UserDataUtil.getCurrentUserFilmVote(filmId);
			} catch (SQLException e) {
				Crittercism.logHandledException(e);
				clearLoadingDialog();
				return;
			}
		}
		// save old
		final int oldRate = vote.rate;
		final int rate = rateWidget.getRate();
		final String oldComment = vote.comment;
		final String comment = commentView.getText().toString();
		final boolean oldFavourite = vote.favorite;
		final Integer oldSeenYear = vote.seenYear;
		final Integer oldSeenMonth = vote.seenMonth;
		final Integer oldSeenDay = vote.seenDay;
		// Computed before binding, since once the vote fields equal the widget it would always be
		// false.
		boolean dateChanged = dateChanged();
		// bind new
		vote.rate = rate;
		vote.comment = comment;
		vote.seenYear = rateWidget.getWatchDateYear();
		vote.seenMonth = rateWidget.getWatchDateMonth();
		vote.seenDay = rateWidget.getWatchDateDay();
		vote.favorite = rateWidget.isFavourite();
		// Redraws from the bound vote; a non-empty comment reaches onRateChange through the text
		// watcher.
		updateToVote();
		lastSaveCallback = new ApiMethodCallback(this) {

			@Override
			public void onMethodReturn(ApiMethodCall<?> method) {
				clearLoadingDialog();
				if (method.isSuccess()) {
					// A toast is shown only for a positive rate, with the text picked by filmType
					// 0, 1 or 2; other types get none.
					if (vote != null && vote.rate > 0) {
						switch (vote.filmType) {
						case 0: {
							showSuccesToast(R.string.toast_vote_film, rate);
							break;
						}
						case 1: {
							showSuccesToast(R.string.toast_vote_show, rate);
							break;
						}
						case 2: {
							showSuccesToast(R.string.toast_vote_game, rate);
							break;
						}
						}
					}
					exitSaved(rate, comment);
				} else {
					// recover all initial data
					vote.rate = oldRate;
					vote.comment = oldComment;
					vote.favorite = oldFavourite;
					vote.seenYear = oldSeenYear;
					vote.seenMonth = oldSeenMonth;
					vote.seenDay = oldSeenDay;
					// The widget still shows the unsaved values, so recomputing against the
					// restored vote re-enables saving.
					onRateChange(CHANGE_COMMENT);
					showRetryLoadDialog(new RetryDialogListener() {

						@Override
						protected void onRetryClick() {
							// A retry reruns the whole save and reads the widget again.
							saveRateAndComment();
						}
					}, method);
				}
			}
		};
		// A seen vote is added; otherwise the vote is removed by film id.
		if (vote.seen()) {
			if (vote.seenYear == null) {
				// A seen vote without a date gets today's year, month and day from indices 0 to 2,
				// and this forces a date update.
				Integer[] currentDate = DateTimeUtil.toDateComponents(System.currentTimeMillis());
				vote.seenYear = currentDate[0];
				vote.seenMonth = currentDate[1];
				vote.seenDay = currentDate[2];
				dateChanged = true;
			}
			if (dateChanged) {
				// Both methods go out in one post and share the same callback.
				getApiServiceConnection().sendMethodsPost(new AddUserFilmVote(vote, lastSaveCallback),
						new UpdateUserFilmVoteDate(vote, lastSaveCallback));
			} else {
				getApiServiceConnection().sendMethodsPost(new AddUserFilmVote(vote, lastSaveCallback));
			}
		} else {
			getApiServiceConnection().sendMethodsPost(new RemoveUserFilmVote(filmId, lastSaveCallback));
		}
	}
}
