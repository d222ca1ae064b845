/*
 * Shows one film's page as a list. Its header views hold the top summary, the local cinema
 * showtimes and upcoming TV broadcasts; its adapter rows hold lead actors, a details section and
 * lead creators; its footer holds a forum link. Each display method reads the local database in a
 * managed task and pushes the result into one of the inner view units, so the page first renders
 * whatever is already cached. loadHelper then fetches a batch of API calls, and each updated call
 * re-runs the matching display method. filmId, usrLoc and repertoireDate are shared state read by
 * the tasks, the units and the click handlers.
 */
package com.sytanor.android.cinema;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.sytanor.android.R;
import com.sytanor.android.ads.AdService;
import com.sytanor.android.ads.Commercial;
import com.sytanor.android.api.ApiMethodCall;
import com.sytanor.android.api.ApiMethodCallback;
import com.sytanor.android.api.ImageHintHelper;
import com.sytanor.android.api.activity.ApiLoadHelperWithMessage;
import com.sytanor.android.api.methods.get.GetCinemaRepertoireDays;
import com.sytanor.android.api.methods.get.GetCityRepertoireDays;
import com.sytanor.android.api.methods.get.GetFilmImages;
import com.sytanor.android.api.methods.get.GetFilmInfoFull;
import com.sytanor.android.api.methods.get.GetFilmPersonsLead;
import com.sytanor.android.api.methods.get.GetFilmUserConnectionsCount;
import com.sytanor.android.api.methods.get.GetFilmsNearestBroadcasts;
import com.sytanor.android.api.methods.get.GetGameInfo;
import com.sytanor.android.api.methods.get.GetRankingFilms;
import com.sytanor.android.api.methods.get.GetRepertoire;
import com.sytanor.android.api.methods.get.GetUserFilmsWallEntries;
import com.sytanor.android.api.methods.get.RankingElement;
import com.sytanor.android.cinema.adapter.SimpleGalleryAdapter;
import com.sytanor.android.cinema.view.CinemaInfoShortView;
import com.sytanor.android.cinema.view.FilmAboutSummaryView;
import com.sytanor.android.cinema.view.FilmInfoTopView;
import com.sytanor.android.cinema.view.FilmRolePersonItem;
import com.sytanor.android.cinema.view.RateInfoView;
import com.sytanor.android.cinema.view.SeanceListingView;
import com.sytanor.android.common.SytanorCommonMenuActivity;
import com.sytanor.android.common.LoginLogoutReceiver;
import com.sytanor.android.common.TutorialPopupActivity;
import com.sytanor.android.common.adapter.EntityListAdapter;
import com.sytanor.android.common.adapter.HeaderFooterWrappedAdapter;
import com.sytanor.android.common.adapter.MergedAdapter;
import com.sytanor.android.common.adapter.SingleClickableTextViewAdapter;
import com.sytanor.android.common.adapter.SingleTextViewAdapter;
import com.sytanor.android.common.adapter.SingleViewAdapter;
import com.sytanor.android.data.FilmType;
import com.sytanor.android.data.FwOrmLiteHelper;
import com.sytanor.android.data.SimpleDate;
import com.sytanor.android.data.async.FwOrmliteTask;
import com.sytanor.android.data.db.Cinema;
import com.sytanor.android.data.db.Film;
import com.sytanor.android.data.db.FilmImage;
import com.sytanor.android.data.db.FilmInfo;
import com.sytanor.android.data.db.FilmNearestBroadcast;
import com.sytanor.android.data.db.FilmPersonsLead;
import com.sytanor.android.data.db.GameInfo;
import com.sytanor.android.data.db.Repertoire;
import com.sytanor.android.data.db.TvScheduleNotification;
import com.sytanor.android.data.db.UserFilmVote;
import com.sytanor.android.data.db.UserFriendFilmVote;
import com.sytanor.android.data.flat.UserSession;
import com.sytanor.android.trailers.VideoUtils;
import com.sytanor.android.tv.notifications.TvNotificationSaveHelper;
import com.sytanor.android.tv.notifications.TvNotificationSaveReceiver;
import com.sytanor.android.tv.view.FilmTvSeancesLeadView;
import com.sytanor.android.tv.view.TvSeanceScheduleRequestListener;
import com.sytanor.android.userlocation.UserLocation;
import com.sytanor.android.userlocation.UserLocationManager;
import com.sytanor.android.userlocation.UserLocationUpdateReceiver;
import com.sytanor.android.util.ActivityUtil;
import com.sytanor.android.util.ArgumentUtil;
import com.sytanor.android.util.RepertoireUtil;
import com.sytanor.android.util.UserDataUtil;
import com.sytanor.android.util.ViewUtils;
import com.sytanor.android.view.GalleryPreview;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class FilmPageActivity extends SytanorCommonMenuActivity {
	
	/**
	 * Ads are shown only when the film tutorial is not due to be displayed.
	 */
	@Override
	protected boolean shouldDisplayAds() {
		return !TutorialPopupActivity.shouldDisplayTutorial(TutorialPopupActivity.TutorialType.FILM, this);
	}
	
	/**
	 * Age after which removePastSeances drops a TV seance: 2*60*60*1000 = 7,200,000 ms.
	 */
	private static final long TWO_HOURS_IN_MILLIS = 2*60*60*1000;
	/**
	 * Results of getReleaseStatus; setFilmData switches on them to pick which rating box shows and
	 * whether voting is enabled.
	 */
	static final int RELEASE_STATUS_BEFORE = 0;
	static final int RELEASE_STATUS_BEFORE_POLISH = 1;
	static final int RELEASE_STATUS_AFTER = 2;
	static final int msgLoading = R.string.dialog_loading;
	/**
	 * Row limit for each of the two lead-person queries in displayFilmsPersonsLead, and the count
	 * passed to GetFilmPersonsLead.
	 */
	static final int PROFFESION_LEAD_AMOUNT = 4;
	/**
	 * Number of images read from the database for the top gallery preview.
	 */
	static final long GALLERY_IMAGES_COUNT = 4;

	/**
	 * -1 means no id yet; displayFilmRelatedData overwrites it from the intent on every start and
	 * every new intent.
	 */
	long filmId = -1;
	/**
	 * Day whose showtimes are shown; set in onCreate from the DAY extra, or to today when that
	 * extra is missing or not positive.
	 */
	SimpleDate repertoireDate;
	TopInfoUnit topUnit;
	RepertoireUnit repertoireUnit;
	MoreInfoUnitAdapter moreInfoUnit;
	FilmVotingBar filmVotingBar;
	ForumUnit forumUnit;
	/**
	 * Set in onDestroy so that late callbacks (afterQuery in displayFilmInfo, the video task) can
	 * skip touching views.
	 */
	boolean activityDestroyed;
	/**
	 * Both instances share the same item rendering; the flag only tells each item whether to show
	 * the association name, hidden for the actors list and shown for creators.
	 */
	final RolesLeadAdapter personsLeadAdapter = new RolesLeadAdapter(false);
	final RolesLeadAdapter directorsLeadAdapter = new RolesLeadAdapter(true);
	protected View vAllStuffLink;
	protected View vFilmRolesLink;
	protected ListView vContentList;
	private View vEmptyView;
	private Handler mTutorialHandler;
 
	/**
	 * Only changes that touch more than the coordinates count. Such a change re-reads the
	 * location, redraws the cached repertoire for it and restarts the whole API batch, because
	 * prepareMethods picks its repertoire calls from usrLoc.
	 */
	final UserLocationUpdateReceiver usrLocRcvr = new UserLocationUpdateReceiver() {
		@Override
		protected void onUserLocationUpdated(boolean coordsOnlyChanged) {
			if (!coordsOnlyChanged) {
				usrLoc = usrLocMngr.getUserLocation(true);
				displayRepertoire();
				loadHelper.start(FilmPageActivity.this, getString(R.string.dialog_loading));
			}
		}
	};
	
	/**
	 * Only logout matters here: passing -1 to setUserTaste hides the taste box and keeps it
	 * hidden.
	 */
	final LoginLogoutReceiver loginLogoutReceiver = new LoginLogoutReceiver() {
		@Override
		protected void onUserLogin() {
		}
		
		@Override
		protected void onUserLogout() {
			if(topUnit != null) {
				topUnit.setUserTaste(-1);
			}
		}
	};
	
	final TvHelper tvHelper = new TvHelper();
	
	UserLocationManager usrLocMngr;
	UserLocation usrLoc;
	/**
	 * Renders FilmPersonsLead rows; a recycled view is reused only when it already is a
	 * FilmRolePersonItem, otherwise a fresh boxed item is inflated.
	 */
	static class RolesLeadAdapter extends EntityListAdapter<FilmPersonsLead> {
		boolean showAssocName = true;
		public RolesLeadAdapter(boolean showAssocName) {
			this.showAssocName = showAssocName;
		}
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			FilmRolePersonItem item;
			if(!(convertView instanceof FilmRolePersonItem)) convertView = null;
			if(convertView == null) {
				item = FilmRolePersonItem.inflateBoxedTemplate(parent);
			} else item = (FilmRolePersonItem) convertView;
			FilmPersonsLead fpl = getItem(position);
			item.setRoleInfo(fpl.personId, fpl.personName, fpl, fpl.assocType, fpl.assocName, fpl.assocAttributes, showAssocName);
			return item;
		}
	}
	
	/**
	 * Fetches this page's data from the API and routes results back into the display methods;
	 * prepareMethods rebuilds the batch on each start() call.
	 */
	final ApiLoadHelperWithMessage loadHelper = new ApiLoadHelperWithMessage() {
		// Dispatches by API method name to the display method that re-reads that data from the
		// database; names not listed here, such as getRankingFilms, cause no redraw in this
		// callback.
		public void onMethodUpdated(ApiMethodCall<?> method) {
			String methodName = method.getMethodName();
			if("getFilmInfoFull".equals(methodName)) {
				displayFilmInfo();
			} else if("getFilmUserConnectionsCount".equals(methodName)) {
				displayConnectionsCount();
			} else if("getFilmImages".equals(methodName)) {
				displayFilmImages();
			} else if("getFilmPersonsLead".equals(methodName)) {
				displayFilmsPersonsLead();
			} else if("getRepertoire".equals(methodName)) {
				displayRepertoire();
			} else if("getFilmsNearestBroadcasts".equals(methodName)) {
				displayFirstNearestBroadcasts();
			} else if("getGameInfo".equals(methodName)) {
				displayGameInfo();
			}
		}

		@Override
		public void onMethodReturn(ApiMethodCall<?> method) {
			super.onMethodReturn(method);
			String methodName = method.getMethodName();
	
			// Scans the cached ranking list for this film. If the list is null or does not contain
			// the film, null is passed and the ranking box is hidden. Example: an element whose
			// film id equals filmId with position 12 shows "#12".
			if ("getRankingFilms".equals(methodName)) {
				final GetRankingFilms rankinMethod = (GetRankingFilms) method;
				List<RankingElement> elements = (List<RankingElement>) rankinMethod.getCachedResult();
				Integer pos = null;
				if (elements != null) {
					for (RankingElement e : elements) {
						if (e.getFilmId() == filmId) {
							pos = e.getPosition();
							break;
						}
					}
				}
				topUnit.setRankingPosition(pos);
			}
		}
	
		// Swaps the progress view for the content list once every call has returned; the two
		// overrides below do the same when stale cached data is available or the loading dialog is
		// cancelled, so the page does not stay on the spinner.
		public void onAllReturned(
				ApiMethodCall<?>[] successMethods, ApiMethodCall<?>[] failureMethods) {
			vEmptyView.setVisibility(View.GONE);
			vContentList.setVisibility(View.VISIBLE);
			super.onAllReturned(successMethods, failureMethods);
		}
		
		@Override
		protected void onExpiredDataAvailable(ApiMethodCall<?>[] successMethods,
				ApiMethodCall<?>[] failureMethods) {
			vEmptyView.setVisibility(View.GONE);
			vContentList.setVisibility(View.VISIBLE);
		}

		@Override
		protected void onCancelDialog(DialogInterface dialog) {
			vEmptyView.setVisibility(View.GONE);
			vContentList.setVisibility(View.VISIBLE);
		}

		@Override
		protected ApiMethodCall<?>[] prepareMethods() {
			// Film info, images, lead persons, the film ranking, nearest TV broadcasts and game
			// info are always requested; the remaining calls depend on login and location.
			ArrayList<ApiMethodCall<?>> batch = new ArrayList<ApiMethodCall<?>>();
			batch.add(new GetFilmInfoFull(filmId));
			batch.add(new GetFilmImages(filmId, 0));
			batch.add(new GetFilmPersonsLead(filmId, PROFFESION_LEAD_AMOUNT));
			batch.add(new GetRankingFilms(null, true));
			// Extra calls for a logged-in user. A failed local vote lookup is swallowed and simply
			// skips the wall-entries call.
			if(UserSession.isLoggedIn()) {
				batch.add(new GetFilmUserConnectionsCount(filmId));
				UserFilmVote vote = null;
				try {
					vote = UserDataUtil.getCurrentUserFilmVote(filmId);
				} catch (SQLException e) {
				}
				// Wall entries are requested only when the user's own vote says the film was seen.
				if(vote!=null && vote.seen()) {
					final List<UserFilmVote> list = new ArrayList<UserFilmVote>(1);
					list.add(vote);
					// After the entries arrive, the callback rereads the user's vote from the
					// database, shows its like and comment counts and hides the taste box via -1;
					// topUnit is checked first.
					batch.add(new GetUserFilmsWallEntries(new long[]{filmId}, UserSession.getCurrentUserId(), list, new ApiMethodCallback(FilmPageActivity.this) {
						public void onMethodReturn(ApiMethodCall<?> method) {
							if(topUnit != null) {
								UserFriendFilmVote vote = UserDataUtil.getCurrentUserFriendFilmVoteByFilmId(filmId, UserSession.getCurrentUserId());
								if (vote != null) {
									topUnit.setUserLikeComments(vote.likesCount, vote.commentsCount);
									topUnit.setUserTaste(-1);
								}
							}
						}
					}));
				}
			}
			batch.add(new GetFilmsNearestBroadcasts(filmId));
			batch.add(new GetGameInfo(filmId));
			// With a city set, the city's repertoire days and the film's repertoire for
			// repertoireDate are requested; with a cinema set, the cinema's repertoire days. With
			// no location none of these are added.
			if(usrLoc != null) {
				if(usrLoc.hasCity()) {
					batch.add(new GetCityRepertoireDays(usrLoc.getCityId()));
					batch.add(new GetRepertoire(usrLoc.getCityId(), repertoireDate));
				}
				if(usrLoc.hasCinema()) {
					batch.add(new GetCinemaRepertoireDays(usrLoc.getCinemaId()));
				}
			}
			return batch.toArray(new ApiMethodCall<?>[batch.size()]);
		}
	};
	
	protected TvNotificationSaveHelper notificationSaveHelper = new TvNotificationSaveHelper();
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		activityDestroyed = false;
		initUI();
		// The DAY extra must be positive to count; -1 and 0 both fall back to today.
		int day = getIntent().getIntExtra("com.sytanor.android.extra.DAY", -1);
		repertoireDate = day>0 ? new SimpleDate(day) : SimpleDate.now();
		// The location itself is read in onStart through initGPS, which needs this manager already
		// set.
		usrLocMngr = UserLocationManager.getInstance();
	}
	
	

	@Override
	protected void onPause() {
		// Cancels a pending tutorial popup task so it does not fire while the activity is paused.
		TutorialPopupActivity.clearRunTutorialTask(TutorialPopupActivity.TutorialType.FILM, mTutorialHandler);
		super.onPause();
	}



	/**
	 * The new intent replaces the old one so that displayFilmRelatedData reads the new film id,
	 * then the page is redrawn from the database and reloaded.
	 */
	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		setIntent(intent);
		displayFilmRelatedData();
	}
	
	/**
	 * Everything registered here is unregistered in onStop; the page is redrawn and the API batch
	 * restarted on every start, not only on create.
	 */
	@Override
	protected void onStart() {
		super.onStart();
		initGPS();
		notificationSaveHelper.register(this);
		registerReceiver(tvHelper, TvNotificationSaveReceiver.FILTER);
		registerReceiver(loginLogoutReceiver, LoginLogoutReceiver.getApiFilter());
		displayFilmRelatedData();
	}

	/**
	 * Setting the manager to the foreground pairs with setBackground in onStop. usrLoc is replaced
	 * only when the current location differs, so an equal location keeps the existing object.
	 */
	private void initGPS() {
		usrLocMngr.setForeground(true);
		usrLocRcvr.register(this);
		UserLocation currentLocation = usrLocMngr.getUserLocation(true);
		if (!UserLocation.equals(usrLoc, currentLocation)) {
			usrLoc = currentLocation;
		}
	}

	/**
	 * filmId must be resolved first, since every display task and the voting bar read it; the
	 * units are then filled from the database before the API batch starts.
	 */
	private void displayFilmRelatedData() {
		filmId = getIntent().getLongExtra("com.sytanor.android.extra.FILM_ID", -1);
		
		// Without the extra, the id comes from the data URI: the text after the last '-' of its
		// last path segment, so "abc-film-77" gives 77. A missing URI, a segment with no '-' or a
		// non-numeric tail leaves -1 and ends in the closing dialog.
		if(filmId == -1) {
			Uri uri = getIntent().getData();
			String lastSegment = uri == null ? null : uri.getLastPathSegment();
			//for a format like .../y7xoaz-film-124
			int idx = lastSegment == null ? -1 : lastSegment.lastIndexOf('-');
			if(idx != -1) {
				try {
					filmId = Long.valueOf(lastSegment.substring(idx+1));
				} catch (NumberFormatException e) {
				}
			}
			if(filmId == -1) {
				showBeforeCloseDialog("This activity requires film id!");
				return;
			}
		}
		filmVotingBar.setFilmId(filmId);
		displayFilmInfo();
		displayFilmImages();
		displayFilmsPersonsLead();
		displayGameInfo();
		displayRepertoire();
		displayConnectionsCount();
		loadHelper.start(this, getString(R.string.dialog_loading));
	}
	/**
	 * Mirrors onStart: the receivers are unregistered and the location manager goes to the
	 * background.
	 */
	@Override
	protected void onStop() {
		notificationSaveHelper.unregister();
		unregisterReceiver(usrLocRcvr);
		unregisterReceiver(loginLogoutReceiver);
		unregisterReceiver(tvHelper);
		usrLocMngr.setBackground();
		super.onStop();
	}
	/**
	 * The flag is set first so that callbacks arriving during teardown see the activity as
	 * destroyed; then the API batch and all managed tasks are stopped.
	 */
	@Override
	protected void onDestroy() {
		activityDestroyed = true;
		loadHelper.stop();
		cancelAllManagedTasks();
		mTutorialHandler = null;
		filmVotingBar = null;
		super.onDestroy();
	}
	/**
	 * Results from the image viewer and the vote screen are ignored; other request codes go to the
	 * superclass.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch(requestCode) {
		case ActivityUtil.REQUEST_CODE_DISPLAY_IMAGE:
			break;
		case ActivityUtil.REQUEST_CODE_FILM_VOTE:
			break;
		default: super.onActivityResult(requestCode, resultCode, data);
		}
	}
	
	/**
	 * Reads the film and its details together in task slot 0, then sets the title, the top unit,
	 * the details section, the forum link, the voting-bar film type and the TV helper. Either may
	 * be null before the API has stored them.
	 */
	void displayFilmInfo() {
		runManagedTask(0, new FwOrmliteTask<Pair<Film,FilmInfo>>() {
			public Pair<Film,FilmInfo> runQuery(FwOrmLiteHelper helper) throws SQLException {
				return new Pair<Film, FilmInfo>(
					RepertoireUtil.getFilmById(helper, filmId), 
					RepertoireUtil.getFilmInfoById(helper, filmId)
				);
			}
			public void afterQuery(Pair<Film, FilmInfo> result) {
				if(activityDestroyed) return;
				Film film = null;
				FilmInfo filmInfo = null;
				if(result != null) {
					film = result.first;
					filmInfo = result.second;
				}
				// An absent film sets the title to empty rather than leaving a previous film's
				// title.
				setBarTitle(film == null ? "" : film.title);
				topUnit.setFilmData(film, filmInfo);
				moreInfoUnit.setFilmInfo(filmInfo);
				// The forum footer starts INVISIBLE from initUI and becomes visible only once film
				// details exist.
				if (filmInfo != null) {
					forumUnit.setForumUrl(filmInfo.forumUrl);
					forumUnit.setForumLinkDescription(FilmPageTranslationSupport.getForumLinkDescription(FilmPageActivity.this, filmInfo));
					forumUnit.setVisibility(View.VISIBLE);
					filmVotingBar.setFilmType(filmInfo.filmType);
				}
				tvHelper.setFilm(film, filmInfo);
				// Broadcasts and the tutorial wait until both film and details are cached;
				// TvHelper attaches its notification listener only when it has both.
				if (film != null && filmInfo != null) {
					displayFirstNearestBroadcasts();
					
					mTutorialHandler = TutorialPopupActivity.displayTutorial(FilmPageActivity.this, TutorialPopupActivity.TutorialType.FILM, mTutorialHandler);
				}
			}
		});
	}
	/**
	 * Up to GALLERY_IMAGES_COUNT images go into the top unit's gallery; the result is passed on as
	 * is, even when null.
	 */
	void displayFilmImages() {
		runManagedTask(1, new FwOrmliteTask<List<FilmImage>>() {
			public List<FilmImage> runQuery(FwOrmLiteHelper helper) throws SQLException {
				return RepertoireUtil.getFilmImages(helper, filmId, GALLERY_IMAGES_COUNT);
			}
			public void afterQuery(List<FilmImage> result) {
				topUnit.setImages(result);
			}
		});
	}
	void displayFilmsPersonsLead() {
		// Builds two lists for this film, each capped at PROFFESION_LEAD_AMOUNT. Rows with
		// assocType 6, 8 or 7 go to the actors list. Rows with type 1 or 2 go through
		// displayCreators. A null result empties both lists.
		runManagedTask(2, new FwOrmliteTask<Pair<List<FilmPersonsLead>, List<FilmPersonsLead>>>() {
			public Pair<List<FilmPersonsLead>, List<FilmPersonsLead>> runQuery(FwOrmLiteHelper helper) throws SQLException {
				return new Pair<List<FilmPersonsLead>, List<FilmPersonsLead>>(
					helper.getDao(FilmPersonsLead.class).queryBuilder()
						.limit((long)PROFFESION_LEAD_AMOUNT)
						.where()
							.eq("filmId", filmId).and()
							.in("assocType", ArgumentUtil.getArgsInt(
								new Integer[]{6, 8, 7}
							))
						.query(),
					helper.getDao(FilmPersonsLead.class).queryBuilder()
						.orderByRaw(" CASE WHEN assocType = 1 THEN 1 " +
								" ELSE 2 END ASC")
						.limit((long)PROFFESION_LEAD_AMOUNT)
						.where()
							.eq("filmId", filmId).and()
							.in("assocType", ArgumentUtil.getArgsInt(
								new Integer[]{1, 2}
							))
						.query()
						
					);
			}
			public void afterQuery(Pair<List<FilmPersonsLead>, List<FilmPersonsLead>> result) {
				if(result == null) {
					personsLeadAdapter.swapData(null);
					directorsLeadAdapter.swapData(null);
				} else {
					personsLeadAdapter.swapData(result.first);
					displayCreators(result.second);
				}
			}
		});
	}
	
	/**
	 * Runs only for a logged-in user. The count reaches the voting bar only when it is positive
	 * and the bar still exists, so a zero count leaves the bar as it was.
	 */
	void displayConnectionsCount() {
		if(UserSession.isLoggedIn()) {
			runManagedTask(4, new FwOrmliteTask<Integer>() {
				public Integer runQuery(FwOrmLiteHelper helper) throws SQLException {
					return UserDataUtil.getUserFilmConnectionsCount(helper, filmId);
				}
				public void afterQuery(Integer result) {
					if (filmVotingBar != null && result > 0) {
						filmVotingBar.setFriendsCount(result);
					}
				}
			});
		}
	}
	
	/**
	 * Merges a person listed as both type 1 and type 2 into one row: the first-seen row is kept
	 * with assocType set to -10, and the later row is dropped. LinkedHashMap keeps the query's
	 * order. Example: person 5 as type 1, person 5 as type 2, then person 9 as type 2 gives two
	 * rows, person 5 with -10 and person 9 with 2. Any other repeat of a person replaces the
	 * stored row but keeps its position.
	 */
	private void displayCreators(List<FilmPersonsLead> creators) {
		Map<Long, FilmPersonsLead> creatorsMap = new LinkedHashMap<Long, FilmPersonsLead>();
		for( FilmPersonsLead creator: creators ) {
			FilmPersonsLead previouslyFoundCreator = creatorsMap.get( creator.personId );
			
			if ( previouslyFoundCreator != null && isPersonDirectorAndScreenWriter( previouslyFoundCreator, creator ) ) {
				previouslyFoundCreator.assocType = -10;
			} else {
				creatorsMap.put( creator.personId, creator );
			}
		}
		
		directorsLeadAdapter.swapData( new ArrayList<FilmPersonsLead>( creatorsMap.values() ) );
	}

	/**
	 * True only when one row has type 1 and the other type 2, in either order; a null type on
	 * either side, or any other pair, gives false. Because a merged row then holds -10, a third
	 * row for the same person no longer matches and replaces it.
	 */
	private boolean isPersonDirectorAndScreenWriter(FilmPersonsLead previouslyFoundCreator,
			FilmPersonsLead creator) {
		boolean personDirectorAndScreenWriter = true;
		
		if ( previouslyFoundCreator.assocType == null || creator.assocType == null ) {
			personDirectorAndScreenWriter = false;
		} else if ( 1 == previouslyFoundCreator.assocType ) {
			if ( 2 != creator.assocType ) {
				personDirectorAndScreenWriter = false;
			}
		} else if ( 2 == previouslyFoundCreator.assocType ) {
			if ( 1 != creator.assocType ) {
				personDirectorAndScreenWriter = false;
			}
		} else {
			personDirectorAndScreenWriter = false;
		}		
		
		return personDirectorAndScreenWriter;
	}

	/**
	 * The date and id are copied into finals before the task, so the query uses the values current
	 * at call time; usrLoc is read inside the query itself.
	 */
	void displayRepertoire() {
		final SimpleDate day = repertoireDate;
		final long filmId = this.filmId;
		runManagedTask(3, new FwOrmliteTask<Object[]>() {
			@Override
			protected Object[] runQuery(FwOrmLiteHelper helper) throws SQLException {
				// The city repertoire only decides whether the box shows at all, via a count above
				// zero. Showtimes come only from the chosen cinema, so with a city but no cinema
				// the list stays null.
				boolean hasCityRepertoire = false;
				List<Repertoire> repertoire = null;
				if(usrLoc != null && usrLoc.hasCity()) {					
					hasCityRepertoire = RepertoireUtil.getRepertoireCountForFilmInCity(helper, filmId, usrLoc.getCityId(), day)>0L;
				}
				if (usrLoc != null && usrLoc.hasCinema()) {
					repertoire = RepertoireUtil.getRepertoireForFilmInCinema(
							helper, filmId, usrLoc.getCinemaId(), day);
				}
				return new Object[]{hasCityRepertoire, usrLoc != null ? usrLoc.getCinema() : null, repertoire};
			}
			@Override
			protected void afterQuery(Object[] result) {
				// runQuery always returns three entries; the fallback covers a null result and
				// hides the box.
				if(result != null && result.length==3) {
					repertoireUnit.setData(result[0]==null?false:(Boolean)result[0], (Cinema)result[1], (List<Repertoire>)result[2]);
				} else repertoireUnit.setData(false, null, null);
			}
		});
	}
	
	public void onRankingPositionClick(View v) {
		ActivityUtil.openRankingActivity(this);
	}
	
    /**
     * Builds the page once. Header and footer views are added before setAdapter, which older
     * ListView versions require. The list stays INVISIBLE behind the progress view until
     * loadHelper reports data.
     */
    void initUI() {
		topUnit = new TopInfoUnit(this);
		repertoireUnit = new RepertoireUnit(this);
		moreInfoUnit = new MoreInfoUnitAdapter(this);
		forumUnit = new ForumUnit(this);
		forumUnit.setVisibility(View.INVISIBLE);
		setContentView(R.layout.film_page_activity);
		// The voting bar is a fragment from this layout, so it exists only after setContentView;
		// onDestroy sets it to null.
		filmVotingBar = (FilmVotingBar) getSupportFragmentManager().findFragmentById(R.id.filmVotingBar);
		vEmptyView = findViewById(R.id.progress);
		vEmptyView.setVisibility(View.VISIBLE);
		vContentList = (ListView) findViewById(R.id.listView);
		vContentList.addHeaderView(ViewUtils.createSpacerView(this, R.dimen.box_list_margin));
		vContentList.addHeaderView(topUnit);
		vContentList.addHeaderView(repertoireUnit);
		// An empty frame placeholder; TvHelper fills it only when broadcasts exist.
		vContentList.addHeaderView(tvHelper.createView(vContentList));
		vContentList.addFooterView(forumUnit);
		vContentList.setVisibility(View.INVISIBLE);
		vContentList.addFooterView(ViewUtils.createSpacerView(this, R.dimen.box_list_margin));
		// The last spacer has the voting bar's height so the final rows can scroll clear of the
		// bar.
		vContentList.addFooterView(ViewUtils.createSpacerView(this, R.dimen.voting_bar_size));
		// Rows after the headers are: actors with an all-actors link, the details section, then
		// creators with an all-staff link. Each link reads filmId at click time.
		vContentList.setAdapter(new MergedAdapter.ExclusiveViewTypesImpl(
			new HeaderFooterWrappedAdapter(
				new SingleTextViewAdapter(R.layout.common_text_list_subhead, R.string.film_leadTitleActors), 
				personsLeadAdapter, new SingleClickableTextViewAdapter(R.layout.common_text_list_item_with_arrow, R.string.film_allActors) {
					@Override
					public void onClick(View v) {
						// 6 is one of the assocType values the actors query selects.
						ActivityUtil.openFilmRoleInfo(v.getContext(), filmId, 6);
					}
				}
			),
			moreInfoUnit,
			new HeaderFooterWrappedAdapter(
				new SingleTextViewAdapter(R.layout.common_text_list_subhead, R.string.film_leadTitleStuff), 
				directorsLeadAdapter, new SingleClickableTextViewAdapter(R.layout.common_text_list_item_with_arrow, R.string.film_allStuff) {
					@Override
					public void onClick(View v) {
						ActivityUtil.openFilmRoles(v.getContext(), filmId);
					}
				}
			)
		));
    }


	/**
	 * Footer holding the forum link. The inner view is hidden when the URL is null, and a click
	 * opens the URL only when it is non-empty.
	 */
	class ForumUnit extends FrameLayout implements View.OnClickListener {

		private String forumUrl;
		final View vRoot;
		
		public ForumUnit(Context context) {
			super(context);
			vRoot = LayoutInflater.from(context).inflate(R.layout.film_page_forum_link, this, false);
			vRoot.findViewById(R.id.forumLink).setOnClickListener(this);
			addView(vRoot);
		}

		public void setForumUrl(String forumUrl) {
			this.forumUrl = forumUrl;
			vRoot.setVisibility( forumUrl == null ? View.GONE : View.VISIBLE );
		}

		public void setForumLinkDescription(String forumLinkDescription) {
			TextView forumLink = (TextView) vRoot.findViewById(R.id.forumLink);
			forumLink.setText(forumLinkDescription);			
		}

		/**
		 * Ignores press state, so a pressed list row does not show as pressed on this unit.
		 */
		public void setPressed(boolean pressed) {
		}

		@Override
		public void onClick(View v) {
			if(!TextUtils.isEmpty(forumUrl)) {
				Intent intent = new Intent(Intent.ACTION_VIEW);
				// The URL goes to whichever activity handles viewing text/html.
				intent.setDataAndType(Uri.parse(forumUrl), "text/html");
				startActivity(intent);
			}
		}
		
	}	
	/**
	 * The single-row details section: hidden entirely without film details; otherwise it shows
	 * summary fields, description and review links according to their flags, and a title picked
	 * from the details.
	 */
	class MoreInfoUnitAdapter extends SingleViewAdapter implements View.OnClickListener {
		final View vRoot;
		final FilmAboutSummaryView vFilmSummary;
		final TextView sectionTitle;
		final View vDescriptionLink;
		final View vReviewLink;
		
		public MoreInfoUnitAdapter(Context context) {
			vRoot = LayoutInflater.from(context).inflate(R.layout.film_page_more_info, null);
			vFilmSummary = (FilmAboutSummaryView) vRoot.findViewById(R.id.filmAboutSummary);
			vDescriptionLink = vRoot.findViewById(R.id.descriptionLink);
			vDescriptionLink.setVisibility(View.GONE);
			vDescriptionLink.setOnClickListener(this);
			vReviewLink = vRoot.findViewById(R.id.reviewLink);
			vReviewLink.setVisibility(View.GONE);
			vReviewLink.setOnClickListener(this);
			sectionTitle = (TextView) vRoot.findViewById(R.id.filmMoreSectionTitle);
		}
		
		public void setFilmInfo(FilmInfo fi) {
			if(fi == null) {
				vRoot.setVisibility(View.GONE);
			} else {
				 vRoot.setVisibility(View.VISIBLE);
				String seasonsEpisodesInfo = getSeasonsEpisodesInfo(fi);
				vFilmSummary.setData(fi.originalTitle, fi.getGenresInfo(), fi.getPremieresInfo(), fi.countriesString, seasonsEpisodesInfo);
				vDescriptionLink.setVisibility(fi.hasDescription?View.VISIBLE:View.GONE);
				vReviewLink.setVisibility(fi.hasReview?View.VISIBLE:View.GONE);
				sectionTitle.setText(FilmPageTranslationSupport.getAboutSectionTitle(FilmPageActivity.this, fi));
			}
		}

		public void setGameInfo(GameInfo gi) {
			if(gi != null && gi.platforms != null) {
				vFilmSummary.setGameData(gi.getPlatforms());
			}
		}
		
		/**
		 * For filmType 1 only: the seasons phrase when seasonsCount is above zero, followed by the
		 * episodes phrase, which is appended even when its count is zero. Any other type returns
		 * null, so the summary gets no seasons text.
		 */
		private String getSeasonsEpisodesInfo(FilmInfo fi) {
			String seasonsEpisodesInfo = null;
			if (1 == fi.filmType) {
				seasonsEpisodesInfo = "";
				if (fi.seasonsCount > 0) {
					seasonsEpisodesInfo = seasonsEpisodesInfo.concat(getDeclinatedSeasons(fi));
				}
				seasonsEpisodesInfo = seasonsEpisodesInfo.concat(getDeclinatedEpisodes(fi));
			}
			return seasonsEpisodesInfo;
		}

		/**
		 * Picks one of three formatted strings: the _sin resource for exactly 1, _adj when
		 * isAdjective holds, and _num otherwise, including 0 and negatives.
		 */
		private String getDeclinatedEpisodes(FilmInfo fi) {
			String adjective = null;
			if (fi.episodesCount == 1) {
				adjective = getString(R.string.serial_episodes_sin,	
						Integer.valueOf(fi.episodesCount));
			} else if (isAdjective(fi.episodesCount)){
				adjective = getString(R.string.serial_episodes_adj, Integer.valueOf(fi.episodesCount));
			} else {
				adjective = getString(R.string.serial_episodes_num, Integer.valueOf(fi.episodesCount));
			}
			return adjective;
		}

		private String getDeclinatedSeasons(FilmInfo fi) {
			String adjective = null;
			if (fi.seasonsCount == 1) {
				adjective = getString(R.string.serial_seasons_sin,	
						Integer.valueOf(fi.seasonsCount));
			} else if (isAdjective(fi.seasonsCount)){
				adjective = getString(R.string.serial_seasons_adj, Integer.valueOf(fi.seasonsCount));
			} else {
				adjective = getString(R.string.serial_seasons_num, Integer.valueOf(fi.seasonsCount));
			}
			return adjective;
		}

		/**
		 * True for numbers above 1 whose last two digits are at most 4, or whose last two digits
		 * exceed 20 and end in a digit of at most 4. Examples: 3 gives true, 12 false, 22 true, 25
		 * false, 104 true, 111 false.
		 */
		private boolean isAdjective(final int number) {
			boolean isAdjective = false;
			
			if ( number > 1 ) {
				int temp = number % 100;
				if ( temp <= 4 ) {
					isAdjective = true;
				} else if ( temp > 20 ) {
					temp = temp % 10;
					isAdjective = temp <= 4;
				}
			}
			
			return isAdjective;
		}

		@Override
		public void onClick(View v) {
			if(v == vDescriptionLink) {
				ActivityUtil.openFilmDescription(v.getContext(), filmId);
			} else if(v == vReviewLink) {
				ActivityUtil.openFilmReview(v.getContext(), filmId);
			}
		}

		/**
		 * Every position returns the same inflated view.
		 */
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			return vRoot;
		}
	}
	
	 /**
	  * Top header: poster, synopsis and type, rating box, ranking, gallery, trailer link, the
	  * user's likes and comments, and the taste box. Filled by setFilmData and by the API
	  * callbacks.
	  */
	 class TopInfoUnit extends FrameLayout implements View.OnClickListener {
		
		private final SimpleGalleryAdapter<FilmImage> adapter = new SimpleGalleryAdapter<FilmImage>(); 
	
		final View vRoot;
		final FilmInfoTopView vFilmTopInfo;
		final RateInfoView vFilmRateInfo;
		private TextView vFilmRankingText;
		private View vRankingPositionBox;
		final RateInfoView vFilmRateInfoDisabled;
		final GalleryPreview vFilmGallery;
		final View vVideoLink;
		private final View vMyRateOpinion;
		private final TextView vLikesCount;
		private final TextView vCommentsCount;
		String videoUrl, videoHdUrl,video480pUrl;
		private final View vTasteInfo;
		private final TextView vTasteInfolabel;

		/**
		 * Once true, nothing in this class sets it back, so later taste results stay hidden for
		 * the life of the activity.
		 */
		private boolean mHideTasteInfo = false;
		private Integer ageRestriction;

		private String filmTitle;
		
		@Override
		public void setPressed(boolean pressed) {
			//do nothing
		}
		
		public TopInfoUnit(Context context) {
			super(context);
			vRoot = LayoutInflater.from(context).inflate(R.layout.film_page_top_view, this, false);
			vFilmTopInfo = (FilmInfoTopView) vRoot.findViewById(R.id.filmInfo);
			vFilmRateInfo = (RateInfoView) vRoot.findViewById(R.id.rateInfo);
			vFilmRankingText = (TextView) vRoot.findViewById(R.id.rankingPositionText);
			vRankingPositionBox = vRoot.findViewById(R.id.rankingPositionBox);
			vFilmRateInfo.setVisibility(View.GONE);
			vFilmRateInfo.setOnClickListener(this);
			vFilmRateInfoDisabled = (RateInfoView) vRoot.findViewById(R.id.rateInfoDisabled);
			vFilmRateInfoDisabled.setVisibility(View.GONE);
			vFilmGallery = (GalleryPreview) vRoot.findViewById(R.id.gallery);
			vFilmGallery.setAdapter(adapter);
			vFilmGallery.setOnClickListener(this);
			vVideoLink = vRoot.findViewById(R.id.videoLink);
			vMyRateOpinion = vRoot.findViewById(R.id.myRateOpinion);
			vLikesCount = (TextView) vMyRateOpinion.findViewById(R.id.likesCount);
			vCommentsCount = (TextView) vMyRateOpinion.findViewById(R.id.commentsCount);
			vMyRateOpinion.setOnClickListener(this);
			vMyRateOpinion.setVisibility(View.GONE);
			vVideoLink.setOnClickListener(this);
			vVideoLink.setVisibility(View.GONE);
			
			vTasteInfo = vRoot.findViewById(R.id.tasteInfo);
			vTasteInfolabel = (TextView) vRoot.findViewById(R.id.tasteLabel);
			vRoot.setClickable(false);
			vFilmTopInfo.setClickable(false);
			vTasteInfo.setVisibility(View.GONE);
			vTasteInfolabel.setVisibility(View.GONE);
			addView(vRoot);
		}
		
		
		/**
		 * A null film clears the top view. With details, getReleaseStatus picks the rating box.
		 * Before release shows a disabled star and turns voting off. BEFORE_POLISH shows a
		 * clickable disabled box with a zero rate and keeps voting on. After release shows the
		 * real average and vote count.
		 */
		@SuppressWarnings("deprecation")
		public void setFilmData(Film film, FilmInfo filmInfo) {
			if(film == null) {
				vFilmTopInfo.clearFilmData();
				vFilmRateInfo.setVisibility(View.GONE);
				filmTitle = null;
			} else {
				vFilmTopInfo.setFilmData(
						film.title, film.year, film.getDurationText(), 
						ImageHintHelper.getImageHintTvXhigh(film, 2, 6)); 
				if (filmInfo != null) {
					int status = getReleaseStatus(Calendar.getInstance(), film, filmInfo);
					
					switch (status){
						case RELEASE_STATUS_BEFORE:
							vFilmRateInfo.setVisibility(View.GONE);
							
							vTasteInfo.setVisibility(View.GONE);
							mHideTasteInfo = true;
							
							vFilmRateInfoDisabled.setVisibility(View.VISIBLE);
							vFilmRateInfoDisabled.displayStar();
							vFilmRateInfoDisabled.hideRateInfo();
							vFilmRateInfoDisabled.displayWaitingForPremiere(FilmType.getDescriptionForOneQuantity(filmInfo.filmType));
							
							filmVotingBar.setVotingEnabled(false);
							
							break;
						case RELEASE_STATUS_BEFORE_POLISH:
							vFilmRateInfo.setVisibility(View.GONE);
							
							vTasteInfo.setVisibility(View.GONE);
							mHideTasteInfo = true;
							
							vFilmRateInfoDisabled.setVisibility(View.VISIBLE);
							vFilmRateInfoDisabled.setRate(0D, 0);
							vFilmRateInfoDisabled.displayBGArrow();
							vFilmRateInfoDisabled.setOnClickListener(this);
							vFilmRateInfoDisabled.hideRateInfo();
							vFilmRateInfoDisabled.displayWaitingForPolishPremiere(FilmType.getDescriptionForOneQuantity(filmInfo.filmType));

							filmVotingBar.setVotingEnabled(true);
							
							break;
						case RELEASE_STATUS_AFTER:
							vFilmRateInfo.setVisibility(View.VISIBLE);
							vFilmRateInfoDisabled.setVisibility(View.GONE);
							
							vFilmRateInfo.setRate(film.avgRate, film.votesCount, 
									FilmPageTranslationSupport.getRateFirstText(getContext(), filmInfo));
							
							filmVotingBar.setVotingEnabled(true);
							
							break;
					}
				}
				
				// The taste lookup runs only when neither before-release state has hidden the
				// taste box; its callback goes through topUnit, which is this unit.
				if ( !mHideTasteInfo ) {
					UserCompatibilityPercentLoader.getInstance().getCompatibilityAsync(filmId, 
							UserCompatibilityPercentLoader.Precedence.FILM, new UserCompatibilityPercentLoader.Callback() {
								@Override
								public void onGetCompatibility(Integer tastePercent) {
									if(topUnit != null) {
										topUnit.setUserTaste(tastePercent);
									}
								}
							});
				}
				filmTitle = film.title;
			}
			if(filmInfo == null) {
				vFilmTopInfo.setSynopsis(null);
				vFilmTopInfo.setFilmType(-1);
				videoUrl = null;
				videoHdUrl = null;
			} else {
				vFilmTopInfo.setSynopsis(filmInfo.synopsis);
				vFilmTopInfo.setFilmType(filmInfo.filmType);
				vFilmTopInfo.setRecommends(filmInfo.recommends);
				videoUrl = filmInfo.videoUrl;
				videoHdUrl = filmInfo.videoHDUrl;
				video480pUrl = filmInfo.video480pUrl;
				ageRestriction = filmInfo.ageRestriction;
				setTasteInfoLabel(filmInfo.filmType);
			}
			// The trailer link shows only when videoUrl is non-empty.
			vVideoLink.setVisibility(TextUtils.isEmpty(videoUrl)?View.GONE:View.VISIBLE);
		}
		
		/**
		 * Null hides the box; otherwise the text is "#" plus the position, so 7 shows "#7".
		 */
		public void setRankingPosition(Integer pos) {
			if (pos == null) {
				vRankingPositionBox.setVisibility(View.GONE);
			} else {
				vRankingPositionBox.setVisibility(View.VISIBLE);
				SpannableStringBuilder text = new SpannableStringBuilder();
				text.append("#");
				text.append(String.valueOf(pos));
				vFilmRankingText.setText(text);
			}
		}
		
		/**
		 * Types 0, 1 and 2 each get their own prompt; any other type leaves the label text
		 * unchanged.
		 */
		private void setTasteInfoLabel(int filmType) {
			switch (filmType) {
			case 0:
				vTasteInfolabel.setText(R.string.tasteometer_label_check_your_taste);
				break;
				
			case 1:
				vTasteInfolabel.setText(R.string.tasteometer_label_check_your_taste_show);
				break;				
				
			case 2:
				vTasteInfolabel.setText(R.string.tasteometer_label_check_your_taste_game);
				break;				
			}
		}

		/**
		 * Null, -1 or an already hidden box hides it and marks it hidden for good. 0 shows "??%"
		 * with the prompt label and a link to start the tasteometer. A positive value shows the
		 * percent with the in-your-taste text and links to recommendations; 73 shows "73% "
		 * followed by that text.
		 */
		public void setUserTaste(Integer tastePercent){
			TextView vTaste = (TextView) vRoot.findViewById(R.id.taste);
			if(tastePercent == null || tastePercent == -1 || mHideTasteInfo) {
				vTasteInfo.setVisibility(View.GONE);
				vTaste.setText("0%");
				mHideTasteInfo = true;
			} else if(tastePercent == 0){
				vTasteInfo.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						ActivityUtil.openTasteometerStartActivity(FilmPageActivity.this);
					}
				});
				vTaste.setText("??% ");
				vTasteInfo.setVisibility(View.VISIBLE);
				vTasteInfolabel.setVisibility(View.VISIBLE);
			} else {
				vTasteInfo.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						ActivityUtil.openUserRecommendations(FilmPageActivity.this);
					}
				});
				vTaste.setText(tastePercent + "% " + getResources().getString(R.string.tasteometer_label_in_your_taste));
				vTasteInfo.setVisibility(View.VISIBLE);
				vTasteInfolabel.setVisibility(View.GONE);
			}
		}
		/**
		 * Each count shows only when above zero. If either count is present, the taste box is
		 * hidden in favour of this opinion box; with both zero, the opinion box is hidden.
		 */
		public void setUserLikeComments(int likesCount, int commentsCount) {
			if(likesCount > 0 || commentsCount > 0) {
				ViewUtils.setTextOrHide(vCommentsCount, commentsCount > 0 ? String.valueOf(commentsCount) : null);
				ViewUtils.setTextOrHide(vLikesCount, likesCount > 0 ? String.valueOf(likesCount) : null);
				vMyRateOpinion.setVisibility(View.VISIBLE);
				vTasteInfo.setVisibility(View.GONE);
			} else vMyRateOpinion.setVisibility(View.GONE);
		}
		public void setImages(List<FilmImage> data) {
			adapter.swapData(data);
		}

		@Override
		public void onClick(View v) {
			// Both rating boxes start voting; the disabled box gets this listener only in the
			// BEFORE_POLISH state.
			if(v == vFilmRateInfo ||  v == vFilmRateInfoDisabled) {
				filmVotingBar.startVoting();
			} else if(v == vFilmGallery) {
				ActivityUtil.openFilmGallery(v.getContext(), filmId);
			} else if(v == vVideoLink) {
				if(!TextUtils.isEmpty(videoUrl))
					displayVideo();
			} else if(v == vMyRateOpinion){
				ActivityUtil.openVoteFilmFriend(v.getContext(), filmId, UserSession.getCurrentUserId(), false); 
			}
		}
		
		
		
		/**
		 * Fetches a video commercial off the main thread, then plays the trailer with it; playback
		 * is skipped if the activity was destroyed meanwhile.
		 */
		private void displayVideo() {
			new AsyncTask<Void, Void, Commercial>() {
				protected Commercial doInBackground(Void... params) {
					return AdService.getVideoCommercial();
				}
				protected void onPostExecute(Commercial result) {
					if (activityDestroyed) return;
					VideoUtils.playVideoIternally(FilmPageActivity.this, videoUrl, video480pUrl, videoHdUrl, filmTitle, result, ageRestriction);
				}
			}.execute((Void) null);
		}
	}
			
			
	 /**
	  * Cinema showtimes header for repertoireDate; a click opens the film's repertoire for the
	  * user's city when one is set.
	  */
	 class RepertoireUnit extends FrameLayout implements View.OnClickListener {
		final View vRoot;
		private final TextView title;
		final SeanceListingView vSeanceListing;
		final CinemaInfoShortView vCinemaShortInfo;
		
	
		@Override
		public void setPressed(boolean pressed) {
			//do nothing
		}

		public RepertoireUnit(Context context) {
			super(context);
			vRoot = LayoutInflater.from(context).inflate(R.layout.film_page_repertoire_box, this, false);
			title = (TextView) vRoot.findViewById(R.id.subTitle);
			vSeanceListing = (SeanceListingView) vRoot.findViewById(R.id.seancesListing);
			vCinemaShortInfo = (CinemaInfoShortView) vRoot.findViewById(R.id.cinemaInfo);
			vRoot.findViewById(R.id.repertoireLink).setOnClickListener(this);
			addView(vRoot);
		}
		
		
		
		/**
		 * Cinema info shows only with a cinema and a non-empty repertoire; the listing always gets
		 * the list, which may be null. The title gains the date in brackets when the date is not
		 * today, and the whole box shows only when the city has any repertoire for the film that
		 * day.
		 */
		public void setData(boolean hasCityRepertoire, Cinema cinema, List<Repertoire> repertoire) {
			if ( cinema == null || repertoire == null || repertoire.size() == 0) {
				vCinemaShortInfo.setVisibility(View.GONE);
				vCinemaShortInfo.setCinema(null);
			} else {
				vCinemaShortInfo.setCinema(cinema);
				vCinemaShortInfo.setVisibility(View.VISIBLE);				
			}
			
			vSeanceListing.setRepertoireList(repertoire);
			if (!SimpleDate.now().equals(repertoireDate)) {
				title.setText(getResources().getString(R.string.film_inCinema) + " (" + repertoireDate.toFormatedString() + ")");
			}
			vRoot.setVisibility(hasCityRepertoire?View.VISIBLE:View.GONE);
		}

		@Override
		public void onClick(View v) {
			if(usrLoc.hasCity())
				ActivityUtil.openRepertoireByFilm(v.getContext(), usrLoc.getCityId(), filmId, repertoireDate);
		}
	}
	 
	 /**
	  * Returns AFTER unless a rule below finds the film not yet released. First, for filmType 0
	  * with both public premiere dates, BEFORE_POLISH results when the world premiere is already
	  * past, the country premiere is still ahead, and the country premiere falls less than 90 days
	  * after the world one. These comparisons use a current time taken here, not the now argument.
	  */
	 static int getReleaseStatus(Calendar now, Film film, FilmInfo filmInfo) {
		int status = RELEASE_STATUS_AFTER;
		
		if ( filmInfo.filmType == 0 && filmInfo.premiereCountryPublic != null && filmInfo.premiereWorldPublic != null) {
			Calendar nowCopy = Calendar.getInstance();
			Calendar premiereCountryPublic = new SimpleDate(filmInfo.premiereCountryPublic.intValue()).ceil().toCalendar();
			Calendar premiereWorldPublic = new SimpleDate(filmInfo.premiereWorldPublic.intValue()).ceil().toCalendar();
			
			if ( premiereWorldPublic.before(nowCopy) && premiereCountryPublic.after(nowCopy) ) {
				premiereWorldPublic.add(Calendar.DAY_OF_YEAR, 90);
				if ( premiereCountryPublic.before(premiereWorldPublic) ) {
					return 	RELEASE_STATUS_BEFORE_POLISH;
				}
			}
		}
		
		// Otherwise the world premiere, or failing that the country premiere, is compared with
		// now. Without either, a film year equal to or later than the current year counts as
		// BEFORE.
		Integer premierDate;
		if(filmInfo.premiereWorld != null)
			premierDate = filmInfo.premiereWorld;
		else
			premierDate = filmInfo.premiereCountry;
		
		int y = now.get(Calendar.YEAR);
		
		if(premierDate == null) {
			if(film.year >= y) status = RELEASE_STATUS_BEFORE;
		} else {
			SimpleDate premiere = new SimpleDate(premierDate);
			// A zero year leaves the status at AFTER.
			if(premiere.year == 0) return status;
			
			// A later year gives BEFORE. The same year with month 0 gives BEFORE, as does the same
			// year with a later month. The same month with day 0, or with a day of today or later,
			// gives BEFORE. Example: premiere this year in month 6 on day 10; now month 6 day 10
			// gives BEFORE, now month 6 day 11 gives AFTER. Earlier years stay AFTER.
			if(premiere.year > y) {
				status = RELEASE_STATUS_BEFORE;
			} else if(premiere.year >= y) {
				if(premiere.month == 0) {
					if(premiere.year >= y) {
						status = RELEASE_STATUS_BEFORE;
					}
				} else {
					int m = now.get(Calendar.MONTH)+1;
					if(premiere.month > m) {
						status = RELEASE_STATUS_BEFORE;
					} else if(premiere.month >= m) {
						if(premiere.day == 0) {
							if(premiere.month >= m) status = RELEASE_STATUS_BEFORE;
						} else {
							int d = now.get(Calendar.DATE);
							if(premiere.day >= d) {
								status = RELEASE_STATUS_BEFORE;
							}
						}
					}
				}
			}
		}
		
		return status;
	}
	 
	 /**
	  * Holds the TV broadcast section. It listens for notification set and unset broadcasts to
	  * update the shown seances, and turns schedule toggles into notifications saved or removed
	  * through notificationSaveHelper.
	  */
	 class TvHelper extends TvNotificationSaveReceiver implements TvSeanceScheduleRequestListener<FilmNearestBroadcast> {

		private FilmTvSeancesLeadView vTvSeancesLead;
		private Film film;
		private FilmInfo filmInfo;
		private FrameLayout vFrame;
		
		@Override
		public void onUnsetNotification(long tvSeanceId) {
			if(vTvSeancesLead != null) vTvSeancesLead.removeTvSeanceId(tvSeanceId);
		}
		
		@Override
		public void onSetNotification(long tvSeanceId) {
			if(vTvSeancesLead != null) vTvSeancesLead.addTvSeanceId(tvSeanceId);
		}
		
		@Override
		public void onTvSeanceScheduleRequest(FilmNearestBroadcast seance, boolean on) {
			if(on) {
				TvScheduleNotification notification = new TvScheduleNotification();
				notification.day = seance.day;
				notification.description = null;
				notification.filmId = film.getId();
				notification.filmImagePath = film.imagePath;
				notification.filmYear = film.year;
				notification.hour = seance.hour;
				notification.seanceType = filmInfo.filmType;
				notification.title = film.title;
				notification.tvChannelId = seance.tvChannelId;
				notification.tvSeanceId = seance.tvSeanceId;
				notification.timestamp = seance.timestamp;
				notificationSaveHelper.add(notification);
			} else {
				notificationSaveHelper.remove(seance.tvSeanceId);
			}
		}
		
		public void setFilm(Film film, FilmInfo filmInfo) {
			this.film = film;
			this.filmInfo = filmInfo;
			onSetFilm();
		}
		/**
		 * Returns an empty frame for the list header; the lead view is inflated into it later.
		 */
		public View createView(ViewGroup root) {
			vFrame = new FrameLayout(root.getContext());
			return vFrame;
		}
		/**
		 * The lead view is inflated on the first non-empty list and then kept; a null or empty
		 * result clears its data rather than removing it. onSetFilm runs here too because setFilm
		 * may have arrived before the view existed.
		 */
		public void setData(Pair<List<FilmNearestBroadcast>, List<Long>> result) {
			if(result != null && result.first != null && result.first.size() > 0) {
				if(vTvSeancesLead == null) {
					vTvSeancesLead = FilmTvSeancesLeadView.inflateInstance(vFrame);
					vFrame.addView(vTvSeancesLead);
					onSetFilm();
				}
				vTvSeancesLead.setData(result.first, result.second);
			} else {
				if(vTvSeancesLead != null)
					vTvSeancesLead.setData(null, null);
			}
		}
		/**
		 * Attaches the schedule listener only when film, details and view all exist; it is called
		 * from both setFilm and setData so that whichever comes last completes the setup.
		 */
		void onSetFilm() {
			if(film != null && filmInfo != null && vTvSeancesLead != null) {
				vTvSeancesLead.setOnTvNotificationChangeClick(this);
			}
		}
	 	
	 	
	 }
	 
	 /**
	  * Loads broadcasts in task slot 5 and drops old seances from the first list before handing
	  * the pair to tvHelper.
	  */
	 void displayFirstNearestBroadcasts() {
		 runManagedTask(5, new FwOrmliteTask<Pair<List<FilmNearestBroadcast>, List<Long>>>() {

			@Override
			protected Pair<List<FilmNearestBroadcast>, List<Long>> runQuery(FwOrmLiteHelper helper) throws SQLException {
			    
			    return FilmTvSeancesLeadView.loadData(filmId);
			}

			@Override
			protected void afterQuery(Pair<List<FilmNearestBroadcast>, List<Long>> result) {
			   if ( result != null && result.first != null ) {
			      removePastSeances( result.first );
			   }
			   
			   tvHelper.setData(result);
			}

		});
	}
	 
	/**
	 * Removes items in place through the iterator, so the list must be modifiable. Seances whose
	 * timestamp lies more than two hours before now are dropped: one three hours old is removed,
	 * one 90 minutes old stays, as does any future one.
	 */
	protected void removePastSeances(List<FilmNearestBroadcast> seances) {
	   Iterator<FilmNearestBroadcast> seanceI = seances.iterator();
	   
	   while( seanceI.hasNext() ) {
	      FilmNearestBroadcast seance = seanceI.next();
	      if ( System.currentTimeMillis() - seance.timestamp  > TWO_HOURS_IN_MILLIS ) {
	         seanceI.remove();
	      }
	   }
	}	 
	
	 /**
	  * A null result, or one without platforms, leaves the summary untouched.
	  */
	 void displayGameInfo() {
		runManagedTask(7, new FwOrmliteTask<GameInfo>() {
			@Override
			protected GameInfo runQuery(FwOrmLiteHelper helper) throws SQLException {
				return RepertoireUtil.getGameInfoById(helper, filmId);
			}
			
			@Override
			protected void afterQuery(GameInfo result) {
				moreInfoUnit.setGameInfo(result);				
			}
		});
	}
}
