/*
 * Shows the film repertoire for the user's city or cinema, either as a sectioned list or as a
 * cover-flow carousel, chosen by a stored preference. Lifecycle callbacks drive the work:
 * onResume, or the no-ad callback, calls resumeActivity, which resolves a location. A changed
 * location empties both adapters and starts an API load with one repertoire call per day in
 * repertoireForDays. displayRepertoire then reads the films from the local database in a managed
 * task and hands them to displayFilms. When a finished API load yields two films or fewer, later
 * days with repertoire are looked up and the load runs once more over those days; managed task 1
 * is the film query and task 2 the day query.
 */
package com.sytanor.android.cinema;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.TextAppearanceSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.widget.Adapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.sytanor.android.Sytanor;
import com.sytanor.android.R;
import com.sytanor.android.api.ApiMethodCall;
import com.sytanor.android.api.ApiMethodCallback;
import com.sytanor.android.api.activity.ApiLoadHelper;
import com.sytanor.android.api.methods.get.GetCinemaRepertoireDays;
import com.sytanor.android.api.methods.get.GetCityRepertoireDays;
import com.sytanor.android.api.methods.get.GetRepertoire;
import com.sytanor.android.api.methods.get.GetRepertoireByCinema;
import com.sytanor.android.cinema.view.FilmInfoHomeView;
import com.sytanor.android.common.SytanorCommonMenuActivity;
import com.sytanor.android.common.TutorialPopupActivity;
import com.sytanor.android.common.TutorialPopupActivity.TutorialType;
import com.sytanor.android.common.adapter.MapAdapter;
import com.sytanor.android.common.logging.Log;
import com.sytanor.android.data.FwOrmLiteHelper;
import com.sytanor.android.data.SimpleDate;
import com.sytanor.android.data.async.FwOrmliteTask;
import com.sytanor.android.data.db.Cinema;
import com.sytanor.android.data.db.CinemaRepertoireDay;
import com.sytanor.android.data.db.City;
import com.sytanor.android.data.db.CityRepertoireDay;
import com.sytanor.android.data.db.Film;
import com.sytanor.android.data.db.UserFilmVote;
import com.sytanor.android.data.flat.UserSession;
import com.sytanor.android.user.EmptyFilmVoteReceiver;
import com.sytanor.android.user.FilmVoteReceiver;
import com.sytanor.android.userlocation.UserLocation;
import com.sytanor.android.userlocation.UserLocationManager;
import com.sytanor.android.userlocation.UserLocationUpdateReceiver;
import com.sytanor.android.util.ActivityUtil;
import com.sytanor.android.util.RepertoireUtil;
import com.sytanor.android.view.coverflow.GlCoverFlowConfig;
import com.sytanor.android.view.coverflow.GlCoverFlowFilmsAdapter;
import com.sytanor.android.view.coverflow.GlCoverFlowView;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * This is the main activity which manages loading and displaying user's 
 * current location, search for cinemas and repertoire for selected cinemas.
 * 
 * It provides two views for displaying films, as a list of items or
 * as a carousel cover flow, depending on activeView member.
 */
public class CinemaHomeActivity extends SytanorCommonMenuActivity {
	/**
	 * Preference key for the active view (VIEW_LIST or VIEW_CAROUSEL); initUI reads it and
	 * onResume reads it again, so a change made in another screen takes effect when this one
	 * returns.
	 */
	public static final String PREF_MAIN_VIEW = "com.sytanor.android.selected.coverflow";
	public static final int VIEW_LIST=1, VIEW_CAROUSEL=2;
	
	protected View coverFlowLayer, listLayer, progresBarView;
	protected ListView filmListView;
	protected GlCoverFlowView coverFlow;
	protected TextView filmTitle, locationText, locationTarget;
	/**
	 * Last map given to displayFilms, keyed by category; only keys 1 and 0 are counted, and key
	 * 1's films come first in the carousel. onResume uses it to refill a newly chosen view without
	 * reloading.
	 */
	protected Map<Integer, List<Film>> filmMap;
	protected AlertDialog noCinemaDialog;
	protected Button locationArrow;
	protected ApiLoadHelper repertoireHelper;
	protected SharedPreferences settings;
	/**
	 * Days whose repertoire is requested from the API and read from the database; a new location
	 * load resets it to today only, and getNextDayWithRepertoire may replace it with several
	 * upcoming days. Its first element is the fallback date when opening a cinema or film page.
	 */
	protected List<SimpleDate> repertoireForDays = new ArrayList<SimpleDate>(); 
	/**
	 * Filled by getNextDayWithRepertoire; getFilmFirstDate searches these two lists for the first
	 * upcoming day that shows a film. Both are nulled when a new location load or a new day search
	 * starts.
	 */
	protected List<CinemaRepertoireDay> cinemaRepertoireDays = null;
	protected List<CityRepertoireDay> cityRepertoireDays = null;
	/**
	 * Limits the wider day search to once per location load: loadRepertoireForUserLocation resets
	 * it, but the reload over the widened days does not, so that reload cannot trigger another
	 * search.
	 */
	protected boolean checkedOtherDays = false;
	protected int activeView = VIEW_LIST;
	/**
	 * Always follows activeView; whether its count is zero decides between the progress bar and
	 * the results view.
	 */
	protected Adapter activeAdapter = null;
	protected CinemaHomeListAdapter listAdapter = new CinemaHomeListAdapter();
	protected GlCoverFlowFilmsAdapter carouselAdapter = new GlCoverFlowFilmsAdapter();
	private Handler mHandler, mTutorialHandler;
	UserLocationManager locationManager;
	UserLocation userLocation;
	final FilmVoteReceiver voteReceiver;
	UserLocationUpdateReceiver locationReceiver;
	boolean locationReceiverRegistered;
	/**
	 * If a finished API load yields at most CHECK_FOR_MULTIPLE_DAYS_WHEN_BELOW (2) films, later
	 * days are collected until their film ids add up to more than
	 * MAX_REPERTOIRE_SIZE_FOR_MULTIPLE_DAYS (10). Example: days with 4, 5 and 3 films give running
	 * totals of 4, 9 and 12, so the collection stops after the third day and includes it.
	 */
	public static final int MAX_REPERTOIRE_SIZE_FOR_MULTIPLE_DAYS = 10,
			CHECK_FOR_MULTIPLE_DAYS_WHEN_BELOW = 2;
	
