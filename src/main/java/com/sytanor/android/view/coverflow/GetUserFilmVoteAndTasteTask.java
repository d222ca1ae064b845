/*
 * Loads a user's vote, want-to-see entry, compatibility recommendation and local showing for one
 * film, then hands the results back through a Handler. run does the database work and, once it
 * succeeds, posts a message to this Handler, which Android delivers on the looper of the thread
 * that constructed the task; handleMessage then calls afterQuery, which reads the protected
 * fields. The task must therefore be constructed on a thread with a looper, and a null field means
 * nothing was found or the lookup was skipped.
 */
package com.sytanor.android.view.coverflow;

import android.os.Handler;
import android.os.Message;
import android.view.View;

import com.sytanor.android.cinema.UserCompatibilityPercentLoader;
import com.sytanor.android.data.FwOrmLiteHelper;
import com.sytanor.android.data.OrmLiteTemplate;
import com.sytanor.android.data.SimpleDate;
import com.sytanor.android.data.VoidOrmLiteHelperAction;
import com.sytanor.android.data.db.Film;
import com.sytanor.android.data.db.Repertoire;
import com.sytanor.android.data.db.UserFilmVote;
import com.sytanor.android.data.db.UserFilmWantToSee;
import com.sytanor.android.userlocation.UserLocation;
import com.sytanor.android.util.RepertoireUtil;
import com.sytanor.android.util.UserDataUtil;

import java.sql.SQLException;
import java.util.List;

public abstract class GetUserFilmVoteAndTasteTask<T extends View> extends Handler implements Runnable {

	protected Film film;
	
	protected T view;

	protected UserFilmVote userFilmVote;
	
	protected UserFilmWantToSee userWantToSee;

	protected Integer recommendation;
	
	protected Repertoire filmRepertoire;
	
	protected UserLocation location;
	
	public GetUserFilmVoteAndTasteTask(T view, Film film, UserLocation location) {
		super();
		this.view = view;
		this.film = film;
		this.location = location;
	}

	@Override
	public void run() {
		try {
			runQuery();
		} catch (SQLException e) {
			// A database failure surfaces as an unchecked exception from run and no message is
			// sent, so afterQuery is not called.
			throw new RuntimeException(e);
		}
	}
	
	@Override
	public void handleMessage(Message msg) {
		afterQuery();
	}
	
	protected void runQuery() throws SQLException {
		OrmLiteTemplate.doHelperAction(new VoidOrmLiteHelperAction() {
			@Override
			protected void doWithHelperInternal(FwOrmLiteHelper helper) throws SQLException {
				UserCompatibilityPercentLoader recLoader = UserCompatibilityPercentLoader.getInstance();
				userFilmVote = UserDataUtil.getCurrentUserFilmVote(film.getId());
				userWantToSee = UserDataUtil.getCurrentUserFilmWantToSee(helper, film.getId());
				// The recommendation is only looked up when the user has not rated the film;
				// otherwise it stays null.
				if (userFilmVote == null || userFilmVote.rate <= 0) {
					recommendation = recLoader.getCompatibility(film.getId(), UserCompatibilityPercentLoader.Precedence.CINEMA);
				}
				
				// Showings are only looked up for a known city, and only the first of today's
				// entries is kept.
				if (location != null && location.hasCity()) {
					List<Repertoire> repertoire = RepertoireUtil.getRepertoireForFilmInCity(helper, film.getId(), location.getCityId(), SimpleDate.now());
					if (repertoire != null && !repertoire.isEmpty()) {
						filmRepertoire = repertoire.get(0);
					}
				}

				Message msg = Message.obtain();
				GetUserFilmVoteAndTasteTask.this.sendMessage(msg);
			}
		});
	}
	
	protected abstract void afterQuery();
	
}
