/*
 * Shows a film's image gallery, reading images from the local database and refreshing them from
 * the API in pages. On start, the film id is read from the intent. The stored title and images are
 * shown at once while the load helper fetches the film's short info and one page of images, and
 * each updated method reruns the matching database read. loadNextPage sets pageToLoad before
 * restarting the helper, so prepareMethods requests that page.
 */
package com.sytanor.android.cinema;

import android.content.Intent;
import android.os.Bundle;

import com.sytanor.android.R;
import com.sytanor.android.api.ApiMethodCall;
import com.sytanor.android.api.ApiMethodCallback;
import com.sytanor.android.api.activity.ApiLoadHelperWithMessage;
import com.sytanor.android.api.methods.get.GetFilmImages;
import com.sytanor.android.api.methods.get.GetFilmsInfoShort;
import com.sytanor.android.common.EnlargedGalleryActivity;
import com.sytanor.android.common.FilmEnlargedGalleryActivity;
import com.sytanor.android.data.FwOrmLiteHelper;
import com.sytanor.android.data.async.FwOrmliteTask;
import com.sytanor.android.data.db.Film;
import com.sytanor.android.data.db.FilmImage;
import com.sytanor.android.util.RepertoireUtil;

import java.sql.SQLException;
import java.util.List;

public class FilmGalleryActivity extends AbstractGalleryActivity<FilmImage> {

    private static final String msgClose = "This activity requires filmId!";
    private static final int msgLoading = R.string.dialog_loading_gallery;

    private long filmId;
    private int pageToLoad = 0;

    private ApiLoadHelperWithMessage loadHelper;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Created once per activity, but prepareMethods reads filmId and pageToLoad only when the
        // helper starts, so both must be set before each start call.
        loadHelper = new ApiLoadHelperWithMessage() {
            @Override
            public void onMethodUpdated(ApiMethodCall<?> method) {
                String methodName = method.getMethodName();
                // Dispatch is by API method name: new images reload the gallery list, and new film
                // info reloads the title.
                if ("getFilmImages".equals(methodName)) {
                    fetchImages();
                } else if ("getFilmsInfoShort".equals(methodName)) {
                    fetchFilm();
                }
            }

            @Override
            protected ApiMethodCall<?>[] prepareMethods() {
                return new ApiMethodCall<?>[] { new GetFilmsInfoShort(filmId, new ApiMethodCallback[0]),
                        new GetFilmImages(filmId, pageToLoad) };
            }
        };
    }

    @Override
    protected void loadNextPage() {
        // Pages hold 100 images, so only a count of whole pages may have more to come.
        int count = getAdapter().getCount();
        // Example: a count of twice PAGE_SIZE sets pageToLoad to 2, which is the third page
        // counting from the initial page 0; a zero count or a partial last page requests nothing.
        if (count > 0 && count % GetFilmImages.PAGE_SIZE == 0) {
            pageToLoad = count / GetFilmImages.PAGE_SIZE;
            loadHelper.start(this, getString(msgLoading));
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        // The id is read again on every start rather than once in onCreate; -1 is the default for
        // a missing extra, and it leads to the close dialog instead of any loading.
        this.filmId = getIntent().getLongExtra("com.sytanor.android.extra.FILM_ID", -1);
        if (filmId == -1) {
            showBeforeCloseDialog(msgClose);
        } else {
            fetchFilm();
            fetchImages();
            loadHelper.start(this, getString(msgLoading));
        }
    }

    @Override
    protected void onStop() {
        // The helper is stopped and the managed tasks are cancelled first, so API updates and
        // database callbacks do not reach the activity after it stops.
        loadHelper.stop();
        cancelAllManagedTasks();
        super.onStop();
    }

    void fetchFilm() {
        // Uses managed task id 0, which is distinct from the id 1 used by fetchImages.
        runManagedTask(0, new FwOrmliteTask<Film>() {

            @Override
            protected Film runQuery(FwOrmLiteHelper helper) throws SQLException {
                return RepertoireUtil.getFilmById(helper, filmId);
            }

            @Override
            protected void afterQuery(Film result) {
                // A missing film row passes null, which clears the title.
                setGalleryTitle(result == null ? null : result.title);
            }
        });
    }

    void fetchImages() {
        runManagedTask(1, new FwOrmliteTask<List<FilmImage>>() {

            @Override
            public List<FilmImage> runQuery(FwOrmLiteHelper helper) throws SQLException {
                return RepertoireUtil.getFilmImages(helper, filmId);
            }

            @Override
            public void afterQuery(List<FilmImage> result) {
                // Without an adapter the result is dropped; otherwise the film's full stored image
                // list replaces the old data before nextPageLoaded is reported.
                if (getAdapter() != null) {
                    getAdapter().swapData(result);
                    nextPageLoaded();
                }
            }
        });
    }

    @Override
    protected long getContextId() {
        return filmId;
    }

    @Override
    protected void openItemEnlargedGallery(int index) {
        Intent i = new Intent(this, FilmEnlargedGalleryActivity.class);
        i.putExtra(EnlargedGalleryActivity.ENTITY_IDENTIFIER, getContextId());
        i.putExtra(EnlargedGalleryActivity.GALLERY_INDEX, index);
        startActivity(i);
    }
}