	private TextAppearanceSpan graySpan;
	/**
	 * Set in onStart while an ad is loading, so onResume does not start the location work;
	 * onNoAdAvailable then calls resumeActivity, which clears it, and onPause clears it as well.
	 */
	private boolean adLoadAttempted;
	
	/**
	 * Both receivers are built here so they exist before onCreate registers voteReceiver. The
	 * carousel adapter gets a badge callback suited to this screen.
	 */
	public CinemaHomeActivity() {
		// replace the item badge data callback with an implementation
        // compatible with the home screen functionality
		carouselAdapter.setBadgeDataCallback(new CinemaCoverflowBadgeDataCallback());

		// Reacts only to votes by the current user and redraws the visible carousel posters so
		// their badges match; the list view is not refreshed here.
		voteReceiver = new EmptyFilmVoteReceiver() {
			@Override
			public void onAddFilmVote(long userId, UserFilmVote vote) {
				if( userId == UserSession.getCurrentUserId() ) {
					// update film posters with love or hate icons
		            coverFlow.updateVisibleViews(true);
				}
			}

			@Override
			public void onRemoveFilmVote(long userId, long filmId) {
				if( userId == UserSession.getCurrentUserId() ) {
					// update film posters with love or hate icons
		            coverFlow.updateVisibleViews(true);
				}
			}

			@Override
			public void onFilmWantToSee(long filmId, long userId, int level) {
				if( userId == UserSession.getCurrentUserId() ) {
					// update film posters with love or hate icons
		            coverFlow.updateVisibleViews(true);
				}
			}
		};

		// Full location changes reach displayRepertoireForLocation(UserLocation), which reloads
		// only if the location really differs. The receiver is registered on first resume and
		// unregistered in onStop.
		locationReceiver = new UserLocationUpdateReceiver() {
            @Override
            protected void onUserLocationUpdated(boolean coordsOnlyChanged) {
                // ignore updates where only the geo-position was changed
                if(!coordsOnlyChanged) { displayRepertoireForLocation(locationManager.getUserLocation(false)); }
            }
        };
	}
	
