/*
 * Pages the films a person is associated with, for one film type and one role type, into a list
 * adapter, PAGE_SIZE rows at a time. startLoad stores the query parameters and clears state before
 * the base class begins loading. Each doLoadMore sends a GetPersonFilms request together with a
 * DbQueryThread, passed through addCallback. That thread reads the page at offset loadedCount from
 * the local database and fills the shared vote and want-to-see maps for those films. Its
 * afterQuery appends the rows and marks loading finished on a short page. getView draws each row,
 * then fills in the user's taste when UserCompatibilityPercentLoader answers asynchronously.
 */
package com.sytanor.android.cinema;

import android.view.View;
import android.view.ViewGroup;

import com.sytanor.android.api.activity.ApiClientActivity;
import com.sytanor.android.api.methods.get.GetPersonFilms;
import com.sytanor.android.cinema.view.PersonRoleFilmItem;
import com.sytanor.android.common.adapter.ApiLoadingListWrapper;
import com.sytanor.android.common.adapter.EntityListAdapter;
import com.sytanor.android.common.adapter.LoadingControl;
import com.sytanor.android.data.FwOrmLiteHelper;
import com.sytanor.android.data.db.PersonFilm;
import com.sytanor.android.data.db.UserFilmVote;
import com.sytanor.android.data.db.UserFilmWantToSee;
import com.sytanor.android.util.RepertoireUtil;
import com.sytanor.android.util.UserDataUtil;

import java.sql.SQLException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

class PersonRoleInfoLoadingWrapper extends ApiLoadingListWrapper<EntityListAdapter<PersonFilm>> {

	/**
	 * The same size is sent to the database query and the API call, and a page with fewer rows
	 * ends paging (for example, 37 rows out of 100).
	 */
	static final int PAGE_SIZE = 100;

	/**
	 * Keyed by film id. These maps are filled by doQuery for each page and replaced with empty
	 * maps by resetAdapter; row callbacks read them when compatibility arrives.
	 */
	Map<Long, UserFilmVote> userFilmVotes;
	Map<Long, UserFilmWantToSee> userFilmWantToSees;

	/**
	 * Reported through isFullyLoaded. It is set only in afterQuery and cleared only in
	 * resetAdapter.
	 */
	private boolean fullyLoaded = false;

	/**
	 * These stay -1 until startLoad stores them; doLoadMore reads them for every page.
	 */
	private long personId = -1;
	private int filmType = -1;
	private int type = -1;

	/**
	 * Returns null both when the maps do not exist and when the current user has no vote for the
	 * film.
	 */
	UserFilmVote getUserFilmVote(long filmId) {
		return userFilmVotes == null ? null : userFilmVotes.get(filmId);
	}

	UserFilmWantToSee getUserFilmWantToSee(long filmId) {
		return userFilmWantToSees == null ? null : userFilmWantToSees.get(filmId);
	}

	final EntityListAdapter<PersonFilm> innerAdapter = new EntityListAdapter<PersonFilm>() {

		// Holds the last callback issued for each row view, so that a recycled view can silence
		// the pending result of the row it showed before.
		private Map<View, CompatibilityCallback> callbacks = new HashMap<View, CompatibilityCallback>();

		@Override
		public View getView(int position, View convertView, final ViewGroup parent) {
			final View item;
			// A recycled view is cast back to PersonRoleFilmItem and rebound, so a new item is
			// inflated only when there is no view to reuse.
			if (convertView == null) {
				item = PersonRoleFilmItem.inflateWideTemplate(parent);
			} else {
				item = (PersonRoleFilmItem) convertView;
			}
			final PersonFilm pf = getItem(position);

			((PersonRoleFilmItem) item).setRoleInfo(pf.filmId,
					pf.filmTitle,
					pf,
					pf.assocType,
					pf.assocName,
					pf.assocAttributes,
					pf.filmYear,
					2,
					false);
			((PersonRoleFilmItem) item).setOriginalTitle(pf.oryginalFilmTitle);
			((PersonRoleFilmItem) item).setUserFilmRate(null, null);
			((PersonRoleFilmItem) item).setUserFilmTaste(null, null, null);

			// The vote is read once at bind time, but want-to-see is read again when the callback
			// fires, so a later page's entry for the same film is still picked up.
			final UserFilmVote vote = getUserFilmVote(pf.filmId);

			// get data to compute user vs film compatibility
			final UserCompatibilityPercentLoader compatibilityHelper =
					UserCompatibilityPercentLoader.getInstance();
			// The view may have been bound to another film earlier; without clearing the old flag,
			// that film's late result would overwrite this row's rate and taste.
			final CompatibilityCallback existingCallback = callbacks.get(item);
			if (existingCallback != null) {
				existingCallback.performActions = false;
			}
			final CompatibilityCallback newCallback = new CompatibilityCallback() {
				@Override
				public void onGetCompatibility(Integer compatibility) {
					if (performActions) {
						final UserFilmWantToSee wts = getUserFilmWantToSee(pf.filmId);
						((PersonRoleFilmItem) item).setUserFilmTaste(compatibility, vote, wts);
						((PersonRoleFilmItem) item).setUserFilmRate(vote, wts);
					}
				}
			};
			// Replaces any earlier entry, so the map keeps one callback per view.
			callbacks.put(item, newCallback);
			compatibilityHelper.getCompatibilityAsync(
					pf.filmId,
					UserCompatibilityPercentLoader.Precedence.FILM,
					newCallback);

			return item;
		}

		// Cleared by getView when the view is rebound, which turns onGetCompatibility into a
		// no-op.
		abstract class CompatibilityCallback implements com.sytanor.android.cinema.UserCompatibilityPercentLoader.Callback {
			boolean performActions = true;
		}

	};

