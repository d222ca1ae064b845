/*
 * Moves votes and want-to-see entries recorded without login (stored under user id -1) to the
 * logged-in account. runQuery builds copies under the current user id, and afterQuery starts the
 * uploads. Each successful upload records a count and calls deleteNotLoggedUserVotes. The counters
 * start at -1 as a pending mark. The anonymous rows are deleted and Callback.onVotesSaved fires
 * only once both counters are set, by whichever upload finishes last. A failed upload shows a
 * retry dialog; aborting reports through Callback.onSaveError and keeps the anonymous rows.
 */
package com.sytanor.android.settings;

import android.util.Pair;

import com.sytanor.android.api.ApiMethodCall;
import com.sytanor.android.api.ApiMethodCallback;
import com.sytanor.android.api.ApiMethodGroupCallback;
import com.sytanor.android.api.activity.ApiClientActivity;
import com.sytanor.android.api.activity.ApiLoadHelper;
import com.sytanor.android.api.methods.post.AddUserFilmVote;
import com.sytanor.android.api.methods.post.AddUserFilmWantToSee;
import com.sytanor.android.common.RetryDialogListener;
import com.sytanor.android.data.FwOrmLiteHelper;
import com.sytanor.android.data.async.FwOrmliteTask;
import com.sytanor.android.data.db.UserFilmVote;
import com.sytanor.android.data.db.UserFilmWantToSee;
import com.sytanor.android.data.flat.UserSession;
import com.sytanor.android.util.UserDataUtil;
import com.j256.ormlite.dao.Dao;

import java.sql.SQLException;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Zadanie, ktore przenosi na konto zalogowanego uzytkownika glosy
 * i filmy "chce zobaczyc" zapisane bez logowania.
 */
public class UpdateLoggedUserVotesTask extends FwOrmliteTask<Pair<Set<UserFilmVote>, Set<UserFilmWantToSee>>> {
	private final ApiClientActivity context;
	private Callback callback;
	
	/**
	 * -1 until the matching upload succeeds or turns out to be empty; afterwards, the number of
	 * items sent.
	 */
	private int savedVotes;
	private int savedWantToSee;
	
	public interface Callback {
		void onSaveError(String message);
		void onVotesSaved();
	}
	
	/**
	 * Konstruktor
	 * 
	 * @param context
	 *            tworzaca aktywnosc
	 * @param callback
	 *            funkcja wywolywana po zapisaniu glosow
	 */
	public UpdateLoggedUserVotesTask(ApiClientActivity context, Callback callback) {
		this.context = context;
		this.callback = callback;
		this.savedVotes = -1;
		this.savedWantToSee = -1;
	}

	@Override
	protected synchronized void afterQuery(final Pair<Set<UserFilmVote>, Set<UserFilmWantToSee>> result) {
		// The dialog is shown only when there is something to upload; with both sets empty, both
		// counters become 0 below and deletion proceeds at once.
		if (!result.first.isEmpty() || !result.second.isEmpty()) {
			context.showModalLoadingDialog("Zapisuję głosy...");
		}

		if (!result.first.isEmpty()) {
			saveUserVotes(result.first);
		} else {
			savedVotes = 0;
		}

		if (!result.second.isEmpty()) {
			saveUserWantToSee(result.second);
		} else {
			savedWantToSee = 0;
		}
		
		// Returns early while either save is pending. Example: 3 votes and no want-to-see entries
		// set savedWantToSee to 0, so this call returns, and the later vote success sets
		// savedVotes to 3 and performs the deletion.
		deleteNotLoggedUserVotes();
	}

