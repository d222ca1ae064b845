/*
 * An activity for rating a stream of films shown in either an Android Gallery or a GL cover flow,
 * which ends by opening the finished screen once the count of votes with a rate above zero reaches
 * the required number. Films come in pages, from the local database when a full page is stored
 * there and otherwise through the API, and are appended to one shared adapter. A new page is
 * requested whenever the selection comes near the end of what is loaded. The user's votes and
 * want-to-see levels are kept in two maps keyed by film id. These maps are reloaded from the
 * database on every resume, changed before each post to the API, and rolled back when a post
 * fails. After a rating or want-to-see choice, the selection moves after a short delay to the next
 * film that has neither, and tapping the selected cover opens a details popup.
 */
package com.sytanor.android.tasteometer;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Pair;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.Gallery;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.sytanor.android.Sytanor;
import com.sytanor.android.R;
import com.sytanor.android.api.ApiMethodCall;
import com.sytanor.android.api.ApiMethodCallback;
import com.sytanor.android.api.activity.ApiClientActivity;
import com.sytanor.android.api.activity.ApiLoadHelperWithMessage;
import com.sytanor.android.api.connection.CancellableAction;
import com.sytanor.android.api.methods.get.GetFilmDescription;
import com.sytanor.android.api.methods.get.GetFilmInfoFull;
import com.sytanor.android.api.methods.get.GetFilmPersonsLead;
import com.sytanor.android.api.methods.get.GetGustometerFilms;
import com.sytanor.android.api.methods.post.AddUserFilmVote;
import com.sytanor.android.api.methods.post.AddUserFilmWantToSee;
import com.sytanor.android.common.RetryDialogListener;
import com.sytanor.android.common.logging.Log;
import com.sytanor.android.data.FwOrmLiteHelper;
import com.sytanor.android.data.OrmLiteTemplate;
import com.sytanor.android.data.VoidOrmLiteHelperAction;
import com.sytanor.android.data.async.FwOrmliteTask;
import com.sytanor.android.data.db.Film;
import com.sytanor.android.data.db.FilmInfo;
import com.sytanor.android.data.db.FilmPersonsLead;
import com.sytanor.android.data.db.GustometerFilm;
import com.sytanor.android.data.db.UserFilmVote;
import com.sytanor.android.data.db.UserFilmWantToSee;
import com.sytanor.android.data.flat.UserSession;
import com.sytanor.android.user.FilmsLoader;
import com.sytanor.android.util.ActivityUtil;
import com.sytanor.android.util.ArgumentUtil;
import com.sytanor.android.util.RepertoireUtil;
import com.sytanor.android.util.StringUtil;
import com.sytanor.android.util.UserDataUtil;
import com.sytanor.android.view.LoadableImageView;
import com.sytanor.android.view.RateBar;
import com.sytanor.android.view.SimpleProgressBar;
import com.sytanor.android.view.coverflow.AbstractGlCoverFlowAdapter;
import com.sytanor.android.view.coverflow.GalleryFilmsAdapter;
import com.sytanor.android.view.coverflow.GlCoverFlowConfig;
import com.sytanor.android.view.coverflow.GlCoverFlowFilmsAdapter;
import com.sytanor.android.view.coverflow.GlCoverFlowView;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.dao.GenericRawResults;
import com.j256.ormlite.dao.RawRowMapper;
import com.j256.ormlite.stmt.QueryBuilder;

import java.sql.SQLException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * FILMS_COUNT and getRequiredVotes are inherited; FILMS_COUNT is the page size for both the
 * database query and the API call, and getRequiredVotes is the vote target for the progress bar
 * and for finishing.
 */
public class TasteometerRatingActivity extends AbstractTasteometerActivity {

	private static final String TAG = "tasteometer";

	private static final String SAVE_STATE_INDEX = "savedIndex";
	/**
	 * -1 means no position to restore; it is set only from a saved position above 0 and is read
	 * once the first page of films is shown.
	 */
	private int savedIndex = -1;

	private GlCoverFlowView vCoverFlow;
	private Gallery vGallery;
	protected boolean useGallery;
	private SimpleProgressBar progressBar;
	private RateBar rateBar;
	private TextView filmTitle;
	private int currentFilmRate;
	/**
	 * Id of the selected film, set by the selection listeners; votes, want-to-see saves and the
	 * popup all act on whatever film this holds at the moment they run.
	 */
	private long filmId;
	private UserFilmWantToSee currentFilmWantToSee;
	/**
	 * Only the latest vote or want-to-see post is kept here, so onStop can cancel at most that
	 * one.
	 */
	private CancellableAction lastSendPostMethod;
	
	private Runnable delayedAction;
	/**
	 * Set to true by every selection change and by a failed vote, so an auto-advance still waiting
	 * in the handler does nothing once the user has moved or the vote was rolled back.
	 */
	private boolean ignoreDelayedAction;

	/**
	 * Both maps are null until loadVotes finishes and stay null when the database holds no
	 * records; each reader checks for null, and the write paths create the map when needed.
	 */
	private Map<Long, UserFilmVote> userFilmVotes;
	private Map<Long, UserFilmWantToSee> userFilmWantToSee;

