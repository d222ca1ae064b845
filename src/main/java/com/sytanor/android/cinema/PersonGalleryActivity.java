/*
 * Shows a person's images in a gallery that grows a page at a time, reading the images from the
 * local database and refreshing them through the API. onStart takes the person id from the intent,
 * queries the stored person for the title and the stored images, and starts the load helper. The
 * helper's API calls ask for full person info and one page of images, and each call that returns
 * makes the matching database read run again. loadNextPage works out the next page from how many
 * images the last query returned. imagesCount and prevImagesCount are written by the image query
 * and read by loadNextPage.
 */
package com.sytanor.android.cinema;

import android.content.Intent;

import com.sytanor.android.api.ApiMethodCall;
import com.sytanor.android.api.activity.ApiLoadHelper;
import com.sytanor.android.api.methods.get.GetPersonImages;
import com.sytanor.android.api.methods.get.GetPersonInfoFull;
import com.sytanor.android.common.EnlargedGalleryActivity;
import com.sytanor.android.common.PersonEnlargedGalleryActivity;
import com.sytanor.android.common.logging.Log;
import com.sytanor.android.data.FwOrmLiteHelper;
import com.sytanor.android.data.async.FwOrmliteTask;
import com.sytanor.android.data.db.Person;
import com.sytanor.android.data.db.PersonImage;
import com.sytanor.android.util.RepertoireUtil;

import java.sql.SQLException;
import java.util.List;

/**
 * An activity to display multiple images of a person.
 */
public class PersonGalleryActivity extends AbstractGalleryActivity<PersonImage> {

    long personId;
    
    int pageToLoad = 0;
    
    int imagesCount = 0;
    int prevImagesCount = 0;
    
    @Override
    protected void loadNextPage() {
        // Pages are zero-based, so the next page is the number of full pages already held; if the
        // page size were 20, 40 stored images give page 2.
        pageToLoad = imagesCount / GetPersonImages.PAGE_SIZE;
        
        // Loads when the last query changed the count, or when the count is a whole number of
        // pages (including zero); a short page that brought nothing new stops further requests.
        if (prevImagesCount!=imagesCount || imagesCount % GetPersonImages.PAGE_SIZE == 0) {
            // The helper is started after pageToLoad is updated, so onBeforeLoad builds
            // GetPersonImages for the new page.
            loadHelper.start(this);
            fetchImages();
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        personId = getIntent().getLongExtra("com.sytanor.android.extra.PERSON_ID", -1);
        if (personId == -1) {
            showBeforeCloseDialog("This activity requires personId!");
        } else {
            fetchPerson();
            fetchImages();

            loadHelper.start(this);
        }
    }

    @Override
    protected void onStop() {
        loadHelper.stop();
        cancelAllManagedTasks();
        super.onStop();
    }

    /**
     * onBeforeLoad reads personId and pageToLoad when the load starts; onMethodUpdated re-reads
     * the database section that matches each returned API method.
     */
    ApiLoadHelper loadHelper = new ApiLoadHelper() {

        @Override
        public void onMethodUpdated(ApiMethodCall<?> method) {
            String methodName = method.getMethodName();
            if ("getPersonInfoFull".equals(methodName)) {
                fetchPerson();
            } else if ("getPersonImages".equals(methodName)) {
                fetchImages();
            }
        }

        @Override
        public void onAllReturned(ApiMethodCall<?>[] successMethods, ApiMethodCall<?>[] failureMethods) {
        }

        @Override
        public ApiMethodCall<?>[] onBeforeLoad() {
            return new ApiMethodCall<?>[] { new GetPersonInfoFull(personId), new GetPersonImages(personId, pageToLoad) };
        }
    };

    void fetchPerson() {
        // Copies the id into a final local so the query uses the value at call time.
        final long personId = this.personId;
        runManagedTask(0, new FwOrmliteTask<Person>() {

            @Override
            protected Person runQuery(FwOrmLiteHelper helper) throws SQLException {
                return RepertoireUtil.getPersonById(helper, personId);
            }

            @Override
            protected void afterQuery(Person result) {
                setGalleryTitle(result == null ? "" : result.name);
            }
        });
    }

    void fetchImages() {
        final long personId = this.personId;
        // The limit covers every page up to and including pageToLoad (page 0 gives one page, page
        // 2 gives three), because the adapter's data is replaced whole rather than appended.
        final int limit = (pageToLoad + 1) * GetPersonImages.PAGE_SIZE;
        Log.d("PersonGallery", "fetching images, limit: " + limit);
        runManagedTask(1, new FwOrmliteTask<List<PersonImage>>() {


            @Override
            public List<PersonImage> runQuery(FwOrmLiteHelper helper) throws SQLException {
                List<PersonImage> data = RepertoireUtil.getPersonImages(helper, personId, limit);
                // Keeps the old count before overwriting it so loadNextPage can tell whether this
                // query added any rows.
                prevImagesCount = imagesCount;
                imagesCount = data.size();
                return data;
            }

            @Override
            public void afterQuery(List<PersonImage> result) {
                // With no adapter yet the result is dropped and nextPageLoaded is not called.
                if (getAdapter() != null) {
                    getAdapter().swapData(result);
                    nextPageLoaded();
                }
            }
        });

    }

    @Override
    protected long getContextId() {
        return personId;
    }

    @Override
    protected void openItemEnlargedGallery(int pos) {
        // The enlarged gallery gets the person id and the tapped position, so it opens at the same
        // image.
        Intent i = new Intent(this, PersonEnlargedGalleryActivity.class);
        i.putExtra(EnlargedGalleryActivity.ENTITY_IDENTIFIER, getContextId());
        i.putExtra(EnlargedGalleryActivity.GALLERY_INDEX, pos);
        startActivity(i);
    }
}
