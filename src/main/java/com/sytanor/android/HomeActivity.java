/*
 * Builds the home screen: a swipeable slideshow of recommended items with dot indicators, plus
 * horizontal rows of popular films, popular people, upcoming premieres, trailers and current TV
 * picks. On creation each row is first filled from results already cached in its API call object.
 * The helper then requests fresh data for stale caches, and its callback swaps each returned call
 * into its field and redraws that row. Dragging a row to its end loads the next page, either from
 * the cached list or from a new network request. Broadcast receivers for location, channel-list
 * and favourite-channel changes refresh the city label and the TV row.
 */
package com.sytanor.android;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.text.format.DateFormat;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemSelectedListener;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.sytanor.android.api.ApiMethodCall;
import com.sytanor.android.api.ApiMethodCallback;
import com.sytanor.android.api.activity.ApiLoadHelperWithMessage;
import com.sytanor.android.api.methods.get.GetMainRecommended;
import com.sytanor.android.api.methods.get.GetPopularFilms;
import com.sytanor.android.api.methods.get.GetPopularPersons;
import com.sytanor.android.api.methods.get.GetPopularTrailers;
import com.sytanor.android.api.methods.get.GetTvScheduleRecommendations;
import com.sytanor.android.api.methods.get.GetUpcommingFilms;
import com.sytanor.android.common.SytanorCommonMenuActivity;
import com.sytanor.android.common.TutorialPopupActivity;
import com.sytanor.android.common.TutorialPopupActivity.TutorialType;
import com.sytanor.android.common.logging.Log;
import com.sytanor.android.data.FwOrmLiteHelper;
import com.sytanor.android.data.MainRecommended;
import com.sytanor.android.data.PopularPerson;
import com.sytanor.android.data.SimpleDate;
import com.sytanor.android.data.async.FwOrmliteTask;
import com.sytanor.android.data.db.Cinema;
import com.sytanor.android.data.db.City;
import com.sytanor.android.data.db.Configuration;
import com.sytanor.android.data.db.Film;
import com.sytanor.android.data.db.Trailer;
import com.sytanor.android.data.db.TvSeanceRecommendation;
import com.sytanor.android.data.db.UpcommingFilm;
import com.sytanor.android.data.flat.UserData;
import com.sytanor.android.data.flat.UserSession;
import com.sytanor.android.trailers.VideoUtils;
import com.sytanor.android.tv.TvChannelsUpdateReceiver;
import com.sytanor.android.tv.UserFavoriteTvChannelsChangeReceiver;
import com.sytanor.android.userlocation.UserLocation;
import com.sytanor.android.userlocation.UserLocationManager;
import com.sytanor.android.userlocation.UserLocationUpdateReceiver;
import com.sytanor.android.util.ActivityUtil;
import com.sytanor.android.util.RepertoireUtil;
import com.sytanor.android.util.StringUtil;
import com.sytanor.android.util.TvUtil;
import com.sytanor.android.util.UserDataUtil;

import fr.torralio.android.abd.AdBlockersDetector;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;

public class HomeActivity extends SytanorCommonMenuActivity {

	/**
	 * Page size: the number of films or people each drag-to-end adds from a cached list, and the
	 * number of trailers asked for per request.
	 */
	private static final int MAX_POPULAR_SIZE = 10;
	private static final int STARTING_HOUR = 5;
	UserLocationManager locationManager;
	TextView cityText;
	LinearLayout commingSoonLayout;
	LinearLayout popularFilmsLayout;
	LinearLayout popularPersonsLayout;
	LinearLayout todayTvLayout;
	LinearLayout trailersLayout;
	UserLocation userLocation;
	OneSlidePerFlingGallery mainRecommended;
	ImageView[] dots;
	GalleryMainRecommendedAdapter adapter;
	TextView tvChannels;
	View progresBarView;
	ScrollEndListenerHorizontalScrollView popularFilmsHView;
	/**
	 * Index in the cached film list of the next film to add. It reaches the list size once every
	 * film has been shown.
	 */
	int popularFilmsOffset = 0;
	/**
	 * True while displayPopularFilms runs. The drag-to-end listener checks it so it does not start
	 * a second page while one is being added.
	 */
	boolean loadingPopularFilms = false;
	ScrollEndListenerHorizontalScrollView popularPersonsHView;
	int popularPersonsOffset = 0;
	boolean loadingPopularPersons = false;
	ScrollEndListenerHorizontalScrollView commingSoonHView;
	/**
	 * Start date for the next upcoming-films query. After each query is shown, it moves to the day
	 * after the last premiere date shown.
	 */
	SimpleDate commingSoonDate = SimpleDate.now();
	boolean loadingcommingSoon = false;
	ScrollEndListenerHorizontalScrollView popularTrailersHView;
	/**
	 * Count of trailers added to the row so far. It is sent as the offset of the next page
	 * request.
	 */
	int popularTrailersOffset = 0;
	boolean loadingPopularTrailers = false;
	FrameLayout slideshowLayout;
	private Bitmap gray;
	private Bitmap white;
	TextView loginText;
	/**
	 * These call objects hold the cached results that the display methods read. The helper
	 * callback replaces them with the calls that come back from the network.
	 */
	GetPopularFilms getPopularFilms = new GetPopularFilms();
	GetPopularPersons getPopularPersons = new GetPopularPersons();
	GetUpcommingFilms getUpcommingFilms = new GetUpcommingFilms(null);
	/**
	 * Stays null until the first trailer batch returns through apiHelper.
	 */
	GetPopularTrailers getPopularTrailers;
	GetTvScheduleRecommendations getTvScheduleRecommendations;
	GetMainRecommended getMainRecommended = new GetMainRecommended();
	/**
	 * Lets onResume register the location receiver only once, and onStop unregister it only when
	 * it is registered.
	 */
	boolean locationReceiverRegistered;
	/**
	 * Set in onStart while an ad is loading, so onResume skips resumeActivity. resumeActivity and
	 * onPause clear it.
	 */
	boolean adLoadAttempted;
	SharedPreferences settings;
	/**
	 * Runs the delayed location check. onPause removes all of its callbacks, and onDestroy sets it
	 * to null.
	 */
	Handler mHandler;
	Handler mTutorialHandler;
	/**
	 * Reacts only to city or cinema changes. Updates that move coordinates alone leave the label
	 * as it is.
	 */
	UserLocationUpdateReceiver locationReceiver = new UserLocationUpdateReceiver() {
		@Override
		protected void onUserLocationUpdated(boolean coordsOnlyChanged) {
			if (!coordsOnlyChanged) {
				UserLocation currentLocation = locationManager.getUserLocation(false);
				// Nothing is redrawn when the new location equals the stored one or differs only
				// in coordinates.
				if (UserLocation.equals(userLocation, currentLocation)
						|| (userLocation != null && UserLocation.coordsOnlyChanged(userLocation, currentLocation)))
					return;
				userLocation = currentLocation;
				HomeActivity.this.displayCity();
			}
		}
	};

