package com.sytanor.android.common.adapter;

/**
 * Both calls carry the position of the item whose image is loading.
 */
public interface GalleryImageLoadedCallback {
	/**
	 * Called to notify that the image is going to be loaded right now.
	 */
	void preImageLoaded(int position);
	
	/**
	 * Called to notify that the image finished loading.
	 */
	void onImageLoaded(int position);
}