	@SuppressWarnings("unchecked")
	public PersonRoleInfoLoadingWrapper(ApiClientActivity activity) {
		super(activity);
		// dataAdapter is set to innerAdapter so getAdapter calls below reach the rows this class
		// draws.
		this.dataAdapter = innerAdapter;
		this.loadingControl = new LoadingControl.Impl();
	}

	/**
	 * Parameters are stored and the adapter is cleared before super.startLoad, so the first
	 * doLoadMore uses the new person and empty data.
	 */
	protected void startLoad(long personId, int filmType, int type) {
		this.personId = personId;
		this.filmType = filmType;
		this.type = type;

		resetAdapter();
		super.startLoad();
	}

	@Override
	public boolean isFullyLoaded() {
		return fullyLoaded;
	}

	@Override
	protected void resetAdapter() {
		// Fresh maps are created so votes from a previous person cannot leak into rows of the new
		// one.
		fullyLoaded = false;
		userFilmWantToSees = new HashMap<Long, UserFilmWantToSee>();
		userFilmVotes = new HashMap<Long, UserFilmVote>();

		getAdapter().swapData(null);
	}

	@Override
	protected void doLoadMore(final int loadedCount) {
		// Copied into finals so the queued query keeps the parameters of this request even if
		// startLoad changes the fields meanwhile.
		final long personId = this.personId;
		final int filmType = this.filmType;
		final int type = this.type;

		// With no activity or service connection, nothing is requested and the list stays as it
		// is.
		if (activity != null && activity.getApiServiceConnection() != null) {
			activity.getApiServiceConnection().sendMethodsGet(
					addCallback(new DbQueryThread<List<PersonFilm>>() {

						@Override
						protected boolean afterQuery(List<PersonFilm> result) {
							// A null result counts as 0, which marks loading finished and adds
							// nothing. A full page of 100 leaves more to load.
							int count = result == null ? 0 : result.size();
							if (count < PAGE_SIZE) {
								fullyLoaded = true;
							}

							if (count > 0) {
								getAdapter().addData(result);
							}

							return true;
						}

						@Override
						protected List<PersonFilm> doQuery(FwOrmLiteHelper helper)
								throws SQLException {
							// loadedCount is the offset. For example, 200 already shown gives rows
							// 200 to 299.
							List<PersonFilm> result = RepertoireUtil.getPersonFilms(
									helper,
									personId,
									filmType,
									type,
									loadedCount,
									PAGE_SIZE);

							// The set removes duplicate film ids when a person has several roles
							// in one film, so each film is looked up once.
							if (result.size() > 0) {
								// get user vote data for films
								final HashSet<Long> filmIds = new HashSet<Long>();
								for (PersonFilm f : result) {
									filmIds.add(f.filmId);
								}

								List<UserFilmVote> votesList =
										UserDataUtil.getCurrentUserFilmVotes(
												helper,
												filmIds);
								// Several votes for one film id overwrite each other, so the last
								// one in the list wins.
								for (UserFilmVote vote : votesList) {
									userFilmVotes.put(vote.filmId, vote);
								}

								List<UserFilmWantToSee> wtsList =
										UserDataUtil.getCurrentUserFilmWantToSees(
												helper,
												filmIds);
								for (UserFilmWantToSee wts : wtsList) {
									userFilmWantToSees.put(wts.filmId, wts);
								}
							}

							return result;
						}
					},
					new GetPersonFilms(
							personId,
							filmType,
							type,
							loadedCount,
							PAGE_SIZE)));
		}
	}

}
