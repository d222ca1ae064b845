/*
 * Fetches, per film, the user's own rating, a recommendation and a want-to-see level, and writes
 * them into a FilmInfoHomeView badge. Lookups run one at a time on a single worker thread, in the
 * order updateBadge submits them. cancelTasks shuts the pool down, and the next updateBadge builds
 * a fresh one, so the object stays usable after cancelling.
 */
package com.sytanor.android.cinema;

import com.sytanor.android.cinema.view.FilmInfoHomeView;
import com.sytanor.android.data.db.Film;
import com.sytanor.android.data.flat.UserSession;
import com.sytanor.android.userlocation.UserLocation;
import com.sytanor.android.userlocation.UserLocationManager;
import com.sytanor.android.view.coverflow.GetUserFilmVoteAndTasteTask;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class CinemaListItemDataCallback {
	// we need only one thread to update data according to film
	private ExecutorService threadPool = Executors.newFixedThreadPool(1);

	/**
	 * Nothing is queued for a null film or a film without id; the user location is read afresh on
	 * every call.
	 */
	public void updateBadge(FilmInfoHomeView view, Film film) {
		synchronized (this) {
			// Checked under the same lock cancelTasks holds, so a pool shut down there is replaced
			// here.
			if (threadPool == null || threadPool.isShutdown()) {
				threadPool = Executors.newFixedThreadPool(1);
			}
		}
		UserLocation location = UserLocationManager.getInstance().getUserLocation(false);
		if (film != null && film.getId() != null) {
			RecommendationTask task = new RecommendationTask(view, film, location);
			threadPool.execute(task);
		}
	}

	public synchronized void cancelTasks() {
		// shutdownNow interrupts the running lookup and drops queued ones.
		threadPool.shutdownNow();
	}

	static class RecommendationTask extends GetUserFilmVoteAndTasteTask<FilmInfoHomeView> {
		public RecommendationTask(FilmInfoHomeView view, Film film, UserLocation user) {
			super(view, film, user);
		}

		@Override
		protected void afterQuery() {
			// Skips the update if the view now shows a different film than the one queried.
			if (view.getFilmId() == film.getId()) {
				// Priority: a positive own rating wins and hides everything else; otherwise taste
				// is shown for a positive recommendation, or for 0 only when logged out, and
				// want-to-see only when logged in with a non-zero level. Example: logged in,
				// recommendation 0, level 2 gives only want-to-see.
				if (userFilmVote != null && userFilmVote.rate > 0) {
					view.setRate(userFilmVote.rate);
				} else {
					if (recommendation != null && recommendation >= 0) {
						if (recommendation > 0 || !UserSession.isLoggedIn()) {
							view.setTaste(recommendation);
						}
					}
					if (UserSession.isLoggedIn() && userWantToSee != null && userWantToSee.level != 0) {
						view.setWantToSee(userWantToSee.level);
					}
				}

				// Discarding the cached bitmap makes the next draw use the new values.
				synchronized (view) {
					view.destroyDrawingCache();
				}
			}
		}
	}
}
