/*
 * Shows a film ranking screen that can be filtered by genre. onCreate registers a receiver that
 * forwards vote and want-to-see changes to the loading wrapper, and builds a genre list with an
 * overall entry at index 0. It then sets up the list and starts both the ranking load and a
 * configuration load that appends the main genres. When the ranking call returns, its elements go
 * to the wrapper, which pages film data into the list. Choosing another genre, logging in or
 * logging out clears the list and reloads it through reloadRanking.
 */
package com.sytanor.android.ranking;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.sytanor.android.Sytanor;
import com.sytanor.android.R;
import com.sytanor.android.api.ApiMethodCall;
import com.sytanor.android.api.FilmGenre;
import com.sytanor.android.api.activity.ApiLoadHelper;
import com.sytanor.android.api.activity.ApiLoadHelperWithMessage;
import com.sytanor.android.api.methods.get.GetConfiguration;
import com.sytanor.android.api.methods.get.GetRankingFilms;
import com.sytanor.android.api.methods.get.RankingElement;
import com.sytanor.android.common.SytanorCommonMenuActivity;
import com.sytanor.android.data.db.ConfigurationUtils;
import com.sytanor.android.data.db.Film;
import com.sytanor.android.data.db.UserFilmVote;
import com.sytanor.android.user.EmptyFilmVoteReceiver;
import com.sytanor.android.user.FilmVoteReceiver;
import com.sytanor.android.util.ActivityUtil;
import com.sytanor.android.util.ViewUtils;

import java.util.ArrayList;
import java.util.List;

public class RankingActivity extends SytanorCommonMenuActivity {

    private ApiLoadHelperWithMessage rankingLoadHelper;

    private ApiLoadHelper genresLoadHelper;

    private FilmVoteReceiver voteReceiver;

    private AlertDialog genreFilterDialog;

    private ArrayAdapter<FilmGenre> genresFilterAdapter;

    private RankinElementsFilmLoadingWraper loadingWrapper;

    private ListView listView;

    /**
     * Index 0 is the overall entry with id -1, and configured genres follow it. The list is shared
     * with genresFilterAdapter, so changes appear in the dialog after notifyDataSetChanged.
     */
    private List<FilmGenre> genres;

    /**
     * This is the last chosen dialog row; 0 matches selectedGenre being null.
     */
    private int selectedGenreIdx;

    private FilmGenre selectedGenre;