	@SuppressLint("SetJavaScriptEnabled")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Must run before initUI, because initUI reads PREF_MAIN_VIEW from these settings.
		settings = PreferenceManager.getDefaultSharedPreferences(Sytanor.getApp());
		initUI();
		// Created after initUI; showCoverflow and showListview return early while mHandler is
		// null, which is also the case after onDestroy.
		mHandler = new Handler();
		locationManager = UserLocationManager.getInstance();
		// Stays registered for the activity's whole life and is unregistered in onDestroy.
		registerReceiver( voteReceiver, FilmVoteReceiver.getApiFilter() );
	}
	
	@Override
	protected boolean shouldDisplayAds() {
	    // Ads stay off while the main tutorial is still due to be shown.
	    return !TutorialPopupActivity.shouldDisplayTutorial(TutorialType.MAIN, this);
	}
	
	@Override
	protected void onStart() {
	    super.onStart();
	    // Records that an ad load started, so the coming onResume waits for onNoAdAvailable
	    // instead of resolving the location at once.
	    if(loadingAd) {
	        adLoadAttempted = true;
	    }
	}
	
	@Override
	protected void onNoAdAvailable() {
	    // no ad to wait for, so resume right away
        resumeActivity();
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		coverFlow.onResume();
		locationManager.setForeground(false);
		
		// Starts the location and repertoire work directly only when no ad is loading or pending.
		if(!loadingAd && !adLoadAttempted) {
		    resumeActivity();
		}

		// If the stored view choice changed, both adapters are emptied and the new one is filled
		// from the cached filmMap; with nothing cached, the progress bar stays until a load
		// delivers films.
		int oldActiveView = activeView;
		activeView = settings.getInt(PREF_MAIN_VIEW, VIEW_LIST);
		if( oldActiveView != activeView ) {
			listAdapter.swapData(new HashMap<Integer, List<Film>>());
			carouselAdapter.swapData(new ArrayList<Film>());

			if( activeView == VIEW_CAROUSEL ) {
				activeAdapter = carouselAdapter;
			}
			else {
				activeAdapter = listAdapter;
				// With the list active, pending carousel callbacks are cancelled because the
				// carousel is hidden.
				carouselAdapter.cancelCallbacks();
			}
			
			if( filmMap != null && filmMap.size() > 0 ) {
				displayFilms(filmMap);
			}
			else {
				showProgres();
			}
		}

		// Results and the home tutorial appear only when the active adapter already holds films.
		if( activeAdapter.getCount() > 0 ) {
			showResultView();
			mTutorialHandler = TutorialPopupActivity.displayTutorial(this, TutorialType.CINEMA_HOME, mTutorialHandler);
		}
		
	}
	
	/**
	 * Clears the ad flag so later resumes start the work directly again.
	 */
	private void resumeActivity() {
	    adLoadAttempted = false;        
        displayRepertoireForLocation();
	}
	
	/**
	 * Registers the location receiver once, then works from the cached location without asking for
	 * a new fix. With no usable location it starts autolocation plus a fallback; otherwise it
	 * reloads for the cached location if that location changed.
	 */
	private void displayRepertoireForLocation() {
		if( !locationReceiverRegistered ) {
			locationReceiver.register( this );
			locationReceiverRegistered = true;
		}

		// get current user location (do not make a cold request)
		UserLocation location = locationManager.getUserLocation(false);
		
		// A location without city and cinema counts as unknown. The 15-second fallback opens the
		// city list if autolocation still found no city; onPause removes it together with every
		// other pending handler callback.
		if( location == null || !( location.hasCity() || location.hasCinema() ) ) {
			locationManager.autoLocate();
			Log.d("Location", "onStart: autolocate()");

			mHandler.postDelayed(new Runnable(){
				// open the city list if autolocation didn't find a city in time
				@Override
				public void run() {
					UserLocation location = locationManager.getUserLocation(false);
					if( location == null || !location.hasCity() ) {
						Toast.makeText(CinemaHomeActivity.this,
								R.string.userLocation_cinema_unavailable, Toast.LENGTH_SHORT).show();
						ActivityUtil.openCityList(CinemaHomeActivity.this);
					}
				}
			}, 15000 );
		}
		else {
			Log.d("Location", "onStart: displayRepertoireForSavedLocation()");
			displayRepertoireForLocation(location);
		}

		// Checked separately from the branch above, so right after autolocate() it can open the
		// city list at once when no provider is enabled.
		if( location == null && !locationManager.isAtLeastOneProviderEnabled() ) {
			Toast.makeText(this,
					R.string.userLocation_disabled, Toast.LENGTH_SHORT).show();
			ActivityUtil.openCityList(this);
		}
	}
	
	@Override
	protected void onPause() {
		// Pending tutorials, the autolocation fallback and fade-end runnables are all dropped, so
		// none of them runs while the activity is paused.
		TutorialPopupActivity.clearRunTutorialTask(TutorialType.CINEMA_HOME, mTutorialHandler);
		TutorialPopupActivity.clearRunTutorialTask(TutorialType.MAIN, mTutorialHandler);
		adLoadAttempted = false;
		locationManager.setBackground();
		coverFlow.onPause();
		if(mHandler!=null) {
			mHandler.removeCallbacksAndMessages(null);
		}
		super.onPause();
	}

	@Override
	protected void onStop() {
		// The flag is reset together with unregistering, so the next resume registers the receiver
		// again.
		if( locationReceiverRegistered ) {
			locationReceiverRegistered = false;
			unregisterReceiver(locationReceiver);
		}
		// An API load cut off by onStop is stopped, and userLocation is nulled so that on the next
		// resume the location counts as changed and the load starts over.
		if(repertoireHelper!=null  && repertoireHelper.isActive()) {
    		//noinspection deprecation
			repertoireHelper.stop();
			repertoireHelper = null;
			// forget the location so the interrupted load starts again on resume
			userLocation = null;
    	}
		// Database tasks 1 and 2 are cancelled too, so their results cannot reach views of a
		// stopped activity.
		cancelAllManagedTasks();
		super.onStop();
	}
	
	@Override
	protected void onDestroy() {
		// Undoes the registration from onCreate; nulling the handlers makes later show calls
		// return early.
		unregisterReceiver(voteReceiver);
		carouselAdapter.cancelCallbacks();
		listAdapter.cancelCallbacks();
		mHandler = null;
		mTutorialHandler = null;
		super.onDestroy();
	}

	/* (non-Javadoc)
	 * @see com.sytanor.android.common.SytanorCommonMenuActivity#onUserLogin()
	 */
	@Override
	protected void onUserLogin() {
		super.onUserLogin();
		// Posters or list rows are redrawn so per-user badges match the new session.
		if( activeView == VIEW_CAROUSEL ) {
	        coverFlow.updateVisibleViews(true);
		}
		else {
			listAdapter.notifyDataSetChanged();
		}
	}

	/* (non-Javadoc)
	 * @see com.sytanor.android.common.SytanorCommonMenuActivity#onUserLogout()
	 */
	@Override
	protected void onUserLogout() {
		super.onUserLogout();
		if( activeView == VIEW_CAROUSEL ) {
	        coverFlow.updateVisibleViews(true);
		}
		else {
			listAdapter.notifyDataSetChanged();
		}
	}
	
	@Override
	protected void onActivityResult( int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Request code 0 with RESULT_OK tries autolocation when a provider is enabled; any new
		// location arrives through locationReceiver.
		switch( requestCode ) {
		case 0:
			if( resultCode == Activity.RESULT_OK ) {
				// autolocate if possible
				UserLocationManager m = UserLocationManager.getInstance();
				if( m.isAtLeastOneProviderEnabled() ) {
					m.autoLocate();
				}
			}
			break;
		}
	}
	
	/**
	 * Starts a fresh load for userLocation: the cached day lists are dropped, the day list is set
	 * back to today alone, and the wider search is allowed once more.
	 */
	private void loadRepertoireForUserLocation() {
		cinemaRepertoireDays = null;
		cityRepertoireDays = null;
		repertoireForDays = new ArrayList<SimpleDate>();
		repertoireForDays.add(SimpleDate.now());
		checkedOtherDays = false;
		loadRepertoireForUserLocationAndDates();
	}
	
	/**
	 * Loads repertoire for userLocation's cinema, or its city when it has no cinema, over every
	 * day in repertoireForDays. A running helper and all managed tasks are cancelled first, so
	 * only this load writes results. Before the API starts, displayRepertoire(..., false) shows
	 * what the database already holds; once every call succeeds it runs again with apiReturn true,
	 * which may start the wider day search. On failure a retry dialog reruns this method with the
	 * same days unless its negative button is pressed.
	 */
	private void loadRepertoireForUserLocationAndDates() {
        final UserLocation preferredLocation = userLocation;
        if(repertoireHelper!=null  && repertoireHelper.isActive()) {
            //noinspection deprecation
            repertoireHelper.stop(); repertoireHelper = null;
        }
        cancelAllManagedTasks();        

        // location - prepare data sources
        if (preferredLocation != null) {
            final Cinema cinema = preferredLocation.getCinema();
            final City city = preferredLocation.getCity();
            if (cinema != null || city != null) {
                // The API calls need a callback, but their results are used through onAllReturned
                // and the database reads in displayRepertoire, so this one does nothing.
                final ApiMethodCallback nullCallback = new ApiMethodCallback(this) {
                    @Override
                    public void onMethodReturn(ApiMethodCall<?> method) {
                        // dummy callback
                    }
                };
                // now the actual API helper
                repertoireHelper = new ApiLoadHelper() {
                    @Override
                    public void onMethodUpdated(ApiMethodCall<?> method) {
                        // not interested in these...
                    }

                    @Override
                    public ApiMethodCall<?>[] onBeforeLoad() {
                        // one call per requested day
                        List<ApiMethodCall<?>> calls = new ArrayList<ApiMethodCall<?>>();
                        // Example: a cinema and two days give two GetRepertoireByCinema calls; the
                        // city is used only when there is no cinema.
                        for(SimpleDate day : repertoireForDays) {
                            if(cinema != null) {
                                calls.add(new GetRepertoireByCinema(cinema.getId(), day, nullCallback));
                            } else if(city != null) {
                                calls.add(new GetRepertoire(city.getId(), day, nullCallback));
                            }

                        }
                        return calls.toArray(new ApiMethodCall<?>[calls.size()]);
                    }

                    @Override
                    public void onAllReturned(ApiMethodCall<?>[] successMethods, ApiMethodCall<?>[] failureMethods) {
                        // Cleared first so that onStop and later loads do not try to stop a helper
                        // that has finished.
                        repertoireHelper = null;
                        clearLoadingDialog();
                        if (failureMethods.length == 0) { // no errors
                            displayRepertoire(cinema, city, true);
                        } else { // errors
                            showRetryLoadDialog(new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    switch (which) {
                                        case DialogInterface.BUTTON_NEGATIVE:
                                            break;
                                        default:
                                            // restart the loading process...
                                            loadRepertoireForUserLocationAndDates();
                                            break;
                                    }
                                }
                            }, failureMethods);
                        }
                    }

                };

                displayRepertoire(cinema, city, false);
                //noinspection deprecation
                repertoireHelper.start(this);
                return;
            }
        }
        // no cinema or city selected
        showNoCinemaInLocation();
	}
	
	/**
	 * Asks the API which days have repertoire for the cinema, or else for the city, and on return
	 * reads those days from the database. The -1 argument marks the id that is not used, which
	 * getNextDayWithRepertoire detects with cinema <= 0.
	 */
	protected void loadNextDayWithRepertoire() {
		if( !checkedOtherDays ) {
			checkedOtherDays = true;
			final UserLocation preferredLocation = userLocation;
			final Cinema cinema = preferredLocation.getCinema();
			final City city = preferredLocation.getCity();
			
			if( cinema != null ) {
				getApiServiceConnection().sendMethodsGet(new GetCinemaRepertoireDays(cinema.getId(), new ApiMethodCallback(this) {
					@Override
					public void onMethodReturn(ApiMethodCall<?> method) {
						getNextDayWithRepertoire(-1, cinema.getId());
					}
				}));
			}
			else if( city != null ) {
				getApiServiceConnection().sendMethodsGet(new GetCityRepertoireDays(city.getId(), new ApiMethodCallback(this) {
					@Override
					public void onMethodReturn(ApiMethodCall<?> method) {
						getNextDayWithRepertoire(city.getId(), -1);
					}
				}));
			}
		}
	}
	
	/**
	 * Runs as managed task 2 and fills cinemaRepertoireDays or cityRepertoireDays from the
	 * database. It collects non-past days until their film ids add up to more than 10. A non-empty
	 * result replaces repertoireForDays and reloads without resetting checkedOtherDays; an empty
	 * one opens the no-repertoire dialog.
	 */
	protected void getNextDayWithRepertoire(final long city, final long cinema) {
		cinemaRepertoireDays = null;
		cityRepertoireDays = null;
		cancelManagedTask(2);
		runManagedTask(2, new FwOrmliteTask<List<SimpleDate>>() {
			@Override
			protected List<SimpleDate> runQuery(
					FwOrmLiteHelper helper) throws SQLException {
				// Days are compared as integers from asInteger(); a day equal to today is kept and
				// only earlier ones are skipped.
				int today = SimpleDate.now().asInteger();
				int count = 0;
				List<SimpleDate> result = new ArrayList<SimpleDate>();
					
				if( cinema <= 0 ) {
					// only city selected
					cityRepertoireDays = RepertoireUtil.getCityRepertoireDays(helper, city);
					for( CityRepertoireDay day : cityRepertoireDays ) {
						if( day.day < today )
							continue;
						
						count += day.filmIds.length;
						result.add( new SimpleDate(day.day) );
						// The limit is checked after the day is added, so the day that crosses it
						// is still loaded.
						if( count > MAX_REPERTOIRE_SIZE_FOR_MULTIPLE_DAYS )
							break;
					}
				}
				else {
					// cinema selected
					cinemaRepertoireDays = RepertoireUtil.getCinemaRepertoireDays(helper, cinema);
					// With no cinema days stored, the empty result leads straight to the
					// no-repertoire dialog.
					if( cinemaRepertoireDays == null || cinemaRepertoireDays.size() <= 0 ) {
						return result;
					}
					for( CinemaRepertoireDay day : cinemaRepertoireDays ) {
						if( day.day < today )
							continue;
						
						count += day.filmIds.length;
						result.add( new SimpleDate(day.day) );
						if( count > MAX_REPERTOIRE_SIZE_FOR_MULTIPLE_DAYS )
							break;
					}
				}
				
				return result;
			}

			@Override
			protected void afterQuery(List<SimpleDate> result) {
				if( result != null && result.size() > 0 ) {
					repertoireForDays.clear();
					repertoireForDays.addAll(result);
					loadRepertoireForUserLocationAndDates();
				}
				else {
					showNoRepertoireInLocationDialog();
				}
			}
		});
	}
	
	/**
	 * Builds the dialog once and reuses it, skips showing it while the activity is finishing, and
	 * clears the displayed films.
	 */
	private void showNoCinemaInLocation() {
		clearLoadingDialog();
		if( noCinemaDialog == null ) {
			noCinemaDialog = new AlertDialog.Builder(CinemaHomeActivity.this)
    	    	.setMessage(getString(R.string.userLocation_cinema_unavailable))
    	    	.setPositiveButton(getString(R.string.close), new DialogInterface.OnClickListener() {
    	    		public void onClick(DialogInterface dialog, int which) {
    		        	dialog.dismiss();
    	    		}
    	    	})
    	    	.create();
		}

		if( !isFinishing() ) {
			noCinemaDialog.show();
		}

		displayFilms(null);
	}
	
	/**
	 * Reloads only if the new location differs and either there was none before or more than its
	 * coordinates changed. Example: same city, new GPS fix means no reload. Both adapters are
	 * emptied and the list is scrolled to the top first, so old films never show under the new
	 * location.
	 */
	private void displayRepertoireForLocation( UserLocation location ) {
		// update only if not equal to current location
		if( !UserLocation.equals(userLocation, location) ) {
			// location changed, refresh repertoire
			if( userLocation == null || !UserLocation.coordsOnlyChanged(userLocation, location) ) {
				userLocation = location;
				// empty filmlist while refreshing
				listAdapter.swapData(new HashMap<Integer, List<Film>>());
				filmListView.scrollTo(0, 0);
				carouselAdapter.swapData(new ArrayList<Film>());
				
				// load repertoire for the new location
				loadRepertoireForUserLocation();
			}
		}
	}
	
	/**
	 * The header shows the cinema name, or the city name without a cinema; when
	 * userLocation.isOutsidePoland() is true, a gray note follows after three spaces. The progress
	 * bar appears only if the active adapter is empty, so existing films stay visible during a
	 * refresh. Films for repertoireForDays are then read as managed task 1.
	 */
	private void displayRepertoire( Cinema cinema, City city, boolean apiReturn ) {
		if(cinema==null && city==null) {
			showNoCinemaInLocation();
			return;
		}

		// display city or cinema name instead of user location
		if( userLocation.isOutsidePoland() ) {
			if( graySpan == null ) graySpan = new TextAppearanceSpan(this, R.style.FwText_Tiny_Gray);
			SpannableStringBuilder builder = new SpannableStringBuilder(
					cinema == null ? city.name : cinema.name);
			int start = builder.length();
			builder.append("   ").append(
					getString(R.string.userLocation_abroad));
			builder.setSpan(graySpan, start, builder.length(),
					Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
			locationText.setText(builder, TextView.BufferType.SPANNABLE);
		} else {
			locationText.setText(cinema==null ? city.name : cinema.name);
		}

		if( activeAdapter.getCount() ==  0 ) {
			showProgres();
		}
		
		// Cancelling the earlier film query keeps an older result from overwriting a newer one.
		cancelManagedTask(1);
		runManagedTask(1, new FwOrmliteTask<Map<Integer, List<Film>>>() {
			@Override
			public Map<Integer, List<Film>> runQuery(
					FwOrmLiteHelper helper) throws SQLException {

				// get all Films, split by being or not premiere
				Map<Integer, List<Film>> map = null;
				
				if( cinema != null )
					map = RepertoireUtil.getFilmsInCinema(helper, cinema.getId(), repertoireForDays);
				else if( city != null )
					map = RepertoireUtil.getFilmsInCity(helper, city.getId(), repertoireForDays);
					
				return map;
			}

			@Override
			public void afterQuery(Map<Integer, List<Film>> map) {
				displayFilms(map);
				
				final int count = getFilmMapSize(map);
				// Only a finished API load can widen the search. Example: 2 films and no search
				// yet means a search runs; 1 film after the search means the films stay with no
				// dialog; 0 films after the search means the dialog appears.
				if(apiReturn && (map == null || count <= CHECK_FOR_MULTIPLE_DAYS_WHEN_BELOW) ) {
					if( !checkedOtherDays ) {
						loadNextDayWithRepertoire();
					}
					else if( map == null || count == 0 ) {
						showNoRepertoireInLocationDialog();
					}
				}
			}
		});
	}
	
	/**
	 * Adds the list sizes under keys 1 and 0, treating a missing list as zero; other keys are not
	 * counted, and a null map gives 0.
	 */
	protected int getFilmMapSize(Map<Integer, List<Film>> map) {
		int count = 0;
		if(map == null ) {
			count = 0;
		} else {
			if(map.get(1)!=null) {
				count += map.get(1).size();
			}
			if(map.get(0)!=null) {
				count += map.get(0).size();
			}
		}
		return count;
	}
	
	/**
	 * Switches to the results view before the dialog and then clears the films; nothing happens
	 * while the activity is finishing.
	 */
	private void showNoRepertoireInLocationDialog() {
		if( !isFinishing() ) {
			showResultView();
			new AlertDialog.Builder(CinemaHomeActivity.this)
				.setTitle(getString(R.string.dialog_no_repertoire))
				.setPositiveButton(getString(R.string.close), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				})
				.create()
				.show();
			displayFilms(null);
		}
	}
	
	/**
	 * Stores the map and fills only the active adapter. The carousel joins key 1's films before
	 * key 0's and keeps the centred film if it is still present: with film X at old position 3 and
	 * new index 1, the selection goes to 1, and otherwise to 0. With no films both adapters are
	 * emptied, but the view stays as it was, so the progress bar may remain.
	 */
	private void displayFilms( Map<Integer, List<Film>> filmMap) {
		// The position is read before swapData replaces the carousel's items.
		int setpos = 0, pos = coverFlow.getCurrentItemPosition();
		this.filmMap = filmMap;

		int filmListSize = getFilmMapSize(filmMap);
		
		if( filmMap == null || filmListSize == 0 ) {
			carouselAdapter.swapData(new ArrayList<Film>());
			listAdapter.swapData(new HashMap<Integer, List<Film>>());
		}
		else {
			// carousel or list?
			if( activeView == VIEW_CAROUSEL ) {
				List<Film> films = new ArrayList<Film>();
				
				if(filmMap.get(1)!=null) {
					films.addAll(filmMap.get(1));
				}
				if(filmMap.get(0)!=null) {
					films.addAll(filmMap.get(0));
				}

				if( carouselAdapter.getCount() > 0 && pos != -1 && pos < carouselAdapter.getCount() ) {
					Film item = carouselAdapter.getItem(pos);
					if( item != null && films.indexOf(item) >= 0 ) {				
						setpos = films.indexOf(item);
					}
				}
				
				carouselAdapter.swapData(films);
				coverFlow.setSelection(setpos, true);
			}
			else {
				listAdapter.swapData(filmMap);
			}
			
			if( filmListSize > 0 ) {
				Log.d(getClass().getName(), "Displaying repertoire for " + filmListSize + " films");
				showResultView();
				mTutorialHandler = TutorialPopupActivity.displayTutorial(this, TutorialType.MAIN, mTutorialHandler); 
			}
		}
	}
	
	private void initUI() {
		// Binds views, click handlers and carousel settings. Both adapters are attached once here,
		// and the active one is chosen from the stored preference.
		setContentView(R.layout.cinema_home_activity);
		setBarTitle( "Repertuar kin" );
		progresBarView = findViewById(R.id.progresBar);
		coverFlowLayer = findViewById(R.id.coverFlowLayer);
		listLayer = findViewById(R.id.listLayer);
		filmListView = (ListView)findViewById(R.id.listView);
		filmListView.setAdapter(listAdapter);
		filmListView.setAnimationCacheEnabled(true);
		filmTitle = (TextView)findViewById(R.id.filmTitle);
		
		locationText = (TextView)findViewById(R.id.locationText);
		locationText.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				// Without city or cinema this opens the city list; with a cinema it opens that
				// cinema's repertoire for the first requested day; with only a city it opens the
				// cinema list.
				if( userLocation == null || !( userLocation.hasCity()
							|| userLocation.hasCinema() ) ) {
					ActivityUtil.openCityList(CinemaHomeActivity.this);
				}
				else if( userLocation != null && userLocation.hasCinema()) {
					ActivityUtil.openRepertoireForCinema(CinemaHomeActivity.this,
							userLocation.getCinemaId(),
							repertoireForDays.get(0));
				}
				else {
					ActivityUtil.openCinemaList(CinemaHomeActivity.this);
				}
			}
		});
		
		locationTarget = (TextView)findViewById(R.id.locationTarget);
		locationTarget.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				UserLocationManager m = UserLocationManager.getInstance();
				// A false result from autoLocate() is split by provider state: a provider is on
				// but no fix came, or every provider is off.
				if( !m.autoLocate() ) {
					// if any provider is enabled
					if( m.isAtLeastOneProviderEnabled() ) {
						Toast.makeText(CinemaHomeActivity.this,
								CinemaHomeActivity.this.getResources().
								getString(R.string.userLocation_unavailable), Toast.LENGTH_SHORT).show();
						if( userLocation == null || !userLocation.hasCity() )
							ActivityUtil.openCityList(CinemaHomeActivity.this);
					}
					else {
						Toast.makeText(CinemaHomeActivity.this,
								CinemaHomeActivity.this.getResources().
								getString(R.string.userLocation_disabled), Toast.LENGTH_SHORT).show();
					}
				}
				else {
					Toast.makeText(CinemaHomeActivity.this, CinemaHomeActivity.this.getResources().
							getString(R.string.userLocation_autolocation), Toast.LENGTH_SHORT).show();
				}
			}
		});
		
		locationArrow = (Button)findViewById(R.id.locationArrow);
		locationArrow.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// allow selecting another city from the list
				if( userLocation == null || !userLocation.hasCity() ) {
					ActivityUtil.openCityList(CinemaHomeActivity.this);
				}
				else {
					ActivityUtil.openCinemaList(CinemaHomeActivity.this);
				}
			}
		});

		coverFlow = (GlCoverFlowView)findViewById(R.id.coverFlow);
		coverFlow.setFadingEdgeLength(3);
		coverFlow.setFov(35.0f);
		coverFlow.setZoom(5.0f);
		coverFlow.setSpacing(0.3f);
		coverFlow.setFocusable(true);
		coverFlow.setAutoscaleMaxHeight(1400);
		// Cover size is derived from the view, and covers are preloaded only when isWIFI() reports
		// true.
		carouselAdapter.setCoverSize(GlCoverFlowConfig.resolveCoverSize(coverFlow));
		carouselAdapter.setPreloadCovers(Sytanor.isWIFI());
		if( !GlCoverFlowConfig.isPortrait() ) {
			// wider spacing in landscape mode
			coverFlow.setSpacing(0.6f);
		}
		
		coverFlow.setOnItemSelectedListener(new GlCoverFlowView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(GlCoverFlowView parent, int position, boolean moving, boolean pressed) {
				// The title follows only the centred item, and only while its position is valid
				// and within the adapter; every other case clears the title.
				if( coverFlow.getCurrentItemPosition() == position 
						&& position != -1 
						&& carouselAdapter!=null ) {
					if( position >= carouselAdapter.getCount() ) {
						return;
					}
					Film item = carouselAdapter.getItem(position);
					if(item != null && filmTitle != null) {
						filmTitle.setText(item.title);
						return;
					}
					Log.w("ApiClientActivity", "NPE: item: " + item + ", filmTitle: " +filmTitle);
				}
				filmTitle.setText("");
			}

			@Override
			public void onNothingSelected(GlCoverFlowView parent) {
				filmTitle.setText("");
			}

			@Override
			public void onItemClicked(GlCoverFlowView parent, int position) {
				if( coverFlow.getCurrentItemPosition()  == position && position != -1 ) {
					Film f = carouselAdapter.getItem(position);
					if( f!=null ) {
						ActivityUtil.openFilmPage(CinemaHomeActivity.this,
								f.getId(),
								getFilmFirstDate(f) );
					}
				}
			}

			@Override
			public void onItemLongPress(GlCoverFlowView parent, int idx) {
			}
			
			// Returns the first non-past day in cinemaRepertoireDays, then in cityRepertoireDays,
			// whose film ids contain the film, or else repertoireForDays.get(0). Example: today
			// 10, cinema days 9, 11 and 12 with the film on 11 and 12 give day 11.
			private SimpleDate getFilmFirstDate( Film f ) {
				int today = SimpleDate.now().asInteger();
				if( cinemaRepertoireDays != null && cinemaRepertoireDays.size() > 0 ) {
					for( CinemaRepertoireDay day : cinemaRepertoireDays ) {
						if( day.day < today )
							continue;
						
						for( long id : day.filmIds ) {
							if( id == f.getId() ) {
								return new SimpleDate(day.day);
							}
						}
					}
				}
				if( cityRepertoireDays != null && cityRepertoireDays.size() > 0 ) {
					for( CityRepertoireDay day : cityRepertoireDays ) {
						if( day.day < today )
							continue;
						
						for( long id : day.filmIds ) {
							if( id == f.getId() ) {
								return new SimpleDate(day.day);
							}
						}
					}
				}
				
				return repertoireForDays.get(0); 
			}
		});
		coverFlow.setAdapter(carouselAdapter);
		
		// Sets the initial view, so the first onResume finds no change and does not rebuild the
		// adapters.
		activeView = settings.getInt(PREF_MAIN_VIEW, VIEW_LIST);
		if( activeView == VIEW_LIST ) {
			activeAdapter = listAdapter;
		}
		else {
			activeAdapter = carouselAdapter;
		}
	}
	
	@Override
	public boolean requirePhonePortraitOrientation() {
		return true;
	}
	
	void showProgres() {
		// Hides the list and the carousel and shows only the progress bar.
		progresBarView.setVisibility(View.VISIBLE);
		listLayer.setVisibility(View.GONE);
		coverFlow.setVisibility(View.GONE);
		coverFlowLayer.setVisibility(View.GONE);
	}
	
	void showResultView() {
		if( activeView == VIEW_LIST ) {
			// notifyDataSetChanged makes the newly shown adapter redraw its current data.
			showListview();
			// force refresh the adapter
			listAdapter.notifyDataSetChanged();
		}
		else {
			showCoverflow();
			carouselAdapter.notifyDataSetChanged();
		}
	}

	private static final int FADE_ANIMATION_DURATION = 222;
	/**
	 * Set true while a fade runs and cleared by the runnable that ends it.
	 */
	boolean inAnimation = false;
	
	/**
	 * Removes every pending runnable on mHandler, including an earlier fade end and the
	 * autolocation fallback. When the list is visible, it fades out over 222 ms and a delayed
	 * runnable then shows the carousel layers; otherwise the layers switch at once.
	 */
	synchronized void showCoverflow() {
		if(mHandler==null) return;
		inAnimation = false;
		mHandler.removeCallbacksAndMessages(null);
		progresBarView.setVisibility(View.GONE);
		if( listLayer.getVisibility() == View.VISIBLE ) {
			// transition from list to coverflow
			inAnimation = true;
			AlphaAnimation alphaAnimation = new AlphaAnimation(1,0);
			alphaAnimation.setDuration(FADE_ANIMATION_DURATION);
			filmListView.startAnimation(alphaAnimation);
			filmListView.setVisibility(View.GONE);
			mHandler.postDelayed(new Runnable() {
				@Override
				public void run() {
					listLayer.setVisibility(View.GONE);
					coverFlowLayer.setVisibility(View.VISIBLE);
					coverFlow.setVisibility(View.VISIBLE);
					inAnimation = false;
				}
			}, FADE_ANIMATION_DURATION);
		}
		else {
			// it seems coverflow was already displayed
			listLayer.setVisibility(View.GONE);
			coverFlow.setVisibility(View.VISIBLE);
			coverFlowLayer.setVisibility(View.VISIBLE);
		}
	}
	
	/**
	 * The carousel is hidden at once; the list fades in over 222 ms only if it was hidden, and is
	 * made visible either way.
	 */
	synchronized void showListview() {
		if(mHandler==null) return;
		inAnimation = false;
		mHandler.removeCallbacksAndMessages(null);
		progresBarView.setVisibility(View.GONE);
		coverFlow.setVisibility(View.GONE);
		coverFlowLayer.setVisibility(View.GONE);
		if(listLayer.getVisibility()==View.GONE) {
			inAnimation = true;

			AlphaAnimation alphaAnimation = new AlphaAnimation(0, 1);
			alphaAnimation.setDuration(FADE_ANIMATION_DURATION);

			filmListView.startAnimation(alphaAnimation);
			mHandler.postDelayed(new Runnable() {
				@Override
				public void run() {
					inAnimation = false;
				}
			}, FADE_ANIMATION_DURATION);
		}
		filmListView.setVisibility( View.VISIBLE );
		listLayer.setVisibility(View.VISIBLE);
	}
	
	/**
	 * Shows the film map as category header rows, each followed by FilmInfoHomeView rows; badges
	 * are filled by a callback whose tasks cancelCallbacks stops.
	 */
	class CinemaHomeListAdapter extends MapAdapter<Integer, Film> {		
		protected CinemaListItemDataCallback callback = new CinemaListItemDataCallback();
		
		@Override
		protected View getHeaderView(int position, View convertView, ViewGroup parent) {
			TextView headView = (TextView) LayoutInflater.from(CinemaHomeActivity.this).inflate(R.layout.home_film_category_item, parent, false);
			Integer catecory = (Integer) getItem(position);
			
			String title;
			// Headers are chosen per category: the premiere category always gets a header with its
			// count, another category gets one only when premieres exist, and otherwise a view at
			// most 1 pixel high stands in. Example: 0 premieres and 7 other films give one list
			// with no visible header.
			if (catecory == RepertoireUtil.CATEGORY_PREMIERE) {
				title = getString(R.string.home_premiere) + " ("
						+ getData().get(catecory).size() + ")";
			}
			else if(getData().get(RepertoireUtil.CATEGORY_PREMIERE)!=null && getData().get(RepertoireUtil.CATEGORY_PREMIERE).size()!=0) {// if premiere list is empty don't show other header
				title = getString(R.string.home_other) + " ("
						+ getData().get(catecory).size() + ")";
			}
			else {
				// near-invisible placeholder instead of a header
				headView = new TextView(CinemaHomeActivity.this); 
				headView.setMaxHeight(1);
				return headView;
			}
			
			headView.setText(title);
			
			
			return headView;
		}
		
		@Override
		protected View getListItemView(int position, View convertView, ViewGroup parent) {
			// Recycled rows are reused and only inflated when none is given; setFilm and
			// updateBadge refresh the content each time.
			if (convertView == null) {
				convertView = FilmInfoHomeView.inflateInstance(parent);
			}
			
			
			Film film = (Film) getItem(position);
			((FilmInfoHomeView)convertView).setFilm(film);
			callback.updateBadge((FilmInfoHomeView)convertView, film);

			return convertView;
		}

		public void cancelCallbacks() {
			callback.cancelTasks();
		}
	}
}
