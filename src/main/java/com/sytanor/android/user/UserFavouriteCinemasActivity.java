/*
 * Shows the user's favourite cinemas and lets the user act on them. The list is reloaded from the
 * database each time the activity starts, through a cinema list task run as managed task 0. The
 * rows are wrapped in CinemaFavouritesListAdapter together with distances from the current
 * coordinates. A tap selects a cinema as the location, a long tap opens the cinema dialog with its
 * favourite state, and the footer row opens the screen for editing favourites.
 */
package com.sytanor.android.user;

import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.sytanor.android.R;
import com.sytanor.android.cinema.CinemaListAbstractActivity;
import com.sytanor.android.cinema.list.CinemaItem;
import com.sytanor.android.cinema.list.CinemaListItem;
import com.sytanor.android.cinema.list.GetCinemaListOrmTask;
import com.sytanor.android.common.adapter.BaseListAdapter;
import com.sytanor.android.data.db.Cinema;
import com.sytanor.android.util.ActivityUtil;
import com.sytanor.android.view.CinemaListItemView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class UserFavouriteCinemasActivity extends CinemaListAbstractActivity {
    private ListView vCinemaList;
    private TextView vEditFavourites;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        initUI();
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Running this in onStart rather than onCreate refreshes the list on every return to the
        // screen, for example after editing favourites.
        display();
    }

    @Override
    protected void display() {
        // Task 0 is cancelled first, so an older query cannot finish after this one and replace
        // the adapter.
        cancelManagedTask(0);
        getOrCreateOrmliteTaskManager().runTask(0, new GetCinemaListOrmTask(vCinemaList, true, false) {

            @Override
            protected void afterQuery(HashMap<String, List<CinemaListItem>> result) {
                List<CinemaItem> items = new ArrayList<CinemaItem>();
                // The task groups items by string key; the groups are flattened into one list in
                // HashMap iteration order, and only CinemaItem entries are kept, so other
                // CinemaListItem kinds never reach the adapter.
                for (List<CinemaListItem> nearbyItems : result.values()) {
                    for (CinemaListItem item : nearbyItems) {
                        if (item instanceof CinemaItem)
                            items.add((CinemaItem) item);
                    }
                }

                // latitude and longitude may be null, in which case the rows show no distance.
                vCinemaList.setAdapter(new CinemaFavouritesListAdapter(items, latitude, longitude));
            }
        });
    }

    protected void initUI() {
        setContentView(R.layout.cinemalist_activity);
        setBarTitle(R.string.cinema_list_favourites);
        vCinemaList = (ListView) findViewById(R.id.cinemaList);
        vEditFavourites = (TextView) getLayoutInflater().inflate(R.layout.add_favorite_cinemas_view, null);
        // The footer is added here, before display sets any adapter; because it is registered
        // without data, getItem returns null at its position.
        vCinemaList.addFooterView(vEditFavourites);

        vCinemaList.setLongClickable(true);
        vCinemaList.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                CinemaItem cinemaItem = (CinemaItem) vCinemaList.getAdapter().getItem(position);
                // The null check skips the footer row and any item without a cinema.
                if (cinemaItem != null && cinemaItem.getCinema() != null) {
                    Cinema cinema = cinemaItem.getCinema();
                    selectCinemaAsLocation(cinema);
                }
            }
        });

        vCinemaList.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {

            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                boolean res = false;

                CinemaItem cinemaItem = (CinemaItem) vCinemaList.getAdapter().getItem(position);
                if (cinemaItem != null && cinemaItem.getCinema() != null) {
                    Cinema cinema = cinemaItem.getCinema();

                    // true is returned only when a cinema was found, so a long press on the footer
                    // is not consumed.
                    openCinemaClickDialog(cinema, cinemaItem.isFavorite());
                    res = true;
                }

                return res;
            }
        });

        vEditFavourites.setOnClickListener(new View.OnClickListener() {

            public void onClick(View v) {
                ActivityUtil.openEditUserFavouriteCinemas(UserFavouriteCinemasActivity.this);
            }
        });
    }

    /**
     * Flat adapter over CinemaItem rows that reuses CinemaListItemView instances.
     */
    public class CinemaFavouritesListAdapter extends BaseListAdapter<CinemaItem> {

        private final Double latitude;
        private final Double longitude;

        public CinemaFavouritesListAdapter(List<CinemaItem> entities, Double latitude, Double longitude) {
            super(entities);
            this.latitude = latitude;
            this.longitude = longitude;
        }

        public View getView(int position, View convertView, ViewGroup parent) {
            CinemaItem item = getItem(position);
            CinemaListItemView itemView;
            // A recycled view of another type is not reused; a new CinemaListItemView is created
            // instead.
            if (convertView != null && convertView instanceof CinemaListItemView) {
                itemView = (CinemaListItemView) convertView;
            } else {
                itemView = new CinemaListItemView(parent.getContext());
            }

            Cinema cinema = item.getCinema();

            // Distance is computed only when both coordinates are known; otherwise null is passed.
            itemView.setCinema(cinema,
                    latitude != null && longitude != null ? cinema.getDistance(latitude, longitude) : null);
            itemView.setFavorite(item.isFavorite());

            return itemView;
        }

        @Override
        public long getItemId(int position) {
            // Row ids are the cinema ids, so the id passed to click listeners identifies the
            // cinema.
            return getItem(position).getCinema().getId();
        }

    }

}