	@Override
	protected Pair<Set<UserFilmVote>, Set<UserFilmWantToSee>> runQuery(final FwOrmLiteHelper helper) throws SQLException {		
		final List<UserFilmVote> notLoggedUserVotes = UserDataUtil.getUserFilmVotes(helper, -1L);
		final List<UserFilmVote> currentUserVotes = UserDataUtil.getCurrentUserFilmVotes(helper);
		final List<UserFilmWantToSee> notLoggedUserWantToSees = UserDataUtil.getUserFilmWantToSees(helper, -1L);
		final List<UserFilmWantToSee> currentUserWantToSees = UserDataUtil.getCurrentUserFilmWantToSees(helper);

		Set<UserFilmVote> votesToUpdate = Collections.emptySet();
		Set<UserFilmWantToSee> wantToSeeToUpdate = Collections.emptySet();

		// Copies are prepared only when the logged user has no votes at all; otherwise both sets
		// stay empty, nothing is uploaded and the anonymous rows are simply deleted.
		if (currentUserVotes == null || currentUserVotes.isEmpty()) {
			votesToUpdate = prepareVotesToUpdate(notLoggedUserVotes, currentUserVotes);
			wantToSeeToUpdate = prepareWantToSeeToUpdate(notLoggedUserWantToSees, currentUserWantToSees);
		}

		return new Pair<Set<UserFilmVote>, Set<UserFilmWantToSee>>(
				votesToUpdate,
				wantToSeeToUpdate);
	}

	private Set<UserFilmVote> prepareVotesToUpdate(
			final List<UserFilmVote> notLoggedUserVotes,
			final List<UserFilmVote> currentUserFilmVotes) {
		Set<UserFilmVote> votesToUpdate = new HashSet<UserFilmVote>();
		// Each anonymous vote whose filmId is not among the current user's votes becomes a new
		// vote under the current user id, carrying over rate, comment, favorite and seen date.
		// Example: anonymous votes for films 5 and 7 with a null current list give two new votes.
		for (UserFilmVote vote : notLoggedUserVotes) {
			if (!containsVote(currentUserFilmVotes, vote)) {
				final UserFilmVote innerVote = 
						new UserFilmVote(vote.filmId, UserSession.getCurrentUserId());
				innerVote.rate = vote.rate;
				innerVote.comment = vote.comment;
				innerVote.favorite = vote.favorite;
				innerVote.seenYear = vote.seenYear;
				innerVote.seenMonth = vote.seenMonth;
				innerVote.seenDay = vote.seenDay;
				votesToUpdate.add(innerVote);
			}
		}
		return votesToUpdate;
	}
	
	private Set<UserFilmWantToSee> prepareWantToSeeToUpdate(
			final List<UserFilmWantToSee> notLoggedUserWantToSees,
			final List<UserFilmWantToSee> currentUserWantToSees) {
		Set<UserFilmWantToSee> wantToSeeToUpdate = new HashSet<UserFilmWantToSee>();
		for (UserFilmWantToSee wts : notLoggedUserWantToSees) {
			if (!containsVote(currentUserWantToSees, wts)) {
				final UserFilmWantToSee newWTS = 
						new UserFilmWantToSee(wts.filmId, UserSession.getCurrentUserId());
				// Level, timestamp and type are carried over; films the user already has are
				// skipped.
				newWTS.level = wts.level;
				newWTS.timestamp = wts.timestamp;
				newWTS.type = wts.type;
				wantToSeeToUpdate.add(newWTS);
			}
		}
		return wantToSeeToUpdate;
	}

	protected void saveUserVotes(final Set<UserFilmVote> votes) {
		// The whole set goes in one AddUserFilmVote request, so success or failure covers all
		// votes together.
		context.getApiServiceConnection().sendMethodsPost(new AddUserFilmVote(votes, new ApiMethodCallback(context) {
			@Override
			public void onMethodReturn(final ApiMethodCall<?> method) {
				if (method.isSuccess()) {
					synchronized (UpdateLoggedUserVotesTask.this) {
						savedVotes = votes.size(); 
					}
					
					deleteNotLoggedUserVotes();
				} else {
					context.clearLoadingDialog();
					// Retry re-shows the loading dialog and resends the same set; abort reports
					// the server status text and never reaches deleteNotLoggedUserVotes, so the
					// anonymous rows stay.
					context.showRetryLoadDialog(new RetryDialogListener() {
						@Override
						protected void onAbortClick() {
							callback.onSaveError(ApiMethodGroupCallback.getStatusInfo(method));
						}

						@Override
						protected void onRetryClick() {
							context.showModalLoadingDialog("Zapisuję głosy...");
							saveUserVotes(votes);
						}
					}, method);

				}
			}
		}));
	}

