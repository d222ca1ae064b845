/*
 * Pages through full-screen images of entities loaded by the subclass's getEntities in a managed
 * background task; subclasses also give the film title, person names and photo sources shown in
 * the bottom bar. The ENTITY_IDENTIFIER extra is required: without it a closing dialog is shown
 * and no views are built. A tap toggles the top and bottom bars; once the selected page's image
 * loads they hide after 3 seconds unless the user toggled them. Selected index, manual flag and
 * bar visibility are saved and restored across recreation.
 */
package com.sytanor.android.common;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.widget.TextView;

import com.sytanor.android.R;
import com.sytanor.android.api.ImageHint;
import com.sytanor.android.api.ImageLoader;
import com.sytanor.android.common.adapter.GalleryImageLoadedCallback;
import com.sytanor.android.common.adapter.GalleryPagerAdapter;
import com.sytanor.android.common.logging.Log;
import com.sytanor.android.data.FwOrmLiteHelper;
import com.sytanor.android.data.ImageHolder;
import com.sytanor.android.data.async.FwOrmliteTask;
import com.sytanor.android.util.StringUtil;
import com.sytanor.android.view.EnlargedGalleryViewPager;

import java.sql.SQLException;
import java.util.List;

public abstract class EnlargedGalleryActivity<T extends ImageHolder> extends SytanorCommonMenuActivity {

	protected static final String TAG = "EnlargedGalleryActivity";

	/**
	 * Text of the dialog shown when the identifier extra is missing.
	 */
	private static final String msgClose = "This activity requires identifier!";

	/**
	 * Extra keys are prefixed with the class name to keep them distinct.
	 */
	public static final String GALLERY_INDEX = EnlargedGalleryActivity.class.getName() + ".galleryIndex";
	public static final String ENTITY_IDENTIFIER = EnlargedGalleryActivity.class.getName() + ".entityIdentifier";

	private int startIndex = 0;
	private boolean barsVisible = false;
	/**
	 * Set after the first tap; from then on neither the delayed hide nor the post-load show acts.
	 */
	private boolean barsManuallyToggled = false;

	private static final String STORE_SELECTED_INDEX = EnlargedGalleryActivity.class.getName() + ".selectedIndex";
	private static final String STORE_MANUAL_BARS = EnlargedGalleryActivity.class.getName() + ".barsManuallyToggled";
	private static final String STORE_BARS_VISIBLE = EnlargedGalleryActivity.class.getName() + ".barsVisible";

	protected long identifier;

	/**
	 * Created at field initialization so the constructor can attach its listeners.
	 */
	private GalleryPagerAdapter<T> adapter = new GalleryPagerAdapter<T>();
	private EnlargedGalleryViewPager vPager;
	private View vUpperBar;
	private View vBottomBar;

	private int selectedIndex;

	public EnlargedGalleryActivity() {
		adapter.setOnItemClickListener(new View.OnClickListener() {
			@Override
			public synchronized void onClick(View v) {
				toggleBars();
				barsManuallyToggled = true;
			}
		});

		adapter.setImageLoadedCallback(new GalleryImageLoadedCallback() {
			// Counts in-flight image loads. Two starts give 2; after both finish it reaches 0 and
			// the pager's offscreen limit rises from 1 to 2.
			private int imagesLoading = 0;

			@Override
			public synchronized void preImageLoaded(int position) {
				imagesLoading++;
				Log.d(TAG, "preImageLoaded, imagesLoading: " + imagesLoading + ", position: " + position);
			}

			@Override
			public synchronized void onImageLoaded(int position) {
				// Auto-hide is scheduled only for the page on screen and only while bars are
				// shown.
				if (selectedIndex == position && barsVisible) {
					hideBarsDelayed();
				}
				if (--imagesLoading <= 0) {
					vPager.setOffscreenPageLimit(2);
				}

				Log.d(TAG, "onImageLoaded, imagesLoading: " + imagesLoading + ", position: " + position);
			}
		});
	}

	protected abstract List<T> getEntities(FwOrmLiteHelper helper) throws SQLException;

	protected abstract String getFilmTitle(T entity);

	protected abstract String[] getPersonsNames(T entity);

	protected abstract String[] getPhotoSources(T entity);

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		disableSlidingMenu();
		Intent intent = getIntent();
		startIndex = intent.getIntExtra(GALLERY_INDEX, 0);
		// -1 marks a missing identifier.
		identifier = getIntent().getLongExtra(ENTITY_IDENTIFIER, -1L);