	/**
	 * When the channel list changes, the current user's cached TV recommendations are dropped so
	 * the next request cannot be answered from stale data. If that fails, the TV row is not
	 * refreshed.
	 */
	final TvChannelsUpdateReceiver channelsRcvr = new TvChannelsUpdateReceiver() {
		@Override
		protected void onUpdate() {
			try {
				GetTvScheduleRecommendations.clearCacheByUserId(UserSession.getCurrentUserId());
			} catch (SQLException e) {
				return;
			}
			HomeActivity.this.updateTv();
		}
	};
	/**
	 * Adding and removing favourites take the same path: clear the current session user's cached
	 * recommendations, then request new ones.
	 */
	final UserFavoriteTvChannelsChangeReceiver favChangeRcvr = new UserFavoriteTvChannelsChangeReceiver() {

		@Override
		protected void onRemoveFavoriteTvChannels(long userId, long[] channelIds) {
			try {
				GetTvScheduleRecommendations.clearCacheByUserId(UserSession.getCurrentUserId());
			} catch (SQLException e) {
				return;
			}
			HomeActivity.this.updateTv();
		}

		@Override
		protected void onAddFavoriteTvChannels(long userId, long[] channelIds) {
			try {
				GetTvScheduleRecommendations.clearCacheByUserId(UserSession.getCurrentUserId());
			} catch (SQLException e) {
				return;
			}
			HomeActivity.this.updateTv();
		}
	};

	/**
	 * prepareMethods builds one batch of requests, and onMethodReturn routes each returned call to
	 * its row by method name.
	 */
	final ApiLoadHelperWithMessage apiHelper = new ApiLoadHelperWithMessage() {

		@Override
		public void onMethodReturn(ApiMethodCall<?> method) {
			super.onMethodReturn(method);
			String mName = method.getMethodName();
			if ("getPopularFilms".equals(mName)) {
				// The returned call replaces the field, and paging restarts from the first item of
				// its fresh cached list.
				getPopularFilms = (GetPopularFilms) method;
				popularFilmsOffset = 0;
				popularFilmsLayout.removeAllViews();
				displayPopularFilms();
			}
			else if ("getPopularPersons".equals(mName)) {
				getPopularPersons = (GetPopularPersons) method;
				popularPersonsOffset = 0;
				popularPersonsLayout.removeAllViews();
				displayPopularPersons();
			}
			else if ("getUpcommingFilms".equals(mName)) {
				// The upcoming row is rebuilt from a database query for commingSoonDate, not from
				// the returned call's own result.
				displayUpcommingFilmsFromDb(commingSoonDate);
			}
			else if ("getMainRecommended".equals(mName)) {
				getMainRecommended = (GetMainRecommended) method;
				adapter.swapData((List<MainRecommended>)((GetMainRecommended)method).getCachedResult());
				// The number of slides may have changed, so the dots are recomputed.
				updateDots();
			}
			else if ("getPopularTrailers".equals(mName)) {
				GetPopularTrailers m = (GetPopularTrailers) method;
				// Resetting to 0 before display works because displayPopularTrailers adds the list
				// size. After a first batch of 10, the offset is 10.
				popularTrailersOffset = 0;
				trailersLayout.removeAllViews();
				HomeActivity.this.getPopularTrailers = m;
				displayPopularTrailers((List<Trailer>)m.getCachedResult());
			}
			else if (method instanceof GetTvScheduleRecommendations) {
				GetTvScheduleRecommendations m = (GetTvScheduleRecommendations) method;
				HomeActivity.this.getTvScheduleRecommendations = m;
				if (m.getCachedResult() != null)
					displayScheduleRecommendations(Arrays.asList((TvSeanceRecommendation[])m.getCachedResult()));
			}
		}

		@Override
		protected ApiMethodCall<?>[] prepareMethods() {
			List<ApiMethodCall<?>> l = new ArrayList<ApiMethodCall<?>>();
			// New objects each time: a method that has run once takes no more callbacks.
			if (!getPopularFilms.isCachedResultValid()) {
				l.add(new GetPopularFilms());
			}
			if (!getPopularPersons.isCachedResultValid()) {
				l.add(new GetPopularPersons());
			}
			if (!getMainRecommended.isCachedResultValid()) {
				l.add(new GetMainRecommended());
			}
			if (!getUpcommingFilms.isCachedResultValid()) {
				l.add(new GetUpcommingFilms(null));
			}
			// First page of trailers: offset 0, at most MAX_POPULAR_SIZE items.
			l.add(new GetPopularTrailers(0, MAX_POPULAR_SIZE, false));
			l.add(new GetTvScheduleRecommendations(getStartDay()));
			return l.toArray(new ApiMethodCall<?>[l.size()]);
		}
	};

