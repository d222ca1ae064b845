/*
 * Base for grid image galleries. Subclasses supply page loading and the full-size viewer. This
 * class binds the grid to a GalleryAdapter, asks for the next page when the user scrolls to the
 * end, and steps between images when the viewer returns NEXT or PREV. Subclasses must call
 * nextPageLoaded after each page, or no further page is requested. currentImage records the
 * position last opened, so viewer results can move by one from it.
 */
package com.sytanor.android.cinema;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.GridView;

import com.sytanor.android.R;
import com.sytanor.android.cinema.adapter.GalleryAdapter;
import com.sytanor.android.common.SytanorCommonMenuActivity;
import com.sytanor.android.data.ImageHolder;
import com.sytanor.android.data.db.HasId;
import com.sytanor.android.util.ActivityUtil;

public abstract class AbstractGalleryActivity<I extends ImageHolder & HasId<Long> > extends SytanorCommonMenuActivity {

	private boolean loadingNextPage;
	GalleryAdapter<I> adapter;
	/**
	 * -1 means no image is open; it is reset when the viewer is cancelled.
	 */
	int currentImage = -1;
	GridView galleryGrid;

	@SuppressWarnings("unchecked")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Created before initUI, so the grid is bound to a non-null adapter.
		adapter = (GalleryAdapter<I>) new GalleryAdapter<I>();
		initUI();
	}

	@Override
	protected void onDestroy() {	
		adapter = null;
		super.onDestroy();
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		
		switch (requestCode) {
		
		case ActivityUtil.REQUEST_CODE_DISPLAY_IMAGE:
		{
			switch (resultCode) {
			case RESULT_CANCELED: {
				currentImage = -1;
			} break;
			case RESULT_OK: {
				// Any other action leaves currentImage unchanged.
				String action = data.getAction();						
				if ("com.sytanor.android.action.NEXT".equals(action)) {
					// Out-of-range neighbours are ignored by enlargeImageAt; for example, NEXT on
					// the last image does nothing.
					enlargeImageAt(currentImage + 1);
				} else if ("com.sytanor.android.action.PREV".equals(action)) {
					enlargeImageAt(currentImage - 1);
				}
			} break;
			}
		} 
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	abstract protected long getContextId();
	abstract protected void loadNextPage();
	abstract protected void openItemEnlargedGallery(int position);

	protected void initUI() {
		setContentView(R.layout.gallery_activity);
		galleryGrid = (GridView) findViewById(R.id.gallery);

		galleryGrid.setAdapter(adapter);

		galleryGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {				
				enlargeImageAt(position);
			}
		});

		galleryGrid.setOnScrollListener(new AbsListView.OnScrollListener() {	
			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {

			}

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {  
				// This fires once the last item is visible. For example, with 30 items and 6
				// visible, it fires at first item 24, since 30 - 6 <= 24. An empty grid never
				// triggers it.
				if (totalItemCount > 0 && totalItemCount - visibleItemCount <= firstVisibleItem) {		
					// The flag is checked and set under the activity's lock, the same lock
					// nextPageLoaded takes, so repeated scroll callbacks start one load until the
					// page is reported loaded.
					synchronized (AbstractGalleryActivity.this) {
						if (!loadingNextPage) {
							loadingNextPage = true;
							loadNextPage();
						}						
					}
				}
			}
		});
	}

	/**
	 * Clears the flag so the next scroll to the end can start another load.
	 */
	synchronized protected void nextPageLoaded() {
		loadingNextPage = false;
	}

	protected void setGalleryTitle(String sufix) {
		if (TextUtils.isEmpty(sufix)) {
			super.setBarTitle(R.string.gallery_title);
		} else {
			// For example, suffix "Cast" gives the gallery title followed by ": Cast".
			super.setBarTitle(new StringBuilder(this.getString(R.string.gallery_title)).append(": ").append(sufix));
		}
	}

	protected GalleryAdapter<I> getAdapter() {
		return adapter;
	}
	
	protected void enlargeImageAt(int position) {
		// Positions outside 0 to count-1 and null items are ignored, and currentImage keeps its
		// old value.
		if (position > -1 && position < adapter.getCount()) {
			I image = (I) adapter.getItem(position);
			if (image != null) {
				currentImage = position;
				openItemEnlargedGallery(position);
			}
		}
	}
}
