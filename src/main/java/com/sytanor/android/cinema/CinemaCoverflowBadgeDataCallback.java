/*
 * Fills film cover badges in a coverflow. Each updateBadge call queues a RecommendationTask on a
 * single worker thread. The task's afterQuery picks one badge, in order of preference: the user's
 * vote, a "don't want to see" mark, or a taste recommendation; it then adds a premiere mark.
 * cancelCallbacks shuts the pool down, and the next updateBadge creates a new one, so badge
 * loading resumes after cancellation.
 */
package com.sytanor.android.cinema;

import com.sytanor.android.data.db.Film;
import com.sytanor.android.data.flat.UserSession;
import com.sytanor.android.userlocation.UserLocation;
import com.sytanor.android.userlocation.UserLocationManager;
import com.sytanor.android.view.coverflow.FilmBadgedImageView;
import com.sytanor.android.view.coverflow.GetUserFilmVoteAndTasteTask;
import com.sytanor.android.view.coverflow.GlCoverFlowFilmsAdapter;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/** {@link GlCoverFlowFilmsAdapter.BadgeDataCallback} impl for cinemas. */
public class CinemaCoverflowBadgeDataCallback implements GlCoverFlowFilmsAdapter.BadgeDataCallback<Film> {

    /**
     * A single thread, so badge queries run one at a time in the order requested.
     */
    private ExecutorService threadPool = Executors.newFixedThreadPool(1);

    @Override
    public void updateBadge(FilmBadgedImageView badgedCover, Film film) {
        synchronized (this)
        {
            // Checked under the same lock as cancelCallbacks, so a pool shut down there is
            // replaced, not reused.
            if (threadPool == null || threadPool.isShutdown())
                threadPool = Executors.newFixedThreadPool(1);
        }

        UserLocation location = UserLocationManager.getInstance().getUserLocation(false);
        // A null film or a film without an id gets no task, and its badge is left as it is.
        if(film != null && film.getId() != null){
            RecommendationTask task = new RecommendationTask(badgedCover, film, location);
            threadPool.execute(task);
        }
    }

    @Override
    public synchronized void cancelCallbacks()
    {
        threadPool.shutdownNow();
    }
    
    static class RecommendationTask extends GetUserFilmVoteAndTasteTask<FilmBadgedImageView> {

        public RecommendationTask(FilmBadgedImageView reference, Film film, UserLocation location) {
            super(reference, film, location);
        }

        @SuppressWarnings("ConstantConditions")
        protected void afterQuery(){

            boolean updated = false;
            view.clearBadge();

            // A vote of 0 or more wins, then a want-to-see level of -1, then the recommendation. A
            // recommendation of 0 shows only when logged out; for example, a logged-in user with
            // recommendation 0 gets no taste badge.
            if (userFilmVote != null && userFilmVote.rate > -1) {
                view.setRate(userFilmVote.rate);
                updated = true;

            } else if (userWantToSee != null && userWantToSee.level == -1) {
                view.setDontWantToSee();
                updated = true;

            }else if (recommendation != null && recommendation >= 0 && (recommendation > 0 || !UserSession.isLoggedIn())) {
                view.setTaste(recommendation);
                updated = true;
            }

            // The premiere mark is added on top of whichever badge was chosen above.
            if (filmRepertoire != null &&  filmRepertoire.isPremiere()) {
                view.setPremiere();
                updated = true;
            }

            if (updated)
            {
                // Runs only when something was set; the cache is dropped and the view flagged
                // under the view's own lock.
                synchronized (view)
                {
                    view.destroyDrawingCache();
                    view.setUpdated(updated);
                }
            }
        }
    }
}