	protected SimpleDate getStartDay() {
		// Before STARTING_HOUR (05:00) the TV schedule day is yesterday. So a call at 01:30 asks for
		// that earlier day, and from 05:00 on it asks for today.
		Calendar day = Calendar.getInstance();
		if (day.get(Calendar.HOUR_OF_DAY) < STARTING_HOUR) {
			day.add(Calendar.DAY_OF_MONTH, -1);
		}
		return SimpleDate.fromCalendar(day);
	}

	/**
	 * Shows the slideshow from the cached result only. A null list or any exception leaves the
	 * slideshow as it was.
	 */
	private void displayMainRecommended() {
		List<MainRecommended> l;
		try {
			l = (List<MainRecommended>) getMainRecommended.loadCachedResult();
			if (l == null)
				return;
		} catch (Exception e) {
			return;
		}
		adapter.swapData(l);
		updateDots();
	}
	
	/**
	 * Adds the next page of up to MAX_POPULAR_SIZE films from the cached list, starting at
	 * popularFilmsOffset. With 25 films, successive calls add items 0–9, then 10–19, then 20–24.
	 * After that the offset is 25 and further calls return at once.
	 */
	private void displayPopularFilms() {
		// The flag is set before the try and cleared in finally, so both the early return and an
		// exception leave it false.
		loadingPopularFilms = true;
		try {
			List<Film> films = (List<Film>) getPopularFilms.loadCachedResult();
			if (films == null || (popularFilmsOffset >= films.size())) 
				return;
			
			showLoadingDialog("Pobieranie");
			// The end index is clamped to the list size, so the last page can be shorter than the
			// page size.
			int t = popularFilmsOffset + MAX_POPULAR_SIZE;
			if (t > films.size())
				t = films.size();
			for (int i=popularFilmsOffset; i<t; ++i) {
				final Film film = films.get(i);
				HomeGalleryItem item = new HomeGalleryItem(getApplicationContext());
				// The id is copied into a final local so the click listener can open this film's
				// page later.
				final long filmId = film.getId();
				item.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						ActivityUtil.openFilmPage(HomeActivity.this, filmId);
					}
				});
				item.setContent(film.title, StringUtil.getImagePath(film.imagePath, 2), "filmImageUrl");
				popularFilmsLayout.addView(item);
			}
			// Moves the offset past the films just added, so the next drag continues from there.
			popularFilmsOffset = t;
			clearLoadingDialog();
		} catch (Exception e) {
			//do nothing
		} finally {
			loadingPopularFilms = false;
		}
	}

	/**
	 * Pages popular people in the same way as displayPopularFilms, using popularPersonsOffset and
	 * its own loading flag.
	 */
	private void displayPopularPersons() {
		loadingPopularPersons = true;
		try {
			List<PopularPerson> l = (List<PopularPerson>) getPopularPersons.loadCachedResult();
			if (l == null || (popularPersonsOffset >= l.size())) 
				return;
			
			showLoadingDialog("Pobieranie");
			int t = popularPersonsOffset + MAX_POPULAR_SIZE;
			if (t > l.size())
				t = l.size();
			for (int i=popularPersonsOffset; i<t; ++i) {
				PopularPerson popular = l.get(i);
				HomeGalleryItem item = new HomeGalleryItem(getApplicationContext());
				final long id = popular.id.intValue();
				item.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						ActivityUtil.openPersonPage(HomeActivity.this, id);
					}
				});
				item.setContent(popular.name, StringUtil.getImagePath(popular.poster,1), "personImageUrl");
				popularPersonsLayout.addView(item);
			}
			popularPersonsOffset = t;
			clearLoadingDialog();
		} catch (Exception e) {
			//do nothing
		} finally {
			loadingPopularPersons = false;
		}
	}

	/**
	 * Appends every trailer in the list and never clears the row. Callers clear it first when a
	 * fresh first batch arrives. The offset grows by the list size.
	 */
	private void displayPopularTrailers(List<Trailer> l) {
		try {
			if (l != null) {
				for (final Trailer trailer : l) {
					HomeTrailerItem item = new HomeTrailerItem(getApplicationContext());
					item.setOnClickListener(new OnClickListener() {
						@Override
						public void onClick(View v) {
							// The trailer is captured by the listener, so a tap plays that
							// trailer's standard, 480p and HD URLs with its title and age
							// restriction.
							VideoUtils.playVideoIternally(HomeActivity.this, trailer.getVideoUrl(),
									trailer.getVideo480pUrl(), trailer.getVideoHDUrl(),
									trailer.getTitle(), trailer.getAgeRestriction());
						}
					});
					item.setContent(trailer.getTitle(), StringUtil.getImagePath(trailer.getVideoImageUrl(),2));
					trailersLayout.addView(item);
				}
				popularTrailersOffset += l.size();
			}
		} catch (Exception e) {
			//do nothing
		}
	}

	/**
	 * A null or empty list leaves the existing TV row untouched. So does a failure to load channel
	 * data, because the row is cleared only after that load succeeds.
	 */
	protected void displayScheduleRecommendations(List<TvSeanceRecommendation> list) {
		if (list==null || list.size() == 0)
			return;
		try {
			TvUtil.loadChannels(list); //obtain tv channels from database
		} catch (SQLException e) {
			return;
		}
		todayTvLayout.removeAllViews();
		int i=0;
		for (final TvSeanceRecommendation rec : list) {
			HomeTvItem item = new HomeTvItem(this);
			// End time is start plus duration in minutes. A programme at 20:00 lasting 120 minutes
			// ends at 22:00: it is shown at 21:30 and skipped at 22:10. Without a duration, it
			// ends at its start time.
			Calendar cal = rec.getTime().toCalendar();
			if (rec.duration != null)
				cal.add(Calendar.MINUTE, rec.duration);
			Calendar now = Calendar.getInstance();
			//calendar 'cal' represents the time when the tv movie ends, so if 'now' is before 'cal' the movie has not ended yet
			if (now.before(cal)) {
				// The channel name is null when no channel was loaded for this recommendation.
				String s = rec.channel!=null?rec.channel.name:null;
				item.setContent(rec.title, StringUtil.getImagePath(rec.getFilmImagePath(),2), "filmImageUrl", s, rec.getTime().toString());
				item.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						ActivityUtil.openFilmPage(HomeActivity.this, rec.filmId);
					}
				});
				todayTvLayout.addView(item);
				// Only programmes actually added are counted, and the loop stops once 20 are in
				// the row.
				++i;
				if (i >= 20)
					return;
			}
		}
	}

	/**
	 * Favourite channels depend on the user, so both login and logout re-request TV picks and
	 * redraw the login text.
	 */
	@Override
	protected void onUserLogin() {
		super.onUserLogin();
		updateTv();
		displayLogin();
	}

	@Override
	protected void onUserLogout() {
		super.onUserLogout();
		updateTv();
		displayLogin();
	}

	/**
	 * The adapter must exist before initUI, which attaches it to the gallery. The cached calls are
	 * initialised before the display calls read them, and the network batch starts last.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		locationManager = UserLocationManager.getInstance();
		mHandler = new Handler();
		settings = PreferenceManager.getDefaultSharedPreferences(Sytanor.getApp());
		adapter = new GalleryMainRecommendedAdapter(this);
		initUI();
		// If one onInit throws, the onInit calls after it are skipped, but the display calls below
		// still run.
		try {
			getPopularFilms.onInit();
			getPopularPersons.onInit();
			getMainRecommended.onInit();
		} catch (Exception e) {
			//do nothing
		}
		displayMainRecommended();
		displayPopularFilms();
		displayPopularPersons();
		displayUpcommingFilmsFromDb(commingSoonDate);
		displayChannels();
		// These two receivers stay registered until onDestroy, unlike the location receiver, which
		// follows onResume and onStop.
		registerReceiver(favChangeRcvr, UserFavoriteTvChannelsChangeReceiver.FILTER);
		registerReceiver(channelsRcvr, TvChannelsUpdateReceiver.FILTER);
		apiHelper.start(this, "Pobieranie danych.");
		detectAdBlockers();
	}

	/**
	 * Runs only when the session says the popup is due. Only the OK button records a new
	 * timestamp; closing the dialog any other way does not.
	 */
	private void detectAdBlockers() {
		if (UserSession.getInstance().shouldShowAdblockPopup()) {
			AdBlockersDetector abd = new AdBlockersDetector(this);
			abd.detectAdBlockers(new AdBlockersDetector.Callback() {
				
				@Override
				public void onResult(boolean adBlockerFound, AdBlockersDetector.Info info) {
					if (adBlockerFound) {
						new AlertDialog.Builder(HomeActivity.this)
						.setMessage(R.string.adblock_detected)
						.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog, int which) {
								UserSession.getInstance().updateAdblockPopupTimestamp();
								dialog.dismiss();
							}
						})
						.create().show();
					}
				}
			});
		}
	}

	/**
	 * Without a location that has a city or a cinema, auto-location starts, and after 15 seconds a
	 * toast appears if there is still no city. Otherwise the current city or cinema is shown at
	 * once.
	 */
	private void displayRepertoireForLocation() {
		userLocation = locationManager.getUserLocation(false);
		if (userLocation == null || (!userLocation.hasCity() && !userLocation.hasCinema())) {
			locationManager.autoLocate();
			Log.d("Location", "onStart: autolocate()");
			// Posted on mHandler so that onPause can remove it before it fires while the screen is
			// away.
			mHandler.postDelayed(new Runnable() {
				
				@Override
				public void run() {
					UserLocation l = locationManager.getUserLocation(false);
					if (l == null || !l.hasCity()) {
						Toast.makeText(HomeActivity.this, R.string.userLocation_cinema_unavailable, Toast.LENGTH_SHORT).show();
					}
				}
			}, 15000);
		}
		else {
			displayCity();
		}
		// Uses the location read at the top, so this warning appears only when no location was
		// known and every location provider is off.
		if (userLocation == null && !locationManager.isAtLeastOneProviderEnabled()) {
			Toast.makeText(this, R.string.userLocation_disabled, Toast.LENGTH_SHORT).show();
		}
	}

	/**
	 * A null location leaves the label unchanged. Being abroad or having no city shows the abroad
	 * text; otherwise the cinema name is preferred over the city name.
	 */
	protected void displayCity() {
		if (userLocation != null) {
			City city = userLocation.getCity();
			Cinema cinema = userLocation.getCinema();
			if (userLocation.isOutsidePoland() || city == null) {
				cityText.setText(getString(R.string.userLocation_abroad), TextView.BufferType.SPANNABLE);
			}
			else {
				cityText.setText(cinema == null? city.name : cinema.name);
			}
		}
	}

	@Override
	protected boolean shouldDisplayAds() {
		return !TutorialPopupActivity.shouldDisplayTutorial(TutorialType.MAIN, this);
	}

	@Override
	protected void onStart() {
		super.onStart();
		// loadingAd comes from the base class. Marking the attempt here makes the next onResume
		// skip resumeActivity.
		if (loadingAd)
			adLoadAttempted = true;
	}

	@Override
	protected void onNoAdAvailable() {
		// When no ad can be shown, the attempt flag is cleared.
		resumeActivity();
	}

	@Override
	protected void onResume()
	{
		super.onResume();
		if (!loadingAd && !adLoadAttempted)
			resumeActivity();
		// The location receiver is registered once per start and unregistered in onStop.
		if (!locationReceiverRegistered) {
			locationReceiver.register(this);
			locationReceiverRegistered = true;
		}
		// Paired with setBackground in onPause.
		locationManager.setForeground(false);
		displayRepertoireForLocation();
		
		// Short-circuit order: a pending tutorial blocks all three prompts. The rate prompt is
		// checked only if no version prompt opened, and the login prompt only if neither opened.
		// At most one dialog appears per resume.
		if (!TutorialPopupActivity.shouldDisplayTutorial(TutorialType.MAIN, this) &&
				!checkAppVersion() && !checkRateApp()) {
			checkLogin();
		}
	}

	private void resumeActivity() {
		adLoadAttempted = false;
	}
	
	/**
	 * Cancelling managed task 0 first ensures an older query cannot append its results after a
	 * newer one. runQuery groups films by premiere date, and afterQuery appends them to the row
	 * without clearing it.
	 */
	protected void displayUpcommingFilmsFromDb(final SimpleDate date) {
		cancelManagedTask(0);
		runManagedTask(0, new FwOrmliteTask<Map<SimpleDate, List<UpcommingFilm>>>() {
			
			@Override
			protected void afterQuery(Map<SimpleDate, List<UpcommingFilm>> result) {
				if (result != null && result.size()>0) {
					for (Entry<SimpleDate, List<UpcommingFilm>> entry : result.entrySet()) {
						boolean firstFilmForDate = true;
						for (UpcommingFilm film : entry.getValue()) {
							HomeGalleryItem item = new HomeGalleryItem(HomeActivity.this.getApplicationContext(), true);
							final long id = film.filmId;
							item.setOnClickListener(new OnClickListener() {
								@Override
								public void onClick(View v) {
									ActivityUtil.openFilmPage(HomeActivity.this, id);
								}
							});
							item.setContent(film.filmTitle, StringUtil.getImagePath(film.filmPoster,2), "filmImageUrl");
							// Only the first film of each date gets a date label. If A and B both
							// premiere on the 5th, only A is labelled, for example "5 March".
							if (firstFilmForDate && entry.getKey() != null) {
								item.setDate(DateFormat.format("d MMMM", entry.getKey().toDate()).toString());
								firstFilmForDate = false;
							}
							commingSoonLayout.addView(item);
						}
						// The date ends as the last key in query order and is then moved one day
						// on. A last premiere on 12 March makes the next query start at 13 March.
						commingSoonDate = entry.getKey();
					}
					Calendar cal = commingSoonDate.toCalendar();
					cal.add(Calendar.DAY_OF_MONTH, 1);
					commingSoonDate = SimpleDate.fromCalendar(cal);
				}
			}

			@Override
			protected Map<SimpleDate, List<UpcommingFilm>> runQuery(FwOrmLiteHelper helper) throws SQLException {
				List<UpcommingFilm> upcommingFilms = RepertoireUtil.getUpcommingFilms(helper, date, null);
				SimpleDate max = null;
				// LinkedHashMap keeps the dates in the order the query returned them, which keeps
				// the row and the final commingSoonDate in that order.
				Map<SimpleDate, List<UpcommingFilm>> films = new LinkedHashMap<SimpleDate, List<UpcommingFilm>>();
				for (UpcommingFilm upcommingFilm : upcommingFilms) {
					// The first film for a new date creates that date's list, and later films with
					// the same date are added to it.
					if (films.get(upcommingFilm.getPremiereDate()) == null)
						films.put(upcommingFilm.getPremiereDate(), new ArrayList<UpcommingFilm>());
					films.get(upcommingFilm.getPremiereDate()).add(upcommingFilm);
					if (max == null || max.asInteger() < upcommingFilm.getPremiereDate().asInteger())
						max = upcommingFilm.getPremiereDate();
				}
				return films;
			}
		});
	}

	@Override
	protected void onPause() {
		// Pending tutorial tasks and the delayed location check are cancelled here, so neither
		// runs after the screen leaves the foreground.
		TutorialPopupActivity.clearRunTutorialTask(TutorialType.MAIN, mTutorialHandler);
		adLoadAttempted = false;
		locationManager.setBackground();
		if (mHandler != null)
			mHandler.removeCallbacksAndMessages(null);
		super.onPause();
	}

	@Override
	protected void onStop() {
		// Database tasks are cancelled, and the location receiver is unregistered only if onResume
		// registered it.
		cancelAllManagedTasks();
		if (locationReceiverRegistered) {
			locationReceiverRegistered = false;
			unregisterReceiver(locationReceiver);
		}
		super.onStop();
	}

	@Override
	protected void onDestroy()
	{
		mTutorialHandler = null;
		mHandler = null;
		// Matches the registrations made in onCreate.
		unregisterReceiver(favChangeRcvr);
		unregisterReceiver(channelsRcvr);
		super.onDestroy();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		switch (requestCode) {
		// Request code 0: on RESULT_OK, auto-location starts again, but only if a location
		// provider is now enabled.
		case 0:
			if (resultCode == Activity.RESULT_OK) {
				UserLocationManager m = UserLocationManager.getInstance();
				if (m.isAtLeastOneProviderEnabled())
					m.autoLocate();
			}
			break;
		}
	}

	/**
	 * Shows one dot per slideshow item, up to the 10 dot views. With 4 items and item 2 selected,
	 * dots 0–3 are visible, dot 2 is white and dots 4–9 are hidden. Tapping a dot selects its
	 * item.
	 */
	private void updateDots() {
		//show active dots
		for (int i=0; i<dots.length; ++i) {
			if (i<mainRecommended.getCount()) {
				dots[i].setVisibility(View.VISIBLE);
				dots[i].setImageBitmap(i==mainRecommended.getSelectedItemPosition()? white : gray);
				final int idx = i;
				dots[i].setOnClickListener(new OnClickListener() {
					
					@Override
					public void onClick(View v) {
						mainRecommended.setSelection(idx);
						
					}
				});
			}
			else
				dots[i].setVisibility(View.GONE);
		}
	}
	
	private void initUI() {
		setContentView(R.layout.home_activity); 
		// There are exactly ten dot views, so items past the tenth get no dot.
		dots = new ImageView[10];
		dots[0] = (ImageView) findViewById(R.id.dots1);
		dots[1] = (ImageView) findViewById(R.id.dots2);
		dots[2] = (ImageView) findViewById(R.id.dots3);
		dots[3] = (ImageView) findViewById(R.id.dots4);
		dots[4] = (ImageView) findViewById(R.id.dots5);
		dots[5] = (ImageView) findViewById(R.id.dots6);
		dots[6] = (ImageView) findViewById(R.id.dots7);
		dots[7] = (ImageView) findViewById(R.id.dots8);
		dots[8] = (ImageView) findViewById(R.id.dots9);
		dots[9] = (ImageView) findViewById(R.id.dots10);
		mainRecommended = (OneSlidePerFlingGallery) findViewById(R.id.mainRecommended);
		// Both dot bitmaps are decoded once here and reused by every updateDots call.
		gray = BitmapFactory.decodeResource(getResources(), R.drawable.gray_dot);
		white = BitmapFactory.decodeResource(getResources(), R.drawable.white_dot);
		mainRecommended.setOnItemSelectedListener(new OnItemSelectedListener() {
			
			@Override
			public void onItemSelected(AdapterView<?> parent, View view,
					int position, long id) {
				updateDots();
			}
			
			@Override
			public void onNothingSelected(AdapterView<?> parent) {
			}
		});
		mainRecommended.setAdapter(adapter);
		mainRecommended.setOverScrollMode(View.OVER_SCROLL_ALWAYS);
		mainRecommended.setSpacing(adapter.itemSpacing);
		mainRecommended.setAnimationCacheEnabled(true);
		// Items are handled by type: videos play in the app, while news and articles open the news
		// screen. Any other type does nothing on tap.
		mainRecommended.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> adapter, View view, int pos, long arg3) {
				MainRecommended item = (MainRecommended) mainRecommended.getItemAtPosition(pos);
				if ("video".equals(item.type))
					VideoUtils.playVideoIternally(HomeActivity.this, item.videoUrl, item.videoUrl480p, item.videoUrlHD, item.name, item.ageRestriction);
				else if ("news".equals(item.type) || "article".equals(item.type)) {
					ActivityUtil.openNews(HomeActivity.this, item.id.intValue());
				}
			}
		});
		cityText = (TextView) findViewById(R.id.repertuarCity);
		View repertoire = findViewById(R.id.repertuarLayout);
		repertoire.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				ActivityUtil.openCinemaHomeActivity(HomeActivity.this);
			}
		});
		View tvLayout = findViewById(R.id.tvLayout);
		tvLayout.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				ActivityUtil.openTvChannels(HomeActivity.this);
			}
		});
		popularFilmsLayout = (LinearLayout) findViewById(R.id.popularFilmsLayout);
		popularPersonsLayout = (LinearLayout) findViewById(R.id.popularPersonsLayout);
		commingSoonLayout = (LinearLayout) findViewById(R.id.commingSoonLayout);
		todayTvLayout = (LinearLayout) findViewById(R.id.todayTvLayout);
		trailersLayout = (LinearLayout) findViewById(R.id.trailersLayout);
		final TextView copyRight = (TextView) findViewById(R.id.homeCopyright);
		copyRight.setText(getString(R.string.home_copyright1, Calendar.getInstance().get(Calendar.YEAR)));
		loginText = (TextView) findViewById(R.id.homeLogin);
		// A logged-out user is sent to login. A logged-in user toggles the side menu, if it is
		// enabled.
		loginText.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if (!UserSession.isLoggedIn()) {
					ActivityUtil.openLoginActivity(HomeActivity.this, false);
				}
				else {
					if (isMenuEnabled())
						toggleMenuLeft();
				}
			}
		});
		View birthdays = findViewById(R.id.birthdaysLayout);
		birthdays.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(HomeActivity.this, BirthdaysActivity.class);
				intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
				startActivity(intent);
			}
		});
		popularFilmsHView = (ScrollEndListenerHorizontalScrollView) findViewById(R.id.popularFilmsHView);
		// Film and people paging reads only the cached list; no network call is made here.
		popularFilmsHView.setOnDragToEndListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (!loadingPopularFilms)
					displayPopularFilms();
			}
		});
		popularPersonsHView = (ScrollEndListenerHorizontalScrollView) findViewById(R.id.popularPersonsHView);
		popularPersonsHView.setOnDragToEndListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (!loadingPopularPersons)
					displayPopularPersons();
			}
		});
		popularTrailersHView = (ScrollEndListenerHorizontalScrollView) findViewById(R.id.popularTrailersHView);
		popularTrailersHView.setOnDragToEndListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Trailers are paged over the network, and only up to an offset of 100. With pages
				// of 10, the request at offset 90 brings the count to 100 and further drags do
				// nothing. The flag is cleared in the callback whether or not the call succeeded.
				if (!loadingPopularTrailers && popularTrailersOffset < 100) {
					showLoadingDialog("Pobieranie");
					loadingPopularTrailers = true;
					getApiServiceConnection().sendMethodsGet(new GetPopularTrailers(popularTrailersOffset, MAX_POPULAR_SIZE, true, new ApiMethodCallback(HomeActivity.this) {
						@Override
						public void onMethodReturn(ApiMethodCall<?> method) {
							if (method.isSuccess() && method.getCachedResult() != null) {
								displayPopularTrailers((List<Trailer>)method.getCachedResult());
							}
							clearLoadingDialog();
							loadingPopularTrailers = false;
						}
					}));
				}
			}
		});
		commingSoonHView = (ScrollEndListenerHorizontalScrollView) findViewById(R.id.commingSoonHView);
		commingSoonHView.setOnDragToEndListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (!loadingcommingSoon) {
					showLoadingDialog("Pobieranie");
					loadingcommingSoon = true;
					// Replacing the field means a later prepareMethods checks the cache of this
					// newest call. On success the row is extended from the database starting at
					// commingSoonDate.
					getUpcommingFilms = new GetUpcommingFilms(commingSoonDate, new ApiMethodCallback(HomeActivity.this) {
						@Override
						public void onMethodReturn(ApiMethodCall<?> method) {
							if (method.isSuccess() && method.getCachedResult() != null) {
								displayUpcommingFilmsFromDb(commingSoonDate);
							}
							clearLoadingDialog();
							loadingcommingSoon = false;
						}
					});
					getApiServiceConnection().sendMethodsGet(getUpcommingFilms);
				}
			}
		});
		tvChannels = (TextView) findViewById(R.id.tvChannels);
		// Both calls need tvChannels and loginText, which are looked up earlier in this method.
		displayChannels();
		displayLogin();
	}

	private void displayLogin() {
		if (!UserSession.isLoggedIn()) {
			loginText.setText(getString(R.string.home_login));
		}
		else {
			//user name
			UserData user = UserSession.getLoggedUser();
			// The full name is shown when it has text; otherwise the nickname is shown.
			String s = StringUtil.hasText(user.firstAndLastName)? user.firstAndLastName : user.nick;
			loginText.setText(getString(R.string.home_logged, s));
		}
	}

	/**
	 * A SQL failure counts as zero favourites. With 3 favourites out of 40 channels the label
	 * reads "3 <your-form> / 40 <channel-form>", each noun in the declension form chosen for its
	 * count; with none, only the total is shown.
	 */
	private void displayChannels() {
		String yours = "";
		int fav = 0;
		try {
			List<Long> favIds = UserDataUtil.getCurrentUserFavoriteTvChannelIds();
			fav = favIds!=null?favIds.size():0;
		} catch (SQLException e) {/*do nothing*/}
		int n = TvUtil.getAllTvChannels().size();
		String text = n+" "+ StringUtil.declension(n, getString(R.string.home_channel_dec1),
				getString(R.string.home_channel_dec2),
				getString(R.string.home_channel_dec3));
		if (fav > 0) {
			yours = fav + " " + StringUtil.declension(fav, getString(R.string.home_your_dec1),
					getString(R.string.home_your_dec2),
					getString(R.string.home_your_dec3));
			text = yours + " / " + text;
		}
		tvChannels.setText(text);
	}
	
	/**
	 * The channel label is refreshed right away, without waiting for the TV request. The row is
	 * redrawn only when the request succeeds with a result.
	 */
	private void updateTv() {
		getApiServiceConnection().sendMethodsGet(
				new GetTvScheduleRecommendations(getStartDay(), new ApiMethodCallback(this) {
					@Override
					public void onMethodReturn(ApiMethodCall<?> method) {
						if (method.isSuccess() && method.getCachedResult() != null)
							displayScheduleRecommendations(Arrays.asList((TvSeanceRecommendation[])method.getCachedResult()));
					}
				})
		);
		displayChannels();
	}

	private void checkLogin() {
		// The prompt appears only when the user is logged out, has not disabled it, and 30 units
		// have passed since the last prompt. The timestamp is recorded when it is shown, so either
		// button waits a full interval.
		if (!UserSession.isLoggedIn() && !UserSession.getInstance().isLastLoginPopupDisabled()
				&& UserSession.getInstance().hasPassedSinceLastLoginPopup(30)) {
			if (!isFinishing()) {
				UserSession.getInstance().setLastLoginPopupTimestamp();
				AlertDialog infoDialog = new AlertDialog.Builder(this)
				.setPositiveButton(Sytanor.getApp().getResources().getString(R.string.dialog_login_popup_button1), new DialogInterface.OnClickListener() {
					
					@Override
					public void onClick(DialogInterface dialog, int which) {
						ActivityUtil.openLoginActivity(HomeActivity.this, false);
					}
				})
				.setNegativeButton(Sytanor.getApp().getResources().getString(R.string.dialog_login_popup_button2), new DialogInterface.OnClickListener() {
	
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.cancel();
					}
				}).create();
				infoDialog.setTitle(Sytanor.getApp().getResources().getString(R.string.dialog_login_popup_title));
				infoDialog.setMessage(Sytanor.getApp().getResources().getString(R.string.dialog_login_popup_text));
				infoDialog.setOwnerActivity(this);
				infoDialog.show();
			}
		}
	}

	/**
	 * Compares the published version stored in configuration with this package's versionCode. If
	 * the package lookup fails, thisVersion stays at Integer.MAX_VALUE and no prompt appears. A
	 * non-numeric value is logged and returns false.
	 */
	private boolean checkAppVersion() {
		boolean result = false;
		try {
			FwOrmLiteHelper helper = Sytanor.getOrmLiteHelper();
			List<Configuration> list = helper.getDao(Configuration.class).queryForEq("confKey", "androidAppVersion");
			if (list != null && !list.isEmpty()) {
				Configuration cfg = list.iterator().next();
				int publishedVersion = Integer.valueOf(cfg.value);
				int thisVersion = Integer.MAX_VALUE;
				try {
					thisVersion = getPackageManager().getPackageInfo(getPackageName(), 0).versionCode;
				} catch (PackageManager.NameNotFoundException e) {
					//do nothing
				}
				Log.d("checkAppVersion", "publishedVersion:"+publishedVersion+" thisVersion:"+thisVersion);
				// Only the "later" button records the timestamp, so choosing to update leaves the
				// 7-unit interval counted from the previous timestamp.
				if (publishedVersion > thisVersion && UserSession.getInstance().hasPassedSinceLastUpdateVersionPopup(7)) {
					if (!isFinishing()) {
						AlertDialog infoDialog = new AlertDialog.Builder(this)
						.setPositiveButton(Sytanor.getApp().getResources().getString(R.string.dialog_check_app_version_button1), new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								Intent marketLaunch = new Intent(Intent.ACTION_VIEW);
								marketLaunch.setData(Uri.parse("market://details?id=com.sytanor.android"));
								startActivity(marketLaunch);
							}
						})
						.setNegativeButton(Sytanor.getApp().getResources().getString(R.string.dialog_check_app_version_button2), new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								UserSession.getInstance().setLastUpdateVersionPopupTimestamp();
								dialog.cancel();
							}
						}).create();
						infoDialog.setTitle(Sytanor.getApp().getResources().getString(R.string.dialog_check_app_version_title));
						infoDialog.setOwnerActivity(this);
						infoDialog.setMessage(Sytanor.getApp().getResources().getString(R.string.dialog_check_app_version_text));
						infoDialog.show();
						// Returning true tells onResume to skip the rate and login prompts.
						result = true;
					}
				}
			}
		} catch (SQLException ex) {
			Log.e("checkAppVersion", ex.getMessage(), ex);
		} catch (NumberFormatException ex) {
			Log.e("checkAppVersion", ex.getMessage(), ex);
		}
		return result;
	}

	/**
	 * Returns true when the dialog opens, which blocks the login prompt. Rating and refusing both
	 * disable future prompts, while the neutral button only restarts the 7-unit wait.
	 */
	private boolean checkRateApp() {
		boolean result = false;
		if (UserSession.getInstance().hasPassedSinceLastRateAppPopup(7)) {
			if (!isFinishing()) {
				AlertDialog infoDialog = new AlertDialog.Builder(this)
				.setPositiveButton(Sytanor.getApp().getResources().getString(R.string.dialog_rate_app_button1), new DialogInterface.OnClickListener() {
					
					@Override
					public void onClick(DialogInterface dialog, int which) {
						UserSession.getInstance().disableRateAppPopupTimestamp();
						Intent marketLaunch = new Intent(Intent.ACTION_VIEW);
						marketLaunch.setData(Uri.parse("market://details?id=com.sytanor.android"));
						startActivity(marketLaunch);
					}
				})
				.setNegativeButton(Sytanor.getApp().getResources().getString(R.string.dialog_rate_app_button3), new DialogInterface.OnClickListener() {
					
					@Override
					public void onClick(DialogInterface dialog, int which) {
						UserSession.getInstance().disableRateAppPopupTimestamp();
						dialog.cancel();
					}
				})
				.setNeutralButton(Sytanor.getApp().getResources().getString(R.string.dialog_rate_app_button2), new DialogInterface.OnClickListener() {
	
					@Override
					public void onClick(DialogInterface dialog, int which) {
						UserSession.getInstance().setLastRateAppPopupTimestamp();
						dialog.cancel();
					}
				}).create();
				infoDialog.setTitle(Sytanor.getApp().getResources().getString(R.string.dialog_rate_app_title));
				infoDialog.setMessage(Sytanor.getApp().getResources().getString(R.string.dialog_rate_app_text));
				infoDialog.setOwnerActivity(this);
				infoDialog.show();
				result = true;
			}
		}
		return result;
	}
}
