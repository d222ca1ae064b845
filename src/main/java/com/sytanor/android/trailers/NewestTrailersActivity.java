/*
 * Screen listing the newest trailers, loaded page by page through NewestTrailersLoadingWraper.
 * Tapping a trailer row plays it inside the app with its normal, 480p and HD URLs, title and age
 * restriction. The wrapper must exist before initUI binds the list to it, and loading starts only
 * after binding; onPause cancels loading and onDestroy disposes of the wrapper.
 */
package com.sytanor.android.trailers;

import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.sytanor.android.R;
import com.sytanor.android.common.SytanorCommonMenuActivity;

public class NewestTrailersActivity extends SytanorCommonMenuActivity {
    NewestTrailersLoadingWraper loadingWrapper;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        loadingWrapper = new NewestTrailersLoadingWraper(this);
        
        initUI();

        loadingWrapper.startLoad();
    }

    private void initUI() {
        setContentView(R.layout.newest_trailers_activity);
        setBarTitle(R.string.trailers_title);

        ListView vList = (ListView) findViewById(R.id.listView);

        vList.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Rows that are not TrailerListItem views are ignored.
                if (view instanceof TrailerListItem) {
                    TrailerListItem trailerItem = (TrailerListItem) view;                    
                    VideoUtils.playVideoIternally(NewestTrailersActivity.this, trailerItem.getTrailer().getVideoUrl(), 
                            trailerItem.getTrailer().getVideo480pUrl(), trailerItem.getTrailer().getVideoHDUrl(),
                            trailerItem.getTrailer().getTitle(), trailerItem.getTrailer().getAgeRestriction());
                }
            }
        });

        loadingWrapper.bind(vList);
    }

    @Override
    protected void onPause() {
        // Cancelled before the superclass pause; nothing here restarts loading on resume.
        loadingWrapper.cancelLoad();
        super.onPause();
    }
    
    @Override
    protected void onDestroy() {
        loadingWrapper.dispose();
        // Cleared after disposal so the activity keeps no reference to it.
        loadingWrapper = null;
        super.onDestroy();
    }
}
