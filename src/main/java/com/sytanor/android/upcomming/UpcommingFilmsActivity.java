/*
 * Lists upcoming films grouped by premiere date, loading more as the user scrolls. Data flows from
 * the API into the local database and then onto the screen. loadHelper calls GetUpcommingFilms for
 * the day after the latest known premiere date, and when a call returns values,
 * loadUpcommingFilmsFromDb rereads all upcoming films, regroups them into upcommingFilmMap and
 * hands that map to the adapter. The flags loadApiActive and loadDbActive stop a scroll from
 * starting a second load and drive the progress footer; noNewData stops further requests once a
 * date would repeat. Want-to-see entries live in userWantToSee, refreshed on login and vote
 * broadcasts.
 */
package com.sytanor.android.upcomming;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.RelativeLayout;

import com.sytanor.android.R;
import com.sytanor.android.api.ApiMethodCall;
import com.sytanor.android.api.ApiMethodCallback;
import com.sytanor.android.api.activity.ApiLoadHelper;
import com.sytanor.android.api.methods.get.GetUpcommingFilms;
import com.sytanor.android.common.SytanorCommonMenuActivity;
import com.sytanor.android.common.logging.Log;
import com.sytanor.android.data.FwOrmLiteHelper;
import com.sytanor.android.data.SimpleDate;
import com.sytanor.android.data.async.FwOrmliteTask;
import com.sytanor.android.data.db.UpcommingFilm;
import com.sytanor.android.data.db.UserFilmWantToSee;
import com.sytanor.android.data.flat.UserSession;
import com.sytanor.android.user.EmptyFilmVoteReceiver;
import com.sytanor.android.user.FilmVoteReceiver;
import com.sytanor.android.util.ActivityUtil;
import com.sytanor.android.util.RepertoireUtil;
import com.sytanor.android.util.UserDataUtil;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class UpcommingFilmsActivity extends SytanorCommonMenuActivity {

	static final String TAG = "UpcommingFilmsActivity";
	static final boolean DEBUG = false;
	protected ListView listView;
	protected UpcommingFilmsAdapter adapter = new UpcommingFilmsAdapter();
	protected SimpleDate lastDate = null;
	protected SimpleDate lastApiCallDate = null;
	private View progressView = null;

	/**
	 * loadApiActive and loadDbActive mark running loads. noNewData is set when the next date to
	 * request equals the last one requested.
	 */
	private boolean loadApiActive = false, loadDbActive = false, noNewData = false;

	/**
	 * Replaced as a whole by each database load: premiere date mapped to that day's films.
	 */
	protected Map<SimpleDate, List<UpcommingFilm>> upcommingFilmMap = new HashMap<SimpleDate, List<UpcommingFilm>>();
	/**
	 * Keyed by film id and handed to the adapter by reference, so entries added by background
	 * queries show after notifyDataSetChanged.
	 */
	protected Map<Long, UserFilmWantToSee> userWantToSee = new HashMap<Long, UserFilmWantToSee>();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		initUI();

		// The API load is marked active before the helper and the database read start, so the
		// progress footer and the scroll guard both see a load in progress. Cached rows can appear
		// while the network call runs.
		synchronized (this) {
			loadApiActive = true;
			loadHelper.start(this);
			loadUpcommingFilmsFromDb();
		}
		// Registered here and unregistered in onDestroy.
		registerReceiver(voteReceiver, FilmVoteReceiver.getApiFilter());
	};

	@Override
	protected void onUserLogin() {
		// Entries of any previous user are dropped before the new user's are read.
		userWantToSee.clear();
		loadUserWantToSeeData();
		super.onUserLogin();
	}

	@Override
	protected void onUserLogout() {
		if (userWantToSee != null) {
			userWantToSee.clear();
			adapter.clearWantToSeeData();
		}
		super.onUserLogout();
	}

	@Override
	protected void onDestroy() {
		unregisterReceiver(voteReceiver);
		super.onDestroy();
	}

	/**
	 * Any want-to-see vote rereads the entries for all listed films.
	 */
	FilmVoteReceiver voteReceiver = new EmptyFilmVoteReceiver() {
		public void onFilmWantToSee(long filmId, long userId, int level) {
			loadUserWantToSeeData();
		};
	};

	protected void loadUserWantToSeeData() {
		if (UserSession.isLoggedIn()) {
			// Task slot 1 is used only for want-to-see reads; a running one is cancelled before a
			// new one starts.
			cancelManagedTask(1);
			runManagedTask(1, new FwOrmliteTask<Void>() {
				@Override
				protected void afterQuery(Void result) {
					// Checked again because the user may log out while the query runs.
					if (UserSession.isLoggedIn()) {
						adapter.setWantToSeeData(userWantToSee);
						adapter.notifyDataSetChanged();
					}
				}

				@Override
				protected Void runQuery(FwOrmLiteHelper dbHelper) throws SQLException {
					List<Long> filmIds = new ArrayList<Long>();
					// Collects ids of every film currently grouped; an empty map gives an empty id
					// list.
					for (Map.Entry<SimpleDate, List<UpcommingFilm>> el : upcommingFilmMap.entrySet()) {
						for (UpcommingFilm upcommingFilm : el.getValue()) {
							filmIds.add(upcommingFilm.filmId);
						}
					}
					List<UserFilmWantToSee> currentUserFilmWantToSees = UserDataUtil.getCurrentUserFilmWantToSees(
							dbHelper, filmIds);
					for (UserFilmWantToSee userFilmWantToSee : currentUserFilmWantToSees) {
						userWantToSee.put(userFilmWantToSee.filmId, userFilmWantToSee);
					}
					return null;
				}
			});
		}
	}

	protected void loadUpcommingFilmsFromDb() {
		// Task slot 0 is used only for reading the film list.
		cancelManagedTask(0);
		synchronized (this) {
			loadDbActive = true;
			updateProgessStatus();
		}
		runManagedTask(0, new FwOrmliteTask<Map<SimpleDate, List<UpcommingFilm>>>() {
			@Override
			protected Map<SimpleDate, List<UpcommingFilm>> runQuery(FwOrmLiteHelper dbHelper) throws SQLException {
				List<UpcommingFilm> upcommingFilms = RepertoireUtil.getUpcommingFilms(dbHelper, SimpleDate.now(), null);
				if (UserSession.isLoggedIn()) {
					List<Long> filmIds = new ArrayList<Long>();
					for (UpcommingFilm uf : upcommingFilms) {
						// Only films without an entry are queried, so entries kept from earlier
						// reads are not fetched again.
						if (!userWantToSee.containsKey(uf.filmId)) {
							filmIds.add(uf.filmId);
						}
					}
					List<UserFilmWantToSee> currentUserFilmWantToSees = UserDataUtil.getCurrentUserFilmWantToSees(
							dbHelper, filmIds);
					for (UserFilmWantToSee userFilmWantToSee : currentUserFilmWantToSees) {
						userWantToSee.put(userFilmWantToSee.filmId, userFilmWantToSee);
					}
				}

				// Groups films by premiere date while tracking the latest date. Films on the 5th,
				// 5th and 12th give two keys, and max ends as the 12th.
				SimpleDate max = null;
				Map<SimpleDate, List<UpcommingFilm>> films = new LinkedHashMap<SimpleDate, List<UpcommingFilm>>();
				for (UpcommingFilm upcommingFilm : upcommingFilms) {
					if (films.get(upcommingFilm.getPremiereDate()) == null) {
						films.put(upcommingFilm.getPremiereDate(), new ArrayList<UpcommingFilm>());
					}
					films.get(upcommingFilm.getPremiereDate()).add(upcommingFilm);

					if (max == null || max.asInteger() < upcommingFilm.getPremiereDate().asInteger()) {
						max = upcommingFilm.getPremiereDate();
					}
				}

				// lastDate only moves forward: with lastDate on the 20th and max on the 12th it
				// stays on the 20th.
				if (lastDate == null || (max != null && max.asInteger() > lastDate.asInteger())) {
					lastDate = max;
				}
				upcommingFilmMap = films;

				return upcommingFilmMap;
			};

			@Override
			protected void afterQuery(Map<SimpleDate, List<UpcommingFilm>> result) {
				// An empty result leaves the adapter showing its previous data.
				if (result != null && result.size() > 0) {
					if (UserSession.isLoggedIn()) {
						adapter.setWantToSeeData(userWantToSee);
					}
					adapter.swapData(upcommingFilmMap);
				}
				synchronized (this) {
					loadDbActive = false;
					updateProgessStatus();
				}
			};

		});
	}

	protected void loadNextData() {
		synchronized (this) {
			// Returns early if either load is running, so repeated scroll events start at most one
			// load.
			if (loadApiActive || loadDbActive) {
				return;
			}
		}
		progressView.setVisibility(View.VISIBLE);
		loadApiActive = true;
		loadHelper.start(this);
		updateProgessStatus();
	}

	void initUI() {
		setContentView(R.layout.upcomming_films_activity);
		setBarTitle(R.string.upcomming_films_title);
		listView = (ListView) findViewById(R.id.listView);
		progressView = new RelativeLayout(this);
		LayoutInflater.from(this).inflate(R.layout.progress_view_list_item, (ViewGroup) progressView);
		progressView.setVisibility(View.GONE);

		// The footer is added before setAdapter, which older ListView versions require.
		listView.addFooterView(progressView);
		listView.setAdapter(adapter);

		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> adapter, View item, int pos, long id) {
				// Date headers and the progress footer are not film rows, so clicks on them are
				// ignored.
				if (item instanceof UpcommingFilmItemView) {
					UpcommingFilm film = ((UpcommingFilmItemView) item).getUpcommingFilm();
					ActivityUtil.openFilmPage(UpcommingFilmsActivity.this, film.filmId);
				}
			}
		});

		listView.setOnScrollListener(new AbsListView.OnScrollListener() {

			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {

			}

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
				if (!noNewData) {
					// Fires when the last visible row reaches the end. With firstVisibleItem 10,
					// visibleItemCount 5 and totalItemCount 15, 15 >= 15 triggers a load. The
					// footer counts toward totalItemCount.
					if (totalItemCount > 0 && (firstVisibleItem + visibleItemCount) >= totalItemCount) {
						loadNextData();
					}
				}

			}
		});

	}

	ApiLoadHelper loadHelper = new ApiLoadHelper() {

		private boolean newData = false;

		// The next request starts one day after lastDate: a lastDate of the 12th requests the
		// 13th. With no lastDate the request is made with a null date.
		@Override
		public ApiMethodCall<?>[] onBeforeLoad() {
			loadApiActive = true;
			newData = false;
			ApiMethodCall<?> calls[] = null;
			SimpleDate loadDate = null;
			if (lastDate != null) {
				Calendar c = lastDate.toCalendar();
				c.add(Calendar.DAY_OF_MONTH, 1);
				loadDate = SimpleDate.fromCalendar(c);
			}

			// The same date was already requested, so there is nothing more to load
			if (loadDate != null && loadDate.equals(lastApiCallDate)) {
				// An empty call array means no request is made for this round.
				loadApiActive = false;
				noNewData = true;
				calls = new ApiMethodCall<?>[0];
			} else {
				lastApiCallDate = loadDate;
				// The callback is empty; results are read in onMethodUpdated instead.
				calls = new ApiMethodCall[] { new GetUpcommingFilms(loadDate, new ApiMethodCallback(
						UpcommingFilmsActivity.this) {
					@Override
					public void onMethodReturn(ApiMethodCall<?> method) {
					}
				}) };
			}

			return calls;
		}

		@Override
		public void onMethodUpdated(ApiMethodCall<?> method) {
			// newData turns true only for a successful call that returned at least one date.
			if (method.getMethodName().equals("getUpcommingFilms")) {
				if (method.isSuccess()) {
					GetUpcommingFilms getFilms = (GetUpcommingFilms) method;
					Map<SimpleDate, UpcommingFilm[]> values = getFilms.getValues();
					if (values != null && values.size() > 0) {
						newData = true;
					}
				}
			}
		}

		@Override
		public void onAllReturned(ApiMethodCall<?>[] successMethods, ApiMethodCall<?>[] failureMethods) {
			// The database is reread only when the API returned something, which also lets
			// scrolling request further dates again.
			loadApiActive = false;
			if (newData) {
				noNewData = false;
				loadUpcommingFilmsFromDb();
			}
			updateProgessStatus();
		}

	};

	/**
	 * The footer stays visible while any load runs and is hidden otherwise; the noNewData branch
	 * only logs.
	 */
	protected synchronized void updateProgessStatus() {
		if (loadApiActive || loadDbActive) {
			progressView.setVisibility(View.VISIBLE);
		} else {
			if (noNewData && listView.getFooterViewsCount() > 0) {
				Log.d(TAG, "removeFooterView(progressView)");
			}
			progressView.setVisibility(View.GONE);
		}
	}

}
