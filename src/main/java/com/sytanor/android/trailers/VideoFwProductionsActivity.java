/*
 * Lists the videos of the one category passed in the launching intent, and plays a tapped video in
 * the internal player. onCreate builds the list and then starts paging by the category id. Without
 * a category it shows a dialog instead. The loading wrapper is disposed in onDestroy.
 */
package com.sytanor.android.trailers;

import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.sytanor.android.R;
import com.sytanor.android.common.SytanorCommonMenuActivity;
import com.sytanor.android.data.db.VideoCategory;
import com.sytanor.android.util.ViewUtils;

public class VideoFwProductionsActivity extends SytanorCommonMenuActivity {

    public static final String PARAM_PRODUCTION_CATEGORY = "category";

    VideoFwProductionsLoadingWrapper loadingWrapper;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Created before the category check, so onDestroy has a wrapper to dispose even when the
        // dialog path is taken.
        loadingWrapper = new VideoFwProductionsLoadingWrapper(this);

        VideoCategory category = (VideoCategory) getIntent().getExtras().getSerializable(PARAM_PRODUCTION_CATEGORY);
        if (category == null) {
            showBeforeCloseDialog("Video category is required");
        } else {
            initUI(category);
            loadingWrapper.startLoad(category.getCategoryId());
        }
    }

    @Override
    protected void onDestroy() {
        loadingWrapper.dispose();
        loadingWrapper = null;
        super.onDestroy();
    }

    private void initUI(VideoCategory category) {
        setContentView(R.layout.common_base_list_activity);
        ListView vList = (ListView) findViewById(R.id.listView);

        TextView vTitleText = (TextView) getLayoutInflater().inflate(R.layout.video_fw_production_text_head, vList, false);

        // The header takes list position 0, so the click handler tests the view's type rather than
        // the position; taps on the header TextView fall through and are ignored.
        vList.addHeaderView(vTitleText);
        vList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int postition, long l) {
                if (view instanceof FwVideoListItem) {
                    FwVideoListItem videoItem = (FwVideoListItem) view;
                    // Called without a commercial, so the player gets a null commercial extra.
                    VideoUtils.playVideoIternally(VideoFwProductionsActivity.this,
                            videoItem.getVideo().getVideoUrl(),
                            videoItem.getVideo().getVideo480pUrl(),
                            videoItem.getVideo().getVideoHDUrl(),
                            videoItem.getVideo().getTitle(),
                            videoItem.getVideo().getAgeRestriction());
                }
            }
        });

        loadingWrapper.bind(vList);

        setBarTitle(ViewUtils.capitalize(category.getName()));
        vTitleText.setText(category.getDescription());

    }
}
