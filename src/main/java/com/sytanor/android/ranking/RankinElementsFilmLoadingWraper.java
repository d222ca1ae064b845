/*
 * Pages a ranking into a list adapter twenty entries at a time, pairing each ranking element with
 * its film and, for a logged-in user, their vote and want-to-see level. setRankingElements must
 * supply the full ranking before startLoad is called. Each doLoadMore takes the next slice after
 * what the adapter holds, sends a short film-info request for those ids, and in a database
 * callback reads the films, votes and want-to-see rows and appends the finished items. removeVote,
 * udpateVote and updateWts patch items that are already loaded in place.
 */
package com.sytanor.android.ranking;

import android.view.View;
import android.view.ViewGroup;

import com.sytanor.android.api.activity.ApiClientActivity;
import com.sytanor.android.api.methods.get.GetFilmsInfoShort;
import com.sytanor.android.api.methods.get.RankingElement;
import com.sytanor.android.common.adapter.ApiLoadingListWrapper;
import com.sytanor.android.common.adapter.BaseListAdapter;
import com.sytanor.android.common.adapter.LoadingControl;
import com.sytanor.android.data.FwOrmLiteHelper;
import com.sytanor.android.data.db.Film;
import com.sytanor.android.data.db.UserFilmVote;
import com.sytanor.android.data.db.UserFilmWantToSee;
import com.sytanor.android.data.flat.UserSession;
import com.sytanor.android.ranking.RankingElementListItem.RankingElementListItemData;
import com.sytanor.android.util.RepertoireUtil;
import com.sytanor.android.util.UserDataUtil;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class RankinElementsFilmLoadingWraper extends
        ApiLoadingListWrapper<BaseListAdapter<RankingElementListItemData>> {

    private static final int PAGE_SIZE = 20;

    /**
     * This holds the full ranking by reference; while it is null, doLoadMore and the update
     * methods do nothing.
     */
    private List<RankingElement> elements;

    /**
     * Reported through isFullyLoaded; it is set when a slice reaches the end of elements and
     * cleared by startLoad.
     */
    private boolean fullyLoaded = false;

    public RankinElementsFilmLoadingWraper(ApiClientActivity activity) {
        super(activity);
        loadingControl = new LoadingControl.Impl();

        dataAdapter = new BaseListAdapter<RankingElementListItem.RankingElementListItemData>() {

            @Override
            public long getItemId(int position) {
                // Rows have no stable ids, so the position serves as the id.
                return position;
            }

            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                RankingElementListItem item;
                if (convertView != null) {
                    // Recycled rows are reused directly; the cast relies on this adapter only ever
                    // creating RankingElementListItem rows.
                    item = (RankingElementListItem) convertView;
                } else {
                    item = RankingElementListItem.inflateInstance(parent);
                }

                RankingElementListItemData p = getItem(position);
                item.setData(p);
                return item;
            }

        };
    }

    public void setRankingElements(List<RankingElement> elements) {
        this.elements = elements;
    }

    @Override
    public void startLoad() {
        // Cleared before the base class starts loading, so a new load can page again after an
        // earlier one reached the end.
        fullyLoaded = false;
        super.startLoad();
    }

    @Override
    public boolean isFullyLoaded() {
        return fullyLoaded;
    };

    @Override
    protected void resetAdapter() {
        if (getAdapter().getCount() > 0) {
            getAdapter().swapData(null);
        }
    }

    @Override
    protected void doLoadMore(int loadedCount) {
        if (isDisposed() || elements == null) {
            return;
        }

        // LinkedHashMap keeps ranking order for the final addData and lets query results be
        // matched by film id. A film id that appears twice in one slice keeps a single entry,
        // holding the later element.
        final Map<Long, RankingElementListItemData> itemsByFilm = new LinkedHashMap<Long, RankingElementListItem.RankingElementListItemData>();

        // dla kazdego elementu rankingu, w aktualnym zakresie ladowania,
        // tworze odpowiedni obiekt RankingElementListItemData, 
        // oraz pobieram filmId do zaladowania info
        final int count = getAdapter().getCount();
        // The slice starts at the adapter's count, not at loadedCount. Example: with 45 elements
        // and 40 loaded, lastIdx is 60, which is clamped to 45, so indexes 40 to 44 are loaded and
        // the list is marked fully loaded. A slice that ends exactly at the size is also marked.
        int lastIdx = count + PAGE_SIZE;
        if (lastIdx >= elements.size()) {
            lastIdx = elements.size();
            fullyLoaded = true;
        }

        for (int idx = count; idx < lastIdx; idx++) {
            long id = elements.get(idx).getFilmId();
            // Ranks are one-based: index 0 becomes position 1.
            itemsByFilm.put(id, new RankingElementListItemData(elements.get(idx), idx + 1));
        }

        // The database callback and a GetFilmsInfoShort call for the same film ids are sent
        // together through the activity's API connection.
        activity.getApiServiceConnection().sendMethodsGet(
                addCallback(new DbQueryThread<ResultHolder>() {

                    @Override
                    protected ResultHolder doQuery(FwOrmLiteHelper helper) throws SQLException {
                        Set<Long> filmIds = itemsByFilm.keySet();
                        List<Film> films = RepertoireUtil.getFilmsForIds(helper, filmIds);
                        List<UserFilmVote> votes = UserDataUtil.getCurrentUserFilmVotes(helper,
                                filmIds);
                        List<UserFilmWantToSee> wts = UserDataUtil.getCurrentUserFilmWantToSees(
                                helper, filmIds);

                        return new ResultHolder(films, votes, wts);
                    }

                    @Override
                    protected boolean afterQuery(ResultHolder result) {

                        // Each returned film is attached to the item with the same id.
                        for (Film film : result.films) {
                            itemsByFilm.get(film.getId()).setFilm(film);
                        }

                        // Votes and want-to-see levels are queried either way but applied only
                        // while a user is logged in.
                        if (UserSession.isLoggedIn()) {
                            for (UserFilmVote vote : result.votes) {
                                itemsByFilm.get(vote.filmId).setVote(vote);
                            }
                            for (UserFilmWantToSee wts : result.wts) {
                                itemsByFilm.get(wts.filmId).setWtsLevel(wts.level);
                            }
                        }

                        // Items are appended as one batch in ranking order, after all user data
                        // has been attached.
                        getAdapter().addData(new ArrayList<RankingElementListItemData>(
                                itemsByFilm.values()));

                        return true;
                    }

                }, new GetFilmsInfoShort(itemsByFilm.keySet())));

    }

    private static class ResultHolder {
        public List<Film> films;

        public List<UserFilmVote> votes;

        public List<UserFilmWantToSee> wts;

        public ResultHolder(List<Film> films, List<UserFilmVote> votes, List<UserFilmWantToSee> wts) {
            super();
            this.films = films;
            this.votes = votes;
            this.wts = wts;
        }

    }

    public void removeVote(long filmId) {
        BaseListAdapter<RankingElementListItemData> adapter = getAdapter();
        if (adapter == null || elements == null || adapter.getData() == null) {
            return;
        }

        List<RankingElementListItemData> adapterData = adapter.getData();

        // Only items already in the adapter are searched; the first item with a matching film id
        // is changed and the list is redrawn.
        for (RankingElementListItemData data : adapterData) {
            if (data.getRankingElement().getFilmId() == filmId) {
                data.setVote(null);
                adapter.notifyDataSetChanged();
                break;
            }
        }
    }

    public void udpateVote(UserFilmVote vote) {
        BaseListAdapter<RankingElementListItemData> adapter = getAdapter();
        if (adapter == null) {
            return;
        }
        List<RankingElementListItem.RankingElementListItemData> adapterData = adapter.getData();

        if (adapterData == null || elements == null) {
            return;
        }

        for (RankingElementListItemData data : adapterData) {
            // This is the same search as in removeVote, keyed by vote.filmId, and it stores the
            // new vote.
            if (data.getRankingElement().getFilmId() == vote.filmId) {
                data.setVote(vote);
                adapter.notifyDataSetChanged();
                break;
            }
        }
    }

    public void updateWts(long filmId, int level) {
        BaseListAdapter<RankingElementListItemData> adapter = getAdapter();
        if (adapter == null || elements == null || adapter.getData() == null) {
            return;
        }

        for (RankingElementListItemData data : adapter.getData()) {
            if (data.getRankingElement().getFilmId() == filmId) {
                data.setWtsLevel(level);
                adapter.notifyDataSetChanged();
                break;
            }
        }
    }

}
