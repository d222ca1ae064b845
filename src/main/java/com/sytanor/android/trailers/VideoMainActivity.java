/*
 * Video home screen with a gallery of recommended trailers, the selected trailer's title, video
 * category rows and a button that opens the newest trailers. onCreate builds the views, then
 * apiHelper sends two calls: recommended trailers and the video configuration. onMethodReturn
 * routes each result by method name to the gallery adapter or to InnerLayout. Tapping a trailer
 * first fetches a video commercial in the background and then opens the player. onDestroy cancels
 * adapter callbacks, the API helper and a running commercial task.
 */
package com.sytanor.android.trailers;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.AttributeSet;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Gallery;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.sytanor.android.Sytanor;
import com.sytanor.android.R;
import com.sytanor.android.ads.AdService;
import com.sytanor.android.ads.Commercial;
import com.sytanor.android.api.ApiMethodCall;
import com.sytanor.android.api.activity.ApiLoadHelperWithMessage;
import com.sytanor.android.api.methods.get.GetRecommendedTrailers;
import com.sytanor.android.api.methods.get.GetVideoConfiguration;
import com.sytanor.android.common.SytanorCommonMenuActivity;
import com.sytanor.android.data.db.Trailer;
import com.sytanor.android.data.db.VideoCategory;
import com.sytanor.android.util.ViewUtils;
import com.sytanor.android.view.coverflow.GlCoverFlowConfig;

import java.util.List;

public class VideoMainActivity extends SytanorCommonMenuActivity {

	public static final String VIDEO_AD = "androidVideo.pl_PL";

	public static final String CONFIGURATION_VIDEO_AD_INTERVAL = "advert.interval.video";

	final GalleryTrailersAdapter adapter = new GalleryTrailersAdapter();

	InnerLayout insertCategoriesTarget;

	protected Gallery trailersGallery;

	/**
	 * Kept so onDestroy can cancel a commercial fetch that is still running.
	 */
	AsyncTask<Void, Void, Commercial> commercialTask;

    final ApiLoadHelperWithMessage apiHelper = new ApiLoadHelperWithMessage() {
        @Override
        public void onMethodReturn(ApiMethodCall<?> method) {
            super.onMethodReturn(method);
            // Results are told apart by method name, so these strings must match the names the
            // call classes report.
            String mName = method.getMethodName();
            if ("getRecommendedTrailers".equals(mName)) {
                adapter.swapData(((GetRecommendedTrailers) method).getCachedResult());
            } else if ("getVideoConfiguration".equals(mName) && method.isSuccess()) {
                // A failed call has no categories; the retry dialog follows.
                // Safe to use here because initUI assigns this view before apiHelper.start runs.
                insertCategoriesTarget.addCategories(((GetVideoConfiguration) method).getCachedResult());
            }
        }

        @SuppressWarnings("unchecked")
        @Override
        protected ApiMethodCall<?>[] prepareMethods() {
            return new ApiMethodCall[] {
                    new GetRecommendedTrailers(0, 100, true),
                    new GetVideoConfiguration()};
        }
    };

    @Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

