/*
 * Picks the resource string that fits a film's type for the forum link, the about section and the
 * rating prompt, where type 0 is a film, 1 a series and 2 a game.
 */
package com.sytanor.android.cinema;

import android.content.Context;

import com.sytanor.android.R;
import com.sytanor.android.data.db.FilmInfo;

public class FilmPageTranslationSupport {
    
    /**
     * Each method maps the same three filmType values; any other value leaves msg null, so the
     * caller gets null back.
     */
    public static String getForumLinkDescription(Context context, FilmInfo film) {
        String msg = null;
        // Example: filmType 1 resolves to film_forumSerialDescription, while filmType 3 matches no
        // case and returns null.
        switch (film.filmType) {
            case 0: // film
                msg = context.getString(R.string.film_forumFilmLinkDescription);
                break;
            case 2: // game
                msg = context.getString(R.string.film_forumGameDescription);
                break;
            case 1: // series
                msg = context.getString(R.string.film_forumSerialDescription);
                break;
        }
        return msg;
    }
    
    public static String getAboutSectionTitle(Context context, FilmInfo film) {
        String msg = null;
        switch (film.filmType) {
            case 0: // film
                msg = context.getString(R.string.film_about);
                break;
            case 2: // game
                msg = context.getString(R.string.game_about);
                break;
            case 1: // series
                msg = context.getString(R.string.serial_about);
                break;
        }
        return msg;
    }
    
    public static String getRateFirstText(Context context, FilmInfo film) {
        String msg = null;
        switch (film.filmType) {
            case 0: // film
                msg = context.getString(R.string.do_rate_film);
                break;
            case 2: // game
                msg = context.getString(R.string.do_rate_game);
                break;
            case 1: // series
                msg = context.getString(R.string.do_rate_serial);
                break;
        }
        return msg;
    }
}