	/**
	 * Counts film ids received from the pages so far, not films added to the adapter; it is the
	 * offset of the next database page and the start index of the next API call.
	 */
	private int filmsLoaded = 0;
	private AbstractGlCoverFlowAdapter<Film> adapter;
	
	/**
	 * Film type per film id, filled as each page arrives and copied into new votes and want-to-see
	 * records.
	 */
	private Map<Long, Integer> filmTypes = new HashMap<Long, Integer>();
	private FilmsLoader filmsLoader;
	/**
	 * Guards against requesting a second page while one is in flight; it is cleared in each branch
	 * of displayGustometerFilms and in both FilmsLoader callbacks.
	 */
	private boolean isLoadingFilms = false;
	
	private View wantToSeeButton;
	private View notWantToSeeButton;
	
	private final Handler handler = new Handler();
	/**
	 * Pause before the auto-advance runs, so a selection change made within it cancels the move.
	 */
	private long delayInMillis = 64L;
	
	final FilmPopupHelper filmPopupHelper = new FilmPopupHelper();
	
	public TasteometerRatingActivity() {
		// FilmsLoader turns the page's film ids into Film objects; the constructor argument 1 is
		// passed as it stands.
		this.filmsLoader = new FilmsLoader(this, 1);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		useGallery = !GlCoverFlowConfig.isUseCoverflow();
		Sytanor.getApp().showTasteometerWelcome = false;
		setContentView(R.layout.tasteometer_rating_activity);
		setBarTitle(R.string.tasteometer_title);
		
		// if the user already rated enough films - quit from this screen immediately
		if (userReachedVoteLimit()) {
			ActivityUtil.openTasteometerFinishedActivity(this);
			finish();
			return;
		}

		// A saved position of 0 is ignored, and the first page then jumps to the first film
		// without a rating.
		if (savedInstanceState != null && savedInstanceState.getInt(SAVE_STATE_INDEX, -1) > 0) {
			savedIndex = savedInstanceState.getInt(SAVE_STATE_INDEX, -1); 
		}

		if (useGallery) {
			adapter = new GalleryFilmsAdapter();
		} else {
			adapter = new GlCoverFlowFilmsAdapter();
		}

		vCoverFlow = (GlCoverFlowView) findViewById(R.id.coverFlow);
		vGallery = (Gallery) findViewById(R.id.gallery);
		filmTitle = (TextView) findViewById(R.id.filmTitle);
		progressBar = (SimpleProgressBar) findViewById(R.id.tasteometer_progress);
		rateBar = (RateBar) findViewById(R.id.rateBar);
		wantToSeeButton = findViewById(R.id.wantToSee);
		notWantToSeeButton = findViewById(R.id.dontWantToSee);

		// Everything stays hidden and the buttons stay disabled until loadVotes has filled the
		// maps and calls enableGUI.
		disableGUI();
		
		progressBar.setMax(getRequiredVotes());
		progressBar.setProgress(0);

		showLoadingDialog(getString(R.string.dialog_loading));
		// With filmsLoaded still 0, this request for the first page always starts a load.
		updateFilmsLoaded(0);

		if (useGallery) {
			vGallery.setOverScrollMode(View.OVER_SCROLL_ALWAYS);
			vGallery.setAnimationCacheEnabled(true);
			vGallery.setCallbackDuringFling(false);
			// 18 dp converted to pixels and rounded: at density 2.0 it is 36.5, which truncates to
			// 36 px.
			vGallery.setSpacing((int) (18 * Resources.getSystem().getDisplayMetrics().density + 0.5f));
			vGallery.setAnimationCacheEnabled(true);
			vGallery.setAdapter(adapter);
			vGallery.setVisibility(View.VISIBLE);
		} else {
			vCoverFlow.setFadingEdgeLength(3);
			vCoverFlow.setFocusable(true);
			vCoverFlow.setAutoscaleMaxHeight(1400);
			vCoverFlow.setAdapter(adapter);
			vCoverFlow.setVisibility(View.VISIBLE);
			
			if (!GlCoverFlowConfig.isPortrait()) {
				vCoverFlow.setSpacing(0.6f);
			}
		}
		
		// The cover size is always resolved from vCoverFlow, also when the Gallery is the visible
		// widget.
		adapter.setCoverSize(GlCoverFlowConfig.resolveCoverSize(vCoverFlow));

		if (useGallery) {
			vGallery.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

				@Override
				public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
					// Every selection change can start the next page load, and it drops any
					// pending auto-advance before showing the new film's rate and want-to-see
					// state.
					updateFilmsLoaded(position);

					ignoreDelayedAction = true;
					Film film = (Film) adapter.getItem(position);
					if (film != null) {
						filmId = film.getId();
						filmTitle.setText(film.title);
						updateCurrentFilmRate();
					}
				}

				@Override
				public void onNothingSelected(AdapterView<?> parent) {
					filmTitle.setText("");
				}
			});
			
			vGallery.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
					// Only a click on the item that is already selected opens the popup; it uses
					// filmId as last set by onItemSelected.
					if (vGallery.getSelectedItemPosition() == position) {
						filmPopupHelper.showPopup(TasteometerRatingActivity.this, filmId);
					}
				}
			});
		} else {
			vCoverFlow.setOnItemSelectedListener(new GlCoverFlowView.OnItemSelectedListener() {

				@Override
				public void onNothingSelected(GlCoverFlowView parent) {
					filmTitle.setText("");
				}

				@Override
				public void onItemSelected(GlCoverFlowView parent, int position, boolean smoothScrolling, boolean holdingSwipe) {
					updateFilmsLoaded(position);

					ignoreDelayedAction = true;
					Film film = (Film) adapter.getItem(position);
					if (film != null) {
						filmId = film.getId();
						filmTitle.setText(film.title);
						updateCurrentFilmRate();
					}
				}

				@Override
				public void onItemLongPress(GlCoverFlowView parent, int position) {}

				@Override
				public void onItemClicked(GlCoverFlowView parent, int position) {
					if (vCoverFlow.getCurrentItemPosition() == position) {
						filmPopupHelper.showPopup(TasteometerRatingActivity.this, filmId);
					}
				}

			});
		}

		rateBar.setOnRateChangeListener(new RateBar.OnRateActionListener() {
			@Override
			public void onRateHighlight(int after, int delta) {}

			@Override
			public void onRateChange(int after, int delta) {
				// The new rate is stored, then posted, then the auto-advance is scheduled;
				// updateUserVote reads currentFilmRate, so the first line must come first.
				currentFilmRate = after;
				updateUserVote();
				showNextNotRatedFilmDelayed();
			}
		});

		wantToSeeButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Each button toggles: want-to-see saves level 3 when turned on, and don't-want
				// saves -1; turning either off saves 0. setWantToSee then sets both buttons to
				// match, so selecting one clears the other.
				boolean isSelected = !wantToSeeButton.isSelected();
				wantToSeeButton.setSelected(isSelected);
				saveWantToSee(isSelected ? 3 : 0);
			}
		});

		notWantToSeeButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				boolean isSelected = !notWantToSeeButton.isSelected();
				notWantToSeeButton.setSelected(isSelected);
				saveWantToSee(isSelected ? -1 : 0);
			}
		});
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// The current position is restored through savedIndex once the first page of films is
		// shown again.
		outState.putInt(SAVE_STATE_INDEX, getCurrentItemPosition());
	}

	private int getCurrentItemPosition() {
		return useGallery ? vGallery.getSelectedItemPosition() : vCoverFlow.getCurrentItemPosition();
	}

	private void updateFilmsLoaded(int position) {
		// check if we need to load more films
		if (!isLoadingFilms && (filmsLoaded == 0 || position > filmsLoaded - 15)) {
			isLoadingFilms = true;
			Log.d(TAG, "loading films, filmsLoaded:" + filmsLoaded + " position:" + position);
			runManagedTask(4, new FwOrmliteTask<GustometerFilm[]>() {
				@Override
				protected GustometerFilm[] runQuery(FwOrmLiteHelper helper) throws SQLException {
					// Reads the next page of stored film entries, starting at filmsLoaded and
					// taking at most FILMS_COUNT rows.
					List<GustometerFilm> films = helper.getDao(GustometerFilm.class).queryBuilder().offset((long) filmsLoaded).limit((long) FILMS_COUNT).query();
					// only a full page from the database is used, otherwise the films are loaded via api
					return films != null && !films.isEmpty() && films.size() == FILMS_COUNT ? films.toArray(new GustometerFilm[0]) : null;
				}

				@Override
				protected void afterQuery(GustometerFilm[] result) {
					// A null result, meaning an empty or short database page, fetches the same
					// range from the API instead.
					if (result == null) { // need to load via api
						getApiServiceConnection().sendMethodsGet(new GetGustometerFilms(filmsLoaded, FILMS_COUNT, new ApiMethodCallback(TasteometerRatingActivity.this) {
							@Override
							public void onMethodReturn(ApiMethodCall<?> method) {
								displayGustometerFilms(((GetGustometerFilms) method).getResult());
							}
						}));
					} else {
						displayGustometerFilms(result);
					}
				}
			});
		}
	}
	
	synchronized private void displayGustometerFilms(GustometerFilm[] gustometerFilms) {
		int actualFilmsLoaded = gustometerFilms != null ? gustometerFilms.length : 0;
		// filmsLoaded grows as soon as the ids arrive, before the films themselves are loaded, so
		// the next page starts after these ids even while this one is still being resolved.
		filmsLoaded += actualFilmsLoaded;
		Log.d(TAG, "loading films, filmsLoaded:" + filmsLoaded + " filmIds:" + actualFilmsLoaded);
		if (actualFilmsLoaded > 0) {
			long[] filmIds = new long[gustometerFilms.length];
			int i = 0;
			for (GustometerFilm gf : gustometerFilms) {
				// The type is recorded before loading so that votes and want-to-see records made
				// on these films can copy it.
				filmTypes.put(gf.filmId, gf.filmType);
				filmIds[i++] = gf.filmId;
			}
			filmsLoader.load(filmIds, new FilmsLoader.Callback() {
				@Override
				public void onLoaded(List<Film> loaded) {
					displayFilms(loaded);
					clearLoadingDialog();
					// The guard is lifted only after the films are added or the load fails, so
					// updateFilmsLoaded cannot request an overlapping page.
					isLoadingFilms = false;
				}

				@Override
				public void onFailure() {
					clearLoadingDialog();
					isLoadingFilms = false;
				}
				
			});			
		} else {
			// An empty page still closes the loading dialog and lifts the guard; filmsLoaded does
			// not change, so the next selection asks for the same range again.
			clearLoadingDialog();
			isLoadingFilms = false;
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Votes are reloaded on every resume, so choices made elsewhere update the rate bar, the
		// buttons and the progress.
		loadVotes();
		vCoverFlow.onResume();
		adapter.setCoverSize(GlCoverFlowConfig.resolveCoverSize(vCoverFlow));
		updateProgress();
	}

	private void disableGUI() {
		vCoverFlow.setVisibility(View.INVISIBLE);
		vGallery.setVisibility(View.INVISIBLE);
		filmTitle.setVisibility(View.INVISIBLE);
		rateBar.setVisibility(View.INVISIBLE);
		wantToSeeButton.setEnabled(false);
		notWantToSeeButton.setEnabled(false);
	}

	private void enableGUI() {
		if (useGallery) {
			vCoverFlow.setVisibility(View.GONE);
			vGallery.setVisibility(View.VISIBLE);
		} else {
			vCoverFlow.setVisibility(View.VISIBLE);
			vGallery.setVisibility(View.GONE);
		}
		filmTitle.setVisibility(View.VISIBLE);
		rateBar.setVisibility(View.VISIBLE);
		wantToSeeButton.setEnabled(true);
		notWantToSeeButton.setEnabled(true);
	}

	private void loadVotes() {
		// Builds two maps keyed by film id from the current user's vote and want-to-see records;
		// when a user has several records for one film, the last one in the list wins.
		runManagedTask(0, new FwOrmliteTask<Pair<Map<Long, UserFilmVote>, Map<Long, UserFilmWantToSee>>>() {
			@Override
			protected Pair<Map<Long, UserFilmVote>, Map<Long, UserFilmWantToSee>> runQuery(FwOrmLiteHelper helper) throws SQLException {
				Map<Long, UserFilmVote> flimV = null;
				List<UserFilmVote> votes = UserDataUtil.getCurrentUserFilmVotes(helper);
				if (votes != null && !votes.isEmpty()) {
					flimV = new HashMap<Long, UserFilmVote>(votes.size());
					for (UserFilmVote vote : votes) {
						flimV.put(vote.filmId, vote);
					}
				}
				Map<Long, UserFilmWantToSee> flimWS = null;
				List<UserFilmWantToSee> wantToSee = UserDataUtil.getCurrentUserFilmWantToSees(helper);
				if (wantToSee != null && !wantToSee.isEmpty()) {
					flimWS = new HashMap<Long, UserFilmWantToSee>(wantToSee.size());
					for (UserFilmWantToSee wts : wantToSee) {
						flimWS.put(wts.filmId, wts);
					}
				}
				return new Pair<Map<Long, UserFilmVote>, Map<Long, UserFilmWantToSee>>(flimV, flimWS);
			}

			@Override
			protected void afterQuery(Pair<Map<Long, UserFilmVote>, Map<Long, UserFilmWantToSee>> result) {
				// The maps are replaced, not merged, so local changes whose posts are still
				// pending are covered by what the database holds.
				userFilmVotes = result.first;
				userFilmWantToSee = result.second;
				updateCurrentFilmRate();
				updateProgress();
				// This is the only call to enableGUI, so the screen becomes usable only once the
				// votes have been read.
				enableGUI();
			}
		});
	}

	private void showNextNotRatedFilmDelayed() {
		// Clearing the flag and replacing any earlier runnable means that repeated ratings lead to
		// at most one advance, based on the last rating.
		ignoreDelayedAction = false;

		if (delayedAction != null) {
			handler.removeCallbacks(delayedAction);
		}
		
		delayedAction = new Runnable() {
			
			@Override
			public void run() {
				if (!ignoreDelayedAction) {
					showNextNotRatedFilm();
				}
			}
		};
		
		handler.postDelayed(delayedAction, delayInMillis);
	}

	synchronized private void showNextNotRatedFilm() {
		int idx = getCurrentItemPosition();
		// The search starts at the current item: with current 3 and 20 loaded, idx becomes 2, the
		// loop steps to 3 and moves on only while the film there is rated, stopping at the last
		// adapter item.
		idx = idx < 0 ? -1 : idx - 1;
		int maxIdx = filmsLoaded - 1;
		if (idx < maxIdx) {
			do {
				idx++;
			} while (isFilmRated(adapter.getItemId(idx)) && idx < adapter.getCount() - 1);
			// The move is made only inside the loaded range; when the loop ends past it, the
			// selection stays where it is.
			if (idx <= maxIdx) {
				if (useGallery) {
					vGallery.setSelection(idx, true);
				} else {
					vCoverFlow.setSelection(idx, true);
				}
			}
		}
	}

	/**
	 * A film counts as rated when its vote has a rate above 0 or, failing that, when its
	 * want-to-see level is not 0; both maps may be null.
	 */
	private boolean isFilmRated(long id) {
		UserFilmVote vote = userFilmVotes != null ? userFilmVotes.get(id) : null;
		boolean result = false;
		if (vote == null || vote.rate <= 0) {
			UserFilmWantToSee wts = userFilmWantToSee != null ? userFilmWantToSee.get(id) : null;
			if (wts != null && wts.level != 0) {
				result = true;
			}
		} else {
			result = true;
		}
		return result;
	}

	private void displayFilms(List<Film> films) {
		adapter.addData(films);
		// Position restore or the jump to the first unrated film happens only when the first page
		// lands, because filmsLoaded equals FILMS_COUNT only then.
		if (films != null && filmsLoaded == FILMS_COUNT) {
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					// A saved position outside the adapter's current count is dropped in favour of
					// the first unrated film.
					if (savedIndex > 0 && savedIndex < adapter.getCount()) {
						if (useGallery) {
							vGallery.setSelection(savedIndex, true);
						} else {
							vCoverFlow.setSelection(savedIndex, true);
						}
					} else {
						showNextNotRatedFilm();
					}
				}
			});
		}
	}

	private void updateProgress() {
		// Progress is capped at the required count, so extra votes cannot push the bar past its
		// maximum.
		progressBar.setProgress(Math.min(getRequiredVotes(), getVotesCount()));
	}

	private int getVotesCount() {
		int votes = 0;
		if (userFilmVotes != null && !userFilmVotes.isEmpty()) {
			for (final UserFilmVote vote : userFilmVotes.values()) {
				// Only rates above 0 count; votes kept with a rate of 0 or -1 do not advance
				// progress or the limit check.
				if (vote.rate > 0) {
					votes++;
				}
			}
		}
		return votes;
	}

	private void updateCurrentFilmRate() {
		UserFilmVote vote = userFilmVotes != null ? userFilmVotes.get(filmId) : null;
		// A stored rate of -1 is shown as 0 on the bar; the second argument is passed as false.
		rateBar.setRate(vote != null && vote.rate != -1 ? vote.rate : 0, false);
		
		UserFilmWantToSee wts = userFilmWantToSee != null ? userFilmWantToSee.get(filmId) : null;
		setWantToSee(wts != null ? wts.level : 0);
	}

	private void updateUserVote() {
		// The film id and rate are captured now, so the callback acts on this film even if the
		// selection moves before the reply.
		final long fid = filmId;
		final int rate = currentFilmRate;

		UserFilmVote vote = null;
		if (userFilmVotes == null) { 
			userFilmVotes = new HashMap<Long, UserFilmVote>();
		} else {
			vote = userFilmVotes.get(fid);
		}
		
		// A vote not yet in the map is created with the current user, film and film type, and is
		// added before posting so the local state changes at once.
		if (vote == null) {
			vote = new UserFilmVote();
			vote.filmId = fid;
			vote.userId = UserSession.getCurrentUserId();
			vote.filmType = filmTypes.get(fid);
			userFilmVotes.put(fid, vote);
		}

		// The old rate is kept so a failed post can put it back on the same object in the map.
		final int previousRate = vote.rate;
		vote.rate = rate;
		vote.setSeen(System.currentTimeMillis());
		
		final UserFilmVote innerVote = vote;

		lastSendPostMethod = getApiServiceConnection().sendMethodsPost(new AddUserFilmVote(innerVote, new ApiMethodCallback(this) {
			@Override
			public void onMethodReturn(ApiMethodCall<?> method) {
				// Success re-checks the limit against the local map, which already holds the new
				// rate, and finishes the screen once it is reached.
				if (method.isSuccess()) {
					updateProgress();
					if (userReachedVoteLimit()) {
						ActivityUtil.openTasteometerFinishedActivity(TasteometerRatingActivity.this);
						TasteometerRatingActivity.this.finish();
					}
				} else {
					// A failure stops the pending auto-advance, restores the previous rate, shows
					// it, and reloads both maps from the database.
					ignoreDelayedAction = true;
					UserFilmVote userFilmVote = userFilmVotes != null ? userFilmVotes.get(fid) : null;
					if (userFilmVote != null) {
						userFilmVote.rate = previousRate;
					}
					Toast.makeText(TasteometerRatingActivity.this, "Voting failed... (status:" + method.getStatus() + ")", Toast.LENGTH_SHORT).show();
					updateCurrentFilmRate();
					loadVotes();
				}
			}
		}));
		
	}

	private boolean userReachedVoteLimit() {
		final int count = getVotesCount();
		return count >= getRequiredVotes();
	}

	private void saveWantToSee(final int level) {
		final long fid = filmId;
		// Nothing is saved while no film with an id of 1 or more is selected.
		if (filmId >= 1) {
			UserFilmWantToSee wantToSee = null;
			// setWantToSee builds a fresh currentFilmWantToSee for filmId, and the block stores
			// that same object in the map under the activity's lock.
			synchronized (this) {
				setWantToSee(level);
				wantToSee = currentFilmWantToSee;
				if (userFilmWantToSee == null) {
					userFilmWantToSee = new HashMap<Long, UserFilmWantToSee>();
				}
				userFilmWantToSee.put(fid, wantToSee);
			}
			final UserFilmWantToSee wts = wantToSee;
			lastSendPostMethod = getApiServiceConnection().sendMethodsPost(new AddUserFilmWantToSee(wts, new ApiMethodCallback(this) {
				@Override
				public void onMethodReturn(ApiMethodCall<?> method) {
					// On failure the film's entry is removed, not restored to its earlier level,
					// and the retry dialog calls saveWantToSee again with the same level.
					if (!method.isSuccess()) {
						if (userFilmWantToSee != null) {
							userFilmWantToSee.remove(fid);
						}
						showRetryLoadDialog(new RetryDialogListener() {
							
							@Override
							protected void onRetryClick() {
								saveWantToSee(level);
							}
						}, method);
					}
				}
			}));
			// The advance is scheduled right after the post is sent, without waiting for its
			// reply.
			showNextNotRatedFilmDelayed();
		}
	}

	protected void setWantToSee(int level) {
		// A new record replaces the old one for each change, carrying the current time and the
		// film's type; with no film selected only the buttons are updated.
		if (filmId > 0) {
			currentFilmWantToSee = new UserFilmWantToSee(filmId, UserSession.getCurrentUserId());
			currentFilmWantToSee.level = level;
			currentFilmWantToSee.timestamp = System.currentTimeMillis();
			currentFilmWantToSee.type = filmTypes.get(filmId);
		}
		
		// -1 selects only don't-want, any level above 0 selects only want-to-see, and 0 clears
		// both.
		if (level == -1) {
			wantToSeeButton.setSelected(false);
			notWantToSeeButton.setSelected(true);
		} else if (level > 0) {
			wantToSeeButton.setSelected(true);
			notWantToSeeButton.setSelected(false);
		} else {
			wantToSeeButton.setSelected(false);
			notWantToSeeButton.setSelected(false);
		}
	}

	@Override
	protected void onDestroy() {
		// Adapter callbacks, database tasks and any pending auto-advance are all cancelled, so
		// none of them run against the destroyed activity.
		adapter.cancelCallbacks();
		cancelAllManagedTasks();
		if (delayedAction != null) {
			handler.removeCallbacks(delayedAction);
		}
		super.onDestroy();
	}

	@Override
	protected void onStop() {
		// Only the last post is cancelled; any earlier one still in flight is not tracked.
		if (lastSendPostMethod != null) lastSendPostMethod.cancel();
		filmPopupHelper.stop();
		super.onStop();
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		filmPopupHelper.stop();
		vCoverFlow.onPause();
	}
	
	@Override
	public boolean requirePhonePortraitOrientation() {
		return true;
	}
	
	/**
	 * Loads a film's details for the popup in two stages: first the three API calls, then, when
	 * none of them failed, a database read on a DbThread whose results fill a reused FilmPopup on
	 * the UI thread.
	 */
	static class FilmPopupHelper extends ApiLoadHelperWithMessage {

		FilmPopup popup;
		long filmId = -1;
		DbThread runningQuery;
		
		@Override
		public void onMethodUpdated(ApiMethodCall<?> method) {
		}

		@Override
		public void onAllReturned(ApiMethodCall<?>[] successMethods, ApiMethodCall<?>[] failureMethods) {
			super.onAllReturned(successMethods, failureMethods);
			// Any failed call stops the database stage, so no popup appears for that request.
			if (failureMethods.length == 0) {
				newQuery();
			}
		}
		
		@Override
		protected ApiMethodCall<?>[] prepareMethods() {
			// The person call asks for 10 entries, while the popup later reads at most 4 cast
			// names and 4 directors from the database.
			return new ApiMethodCall[] {
				new GetFilmInfoFull(filmId),
				new GetFilmPersonsLead(filmId, 10),
				new GetFilmDescription(filmId)
			};
		}

		public void showPopup(ApiClientActivity activity, long filmId) {
			this.filmId = filmId;
			// filmId is set before start, so both prepareMethods and a later newQuery use the new
			// film.
			start(activity, activity.getString(R.string.loading));
		}
		
		@Override
		public void start(ApiClientActivity activity, boolean dbAccess) {
			// A running read for an earlier film is interrupted and any open popup is hidden
			// before loading begins.
			clearQueryIfRunning();
			if (popup != null) {
				popup.hide();
			}
			super.start(activity, dbAccess);
		}
		
		@Override
		public void stop() {
			// Unlike start, stop dismisses the popup and drops it, so the next show builds a new
			// dialog.
			clearQueryIfRunning();
			if (popup != null) {
				popup.dismiss();
				popup = null;
			}
			super.stop();
		}
		
		/**
		 * Only one read runs at a time: the previous thread is interrupted before a new one is
		 * started for the current filmId.
		 */
		void newQuery() {
			clearQueryIfRunning();
			runningQuery = new DbThread(filmId);
			runningQuery.start();
		}

		void clearQueryIfRunning() {
			if (runningQuery != null) {
				runningQuery.interrupt();
				runningQuery = null;
			}
		}
		
		/**
		 * One thread object serves as the database worker, the raw row mapper for the person
		 * queries, and the click listener of its retry dialog.
		 */
		class DbThread extends Thread implements DialogInterface.OnClickListener, RawRowMapper<String> {

			final long filmId;

			DbThread(long filmId) {
				this.filmId = filmId;
			}
			
			@Override
			public void run() {
				// The activity is read once at the start, so the later posts to the UI thread use
				// the same context.
				final ApiClientActivity context = activity;
				OrmLiteTemplate.doHelperAction(new VoidOrmLiteHelperAction() {
					@Override
					protected void doWithHelperInternal(FwOrmLiteHelper helper) throws SQLException {
						try {
							final Film film = RepertoireUtil.getFilmById(helper, filmId);
							// Each query is followed by an interrupt check, so a read replaced by
							// newQuery or stopped stops at the next step without posting.
							maybeInterrupted();
							final FilmInfo filmInfo = RepertoireUtil.getFilmInfoById(helper, filmId);
							maybeInterrupted();
							final String description = RepertoireUtil.getFilmDescription(helper, filmId);
							maybeInterrupted();
							final List<String> cast = getCast(helper);
							maybeInterrupted();
							final List<String> directors = getDirectors(helper);
							maybeInterrupted();
							// Results are delivered only while the activity is not finishing;
							// otherwise they are dropped.
							if (context != null && !context.isFinishing()) {
								context.runOnUiThread(new Runnable() {
									@Override
									public void run() {
										// runningQuery is cleared on the UI thread while it still
										// refers to this thread, so clearQueryIfRunning does not
										// interrupt a finished thread.
										if (runningQuery != DbThread.this) {
											return;
										}
										runningQuery = null;
										// The popup is created once and then cleared for each new
										// film, so fields left unset by one film do not show on
										// the next.
										if (popup == null) {
											popup = new FilmPopup(context);
										} else {
											popup.clear();
										}
										popup.setFilm(film, filmInfo);
										popup.setCast(cast, directors);
										popup.setDescription(description);
										popup.show();
									}
								});
							}
						} catch (InterruptedException e) {
							context.runOnUiThread(new Runnable() {
								@Override
								public void run() {
									// An interrupted read only clears the reference when no newer
									// thread has replaced it.
									if (runningQuery == DbThread.this) runningQuery = null;
								}
							});
						} catch (SQLException e) {
							context.runOnUiThread(new Runnable() {
								@Override
								public void run() {
									if (runningQuery != DbThread.this) {
										return;
									}
									runningQuery = null;
									// The retry dialog appears only if the helper still wants this
									// same film; a positive click starts a new read for the
									// helper's current film.
									if (DbThread.this.filmId == FilmPopupHelper.this.filmId) {
										context.showRetryLoadDialog(StringUtil.getString(R.string.dialog_error), DbThread.this, e);
									}
								}
							});
						}
					}
				});
			}

			private void maybeInterrupted() throws InterruptedException {
				// Thread.interrupted also clears the interrupt flag, so each interrupt is thrown
				// at most once.
				if (Thread.interrupted()) {
					throw new InterruptedException();
				}
			}

			private List<String> getCast(FwOrmLiteHelper helper) throws SQLException {
				Dao<FilmPersonsLead, ?> dao = helper.getDao(FilmPersonsLead.class);
				
				QueryBuilder<FilmPersonsLead, ?> queryBuilder = dao.queryBuilder();
				// Up to 4 distinct person names for this film with assocType 6, 8 or 7.
				queryBuilder.limit(4L);
				queryBuilder.selectColumns("personName");
				queryBuilder.distinct();
				queryBuilder.where()
					.eq("filmId", filmId)
					.and()
					.in("assocType", ArgumentUtil.getArgsInt(new Integer[] { 6, 8, 7 }));
				
				// The statement is run raw with this thread as mapper, so each row yields only its
				// personName; the values of its "?" markers are given again.
				GenericRawResults<String> results = dao.queryRaw(queryBuilder.prepare().getStatement(), this, "6", "8", "7");
				return results.getResults();
			}
			
			private List<String> getDirectors(FwOrmLiteHelper helper) throws SQLException {
				Dao<FilmPersonsLead, ?> dao = helper.getDao(FilmPersonsLead.class);
				
				QueryBuilder<FilmPersonsLead, ?> queryBuilder = dao.queryBuilder();
				// persons with assocType 1 come first
				queryBuilder.orderByRaw(" CASE WHEN assocType = 1 THEN 1  ELSE 2 END ASC");
				
				queryBuilder.limit(4L);
				queryBuilder.selectColumns("personName");
				queryBuilder.distinct();
				queryBuilder.where()
					.eq("filmId", filmId)
					.and()
					.in("assocType", ArgumentUtil.getArgsInt(new Integer[] { 1, 2 }));
				
				// Persons with assocType 1 sort first, so with mixed types up to 4 distinct names
				// are taken with those names ahead of the assocType 2 names.
				GenericRawResults<String> results = dao.queryRaw(queryBuilder.prepare().getStatement(), this, "1", "2");
				return results.getResults();
			}
			
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				// Any button closes the dialog, and only the positive one starts a new read.
				if (which == DialogInterface.BUTTON_POSITIVE) {
					newQuery();
				}
			}
			
			@Override
			public String mapRow(String[] columnNames, String[] resultColumns) throws SQLException {
				// Both queries select only personName, so the first column is the name.
				return resultColumns[0];
			}
		}
		
		/**
		 * A film details dialog with no title and a transparent window; a touch outside or a
		 * confirmed single tap closes it.
		 */
		static class FilmPopup extends Dialog {
		
			private static final String JOIN_DELIMITER = ", ";
			
			final TextView popupTitle;
			final TextView popupTitle2;
			final TextView popupGenre;
			final TextView popupDirector;
			final TextView popupCast;
			final TextView popupDescription;
			final LoadableImageView popupImage;
			final ScrollView vScroll;
			
			GestureDetector gestureDetector;
		
			public FilmPopup(Context context) {
				super(context);
		
				requestWindowFeature(Window.FEATURE_NO_TITLE);
				getWindow().getDecorView().setBackgroundColor(Color.TRANSPARENT);
				setCanceledOnTouchOutside(true);
		
				setContentView(R.layout.film_details_popup);
		
				popupTitle = (TextView) findViewById(R.id.title);
				popupTitle2 = (TextView) findViewById(R.id.title2);
				popupGenre = (TextView) findViewById(R.id.genre);
				popupDirector = (TextView) findViewById(R.id.director);
				popupCast = (TextView) findViewById(R.id.cast);
				popupDescription = (TextView) findViewById(R.id.description);
				popupImage = (LoadableImageView) findViewById(R.id.image);
				vScroll = (ScrollView) findViewById(R.id.scrollView);
		
				gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
					@Override
					public boolean onSingleTapConfirmed(MotionEvent e) {
						dismiss();
						return true;
					}
				});
			}
		
			@Override
			public boolean dispatchTouchEvent(MotionEvent event) {
				// The gesture detector sees each event first; when it reports an event as handled,
				// the dialog's own views do not receive it.
				return gestureDetector.onTouchEvent(event) || super.dispatchTouchEvent(event);
			}
		
			/**
			 * Resets every field and scrolls back to the top so the reused dialog shows nothing
			 * from the previous film.
			 */
			public void clear() {
				popupTitle.setText("");
				popupTitle2.setText("");
				popupGenre.setText("");
				popupCast.setVisibility(View.GONE);
				popupCast.setText("");
				popupDirector.setVisibility(View.GONE);
				popupDirector.setText("");
				popupDescription.setText("");
				popupImage.clearUrlPrefixAndPath();
				vScroll.scrollTo(0, 0);
			}
			
			public void setFilm(Film film, FilmInfo filmInfo) {
				if (filmInfo != null) {
					if (!TextUtils.isEmpty(filmInfo.originalTitle)) {
						popupTitle2.setText(filmInfo.originalTitle);
					}
					
					if (filmInfo.genres != null) {
						popupGenre.setText(TextUtils.join(JOIN_DELIMITER, filmInfo.genres));	
					}
				}		
				if (film != null) {
					popupTitle.setText(film.title);
					if (film.year != null) {
						// The year is appended to the original title when there is one: a title
						// "Heat" and year 1995 give "Heat (1995)", and with no original title only
						// "(1995)".
						popupTitle2.append((popupTitle2.length() > 0 ? " (" : "(") + film.year + ")");
					}
					popupImage.loadUrlPrefixAndPath(film.getUrlPrefix(), film.getImagePath());			
				}
			}
			
			public void setCast(List<String> cast, List<String> directors) {
				if (directors != null && directors.size() > 0) {
					popupDirector.setText(this.getContext().getString(R.string.tasteometer_popup_label_director) + " " + TextUtils.join(JOIN_DELIMITER, directors));
					popupDirector.setVisibility(View.VISIBLE);
				}
				if (cast != null && cast.size() > 0) {
					popupCast.setText(this.getContext().getString(R.string.tasteometer_popup_label_cast) + " " + TextUtils.join(JOIN_DELIMITER, cast));
					popupCast.setVisibility(View.VISIBLE);
				}
			}
		
			public void setDescription(String description) {
				// The description is hidden when it is empty or is the literal text "null".
				if (StringUtil.hasText(description) && !"null".equals(description)) {
					popupDescription.setText(description);
					popupDescription.setVisibility(View.VISIBLE);
				} else {
					popupDescription.setVisibility(View.GONE);
				}
			}
		}
		
	}

}
