/*
 * Shows, for one film in one city, the cinemas that screen it on a chosen day, with their seances
 * split into before-premiere, premiere and other sections. The fields filmId, cityId and
 * selectedDay are shared state: every database task and the API load helper copy them when they
 * are created. Each screen area first fills from the local database, and then again when
 * loadHelper reports that the matching API method has updated. Picking another day or city cancels
 * the running work and reloads with the new values.
 */
package com.sytanor.android.cinema;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Pair;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.sytanor.android.Sytanor;
import com.sytanor.android.R;
import com.sytanor.android.api.ApiMethodCall;
import com.sytanor.android.api.ApiMethodCallback;
import com.sytanor.android.api.activity.ApiLoadHelperWithMessage;
import com.sytanor.android.api.methods.get.GetCityRepertoireDays;
import com.sytanor.android.api.methods.get.GetFilmsInfoShort;
import com.sytanor.android.api.methods.get.GetRepertoire;
import com.sytanor.android.cinema.view.CinemaInfoShortView;
import com.sytanor.android.cinema.view.DaySelect;
import com.sytanor.android.cinema.view.FilmInfoShortView;
import com.sytanor.android.cinema.view.SeanceListingView;
import com.sytanor.android.common.SytanorCommonMenuActivity;
import com.sytanor.android.common.adapter.BaseListAdapter;
import com.sytanor.android.common.adapter.MergedAdapter;
import com.sytanor.android.common.adapter.SingleTextHeaderViewWrappedAdapter;
import com.sytanor.android.common.logging.Log;
import com.sytanor.android.data.FwOrmLiteHelper;
import com.sytanor.android.data.SimpleDate;
import com.sytanor.android.data.async.FwOrmliteTask;
import com.sytanor.android.data.db.Cinema;
import com.sytanor.android.data.db.City;
import com.sytanor.android.data.db.CityRepertoireDay;
import com.sytanor.android.data.db.Film;
import com.sytanor.android.data.db.Repertoire;
import com.sytanor.android.data.db.UserFilmVote;
import com.sytanor.android.userlocation.UserLocation;
import com.sytanor.android.userlocation.UserLocationManager;
import com.sytanor.android.util.ActivityUtil;
import com.sytanor.android.util.CinemaCityUtil;
import com.sytanor.android.util.RepertoireUtil;
import com.sytanor.android.util.UserDataUtil;
import com.sytanor.android.util.ViewUtils;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class SeancesForFilmByCityActivity extends SytanorCommonMenuActivity
		implements DaySelect.OnSelectDayListener, View.OnClickListener {

	/**
	 * Comes from the FILM_ID extra; -1 means the extra is missing.
	 */
	long filmId;
	long cityId;
	/**
	 * Set before any load starts and never null after that, because onSelectDay and firstDisplay
	 * fall back to today.
	 */
	SimpleDate selectedDay;

	/**
	 * Filled by updateUserVotes, keyed by film id, with each vote's rate as the value.
	 */
	private Map<Long, Integer> userVotes;

	FilmInfoShortView vFilmInfoShort;
	TextView vLocation;
	DaySelect vProjectionDay;

	/**
	 * Each adapter holds one seance category as (cinema, its seances) pairs, filled by
	 * displayRepertoire.
	 */
	final RepertoireAdapter beforePremieresAdapter = new RepertoireAdapter();
	final RepertoireAdapter premieresAdapter = new RepertoireAdapter();
	final RepertoireAdapter repertoireAdapter = new RepertoireAdapter();

	/**
	 * Joins the three sections into one list, each under its own text header, in the order
	 * before-premiere, premiere, other.
	 */
	final MergedAdapter mainAdapter = new MergedAdapter.SharedViewTypesImpl(
			new SingleTextHeaderViewWrappedAdapter(beforePremieresAdapter,
					R.string.cinema_seances_beforepremiere),
			new SingleTextHeaderViewWrappedAdapter(premieresAdapter,
					R.string.cinema_seances_premiere),
			new SingleTextHeaderViewWrappedAdapter(repertoireAdapter,
					R.string.cinema_seances_other) {
				@Override
				protected void updateHeaderView(TextView headerView, int position) {
					// With no before-premiere or premiere seances, the only section shown gets the
					// generic "seances" header. For example, 0 + 0 gives "seances", while 2 + 0
					// keeps the "other" header.
					if (beforePremieresAdapter.getCount()
							+ premieresAdapter.getCount() > 0) {
						super.updateHeaderView(headerView, position);
					} else {
						headerView.setText(R.string.cinema_seances_seances);
					}
				}
			});

	final ApiLoadHelperWithMessage loadHelper = new ApiLoadHelperWithMessage() {
		@Override
		public void onMethodUpdated(ApiMethodCall<?> method) {
			// Sends each finished API method to the refresh of the part it feeds, which reads the
			// fresh data back from the database.
			final String methodName = method.getMethodName();
			if ("getRepertoire".equals(methodName)) {
				displayRepertoire(selectedDay);

			} else if ("getCityRepertoireDays".equals(methodName)) {
				updateRepertoireDays(selectedDay);

			} else if ("getFilmsInfoShort".equals(methodName)) {
				displayFilm();
			}
		}

		// Builds the calls from the current filmId, cityId and selectedDay, so those must be set
		// before start is called.
		@Override
		protected ApiMethodCall<?>[] prepareMethods() {
			return new ApiMethodCall<?>[] {
					new GetFilmsInfoShort(filmId, new ApiMethodCallback[0]),
					new GetCityRepertoireDays(cityId),
					new GetRepertoire(cityId, selectedDay),
			};
		}
	};

	@Override
	public void onSelectDay(SimpleDate day) {
		// Stops the old network load and cancels every database task, so that results for the
		// previous day cannot replace the new day's list.
		loadHelper.stop();
		cancelAllManagedTasks();
		selectedDay = (day == null ? SimpleDate.now() : day);
		// Shows what is already stored at once, then the network load refreshes it.
		displayRepertoire(selectedDay);
		loadHelper.start(this, Sytanor.getApp().getResources().getString(R.string.dialog_loading_seances) + " " + selectedDay);
	}

	@Override
	public void onClick(View v) {
		if (v == vLocation) {
			ActivityUtil.openCityListForResult(this);
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		initUI();
		// -1 is the sentinel that stops the screen from loading anything.
		filmId = getIntent().getLongExtra("com.sytanor.android.extra.FILM_ID", -1);

		if (filmId == -1) {
			showBeforeCloseDialog("This activity requires film id!");

		} else {
			// cityId must be resolved before firstDisplay, because its tasks and the load helper
			// read it. initUI has already run, because vLocation is written here.
			updateUserLocation();
			updateUserVotes();
			firstDisplay();
		}
	}

	private void updateUserVotes() {
		runManagedTask(3, new FwOrmliteTask<List<UserFilmVote>>() {
			@Override
			protected List<UserFilmVote> runQuery(FwOrmLiteHelper helper) throws SQLException {
				return UserDataUtil.getCurrentUserFilmVotes(helper);
			}

			@Override
			protected void afterQuery(List<UserFilmVote> result) {
				// Rebuilds the map from scratch each time, so votes that were removed do not
				// linger.
				userVotes = new HashMap<Long, Integer>(result.size());
				for (UserFilmVote vote : result) {
					userVotes.put(vote.filmId, vote.rate);
				}
			}
		});
	}

	@Override
	protected void onDestroy() {
		loadHelper.stop();
		super.onDestroy();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only a successful city-list result is used. A missing CITY_ID extra gives -1, and the
		// check below ignores it.
		if (ActivityUtil.REQUEST_CODE_CITY_LIST == requestCode && RESULT_OK == resultCode) {
			final long cityId = data.getLongExtra("com.sytanor.android.extra.CITY_ID", -1);
			if (cityId > 0) {
				setCity(cityId);
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void setBarTitle(CharSequence filmTitle) {
		// An empty or null title gives just the screen name; otherwise the result looks like
		// "<screen name>: <title>".
		if (TextUtils.isEmpty(filmTitle)) {
			super.setBarTitle(getString(R.string.cinema_seances));
		} else {
			super.setBarTitle(new StringBuilder(getString(R.string.cinema_seances)).append(": ").append(filmTitle));
		}
	}

	void displayFilm() {
		// Copied into a local so the background query uses the id as it was when the task was
		// scheduled.
		final long filmId = this.filmId;
		runManagedTask(0, new FwOrmliteTask<Pair<Film, UserFilmVote>>() {
			@Override
			public Pair<Film, UserFilmVote> runQuery(FwOrmLiteHelper helper) throws SQLException {
				Film film = RepertoireUtil.getFilmById(helper, filmId);
				UserFilmVote userFilmVote = UserDataUtil.getCurrentUserFilmVote(filmId);
				return new Pair<Film, UserFilmVote>(film, userFilmVote);
			}

			@Override
			public void afterQuery(Pair<Film, UserFilmVote> result) {
				// A rating counts only when a vote exists and its rate is above zero. A stored
				// rate of 0 gives false.
				final boolean hasRate = result.second != null
						? result.second.rate > 0
						: false;
				vFilmInfoShort.setFilm(result.first, hasRate);
				// A missing film passes an empty title, so setBarTitle falls back to the plain
				// screen name.
				setBarTitle(result.first == null ? "" : result.first.title);
			}
		});

	}

	void displayRepertoire(SimpleDate day) {
		final long filmId = this.filmId;
		final long cityId = this.cityId;

		runManagedTask(1, new FwOrmliteTask<List<Pair<Cinema, List<Repertoire>>>[]>() {
			@Override
			protected List<Pair<Cinema, List<Repertoire>>>[] runQuery(FwOrmLiteHelper helper)
					throws SQLException {
				// Splits the day's seances into three categories. Each list is created only when
				// its first seance arrives, so an empty category stays null.
				final List<Repertoire> sAll = RepertoireUtil
						.getRepertoireForFilmInCity(helper, filmId, cityId, day);

				List<Repertoire> sBeforePremiere = null;
				List<Repertoire> sPremiere = null;
				List<Repertoire> sOther = null;

				for (Repertoire seance : sAll) {
					List<Repertoire> list;
					if (seance.isBeforePremiere()) {
						if (sBeforePremiere == null) {
							list = sBeforePremiere = new ArrayList<Repertoire>();
						} else {
							list = sBeforePremiere;
						}
					} else if (seance.isPremiere()) {
						if (sPremiere == null) {
							list = sPremiere = new ArrayList<Repertoire>();
						} else {
							list = sPremiere;
						}
					} else {
						if (sOther == null) {
							list = sOther = new ArrayList<Repertoire>();
						} else {
							list = sOther;
						}
					}

					list.add(seance);
				}

				// The array order matches the indexes 0, 1, 2 read in afterQuery.
				return new List[] {
						asPairList(helper, sBeforePremiere),
						asPairList(helper, sPremiere),
						asPairList(helper, sOther),
				};
			}

			@Override
			protected void afterQuery(List<Pair<Cinema, List<Repertoire>>>[] result) {
				// A null result clears every section.
				if (result == null) {
					beforePremieresAdapter.swapData(null);
					premieresAdapter.swapData(null);
					repertoireAdapter.swapData(null);

				} else {
					beforePremieresAdapter.swapData(result[0]);
					premieresAdapter.swapData(result[1]);
					repertoireAdapter.swapData(result[2]);
				}
				// Called on the merged adapter itself after all three swaps, because initUI turns
				// off watching the child adapters.
				mainAdapter.notifyDataSetChanged();
			}

			// Groups seances by cinemaId, loads those cinemas, and pairs each cinema with its
			// seances. For example, seances a, b, c at cinemas 5, 7, 5 become {5: [a, c], 7: [b]}.
			// The list follows the order returned by getCinemasByIds. A null or empty input gives
			// null.
			List<Pair<Cinema, List<Repertoire>>> asPairList(
					FwOrmLiteHelper helper, List<Repertoire> seances)
					throws SQLException {

				final List<Pair<Cinema, List<Repertoire>>> list;

				if (seances != null && seances.size() > 0) {
					final HashMap<Long, List<Repertoire>> map = new HashMap<Long, List<Repertoire>>();

					for (Repertoire seance : seances) {
						List<Repertoire> list1 = map.get(seance.cinemaId);

						if (list1 == null) {
							map.put(seance.cinemaId, list1 = new ArrayList<Repertoire>());
						}

						list1.add(seance);
					}

					final List<Cinema> cinemas = CinemaCityUtil.getCinemasByIds(helper, map.keySet());

					list = new ArrayList<Pair<Cinema, List<Repertoire>>>();

					for (Cinema c : cinemas) {
						// A cinema id with no matching Cinema row produces no pair, so its seances
						// are not shown.
						list.add(new Pair<Cinema, List<Repertoire>>(c, map.get(c.getId())));
					}

				} else {
					list = null;
				}
				return list;
			}
		});
	}

	void updateRepertoireDays(final SimpleDate day) {
		// Drops any day-list query still running, so an older city's days cannot arrive after this
		// one.
		cancelManagedTask(2);

		final long cityId = this.cityId;
		final long filmId = this.filmId;

		runManagedTask(2, new FwOrmliteTask<SimpleDate[]>() {
			@Override
			protected SimpleDate[] runQuery(FwOrmLiteHelper helper) throws SQLException {
				final List<CityRepertoireDay> repDays = RepertoireUtil.getCityRepertoireDays(helper, cityId);
				final List<SimpleDate> filmRepDays = new ArrayList<SimpleDate>();

				for (CityRepertoireDay repDay : repDays) {
					// binarySearch expects filmIds sorted in ascending order. For filmIds [3, 8,
					// 12], a filmId of 8 gives index 1 and the day is kept, while 5 gives a
					// negative value and the day is skipped.
					if (repDay.filmIds != null && Arrays.binarySearch(repDay.filmIds, filmId) > -1) {
						filmRepDays.add(new SimpleDate(repDay.day));
					}
				}

				return filmRepDays.toArray(new SimpleDate[filmRepDays.size()]);
			}

			@Override
			protected void afterQuery(SimpleDate[] result) {
				vProjectionDay.setAvailableDays(result);
				// Selects the day again after the list of available days has been replaced.
				vProjectionDay.selectDay(day, false);
			}
		});
	}

	void updateUserLocation() {
		UserLocation userLocation = UserLocationManager.getInstance().getUserLocation(false);
		// The city that the caller passes comes before the saved location's.
		cityId = getIntent().getLongExtra("com.sytanor.android.extra.CITY_ID", userLocation.getCityId());

		// Without a city, neither the intent nor the saved location can supply the seances query.
		if (cityId == UserLocation.ID_NONE) {
			showBeforeCloseDialog("This activity requires user location!");
		} else {
			try {
				// This reads the database directly. On an error the failure is logged and the
				// location label keeps its old text.
				vLocation.setText(CinemaCityUtil.getCityNameById(Sytanor.getOrmLiteHelper(), cityId));
			} catch (SQLException e) {
				Log.e("SeancesForFilmByCity", "city " + cityId, e);
			}
		}
	}

	void setCity(final long cityId) {
		// Cancels any earlier city lookup, so that only the last city picked is applied.
		cancelManagedTask(4);
		runManagedTask(4, new FwOrmliteTask<City>() {
			@Override
			protected City runQuery(FwOrmLiteHelper helper) throws SQLException {
				return CinemaCityUtil.getCityById(helper, cityId);
			}

			@Override
			protected void afterQuery(City result) {
				SeancesForFilmByCityActivity.this.cityId = result.getId();
				vLocation.setText(result.name);
				// Restarts the seance load for the new city on the same day, then rebuilds that
				// city's list of available days.
				onSelectDay(selectedDay);
				updateRepertoireDays(selectedDay);
			}
		});
	}

	void firstDisplay() {
		int day = getIntent().getIntExtra("com.sytanor.android.extra.DAY", -1);
		// A DAY extra of zero or less, or a missing one, means today.
		selectedDay = day > 0 ? new SimpleDate(day) : SimpleDate.now();

		// Stored data is displayed first, then the load helper fetches updates that trigger the
		// same three refreshes.
		displayFilm();
		updateRepertoireDays(selectedDay);
		displayRepertoire(selectedDay);
		loadHelper.start(this, getString(R.string.dialog_loading_seances) + " "
				+ selectedDay);
	}

	void initUI() {
		setContentView(R.layout.common_list_activity);

		ListView vList = (ListView) findViewById(R.id.listView);

		// The header rows are added in this order: top spacer, film info, "where and when"
		// subhead, location row, day selector.
		vList.addHeaderView(ViewUtils.createSpacerView(this, R.dimen.box_list_margin));

		vFilmInfoShort = FilmInfoShortView.inflateInstance(vList);

		vList.addHeaderView(vFilmInfoShort);

		final TextView vWhereAndWhen = (TextView) getLayoutInflater().inflate(
				R.layout.common_text_list_subhead, vList, false);
		vWhereAndWhen.setText(R.string.cinema_where_and_when);
		vList.addHeaderView(vWhereAndWhen);

		vLocation = (TextView) getLayoutInflater().inflate(
				R.layout.common_text_list_item_with_arrow, vList, false);
		vLocation.setOnClickListener(this);
		vList.addHeaderView(vLocation);

		vProjectionDay = DaySelect.inflateInstance(vList);
		vProjectionDay.setOnSelectDayCallback(this);

		vList.addHeaderView(vProjectionDay);
		vList.addFooterView(ViewUtils.createSpacerView(this, R.dimen.box_list_margin));

		// With this off, changes in a child adapter do not reach the list until displayRepertoire
		// notifies mainAdapter.
		mainAdapter.observeChildAdapters(false);
		vList.setAdapter(mainAdapter);
	}

	/**
	 * Each row is one cinema with all its seances for the selected day in one category.
	 */
	class RepertoireAdapter extends BaseListAdapter<Pair<Cinema, List<Repertoire>>> {
		@Override
		public long getItemId(int position) {
			// The row id is the cinema id, so it stays stable when the list is refreshed.
			return getItem(position).first.getId();
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View view = convertView;

			if (view == null) {
				view = LayoutInflater.from(parent.getContext()).inflate(
						R.layout.cinema_seances_item, parent, false);
			}

			CinemaSeancesTag tag = CinemaSeancesTag.forView(view);

			// 10dp top spacing between items, none before the first one
			final int spacer = position == 0
					? 0
					: (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 10,
					view.getResources().getDisplayMetrics());

			// A recycled view may carry the padding from another position, for example a first
			// row's 0 reused at position 3. It is reset only when the value differs. At a density
			// of 2.0, 10dp becomes 20px.
			if (view.getPaddingTop() != spacer) {
				view.setPadding(0, spacer, 0, 0);
			}

			final Pair<Cinema, List<Repertoire>> item = getItem(position);
			tag.cinemaInfoView.setCinema(item.first);
			// Reads selectedDay when the row is bound, so rows always show the day that is current
			// at that moment.
			tag.cinemaInfoView.setDay(selectedDay);
			tag.seanceListingView.setRepertoireList(item.second);

			return view;
		}
	}

	/**
	 * Caches a row's two child views in the view's tag, so each recycled row looks them up only
	 * once.
	 */
	static class CinemaSeancesTag {

		public final CinemaInfoShortView cinemaInfoView;
		public final SeanceListingView seanceListingView;

		/**
		 * Creates and attaches the holder the first time a view is bound, and reuses it
		 * afterwards.
		 */
		public static CinemaSeancesTag forView(View v) {
			CinemaSeancesTag tag = (CinemaSeancesTag) v.getTag();

			if (tag == null) {
				tag = new CinemaSeancesTag(v);
				v.setTag(tag);
			}

			return tag;
		}

		protected CinemaSeancesTag(View v) {
			cinemaInfoView = (CinemaInfoShortView) v.findViewById(R.id.cinemaInfo);
			seanceListingView = (SeanceListingView) v.findViewById(R.id.seancesListing);
		}
	}

}
