/*
 * Shows the user's recommended films in a horizontal picker, either an Android Gallery or a GL
 * cover flow as GlCoverFlowConfig decides, filtered by a type code set from four filter buttons.
 * Each type switch clears the picker and reads from the database the recommendations, the user's
 * votes and want-to-see flags, and today's premieres in the city. It then fetches film details in
 * batches and rebuilds the list after each batch. If recommendations were not yet fetched in this
 * instance, an API call runs first and its success reloads from the database. Rating and
 * want-to-see changes show at once and are posted through the API.
 */
package com.sytanor.android.user;

import android.content.res.Resources;
import android.os.Bundle;
import android.os.Handler;
import android.util.Pair;
import android.view.Gravity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Gallery;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewSwitcher;

import com.sytanor.android.R;
import com.sytanor.android.api.ApiMethodCall;
import com.sytanor.android.api.ApiMethodCallback;
import com.sytanor.android.api.activity.ApiLoadHelperWithMessage;
import com.sytanor.android.api.methods.get.GetRecommendedFilms;
import com.sytanor.android.api.methods.post.AddUserFilmVote;
import com.sytanor.android.api.methods.post.AddUserFilmWantToSee;
import com.sytanor.android.common.SytanorCommonMenuActivity;
import com.sytanor.android.common.RetryDialogListener;
import com.sytanor.android.common.logging.Log;
import com.sytanor.android.data.FwOrmLiteHelper;
import com.sytanor.android.data.SimpleDate;
import com.sytanor.android.data.async.FwOrmliteTask;
import com.sytanor.android.data.db.Film;
import com.sytanor.android.data.db.RecommendedFilm;
import com.sytanor.android.data.db.UserFilmVote;
import com.sytanor.android.data.db.UserFilmWantToSee;
import com.sytanor.android.data.flat.UserSession;
import com.sytanor.android.userlocation.UserLocationManager;
import com.sytanor.android.util.ActivityUtil;
import com.sytanor.android.util.RecommendationUtil;
import com.sytanor.android.util.RepertoireUtil;
import com.sytanor.android.util.UserDataUtil;
import com.sytanor.android.view.RateBar;
import com.sytanor.android.view.coverflow.AbstractGlCoverFlowAdapter;
import com.sytanor.android.view.coverflow.FilmBadgedImageView;
import com.sytanor.android.view.coverflow.GalleryFilmsAdapter;
import com.sytanor.android.view.coverflow.GlCoverFlowConfig;
import com.sytanor.android.view.coverflow.GlCoverFlowFilmsAdapter;
import com.sytanor.android.view.coverflow.GlCoverFlowView;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class UserRecommendationsActivity extends SytanorCommonMenuActivity {
    /**
     * Number of film ids sent in one details request. With 95 ids queued, the first batch takes 40
     * and leaves 55 for later batches.
     */
    public static final int FILMS_INFO_PACK_SIZE = 40;

    public static final String LOG_CAT = "recommendations";

    /**
     * The next batch is requested once the current position is within this many items of the end
     * of the picker. With 40 films shown, reaching position 30 triggers it, provided ids are still
     * queued.
     */
    public static final int FILM_INFO_LOAD_NEXT = 10;

    /**
     * Static, so it outlives the activity. onDestroy and the filter buttons store the shown type
     * here, and onCreate opens with it. The value 1 is the film filter.
     */
    protected static int lastMode = 1;

    /**
     * Id of the film to reselect once a details batch contains it, with -1 meaning none. It is
     * reset to -1 after that film is selected or when the filter is changed by hand.
     */
    protected static long lastFilm = -1;

    /**
     * Task ids for runManagedTask. Reusing an id lets cancelManagedTask stop an earlier run of the
     * same task before a new one starts.
     */
    private static final int LOAD_FILMS_TASK = 0;
    private static final int FETCH_USER_FILM_VOTE_TASK = 2;

    /**
     * One adapter for both picker kinds, cast to its concrete class wherever a type-specific call
     * is needed. The cast always matches useGallery because both are chosen together in onCreate.
     */
    private AbstractGlCoverFlowAdapter<Film> adapter;

    /**
     * true when the Gallery is used and false when the GL cover flow is used; fixed for the life
     * of the activity.
     */
    protected boolean useGallery;

    /**
     * Listens for vote broadcasts between registration in onCreate and unregistration in
     * onDestroy. An added or removed vote goes through updateFilmVote, which ignores films other
     * than the selected one. A want-to-see change for the selected film forces a database re-read
     * of its vote and flag.
     */
    final FilmVoteReceiver voteReceiver = new EmptyFilmVoteReceiver() {

        @Override
        public void onAddFilmVote(long userId, UserFilmVote vote) {
            updateFilmVote(vote.filmId, vote);
        }

        @Override
        public void onRemoveFilmVote(long userId, long filmId) {
            updateFilmVote(filmId, null);
        }

        @Override
        public void onFilmWantToSee(long filmId, long userId, int level) {
            if (selectedFilm != null && selectedFilm.getId() == filmId) {
                fetchUserVote(true);
            }
        }

    };

    /**
     * Recommendations of currentType in the order they are shown, replaced by each database load.
     * They are null after clearViewData and before the first load finishes.
     */
    protected List<RecommendedFilm> recommendations;
    /**
     * Set once GetRecommendedFilms succeeded in this instance. After that, a type switch reads
     * only the database and makes no API call.
     */
    protected boolean recommendationsLoaded = false;;

    /**
     * Keeps at most one details request in flight. It is set when a batch starts and cleared in
     * both loader callbacks.
     */
    protected boolean filmInfoUpdateProcessing = false;
    /**
     * Film ids still waiting for details, consumed from the front in recommendation order.
     */
    protected List<Long> filmInfoUpdate = new ArrayList<Long>();
    protected List<Long> premiereList = new ArrayList<Long>();

    protected Film selectedFilm;
    /**
     * Details loaded so far, keyed by film id. Only films present here can appear in the picker.
     */
    protected Map<Long, Film> filmInfoShort = new HashMap<Long, Film>();

    /**
     * -1 means no type is shown, so any type passed to showUserRecommendations is loaded.
     */
    protected int currentType = -1;
    /**
     * The current user's votes and want-to-see entries per film id. They are filled by database
     * loads and updated after successful API posts, and they decide which films are hidden and how
     * the buttons look.
     */
    protected Map<Long, UserFilmVote> userVotes = new HashMap<Long, UserFilmVote>();
    protected Map<Long, UserFilmWantToSee> userWantToSee = new HashMap<Long, UserFilmWantToSee>();

    /**
     * Holds the progress bar and the picker content as its two children. showPrevious brings back
     * the progress bar and showNext shows the content, each guarded by a check of the current
     * view.
     */
    protected ViewSwitcher switcher;
    protected View vProgresBar;

    protected TextView filmTitle;
    protected GlCoverFlowView vCoverFlow;
    protected Gallery vGallery;
    protected RateBar rateBar;
    protected View wantToSee, dontWantToSee;
    /**
     * Vote and want-to-see of selectedFilm, set by fetchUserVote and edited in place by the save
     * methods; null when the user has none.
     */
    protected UserFilmVote selectedFilmVote;
    protected UserFilmWantToSee selectedFilmWantToSee;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The adapter and its badge callback must exist before initUI hands the adapter to the
        // picker view. showUserRecommendations runs last because it uses the switcher and the
        // filter views set up by initUI.
        super.onCreate(savedInstanceState);

        useGallery = !GlCoverFlowConfig.isUseCoverflow();

        if (useGallery) {
            adapter = new GalleryFilmsAdapter();
            ((GalleryFilmsAdapter) adapter).setBadgeDataCallback(badgeCallback);
        } else {
            adapter = new GlCoverFlowFilmsAdapter();
            ((GlCoverFlowFilmsAdapter) adapter).setBadgeDataCallback(badgeCallback);
        }

        initUI();

        registerReceiver(voteReceiver, FilmVoteReceiver.getApiFilter());

        showUserRecommendations(lastMode);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The GL adapter's callbacks are cancelled, then the shown type and selected film are
        // stored in the statics so the next instance restores both.
        if (!useGallery)
            ((GlCoverFlowFilmsAdapter) adapter).cancelCallbacks();
        unregisterReceiver(voteReceiver);
        lastMode = currentType;
        lastFilm = selectedFilm != null ? selectedFilm.getId() : -1;
    }

    @Override
    protected void onUserLogin() {
        super.onUserLogin();

        // clearViewData drops the previous user's data and sets lastMode to 1, so after a login
        // the screen always starts on the film filter.
        clearViewData();
        showUserRecommendations(lastMode);
    }

    @Override
    protected void onUserLogout() {
        super.onUserLogout();
        // The screen closes on logout instead of clearing itself.
        finish();
    }

    /**
     * Inicjalizacja interfejsu i obsługi zdarzeń w widokach.
     */
    private void initUI() {
        setContentView(R.layout.user_recommendations_activity);
        setBarTitle(R.string.profile_recommendations);
        // Filter codes are film 1, serial 2, in cinema 4 and on TV 8; any other view id falls
        // through to the film case. Afterwards the type becomes lastMode and lastFilm is cleared,
        // so a manual switch never jumps back to a stored film.
        View.OnClickListener onClick = new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                switch (v.getId()) {
                case R.id.filterSerial:
                    showUserRecommendations(2);
                    break;
                case R.id.filterInCinema:
                    showUserRecommendations(4);
                    break;
                case R.id.filterInTv:
                    showUserRecommendations(8);
                    break;
                default:
                case R.id.filterFilm:
                    showUserRecommendations(1);
                    break;
                }

                lastMode = currentType;
                lastFilm = -1;
            }
        };

        findViewById(R.id.filterFilm).setOnClickListener(onClick);
        findViewById(R.id.filterInCinema).setOnClickListener(onClick);
        findViewById(R.id.filterInTv).setOnClickListener(onClick);
        findViewById(R.id.filterSerial).setOnClickListener(onClick);

        switcher = (ViewSwitcher) findViewById(R.id.switcher);
        vProgresBar = findViewById(R.id.progresBar);

        filmTitle = (TextView) findViewById(R.id.filmTitle);
        filmTitle.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // A tap on the title opens the film page without the cinema date that
                // onItemClicked may pass.
                if (selectedFilm != null) {
                    ActivityUtil.openFilmPage(UserRecommendationsActivity.this, selectedFilm.getId());
                }
            }
        });
        vCoverFlow = (GlCoverFlowView) findViewById(R.id.recommendationCoverFlow);
        vGallery = (Gallery) findViewById(R.id.recommendationGallery);
        if (useGallery) {
            vGallery.setAdapter(((GalleryFilmsAdapter) adapter));
            vGallery.setOverScrollMode(View.OVER_SCROLL_ALWAYS);
            vGallery.setAnimationCacheEnabled(true);
            vGallery.setCallbackDuringFling(false);
            // 18 density-independent pixels converted to pixels with rounding. At density 2.0 this
            // is 18 * 2 + 0.5 = 36.5, truncated to 36.
            int spacing = (int) (18 * Resources.getSystem().getDisplayMetrics().density + 0.5f);
            vGallery.setSpacing(spacing);
            vGallery.setAnimationCacheEnabled(true);
            vGallery.setVisibility(View.VISIBLE);
        } else {
            vCoverFlow.setFov(35.f);
            vCoverFlow.setZoom(5.0f);
            vCoverFlow.setSpacing(0.3f);
            vCoverFlow.setFocusable(true);
            vCoverFlow.setAutoscaleMaxHeight(1400);
            vCoverFlow.setAdapter((GlCoverFlowFilmsAdapter) adapter);
            vCoverFlow.setVisibility(View.VISIBLE);

            // Landscape doubles the cover spacing from 0.3 to 0.6.
            if (!GlCoverFlowConfig.isPortrait())
                vCoverFlow.setSpacing(0.6f);
        }

        /*
         * Próba optymalizacji rozmiaru okładki dla programu.
         */
        adapter.setCoverSize(GlCoverFlowConfig.resolveCoverSize(vCoverFlow));

        if (useGallery) {
            vGallery.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

                @Override
                public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                    // A selection is taken only when it matches the gallery's own selected
                    // position and lies inside the adapter's range. Near the end of the list, the
                    // next details batch is also requested.
                    if (position == vGallery.getSelectedItemPosition() && (position >= 0)
                            && position < adapter.getCount()) {
                        Film item = (Film) parent.getItemAtPosition(position);
                        setSelectedFilm(item);

                        if (position >= (adapter.getCount() - FILM_INFO_LOAD_NEXT) && filmInfoUpdate.size() > 0) {
                            processUpdateInfoQueue();
                        }

                    }
                }

                @Override
                public void onNothingSelected(AdapterView<?> parent) {
                    setSelectedFilm(null);
                }
            });

            vGallery.setOnItemClickListener(new AdapterView.OnItemClickListener() {

                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    // Only a tap on the centred item opens a film; a tap on a side item has no
                    // effect here.
                    if (position == vGallery.getSelectedItemPosition()) {
                        onItemClicked((Film) vGallery.getSelectedItem());
                    }
                }
            });

        } else {
            vCoverFlow.setOnItemSelectedListener(new GlCoverFlowView.OnItemSelectedListener() {

                @Override
                public void onItemSelected(GlCoverFlowView parent, int position, boolean moving,
                        boolean pressed) {
                    // The title follows the flow while it moves. setSelectedFilm, which enables
                    // the rating buttons and loads the film's vote, runs only once the flow stops.
                    if (position == vCoverFlow.getCurrentItemPosition()) {
                        if (position < 0 || position >= adapter.getCount())
                            return;
                        /*
                         * W selektorze tak samo jak w galerii zmieniamy aktualnie wybrany film.
                         * Do tego uaktualniamy informacje o aktualnie wybranym filmie, tzn. jego
                         * tytuł.
                         */

                        Film item = (Film) adapter.getItem(position);
                        filmTitle.setText(item.title);
                        if (!moving && position >= 0) {
                            setSelectedFilm(item);
                        }
                    }

                    // Unlike the gallery, the batch check runs for every reported position, not
                    // only the current one.
                    if (position >= adapter.getCount() - FILM_INFO_LOAD_NEXT && filmInfoUpdate.size() > 0) {
                        processUpdateInfoQueue();
                    }
                }

                @Override
                public void onNothingSelected(GlCoverFlowView parent) {
                    setSelectedFilm(null);
                }

                @Override
                public void onItemClicked(GlCoverFlowView parent, int position) {
                    // otwieramy tylko element, który jest aktualnie na środku selektora
                    if (position == vCoverFlow.getCurrentItemPosition()) {
                        UserRecommendationsActivity.this.onItemClicked((Film) vCoverFlow.getCurrentItem());
                    }
                }

                @Override
                public void onItemLongPress(GlCoverFlowView parent, int idx) {
                }
            });
        }

        rateBar = (RateBar) findViewById(R.id.recommendationRateBar);
        wantToSee = findViewById(R.id.wantToSee);
        dontWantToSee = findViewById(R.id.dontWantToSee);

        // All three controls stay disabled until setSelectedFilm receives a film.
        rateBar.setEnabled(false);
        wantToSee.setEnabled(false);
        dontWantToSee.setEnabled(false);

        rateBar.setOnRateChangeListener(new RateBar.OnRateActionListener() {

            @Override
            public void onRateHighlight(int after, int before) {
            }

            @Override
            public void onRateChange(int after, int before) {

                // The enabled check drops changes made while no film is selected. saveUserVote is
                // told whether a rate above 0 existed before this change.
                if (rateBar.isEnabled() && selectedFilm != null) {
                    saveUserVote(before > 0);
                }
            }
        });

        wantToSee.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if (v.isEnabled()) {
                    // Works as a toggle. Pressing the highlighted button clears the flag to level
                    // 0; otherwise it sets level 3.
                    saveWantToSee(UserRecommendationsActivity.this.wantToSee.isSelected() ? 0 : 3);
                }
            }
        });

        dontWantToSee.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if (v.isEnabled()) {
                    // The same toggle for "don't want to see", which switches between level -1 and
                    // level 0.
                    saveWantToSee(UserRecommendationsActivity.this.dontWantToSee.isSelected() ? 0 : -1);
                }
            }
        });
    }

    protected void onItemClicked(Film item) {
        if (item != null) {
            // When the recommendation carries a cinema date, it is passed on so the film page can
            // open with it.
            RecommendedFilm recommendation = getRecommendation(item.getId());
            if (recommendation != null && recommendation.cinemaDate != null)
                ActivityUtil.openFilmPage(this, item.getId(), recommendation.getCinemaDate());
            else
                ActivityUtil.openFilmPage(this, item.getId());
        }
    }

    /**
     * Ustawia aktualnie wybrany film oraz włącza lub wyłącza przyciski oceny.
     */
    public void setSelectedFilm(Film film) {
        // Synchronizes on the activity, as fetchUserVote and the save methods do, so selectedFilm
        // and its vote fields change together. Reselecting an equal film does nothing. A new film
        // reads its vote from the in-memory maps, not the database.
        synchronized (this) {
            if (film == null) {
                selectedFilm = null;
                filmTitle.setText("");

                rateBar.setEnabled(false);
                wantToSee.setEnabled(false);
                dontWantToSee.setEnabled(false);
            } else if (!film.equals(selectedFilm)) {
                Log.d(LOG_CAT, "set " + film.title);
                selectedFilm = film;
                filmTitle.setText(selectedFilm.title);

                rateBar.setEnabled(true);
                wantToSee.setEnabled(true);
                dontWantToSee.setEnabled(true);

                fetchUserVote(false);
            }
        }
    }

    /**
     * Wyzerowuje wszystkie wartości wykorzystywane w ekranie
     * - użytkownicy oceny i co chce zobaczyc
     * - ustawia ostatni typ na film
     * - wyświetla pusty widok coverflow
     * 
     * Funkcja wykorzystywana w przełączaniu użytkowników.
     */
    protected void clearViewData() {
        // New map instances replace the old ones, so nothing of the previous user's votes or flags
        // is reused.
        userVotes = new HashMap<Long, UserFilmVote>();
        userWantToSee = new HashMap<Long, UserFilmWantToSee>();

        recommendations = null;
        lastMode = 1;
        // Forgets the shown type, so that showUserRecommendations loads it again.
        currentType = -1;
        lastFilm = -1;

        // The picker is emptied and the progress bar brought back until the next load shows a
        // list.
        adapter.swapData(new ArrayList<Film>());

        if (switcher.getCurrentView() != vProgresBar)
            switcher.showPrevious();
    }

    /**
     * Przełączenie rodzaju prezentowanych rekomendacji. Odświeżenie listy filmów. Uruchomienie
     * żądania nowych danych z aplikacji.
     */
    public void showUserRecommendations(int type) {

        Log.d(LOG_CAT, "showUserRecommendations " + type);

        // Asking for the type already shown is ignored, which is why clearViewData resets
        // currentType to force a reload.
        if (type == currentType)
            return;

        findViewById(R.id.filterFilm).setSelected(type == 1);
        findViewById(R.id.filterInCinema).setSelected(type == 4);
        findViewById(R.id.filterInTv).setSelected(type == 8);
        findViewById(R.id.filterSerial).setSelected(type == 2);

        // The API request and the database tasks of the previous type are stopped before the new
        // type is loaded.
        recommendationLoadHelper.stop();
        cancelAllManagedTasks();

        currentType = type;
        if (switcher.getCurrentView() != vProgresBar) {
            switcher.showPrevious();
        }
        adapter.swapData(new ArrayList<Film>());

        loadRecommendationsFromDb();

        Log.d(LOG_CAT, "start api");
        // The database is always read first. The API is called only until it has succeeded once in
        // this instance, and its success runs loadRecommendationsFromDb again.
        if (!recommendationsLoaded)
            recommendationLoadHelper.start(this, getString(R.string.dialog_recommendation_update));
    }

    private long getRequiredCityId() {
        UserLocationManager umgr = UserLocationManager.getInstance();

        // A city id of -1 means the user has no city chosen.
        long cityId = umgr.getUserLocation(false).getCityId();

        // if no city selected then the default city is used
        if (cityId == -1L)
            cityId = umgr.getDefaultCityId();

        return cityId;
    }

    /**
     * Uruchamia zadanie ładujące z bazy danych rekomendacje, oceny i chęci obejrzenia
     * oraz listę premier. Następnie uruchamiane jest dokładanie informacji o filmach.
     */
    private void loadRecommendationsFromDb() {
        Log.d(LOG_CAT, "load from db " + currentType);

        // The city is read once, before the task, and captured for the query.
        final long cityId = getRequiredCityId();

        // Ids still queued for the previous type are dropped so their details are not fetched.
        filmInfoUpdate.clear();

        // The numeric task id is cancelled before the load starts.
        cancelManagedTask(1);

        runManagedTask(LOAD_FILMS_TASK, new FwOrmliteTask<Integer>() {

            @Override
            protected void afterQuery(Integer result) {
                // The empty message appears only after the API call succeeded. An empty result
                // read before that leaves the progress bar up while the API call runs.
                if (recommendationsLoaded && recommendations.size() == 0) {
                    hiddeLoadingDialog();

                    Toast text = Toast.makeText(UserRecommendationsActivity.this, getString(R.string.recommendations_empty), Toast
                            .LENGTH_SHORT);
                    text.setGravity(Gravity.CENTER, 0, 0);
                    text.show();
                }
            }

            @Override
            protected Integer runQuery(FwOrmLiteHelper helper) throws SQLException {
                Log.d(LOG_CAT, "select recommendations from database...");

                // recommendations is replaced, but votes and flags are added to the existing maps
                // without clearing, so entries read for earlier types stay available.
                recommendations = RecommendationUtil.getUserRecommendedFilms(helper, cityId, currentType);

                List<Long> filmIds = new ArrayList<Long>();
                for (RecommendedFilm rf : recommendations) {
                    filmIds.add(rf.filmId);
                }

                Log.d(LOG_CAT, "display " + filmIds.size() + " from database...");

                List<UserFilmVote> votes = UserDataUtil.getCurrentUserFilmVotes(helper, filmIds);

                for (UserFilmVote v : votes) {
                    userVotes.put(v.filmId, v);
                }

                List<UserFilmWantToSee> wants = UserDataUtil.getCurrentUserFilmWantToSees(helper, filmIds);

                for (UserFilmWantToSee w : wants) {
                    userWantToSee.put(w.filmId, w);
                }

                Log.d(LOG_CAT, "Loaded " + userWantToSee.size() + " wants");
                // The premiere list is rebuilt from films found in the user's city for today's
                // date.
                premiereList.clear();
                List<Film> premieres = (List) RepertoireUtil.getFilmsInCity(helper, cityId, new int[] {
                        SimpleDate.now().asInteger() }, true)
                        .get(1);
                if (premieres != null && premieres.size() > 0) {

                    for (Film f : premieres) {
                        premiereList.add(f.getId());
                    }
                }

                // info can be loaded only when there are recommendations
                if (recommendations.size() > 0)
                    loadRecommendationsFilmInfo();

                // The count is the task's result; afterQuery reads recommendations directly
                // instead.
                return recommendations.size();
            };
        });
    }

    /**
     * Kolejkuje id rekomendowanych filmów do pobrania informacji o filmach
     * i uruchamia przetwarzanie kolejki.
     */
    private void loadRecommendationsFilmInfo() {
        // The queue is rebuilt in recommendation order, so the first batch covers the start of the
        // list.
        Log.d(LOG_CAT, "loadRecommendationsFilmInfo()");

        filmInfoUpdate.clear();

        if (recommendations != null) {
            for (RecommendedFilm rf : recommendations) {
                filmInfoUpdate.add(rf.filmId);
            }
        }

        Log.d(LOG_CAT, "load film info for: " + filmInfoUpdate.size());

        processUpdateInfoQueue();
    }

    /**
     * Sprawdzamy czy istnieje jeszcze coś do zaaktualizowania - info o filmach. Jeśli tak to
     * uruchamiane jest pobieranie informacji.<br>
     * Pobieranie odbywa się paczkami po FILMS_INFO_PACK_SIZE filmów.
     */
    private void processUpdateInfoQueue() {
        // Does nothing when the queue is empty or a batch is already in flight. Otherwise it takes
        // up to FILMS_INFO_PACK_SIZE ids from the front of the queue and loads their details.
        if (filmInfoUpdate != null && filmInfoUpdate.size() != 0 && !filmInfoUpdateProcessing) {
            filmInfoUpdateProcessing = true;

            int ql = Math.min(FILMS_INFO_PACK_SIZE, filmInfoUpdate.size());
            long ids[] = new long[ql];

            for (int i = 0; i < ql; i++) {
                // Each id is read from the head of the queue and then removed, so the queue
                // shrinks by ql entries.
                ids[i] = filmInfoUpdate.get(0);
                filmInfoUpdate.remove(0);
            }

            Log.d(LOG_CAT, "filmLoader.load(" + ql + " elements)");

            FilmsLoader loader = new FilmsLoader(this, 1);

            loader.load(ids, new FilmsLoader.Callback() {

                @Override
                public void onLoaded(List<Film> loaded) {
                    for (Film f : loaded) {
                        filmInfoShort.put(f.getId(), f);
                    }

                    // The list is rebuilt from all details loaded so far, so each batch extends
                    // what the picker shows.
                    displayLoadedRecommendations();

                    /*
                     * It should work only when lastFilm is not -1. After resetting all
                     * information
                     * lastFilm should be reset as well.
                     */
                    if (lastFilm > 0 && filmInfoShort.containsKey(lastFilm)) {
                        Film film = filmInfoShort.get(lastFilm);

                        int idx = adapter.getItemPosition(film);
                        if (idx >= 0) {
                            if (useGallery)
                                vGallery.setSelection(idx, true);
                            else
                                vCoverFlow.setSelection(idx, true);

                            lastFilm = -1;
                        }
                    }

                    // The flag is cleared before the check so the chained call can start. The next
                    // batch follows at once only if the current position is already near the end.
                    filmInfoUpdateProcessing = false;

                    if (getCurrentItemPosition() >= (adapter.getCount() - FILM_INFO_LOAD_NEXT)
                            && filmInfoUpdate.size() > 0) {
                        processUpdateInfoQueue();
                    }
                }

                @Override
                public void onFailure() {
                    // Clearing the flag lets the next near-end position start the following batch.
                    filmInfoUpdateProcessing = false;
                }
            });
        }
    }

    protected int getCurrentItemPosition() {
        return useGallery ? vGallery.getSelectedItemPosition() : vCoverFlow.getCurrentItemPosition();
    }

    /**
     * One list instance is cleared, refilled and handed to adapter.swapData on every rebuild.
     */
    final List<Film> filmList = new ArrayList<Film>();

    /**
     * Builds the picker list in recommendation order from films whose details are loaded, skipping
     * films rated above 0 and films with level -1. In cinema mode (type 4), premieres move to the
     * front in their relative order. For example, A, B (premiere), C, D (premiere) becomes B, D,
     * A, C.
     */
    private void displayLoadedRecommendations() {
        // hide loading dialog when any films were loaded or there is nothing to display
        if (filmInfoShort.size() > 0 || recommendations == null || recommendations.isEmpty())
            hiddeLoadingDialog();

        Log.d(LOG_CAT, "display loaded recommendations");

        filmList.clear();
        int nextPremiereIdx = 0;
        if (recommendations != null) {
            for (RecommendedFilm rf : recommendations) {
                Film f = filmInfoShort.get(rf.filmId);

                if (f != null) {

                    // We hide films that user has already rated
                    UserFilmVote v = userVotes.get(f.getId());
                    if (v != null && v.rate > 0)
                        continue;// skip rated by user

                    // we hide films that user selected as not want to see
                    UserFilmWantToSee w = userWantToSee.get(f.getId());
                    if (w != null && w.level == -1)
                        continue;

                    // in cinema mode premieres go to the front of the list
                    if (currentType == 4 && premiereList.contains(f.getId()))
                        filmList.add(nextPremiereIdx++, f);
                    else
                        filmList.add(f);
                }
            }
        }

        Log.d(LOG_CAT, "Show " + filmList.size() + " recommendations");

        adapter.swapData(filmList);
        adapter.notifyDataSetChanged();

        // The first successful rebuild replaces the progress bar with the picker.
        if (switcher.getCurrentView() == vProgresBar)
            switcher.showNext();
    }

    /**
     * Clears the loading dialog and shows the content side of the switcher if the progress bar is
     * still visible; repeated calls leave the switcher as it is.
     */
    private void hiddeLoadingDialog() {
        clearLoadingDialog();
        if (switcher.getCurrentView() == vProgresBar)
            switcher.showNext();
    }

    /**
     * Prepares a single GetRecommendedFilms call for the current user and city. On success the
     * recommendations are read again from the database. On failure the progress view is hidden and
     * a retry dialog restarts the same helper.
     */
    private final ApiLoadHelperWithMessage recommendationLoadHelper = new ApiLoadHelperWithMessage() {

        @Override
        protected ApiMethodCall<?>[] prepareMethods() {
            return new ApiMethodCall<?>[] { new GetRecommendedFilms(UserSession.getCurrentUserId(), getRequiredCityId()) };
        }

        @Override
        public void onAllReturned(ApiMethodCall<?>[] successMethods, ApiMethodCall<?>[] failureMethods) {
            // Only the first method is checked because prepareMethods creates exactly one.
            if (successMethods.length > 0 && successMethods[0].isSuccess()) {
                Log.d(LOG_CAT, "onAllReturned");

                recommendationsLoaded = true;
                loadRecommendationsFromDb();
            } else if (failureMethods.length > 0) {
                hiddeLoadingDialog();
                showRetryLoadDialog(new RetryDialogListener() {

                    @Override
                    protected void onRetryClick() {
                        recommendationLoadHelper.start(UserRecommendationsActivity.this);
                    }
                }, failureMethods);
            }
        }
    };

    Handler h = new Handler();

    /**
     * Ustawia ocenę i chęć obejrzenia aktualnie wybranego filmu z pamięci,
     * a przy odświeżeniu pobiera je z bazy danych, po czym aktualizuje widok.
     */
    protected void fetchUserVote(boolean refresh) {

        // With refresh false, the vote and flag come from the in-memory maps and the buttons
        // update at once. With refresh true, they are read from the database; an earlier fetch is
        // cancelled first, and the result is applied only if the same film is still selected.
        final long filmId;

        synchronized (this) {
            // The selected film's id is captured under the lock, so the database task and the
            // later check compare against this film even if the selection changes meanwhile.
            if (selectedFilm == null)
                return;

            filmId = selectedFilm.getId();
            selectedFilmVote = userVotes.get(filmId);
            selectedFilmWantToSee = userWantToSee.get(filmId);
        }

        // w niektórych przypadkach nie ma potrzeby pobierać obiektu z bazy danych
        if (!refresh)
            updateUserFilmRating();
        else {
            Log.d(LOG_CAT, "fetch user vote for " + filmId + " from db");
            cancelManagedTask(FETCH_USER_FILM_VOTE_TASK);
            runManagedTask(FETCH_USER_FILM_VOTE_TASK, new FwOrmliteTask<Pair<UserFilmVote, UserFilmWantToSee>>() {

                @Override
                public Pair<UserFilmVote, UserFilmWantToSee> runQuery(FwOrmLiteHelper helper) throws SQLException {
                    Log.d(LOG_CAT, "Fetch vote from DB");
                    return new Pair<UserFilmVote, UserFilmWantToSee>(UserDataUtil.getCurrentUserFilmVote(filmId),
                            UserDataUtil.getCurrentUserFilmWantToSee(helper, filmId));
                }

                @Override
                public void afterQuery(Pair<UserFilmVote, UserFilmWantToSee> result) {
                    if (result == null) {
                        selectedFilmVote = null;
                        selectedFilmWantToSee = null;
                    } else if (selectedFilm != null && selectedFilm.getId() == filmId) {
                        selectedFilmVote = result.first;
                        selectedFilmWantToSee = result.second;
                    }

                    // The maps are updated whether or not the film is still selected, so a later
                    // selection of that film shows the fresh data.
                    if (result.first != null)
                        userVotes.put(result.first.filmId, result.first);

                    if (result.second != null)
                        userWantToSee.put(result.second.filmId, result.second);

                    updateUserFilmRating();
                    // The covers are redrawn so their badges and the cover flow's visible views
                    // reflect the new data.
                    adapter.notifyDataSetChanged();
                    if (!useGallery)
                        vCoverFlow.updateVisibleViews(true);
                }
            });
        }
    }

    /**
     * Ustawienia w widokach informacji o aktualnej ocenie filmu.
     * Działa tylko dla aktualnie wybranego filmu.
     */
    protected void updateFilmVote(long filmId, UserFilmVote vote) {
        // Acts only for the selected film. A null vote, sent on removal, clears the shown rate.
        if (selectedFilm != null && selectedFilm.getId() == filmId) {
            selectedFilmVote = vote;

            if (vote != null)
                userVotes.put(vote.filmId, vote);

            updateUserFilmRating();

            adapter.notifyDataSetChanged();
            if (!useGallery)
                vCoverFlow.updateVisibleViews(true);
        }
    }

    /**
     * Interpretacja poziomu chcenia obejrzenia filmu.
     * Ustawienie przycisków.
     * 
     * @param level poziom
     */
    protected void setWantToSee(int level) {
        // Requires a selected film that is present in recommendations. It creates the entry when
        // the user has none and marks serials with type 1. Levels map to buttons as follows: -1
        // selects "don't want", above 0 selects "want", and 0 clears both.
        if (selectedFilmWantToSee == null) {
            selectedFilmWantToSee = new UserFilmWantToSee(selectedFilm.getId(), UserSession.getCurrentUserId());
        }

        selectedFilmWantToSee.level = level;
        RecommendedFilm recommendation = getRecommendation(selectedFilm.getId());
        selectedFilmWantToSee.type = recommendation.isSerial ? 1 : 0;

        if (level == -1) {
            wantToSee.setSelected(false);
            dontWantToSee.setSelected(true);
        } else if (level > 0) {
            wantToSee.setSelected(true);
            dontWantToSee.setSelected(false);
        } else {
            wantToSee.setSelected(false);
            dontWantToSee.setSelected(false);
        }
    }

    /**
     * Ustawienia oceny oraz informacji o chęci. Domyślne wartości informacji.
     */
    protected void updateUserFilmRating() {

        // The vote is shown only when it belongs to the selected film, and a rate of 0 or less is
        // shown as 0. Without a selected film, or with a vote for another film, the rate bar and
        // both buttons are reset.
        if (selectedFilm != null
                && (selectedFilmVote == null || selectedFilmVote.filmId == selectedFilm.getId())) {
            Log.d(LOG_CAT, "update rate for " + selectedFilm.title);
            if (selectedFilmVote != null) {
                rateBar.setRate(selectedFilmVote.rate > 0 ? selectedFilmVote.rate : 0, false);
            } else {
                rateBar.setRate(0, false);
            }

            if (selectedFilmWantToSee != null)
                setWantToSee(selectedFilmWantToSee.level);
            else {
                wantToSee.setSelected(false);
                dontWantToSee.setSelected(false);
            }
        } else {
            rateBar.setRate(0, false);

            wantToSee.setSelected(false);
            dontWantToSee.setSelected(false);
        }
    }

    /**
     * Zapisuje ocenę aktualnie wybranego filmu i wysyła ją przez API.
     */
    protected void saveUserVote(boolean newRate) {
        // Requires a selected film, which the rate bar listener checks. The existing vote object
        // is reused and edited in place, with the bar's rate, the current time as seen and type 1
        // for serials.
        final long filmId = selectedFilm.getId();
        final UserFilmVote vote;
        final int rate = rateBar.getRate();

        synchronized (this) {
            if (selectedFilmVote == null)
                selectedFilmVote = new UserFilmVote(filmId, UserSession.getCurrentUserId());

            vote = selectedFilmVote;
            vote.rate = rate;
            vote.setSeen(System.currentTimeMillis());
            vote.filmType = getRecommendation(filmId).isSerial ? 1 : 0;
        }

        Log.d(LOG_CAT, "vote " + vote.rate + " for " + selectedFilm.title);
        // When a rate existed before this change, a highlighted want-to-see is switched off on
        // screen only.
        if (newRate && wantToSee.isSelected())
            wantToSee.setSelected(false);

        // On success, the vote is stored in userVotes. On failure, fetchUserVote(false) redraws
        // the controls from the in-memory state.
        ApiMethodCall<?> methodCall = new AddUserFilmVote(vote, new ApiMethodCallback(this) {

            @Override
            public void onMethodReturn(final ApiMethodCall<?> method) {

                if (!method.isSuccess()) {
                    if (Log.enabled)
                        Log.d(LOG_CAT, "vote failed " + (vote != null ? vote.rate : "vote is null") + " for "
                            + (selectedFilm != null ? selectedFilm.title : "selectedFilm is null"));

                    fetchUserVote(false);
                } else {
                    userVotes.put(filmId, vote);

                    if (Log.enabled)
                        Log.d(LOG_CAT, "vote success " + (vote != null ? (vote.rate + " for " + vote.filmId) : "vote is null"));
                }
            }
        });

        getApiServiceConnection().sendMethodsPost(methodCall);
    }

    /**
     * Updates a new or existing entry with the level and the serial type, then sends it. Both
     * buttons stay disabled until the API answers, so a second toggle cannot be sent meanwhile.
     * The selection is shown at once. Success stores the entry in userWantToSee, and failure
     * redraws from memory.
     */
    void saveWantToSee(int level) {
        final long filmId = selectedFilm.getId();

        Log.d(LOG_CAT, "save want to see to " + level);

        final UserFilmWantToSee wantToSee;
        synchronized (this) {
            if (selectedFilmWantToSee == null)
                wantToSee = new UserFilmWantToSee(selectedFilm.getId(), UserSession.getCurrentUserId());
            else
                wantToSee = selectedFilmWantToSee;

            RecommendedFilm recommendation = getRecommendation(selectedFilm.getId());
            wantToSee.type = recommendation.isSerial ? 1 : 0;
            wantToSee.level = level;
        }

        this.wantToSee.setEnabled(false);
        dontWantToSee.setEnabled(false);

        if (level > 0) {
            this.wantToSee.setSelected(true);
            dontWantToSee.setSelected(false);
        } else if (level < 0) {
            this.wantToSee.setSelected(false);
            dontWantToSee.setSelected(true);
        } else {
            this.wantToSee.setSelected(false);
            dontWantToSee.setSelected(false);
        }

        ApiMethodCall<?> methodCall = new AddUserFilmWantToSee(wantToSee, new ApiMethodCallback(this) {

            @Override
            public void onMethodReturn(ApiMethodCall<?> method) {
                if (!method.isSuccess()) {
                    fetchUserVote(false);
                } else {
                    userWantToSee.put(filmId, wantToSee);
                }

                // The buttons are re-enabled whatever the outcome.
                UserRecommendationsActivity.this.wantToSee.setEnabled(true);
                dontWantToSee.setEnabled(true);
                Log.d(LOG_CAT, "save want to see " + (method.isSuccess() ? " sukces " : " porażka"));
            }
        });

        getApiServiceConnection().sendMethodsPost(methodCall);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // The GL view is paused and resumed with the activity; the Gallery needs no such calls.
        if (!useGallery && vCoverFlow != null)
            vCoverFlow.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (!useGallery && vCoverFlow != null)
            vCoverFlow.onResume();
    }

    /**
     * Linear search of recommendations by film id that returns null when the id is absent. It
     * requires recommendations to be non-null, which holds once a database load has run.
     */
    private RecommendedFilm getRecommendation(long filmid) {
        for (Iterator<RecommendedFilm> iterator = recommendations.iterator(); iterator.hasNext();) {
            RecommendedFilm building = (RecommendedFilm) iterator.next();
            if (building.filmId == filmid)
                return building;
        }
        return null;
    }

    /**
     * Uzupełnia oznaczenia okładek filmów (premiera, dopasowanie do gustu).
     */
    GlCoverFlowFilmsAdapter.BadgeDataCallback badgeCallback = new GlCoverFlowFilmsAdapter.BadgeDataCallback<Film>() {

        @Override
        public void updateBadge(FilmBadgedImageView badgedCover, Film item) {
            // Films in premiereList get the premiere badge, and films found among the
            // recommendations get a taste badge from the recommendation's value.
            RecommendedFilm recommendation = getRecommendation(item.getId());

            if (premiereList.contains(item.getId()))
                badgedCover.setPremiere();

            if (recommendation != null)
                badgedCover.setTaste(recommendation.value);

            /*
             * mark the cover as updated and drop its cached drawing
             */
            synchronized (badgedCover) {
                badgedCover.setUpdated(true);
                badgedCover.destroyDrawingCache();
            }
        }

        @Override
        public void cancelCallbacks() {
        }
    };

    @Override
    public boolean requirePhonePortraitOrientation() {
        // This screen always asks for portrait orientation on phones.
        return true;
    }
}
