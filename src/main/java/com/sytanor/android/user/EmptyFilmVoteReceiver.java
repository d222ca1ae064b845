/*
 * No-op implementation of FilmVoteReceiver: every callback ignores its arguments, so a subclass
 * can override only the notifications it needs while onReceive still dispatches the rest
 * harmlessly.
 */
package com.sytanor.android.user;

import com.sytanor.android.data.db.UserFilmVote;
import com.sytanor.android.data.db.UserFilmWantToSee;

public class EmptyFilmVoteReceiver extends FilmVoteReceiver {

    @Override
    public void onGetFilmVotes() {
        // empty
    }

    @Override
    public void onGetFilmWantToSee() {
        // empty
    }

    @Override
    public void onAddFilmVote(long userId, UserFilmVote vote) {
        // empty
    }

    @Override
    public void onFilmWantToSee(long filmId, long userId, int level) {
        // empty
    }

    @Override
    public void onRemoveFilmVote(long userId, long filmId) {
        // empty
    }

    @Override
    public void onFilmWantToSee(UserFilmWantToSee wts) {
        // empty
    }

}
