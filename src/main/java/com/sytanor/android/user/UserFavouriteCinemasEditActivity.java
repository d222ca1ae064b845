/*
 * Lets the user change their favourite cinemas by tapping rows, then saves all changes in one
 * batch. Taps toggle ids in cinemaToAdd and cinemaToRemove without contacting the server, and the
 * adapter reads the same sets to draw each row's icon. Save sends one add or remove API call per
 * id, waits for all of them with a group callback, and finishes with RESULT_OK only when none
 * failed. Cancel, or cancelling the loading dialog, finishes with RESULT_CANCELED. The batch in
 * flight is kept in lastSaveAction so it can be cancelled on dialog cancel or on destroy.
 */
package com.sytanor.android.user;

import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import com.sytanor.android.R;
import com.sytanor.android.api.ApiMethodCall;
import com.sytanor.android.api.ApiMethodCallback;
import com.sytanor.android.api.ApiMethodGroupCallback;
import com.sytanor.android.api.connection.CancellableAction;
import com.sytanor.android.api.methods.post.AddUserFavoriteCinema;
import com.sytanor.android.api.methods.post.RemoveUserFavoriteCinema;
import com.sytanor.android.cinema.list.CinemaItem;
import com.sytanor.android.cinema.list.CinemaListAdapter;
import com.sytanor.android.cinema.list.CinemaListItem;
import com.sytanor.android.cinema.list.GetCinemaListOrmTask;
import com.sytanor.android.common.SytanorCommonMenuActivity;
import com.sytanor.android.common.RetryDialogListener;
import com.sytanor.android.view.CinemaListItemView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class UserFavouriteCinemasEditActivity extends SytanorCommonMenuActivity implements View.OnClickListener {
    private ListView vCinemaList;
    /**
     * Ids of non-favourite cinemas to add on save; cinemaToRemove holds favourite ones to remove.
     * The item's isFavorite decides which set an id can enter, so no id is in both.
     */
    private Set<Long> cinemaToAdd = new HashSet<Long>();
    private Set<Long> cinemaToRemove = new HashSet<Long>();
    /**
     * Handle of the batch being posted; it is null when no save is running.
     */
    private CancellableAction lastSaveAction;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        initUI();
    }

    @Override
    protected void onStart() {
        super.onStart();
        display();
    }

    @Override
    protected void onDestroy() {
        // Cancels any save still running when the activity is destroyed.
        maybeCancelLastSaveAction();
        super.onDestroy();
    }

    private void display() {
        // The previous query is cancelled before a new one starts, so only the latest result sets
        // the adapter.
        cancelManagedTask(0);
        getOrCreateOrmliteTaskManager().runTask(0, new GetCinemaListOrmTask(vCinemaList, false, false) {

            @Override
            protected void afterQuery(HashMap<String, List<CinemaListItem>> result) {
                // Unlike on the favourites screen, the grouped result is passed to
                // CinemaListAdapter unchanged.
                vCinemaList.setAdapter(new CinemaListEditAdapter(result, latitude, longitude));
            }
        });
    }

    protected void initUI() {
        setContentView(R.layout.cinemalist_edit_activity);
        setBarTitle(R.string.cinema_list_favourites);
        vCinemaList = (ListView) findViewById(R.id.cinemaList);
        findViewById(R.id.saveButton).setOnClickListener(this);
        findViewById(R.id.cancelButton).setOnClickListener(this);

        vCinemaList.setLongClickable(true);
        vCinemaList.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                CinemaItem cinemaItem = (CinemaItem) vCinemaList.getAdapter().getItem(position);

                // Only cinema rows toggle; the tapped row's icon is updated directly instead of
                // redrawing the list.
                if (view instanceof CinemaListItemView) {
                    CinemaListItemView cView = (CinemaListItemView) view;
                    Long cinemaId = cinemaItem.getCinema().getId();

                    // Example for favourite cinema 5: the first tap puts 5 in cinemaToRemove and
                    // shows ADD, and a second tap takes it out and shows REMOVE again.
                    // Non-favourites mirror this using cinemaToAdd.
                    if (cinemaItem.isFavorite()) {
                        if (cinemaToRemove.contains(cinemaId)) {
                            cinemaToRemove.remove(cinemaId);
                            cView.setIconType(CinemaListItemView.IconType.REMOVE);
                        } else {
                            cinemaToRemove.add(cinemaId);
                            cView.setIconType(CinemaListItemView.IconType.ADD);
                        }
                    } else {
                        if (cinemaToAdd.contains(cinemaId)) {
                            cinemaToAdd.remove(cinemaId);
                            cView.setIconType(CinemaListItemView.IconType.ADD);
                        } else {
                            cinemaToAdd.add(cinemaId);
                            cView.setIconType(CinemaListItemView.IconType.REMOVE);
                        }
                    }
                }
            }
        });
    }

    class CinemaListEditAdapter extends CinemaListAdapter {

        public CinemaListEditAdapter(HashMap<String, List<CinemaListItem>> entities, Double latitude, Double longitude) {
            super(entities, latitude, longitude);
        }

        public View getView(int position, View convertView, ViewGroup parent) {
            View view = super.getView(position, convertView, parent);

            if (view instanceof CinemaListItemView) {
                CinemaListItemView v = (CinemaListItemView) view;
                CinemaItem c = (CinemaItem) getItem(position);
                Long cinemaId = c.getCinema().getId();

                // REMOVE is shown for cinemas that will be favourites after saving, ADD for the
                // rest; recomputing the icon here from the sets keeps recycled rows in step with
                // earlier taps.
                if ((c.isFavorite() && !cinemaToRemove.contains(cinemaId)) || cinemaToAdd.contains(cinemaId)) {
                    v.setIconType(CinemaListItemView.IconType.REMOVE);
                } else {
                    v.setIconType(CinemaListItemView.IconType.ADD);
                }
            }

            return view;
        }

    }

    public void onClick(View v) {
        // Handles the two buttons registered in initUI.
        if (v.getId() == R.id.cancelButton) {
            exitCancel();
        } else if (v.getId() == R.id.saveButton) {
            doSaveCinemas(cinemaToAdd, cinemaToRemove);
        }
    }

    /**
     * The sets are passed as parameters so the retry listener can resend the same changes.
     */
    protected void doSaveCinemas(final Set<Long> cinemaToAdd, final Set<Long> cinemaToRemove) {
        // Per-call results are ignored; the outcome is judged only by the group callback.
        ApiMethodCallback emptycallback = new ApiMethodCallback(this) {

            public void onMethodReturn(ApiMethodCall<?> method) {
                // do nothing
            }
        };
        ArrayList<ApiMethodCall<?>> methods = new ArrayList<ApiMethodCall<?>>();

        // Because sets are used, each cinema id gets at most one call; adds are queued before
        // removes.
        for (Long cinemaId : cinemaToAdd) {
            methods.add(new AddUserFavoriteCinema(cinemaId, emptycallback));
        }
        for (Long cinemaId : cinemaToRemove) {
            methods.add(new RemoveUserFavoriteCinema(cinemaId, emptycallback));
        }

        // Nothing changed, so the screen finishes as saved without making any API call.
        if (methods.size() == 0) {
            setResult(RESULT_OK);
            finish();
        } else {
            // The group callback is attached before the calls are sent and fires once all
            // methods.size() calls have returned, with the calls split into successes and
            // failures.
            ApiMethodCall.addCommonCallbackBeforeExecute(new ApiMethodGroupCallback(this, methods.size()) {

                @Override
                public void onAllReturned(ApiMethodCall<?>[] successMethods, ApiMethodCall<?>[] failureMethods) {
                    lastSaveAction = null;
                    clearLoadingDialog();

                    // A single failure prevents finishing; a retry sends both whole sets again,
                    // including calls that already succeeded.
                    if (failureMethods.length == 0) {
                        setResult(RESULT_OK);
                        finish();
                    } else {
                        showRetryLoadDialog(new RetryDialogListener() {

                            @Override
                            protected void onRetryClick() {
                                doSaveCinemas(cinemaToAdd, cinemaToRemove);
                            }
                        }, failureMethods);
                    }
                }
            }, methods);

            // Cancelling the loading dialog stops the batch and leaves the screen with
            // RESULT_CANCELED.
            showLoadingDialog(getString(R.string.cinema_list_save), new DialogInterface.OnCancelListener() {

                public void onCancel(DialogInterface dialog) {
                    maybeCancelLastSaveAction();
                    exitCancel();
                }
            });
            // Sent as POST calls; the returned action is kept so the batch can be cancelled.
            lastSaveAction = getApiServiceConnection().sendMethodsPost(methods.toArray(new ApiMethodCall[methods.size()]));
        }
    }

    /**
     * Cancels the batch only if it is still alive, and always drops the reference, so calling this
     * twice is harmless.
     */
    void maybeCancelLastSaveAction() {
        if (lastSaveAction != null) {
            if (lastSaveAction.isNotDead()) {
                lastSaveAction.cancel();
            }

            lastSaveAction = null;
        }
    }

    /**
     * Finishes with RESULT_CANCELED; changes still held in the sets are not sent.
     */
    public void exitCancel() {
        setResult(RESULT_CANCELED);
        finish();
    }

}
