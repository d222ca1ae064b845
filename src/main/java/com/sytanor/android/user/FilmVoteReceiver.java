package com.sytanor.android.user;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import com.sytanor.android.api.ApiMethodCall;
import com.sytanor.android.data.db.UserFilmVote;
import com.sytanor.android.data.db.UserFilmWantToSee;

/**
 * A class abstracting {@link BroadcastReceiver} intent filtering
 * Reduces the size and monotony of detecting vote broadcasts
 * 
 */
public abstract class FilmVoteReceiver extends BroadcastReceiver {

    /**
     * Static {@link IntentFilter} initialised with all api actions that can change film votes
     */
    private static final IntentFilter apiVoteFilter = new IntentFilter();
    
    static {
        // A receiver registered with this filter gets only the actions listed here; an action
        // missing from this list never reaches onReceive.
        apiVoteFilter.addCategory("com.sytanor.android.category.API_METHOD_RETURN");
        apiVoteFilter.addAction("com.sytanor.android.action.API_GET_USER_FILM_VOTES");
        apiVoteFilter.addAction("com.sytanor.android.action.API_GET_USER_FILM_WANT_TO_SEE");
        apiVoteFilter.addAction("com.sytanor.android.action.API_GET_USER_FILM_WANT_TO_SEE_DETAILS");
        apiVoteFilter.addAction("com.sytanor.android.action.API_ADD_USER_FILM_VOTE");
        apiVoteFilter.addAction("com.sytanor.android.action.API_ADD_USER_FILM_WANT_TO_SEE");
        apiVoteFilter.addAction("com.sytanor.android.action.API_REMOVE_USER_FILM_VOTE");
        apiVoteFilter.addAction("com.sytanor.android.action.API_REMOVE_USER_FILM_WANT_TO_SEE");
    }

    /**
     * Returns a static {@link IntentFilter} initialised with all api actions that can change film votes
     * 
     * @return a static {@link IntentFilter} initialised with all api actions that can change film votes
     */
    public static IntentFilter getApiFilter() {
        // Every call returns the same shared instance, so changing it affects every receiver
        // registered with it afterwards.
        return apiVoteFilter;
    }

    /**
     * Called when most specific filter method should be called
     */
    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        // An absent status extra reads as 0. Only statuses that ApiMethodCall.isSuccess accepts
        // dispatch any callback.
        int status = intent.getIntExtra("com.sytanor.android.extra.API_METHOD_STATUS", 0);

        if (ApiMethodCall.isSuccess(status)) {
            if (action.equals("com.sytanor.android.action.API_REMOVE_USER_FILM_VOTE")) {
                // Absent id extras arrive as -1.
                long filmId = intent.getLongExtra("com.sytanor.android.extra.FILM_ID", -1);
                long userId = intent.getLongExtra("com.sytanor.android.extra.USER_ID", -1);

                onRemoveFilmVote(userId, filmId);
            } else if (action.equals("com.sytanor.android.action.API_ADD_USER_FILM_WANT_TO_SEE")
                    || action.equals("com.sytanor.android.action.API_REMOVE_USER_FILM_WANT_TO_SEE")) {
                long filmId = intent.getLongExtra("com.sytanor.android.extra.FILM_ID", -1);
                long userId = intent.getLongExtra("com.sytanor.android.extra.USER_ID", -1);
                int level = intent.getIntExtra("level", 0);
                UserFilmWantToSee wts = (UserFilmWantToSee) intent.getSerializableExtra("wts");

                // Both overloads fire for the same broadcast, on add and on remove alike. level is
                // 0 and wts is null when those extras are absent.
                onFilmWantToSee(filmId, userId, level);
                onFilmWantToSee(wts);
            } else if (action.equals("com.sytanor.android.action.API_ADD_USER_FILM_VOTE")) {
                long userId = intent.getLongExtra("com.sytanor.android.extra.USER_ID", -1);

                // Without the votes array extra no onAddFilmVote is called. Each element is cast
                // to UserFilmVote, so any other element type throws ClassCastException.
                if (intent.getExtras() != null
                        && intent.getExtras().containsKey("com.sytanor.android.extra.FILM_VOTES_ARRAY")) {
                    Object[] array = (Object[]) intent.getExtras().get(
                            "com.sytanor.android.extra.FILM_VOTES_ARRAY");

                    for (Object o : array) {
                        onAddFilmVote(userId, (UserFilmVote) o);
                    }
                }
            } else if (action.equals("com.sytanor.android.action.API_GET_USER_FILM_VOTES")) {
                // Fetch actions pass no data here, so listeners must read the fetched votes
                // themselves.
                onGetFilmVotes();
            } else if (action.equals("com.sytanor.android.action.API_GET_USER_FILM_WANT_TO_SEE")
                    || action.equals("com.sytanor.android.action.API_GET_USER_FILM_WANT_TO_SEE_DETAILS")) {
                onGetFilmWantToSee();
            }
        }
    }

    /**
     * Called when the user's film votes have been fetched
     */
    public abstract void onGetFilmVotes();

    /**
     * Called when the user's want to see entries have been fetched
     */
    public abstract void onGetFilmWantToSee();

    /**
     * Called when a new film vote has been added
     * 
     * @param userId
     * @param vote
     */
    public abstract void onAddFilmVote(long userId, UserFilmVote vote);

    /**
     * Called when a new want to see entry has been added or removed; Arguments parsed from {@link Intent}
     * extras; Use onFilmWantToSee(UserFilmWantToSee) instead
     * 
     * @param filmId
     * @param userId
     * @param level
     */
    public abstract void onFilmWantToSee(long filmId, long userId, int level);

    /**
     * Called when a new film vote has been removed;
     * 
     * @param userId
     * @param filmId
     */
    public abstract void onRemoveFilmVote(long userId, long filmId);

    /**
     * Called when a new want to see entry has been added or removed; The provided {@link UserFilmWantToSee}
     * instance contains the film
     * 
     * @param wts
     *            the user film want to see instance
     */
    public abstract void onFilmWantToSee(UserFilmWantToSee wts);

}