		if (identifier == -1L) {
			// No layout is set, so the bar and pager fields stay null and init is skipped.
			showBeforeCloseDialog(msgClose);
		} else {
			setContentView(R.layout.enlarged_gallery_activity);

			vUpperBar = findViewById(R.id.upperBar);
			View.OnClickListener backListener = new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					finish();
				}
			};
			vUpperBar.findViewById(R.id.arrowBack).setOnClickListener(backListener);
			vUpperBar.findViewById(R.id.headBack).setOnClickListener(backListener);
			vBottomBar = findViewById(R.id.bottomBar);
			vPager = (EnlargedGalleryViewPager) findViewById(R.id.viewPager);

			if (savedInstanceState != null) {
				// A saved index overrides the one from the intent.
				startIndex = savedInstanceState.getInt(STORE_SELECTED_INDEX);
				barsManuallyToggled = savedInstanceState.getBoolean(STORE_MANUAL_BARS);
				// The local variable shadows the field; showBars sets the field itself.
				boolean barsVisible = savedInstanceState.getBoolean(STORE_BARS_VISIBLE);
				if (barsVisible) {
					showBars();
				}
			}
			init();
		}
	}

	private void preloadStartItem() {
		// Warms the image loader for the first page; the callback does nothing. It runs after
		// swapData so the adapter holds startIndex.
		T startItem = adapter.getItem(startIndex);
		ImageLoader.getInstance().loadImage(
				new ImageHint(startItem.getUrlPrefix(), startItem.getImagePath(1), false), new ImageLoader.Callback() {
					public void onImageLoaded(Bitmap bitmap) {
					};

					@Override
					public void onCancel() {
					};
				});
	}

	@Override
	protected void onStop() {
		super.onStop();
		// Cancels the entity query if the activity stops before it finishes.
		cancelAllManagedTasks();
	}

	private void init() {
		vPager.setAdapter(adapter);
		// Starts at 1; the load counter raises it to 2 once pending images are done.
		vPager.setOffscreenPageLimit(1);
		vPager.setAlwaysDrawnWithCacheEnabled(true);
		vPager.setAnimationCacheEnabled(true);
		vPager.setPageMargin(15);
		vPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
			@Override
			public void onPageSelected(int index) {
				selectedIndex = index;
				updateBars(index);
			}

			@Override
			public void onPageScrolled(int arg0, float arg1, int arg2) {
			}

			@Override
			public void onPageScrollStateChanged(int arg0) {
			}
		});

		fetchImages();
		// Fills and shows the bars before data arrives; afterQuery refreshes them.
		updateBars(0);
		showBars();
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putInt(STORE_SELECTED_INDEX, selectedIndex);
		outState.putBoolean(STORE_MANUAL_BARS, barsManuallyToggled);
		outState.putBoolean(STORE_BARS_VISIBLE, barsVisible);
	}

	private void fetchImages() {
		// The query runs in the background; afterQuery receives its list.
		runManagedTask(1, new FwOrmliteTask<List<T>>() {
			@Override
			public List<T> runQuery(FwOrmLiteHelper helper) throws SQLException {
				return getEntities(helper);
			}

			@Override
			public void afterQuery(List<T> result) {
				adapter.swapData(result, true);
				preloadStartItem();
				// Jumps to the start page without animation.
				vPager.setCurrentItem(startIndex, false);
				// The page listener updates bars when the page changes; for start index 0 they are
				// refreshed here.
				if (startIndex == 0) {
					updateBars(0);
				}
				// Shows the bars unless the user already toggled them or they are visible.
				if (!barsManuallyToggled && !barsVisible) {
					showBars();
				}
			}
		});
	}

	private void toggleBars() {
		if (barsVisible) {
			hideBars();
		} else {
			showBars();
		}
	}

	private void showBars() {
		// Returns when the views were never built, as with a missing identifier.
		if (vUpperBar == null || vBottomBar == null) {
			return;
		}
		barsVisible = true;
		vUpperBar.setVisibility(View.VISIBLE);
		vBottomBar.setVisibility(View.VISIBLE);
		AlphaAnimation animation = new AlphaAnimation(0, 1);
		animation.setDuration(333);
		vUpperBar.startAnimation(animation);
		vBottomBar.startAnimation(animation);
	}

	private void hideBars() {
		if (vUpperBar == null || vBottomBar == null) {
			return;
		}
		barsVisible = false;
		AlphaAnimation animation = new AlphaAnimation(1, 0);
		animation.setDuration(333);
		vUpperBar.startAnimation(animation);
		vBottomBar.startAnimation(animation);
		// Visibility becomes GONE right after the fade starts.
		vUpperBar.setVisibility(View.GONE);
		vBottomBar.setVisibility(View.GONE);
	}

	private void hideBarsDelayed() {
		// The runnable reads barsManuallyToggled when it runs after 3000 ms, so a tap in between
		// cancels the hide.
		Handler handler = new Handler();
		handler.postDelayed(new Runnable() {
			@Override
			public void run() {
				if (!barsManuallyToggled) {
					hideBars();
				}
			}
		}, 3000);
	}

	private void updateBars(int index) {
		TextView progress = (TextView) vUpperBar.findViewById(R.id.progress);
		T entity = adapter.getItem(index);
		if (entity != null) {
			// For index 2 of 10 items this shows "3/10".
			progress.setText((index + 1) + "/" + adapter.getCount());
		} else {
			progress.setText("");
		}

		TextView filmTitle = (TextView) vBottomBar.findViewById(R.id.filmTitle);
		if (entity != null && getFilmTitle(entity) != null) {
			filmTitle.setText(getFilmTitle(entity));
			filmTitle.setVisibility(View.VISIBLE);
		} else {
			filmTitle.setVisibility(View.GONE);
			filmTitle.setText("");
		}

		TextView persons = (TextView) vBottomBar.findViewById(R.id.persons);
		TextView sources = (TextView) vBottomBar.findViewById(R.id.source);
		if (entity != null && getPersonsNames(entity) != null) {
			persons.setText(StringUtil.toCsv(getPersonsNames(entity)));
			persons.setVisibility(View.VISIBLE);
		} else {
			persons.setVisibility(View.GONE);
			persons.setText("");
		}

		if (entity != null) {
			// Sources are prefixed with "foto: "; with no entity the field keeps its earlier text.
			sources.setText("foto: " + StringUtil.toCsv(getPhotoSources(entity)));
		}
	}
}