        initUI();
        apiHelper.start(this, "Pobieranie danych.");
    }

    void initUI() {
        setContentView(R.layout.video_main_activity);

        setBarTitle(R.string.trailers_title);

        final TextView filmTitle = (TextView) findViewById(R.id.filmTitle);
        insertCategoriesTarget = (InnerLayout) findViewById(R.id.insertTarget);
        trailersGallery = (Gallery) findViewById(R.id.trailersGallery);
        trailersGallery.setAdapter(adapter);
        trailersGallery.setOverScrollMode(View.OVER_SCROLL_ALWAYS);
        trailersGallery.setSpacing(adapter.itemSpacing);
        trailersGallery.setAnimationCacheEnabled(true);
        // Tablets get the large cover size and phones the normal one.
        adapter.setCoverSize(Sytanor.isTablet() ? GlCoverFlowConfig.CoverSize.LARGE : GlCoverFlowConfig.CoverSize.NORMAL);
        trailersGallery.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int position, long l) {
                // The gallery's items are the Trailer objects given to the adapter by swapData.
                Trailer trailer = (Trailer) adapterView.getItemAtPosition(position);
                filmTitle.setText(trailer.getTitle());
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {
                filmTitle.setText("");
            }
        });
        trailersGallery.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Trailer currentItem = (Trailer) parent.getItemAtPosition(position);
                // fetch a commercial, then play the video
                goToVideoPlayer(currentItem);
            }
        });

        findViewById(R.id.newestTrailersButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                goToNewestActivities();
            }
        });
    }

	@Override
	protected void onDestroy() {
		adapter.cancelCallbacks();
        apiHelper.stop();
		if (commercialTask != null) {
			commercialTask.cancel(true);
		}
		super.onDestroy();
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	void goToVideoPlayer(final Trailer trailer) {
		commercialTask = new AsyncTask<Void, Void, Commercial>() {

			@Override
			protected com.sytanor.android.ads.Commercial doInBackground(
					Void... params) {
				return AdService.getVideoCommercial();
			}

			@Override
			protected void onPostExecute(final Commercial result) {
                VideoUtils.playVideoIternally(VideoMainActivity.this, trailer.getVideoUrl(),
                        trailer.getVideo480pUrl(), trailer.getVideoHDUrl(), trailer.getTitle(), result, trailer.getAgeRestriction());
			}
		}.execute((Void[]) null);
	}

    void goToNewestActivities() {
        Intent showNewestActivities = new Intent(this, NewestTrailersActivity.class);
        startActivity(showNewestActivities);
    }

	@Override
	public boolean requirePhonePortraitOrientation() {
		return true;
	}

	/**
	 * Vertical layout whose children from the XML stay fixed at the top; addCategories replaces
	 * everything after them with category rows separated by dividers.
	 */
	public static class InnerLayout extends LinearLayout {

		private int start;

        /**
         * One density-independent pixel rounded to whole pixels, e.g. density 1.5 gives 2 and
         * density 3.0 gives 3.
         */
        final int dividerHeight = Math.round(getResources().getDisplayMetrics().density);

		public InnerLayout(Context context, AttributeSet attrs) {
			super(context, attrs);
			setOrientation(VERTICAL);
		}

		@Override
		protected void onFinishInflate() {
			// Counts the children from the layout file, which marks where generated rows begin.
			this.start = getChildCount();
		}

		public void addCategories(List<VideoCategory> categories) {
			// Removing rows from earlier calls lets a repeated call replace them instead of
			// appending.
			if (getChildCount() > start) {
				removeViewsInLayout(start, getChildCount() - start);
			}

			// i counts inserted views, not categories. For 3 categories: button at start, divider
			// at start+1, button at start+2, divider at start+3, button at start+4, five views in
			// all.
			int i = 0;
			for (final VideoCategory category : categories) {
				if (i > 0) {
                    addViewInLayout(createBaseListDivider(), start + i, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, dividerHeight), false);
					i++;
				}
				TextView typeButton = ViewUtils.createBaseTextItemWithArrow(this);
				typeButton.setText(ViewUtils.capitalize(category.getName()));
				typeButton.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View view) {
						goToFwProductions(category);
					}
				});
				// The ...InLayout adds skip a layout pass for each view; the single requestLayout
				// below covers them all, including an empty list that only removes rows.
				addViewInLayout(typeButton, start + i, typeButton.getLayoutParams(), false);
				i++;
			}

			requestLayout();
		}

        private View createBaseListDivider() {
            View v = new View(getContext());
            v.setBackgroundColor(getResources().getColor(R.color.base_list_divider));
            return v;
        }

		private void goToFwProductions(final VideoCategory category) {
			Intent intent = new Intent(getContext(), VideoFwProductionsActivity.class);
			// The category goes in as a Serializable extra, matching the getSerializable read in
			// the receiving activity.
			intent.putExtra(VideoFwProductionsActivity.PARAM_PRODUCTION_CATEGORY, category);
			getContext().startActivity(intent);
		}
	}
}