    protected View.OnClickListener genreFilterClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            showGenreFilterDialog(v);
        }
    };

    @Override
    protected void onCreate(Bundle state) {
        super.onCreate(state);

        // Incoming vote, vote-removal and want-to-see broadcasts update the rows already shown.
        voteReceiver = new EmptyFilmVoteReceiver() {
            @Override
            public void onAddFilmVote(long userId, UserFilmVote vote) {
                loadingWrapper.udpateVote(vote);
            }

            @Override
            public void onRemoveFilmVote(long userId, long filmId) {
                loadingWrapper.removeVote(filmId);
            }

            @Override
            public void onFilmWantToSee(long filmId, long userId, int level) {
                loadingWrapper.updateWts(filmId, level);
            }
        };
        registerReceiver(voteReceiver, FilmVoteReceiver.getApiFilter());

        selectedGenre = null;
        selectedGenreIdx = 0;
        genres = new ArrayList<FilmGenre>();
        genres.add(new FilmGenre(-1L, "Sytanor top 500"));

        genresFilterAdapter = new ArrayAdapter<FilmGenre>(this,
                R.layout.simple_list_item_single_choice, genres);

        // initUI must run before the wrapper is bound, because it creates listView.
        initUI();

        rankingLoadHelper = new ApiLoadHelperWithMessage() {

            @Override
            public void onMethodReturn(ApiMethodCall<?> m) {
                // Results that arrive after onDestroy has cleared loadingWrapper are skipped.
                if (loadingWrapper != null && m.getMethodName().equals("getRankingFilms")) {
                    GetRankingFilms method = (GetRankingFilms) m;
                    List<RankingElement> elements = (List<RankingElement>) method.getCachedResult();
                    loadingWrapper.setRankingElements(elements);
                    // The ranking is handed over first, and startLoad then pages film data from
                    // the first slice.
                    loadingWrapper.startLoad();
                }
            }

            @Override
            protected ApiMethodCall<?>[] prepareMethods() {
                // selectedGenre is read when each load starts, so every reloadRanking fetches the
                // current choice; null requests the overall ranking.
                return new ApiMethodCall[] {
                    new GetRankingFilms(selectedGenre, true)
                };
            }
        };

        genresLoadHelper = new ApiLoadHelper() {
            @Override
            public void onMethodReturn(ApiMethodCall<?> m) {
                if (m.getMethodName().equals("getConfiguration")) {
                    // Genres are appended after the overall entry, so index 0 stays the same.
                    genres.addAll(ConfigurationUtils.getMainGenres());
                    genresFilterAdapter.notifyDataSetChanged();
                }
            }

            @Override
            public void onAllReturned(ApiMethodCall<?>[] successMethods, ApiMethodCall<?>[] failureMethods) {
            }

            @Override
            public ApiMethodCall<?>[] onBeforeLoad() {
                return new ApiMethodCall[] {
                        new GetConfiguration()
                };
            }
        };

        loadingWrapper = new RankinElementsFilmLoadingWraper(this);
        loadingWrapper.bind(listView);

        reloadRanking();

        genresLoadHelper.start(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // The dialog is dismissed and its field cleared, so the next open builds it again.
        dismissGenreFilterDialog();
        rankingLoadHelper.stop();
        genresLoadHelper.stop();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Loads that onPause stopped before their results came start again.
        if (!rankingLoadHelper.isActive() && loadingWrapper.getLoadedCount() == 0)
            reloadRanking();
        // A size of 1 means only the overall entry is present, so the configuration has not been
        // applied yet.
        if (!genresLoadHelper.isActive() && genres.size() == 1)
            genresLoadHelper.start(this);
    }

    private void reloadRanking() {
        updateTitle();
        
        // Clearing the list first lets the empty view with its loader show until the new ranking
        // pages in.
        loadingWrapper.resetAdapter();
        // Any load still running for the previous selection is stopped before one starts for the
        // current selection.
        rankingLoadHelper.stop();
        rankingLoadHelper.start(this, "Ładuję ranking...");
    }

    @Override
    protected void onUserLogin() {
        super.onUserLogin();
        // The list is reloaded because the votes and want-to-see levels attached to items depend
        // on who is logged in.
        reloadRanking();
    }

    @Override
    protected void onUserLogout() {
        super.onUserLogout();
        reloadRanking();
    }

    @Override
    protected void onDestroy() {
        // The receiver is unregistered first, so no broadcast reaches the wrapper while it is
        // being disposed.
        unregisterReceiver(voteReceiver);
        voteReceiver = null;

        rankingLoadHelper = null;
        genresLoadHelper = null;

        loadingWrapper.unbind();
        loadingWrapper.dispose();
        loadingWrapper = null;

        cancelAllManagedTasks();

        super.onDestroy();
    }

    private void dismissGenreFilterDialog() {
        if (genreFilterDialog != null) {
            genreFilterDialog.dismiss();
            genreFilterDialog = null;
        }
    }

    void initUI() {
        setContentView(R.layout.common_base_list_activity);
        getTitleBarFragment().setSearchButton(genreFilterClickListener);

        listView = (ListView) findViewById(R.id.listView);

        listView.setEmptyView(findViewById(R.id.empty));
        listView.setFastScrollEnabled(true);
        ViewUtils.updateEmptyViewLoader(listView.getEmptyView(),
                R.string.dialog_loading,
                true);

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> adapter, View item, int pos, long id) {
                if (item instanceof RankingElementListItem) {
                    Film film = ((RankingElementListItem) item).getFilm();
                    if (film != null) {
                        ActivityUtil.openFilmPage(RankingActivity.this, film.getId());
                    }
                }
            }
        });
    }

    protected void updateTitle() {
        if (selectedGenre == null) {
            setBarTitle(R.string.ranking_title);
        } else {
            // For example, a genre named "Comedy" gives the title "Top comedy".
            setBarTitle("Top " + selectedGenre.getName().toLowerCase());
        }
    }

    protected void showGenreFilterDialog(View v) {
        // Found with equals in genres, or 0 when nothing matches or no genre is chosen. It only
        // takes effect when the dialog is built below, because an existing dialog is reused as it
        // is.
        int selectedIdx;
        if (selectedGenre == null) {
            selectedIdx = 0;
        } else {
            selectedIdx = 0;
            for (int i = 0; i < genres.size(); i++) {
                if (genres.get(i).equals(selectedGenre)) {
                    selectedIdx = i;
                    break;
                }
            }
        }

        if (genreFilterDialog == null) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            genreFilterDialog = builder
                    .setSingleChoiceItems(genresFilterAdapter, selectedIdx,
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dismissGenreFilterDialog();
                                    // Picking the row that is already chosen only closes the
                                    // dialog, with no reload.
                                    if (selectedGenreIdx != which) {
                                        selectedGenreIdx = which;
                                        // Row 0 is the overall entry, so choosing it clears the
                                        // filter.
                                        if (which == 0) {
                                            selectedGenre = null;
                                        } else {
                                            selectedGenre = genres.get(which);
                                        }
                                        reloadRanking();
                                    }
                                }
                            }).setCancelable(true).create();
        }

        genreFilterDialog.show();

        DisplayMetrics metrics = Sytanor.getApp().getResources().getDisplayMetrics();
        // For example, a 1080x1920 screen gives a dialog of 1060x960 pixels.
        genreFilterDialog.getWindow().setLayout(metrics.widthPixels - 20, metrics.heightPixels / 2);
    }
}
