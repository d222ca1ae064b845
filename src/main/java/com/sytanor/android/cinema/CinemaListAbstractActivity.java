/*
 * Base for cinema list screens. Subclasses implement display to render the list, and this class
 * calls it again on start, login and logout, after a successful favourite change, and whenever an
 * add-favourite or remove-favourite API result is broadcast. Tapping a cinema opens a three-option
 * dialog: set it as the user's location, toggle it as a favourite through an API post, or open its
 * repertoire. The receiver is registered in onStart and unregistered in onStop, so broadcasts
 * arrive only between those two calls.
 */
package com.sytanor.android.cinema;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;

import com.sytanor.android.R;
import com.sytanor.android.api.ApiMethodCall;
import com.sytanor.android.api.ApiMethodCallback;
import com.sytanor.android.api.methods.post.AddUserFavoriteCinema;
import com.sytanor.android.api.methods.post.RemoveUserFavoriteCinema;
import com.sytanor.android.common.SytanorCommonMenuActivity;
import com.sytanor.android.common.RetryDialogListener;
import com.sytanor.android.data.FwOrmLiteHelper;
import com.sytanor.android.data.async.FwOrmliteTask;
import com.sytanor.android.data.db.Cinema;
import com.sytanor.android.userlocation.UserLocationManager;
import com.sytanor.android.util.ActivityUtil;
import com.sytanor.android.util.CinemaCityUtil;

import java.sql.SQLException;

public abstract class CinemaListAbstractActivity extends SytanorCommonMenuActivity {

	protected abstract void display();

	@Override
	protected void onUserLogin() {
		super.onUserLogin();
		display();
	}

	@Override
	protected void onUserLogout() {
		super.onUserLogout();
		display();
	}

    @Override
    protected void onStart() {
        super.onStart();
        display();
        registerReceiver(favoriteCinemaChangeReceiver, favoriteChangeFilter);
    }

    @Override
    protected void onStop() {
        unregisterReceiver(favoriteCinemaChangeReceiver);
        super.onStop();
    }

    protected void setFavoriteCinema(final long cinemaId, final boolean favorite){

        // The callback clears this dialog on both success and failure.
        showLoadingDialog(getString(R.string.dialog_saving_favourite_cinema));

        ApiMethodCallback callback = new ApiMethodCallback(this) {
            public void onMethodReturn(ApiMethodCall<?> method) {
                clearLoadingDialog();
                if(method.isSuccess()){
                    display();
                } else {
                    // Retry calls this method again with the same arguments, which shows a new
                    // loading dialog.
                    showRetryLoadDialog(new RetryDialogListener(){
                        @Override protected void onRetryClick() {
                            setFavoriteCinema(cinemaId, favorite);
                        }
                    }, method);
                }
            }
        };

        // favorite true posts an add, false posts a remove; both share the callback above.
        getApiServiceConnection().sendMethodsPost(favorite ? new AddUserFavoriteCinema(cinemaId, callback)
                                  : new RemoveUserFavoriteCinema(cinemaId, callback));
    }

    protected void selectCinemaAsLocation(final Cinema cinema) {
        // The city lookup and location update run in a task with id 1. Only afterwards does
        // afterQuery return RESULT_OK to the caller, open cinema home and finish this screen.
        runManagedTask(1, new FwOrmliteTask<Void>(){
            @Override
            public Void runQuery(FwOrmLiteHelper helper) throws SQLException {
                UserLocationManager.getInstance().setLocation(CinemaCityUtil.getCityById(helper, cinema.cityId), cinema);
                return null;
            }
            @Override
            public void afterQuery(Void result) {
                setResult(RESULT_OK, new Intent());
                ActivityUtil.openCinemaHomeActivity(CinemaListAbstractActivity.this);
                CinemaListAbstractActivity.this.finish();
            }
        });
    }

    protected void openCinemaClickDialog(final Cinema cinema, final boolean isFavorite)
    {
        // The tap is ignored while the activity is finishing, so no dialog is attached to a
        // closing window.
        if(!isFinishing()){
            AlertDialog alertDialog = new AlertDialog.Builder(this)
                    .setItems(new CharSequence[]{
                            "Wybierz jako lokalizacje",
                            isFavorite ? "Usun z ulubionych" : "Dodaj do ulubionych",
                            "Przejdz do repertuaru"
                    }, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // which is the item index: 0 sets the location, 1 toggles the
                            // favourite, 2 opens the repertoire.
                            switch (which) {
                                case 0: selectCinemaAsLocation(cinema); break;
                                // Passes the opposite of the current state, so a favourite is
                                // removed and a non-favourite is added.
                                case 1: setFavoriteCinema(cinema.getId(), !isFavorite); break;
                                case 2: ActivityUtil.openRepertoireForCinema(CinemaListAbstractActivity.this, cinema.getId()); break;
                            }
                        }
                    })
                    .create();

            alertDialog.setTitle(cinema.name);
            alertDialog.setOwnerActivity(this);
            alertDialog.show();
        }
    }


    /**
     * One receiver per instance, so registerReceiver and unregisterReceiver get the same object.
     */
    final BroadcastReceiver favoriteCinemaChangeReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            display();
        }
    };

    private static final IntentFilter favoriteChangeFilter;

    /**
     * Matches either favourite-cinema action. An intent's categories must all be in the filter,
     * and here the filter holds only the API-return category.
     */
    static
    {
        favoriteChangeFilter = new IntentFilter();
        favoriteChangeFilter.addCategory("com.sytanor.android.category.API_METHOD_RETURN");
        favoriteChangeFilter.addAction("com.sytanor.android.action.API_ADD_USER_FAVORITE_CINEMA");
        favoriteChangeFilter.addAction("com.sytanor.android.action.API_REMOVE_USER_FAVORITE_CINEMA");
    }
}