	protected void saveUserWantToSee(final Set<UserFilmWantToSee> votes) {
		// Each want-to-see entry is sent as its own AddUserFilmWantToSee call, and onAllReturned
		// judges the batch once every call has returned.
		new ApiLoadHelper() {
			@Override
			public void onAllReturned(final ApiMethodCall<?>[] successMethods,
					final ApiMethodCall<?>[] failureMethods) {
				
				// A single failure fails the batch; retry rebuilds and resends every entry of the
				// set, including any that succeeded.
				if (failureMethods.length == 0) {
					synchronized (UpdateLoggedUserVotesTask.this) {
						savedWantToSee = votes.size(); 
					}
					
					deleteNotLoggedUserVotes();
				} else {
					context.clearLoadingDialog();
					context.showRetryLoadDialog(new RetryDialogListener() {
						@Override
						protected void onAbortClick() {
							callback.onSaveError(
									ApiMethodGroupCallback.getStatusInfo(failureMethods));
						}

						@Override
						protected void onRetryClick() {
							context.showModalLoadingDialog("Zapisuję głosy...");
							saveUserWantToSee(votes);
						}
					}, failureMethods);
				}
			}

			@Override
			public ApiMethodCall<?>[] onBeforeLoad() {
				// Per-call results are ignored because the outcome is judged in onAllReturned.
				ApiMethodCallback nullCallback = new ApiMethodCallback(context) {
					@Override
					public void onMethodReturn(ApiMethodCall<?> method) {
					}
				};
				final ApiMethodCall<?>[] methods = new ApiMethodCall<?>[votes.size()];
				int i = 0;
				for (UserFilmWantToSee userFilmWantToSee : votes) {
					methods[i++] = new AddUserFilmWantToSee(userFilmWantToSee, nullCallback);
				}
				return methods;
			}

			@Override
			public void onMethodUpdated(ApiMethodCall<?> method) {
			}
		}.start(context, true);
	}

	/**
	 * Matches on filmId alone; a null list counts as containing nothing.
	 */
	private boolean containsVote(List<UserFilmVote> votes, UserFilmVote vote) {
		if (votes == null) {
			return false;
		}
		for (UserFilmVote v : votes) {
			if (v.filmId == vote.filmId) {
				return true;
			}
		}
		
		return false;
	}
	
	private boolean containsVote(List<UserFilmWantToSee> votes, UserFilmWantToSee vote) {
		for (UserFilmWantToSee v : votes) {
			if (v.filmId == vote.filmId) {
				return true;
			}
		}
		
		return false;
	}
	
	/** Usuń głosy użytkownika nie zalogowanego */
	private synchronized void deleteNotLoggedUserVotes() {
		// If either upload is still pending, return; that upload's success sets its counter and
		// calls back in here.
		if (savedVotes == -1 || savedWantToSee == -1) {
			return;
		}
		
		context.clearLoadingDialog();
		// The task reloads the user -1 rows and deletes them one by one, votes first and then
		// want-to-see entries, before notifying the callback.
		context.runManagedTask(4, new FwOrmliteTask<Void>() {
			@Override
			protected void afterQuery(Void result) {
				if (callback != null) {
					callback.onVotesSaved();
				}
			}

			@Override
			protected Void runQuery(final FwOrmLiteHelper helper) throws SQLException {
				final List<UserFilmVote> votes = UserDataUtil.getUserFilmVotes(helper, -1L);
				final Dao<UserFilmVote, ?> votedao = helper.getDao(UserFilmVote.class);
				
				for (final UserFilmVote vote : votes) {
					votedao.delete(vote);
				}
				
				final List<UserFilmWantToSee> wantToSee = UserDataUtil.getUserFilmWantToSees(helper, -1L);
				final Dao<UserFilmWantToSee, ?> wtsdao = helper.getDao(UserFilmWantToSee.class);
				
				for (final UserFilmWantToSee wts : wantToSee) {
					wtsdao.delete(wts);
				}
				
				return null;
			}
		});
	}
}
