/*
 * Frame layout for one recommended entry, holding an image view and a title inflated from a layout
 * resource. setContent sets the title, cancels any pending display on the image view, then starts
 * a Universal Image Loader display when the URL has text.
 */
package com.sytanor.android;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.sytanor.android.util.StringUtil;
import com.nostra13.universalimageloader.core.ImageLoader;

public class GalleryMainRecommendedItem  extends FrameLayout {

	public MainRecommendedImage image;
	public TextView title;
	
	public GalleryMainRecommendedItem(Context context) {
		super(context);
		init();
	}

	public GalleryMainRecommendedItem(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public GalleryMainRecommendedItem(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	
	public void setContent(String title, String image) {
		this.title.setText(title);
        // Cancelling first stops an earlier, slower load from replacing the new image when the
        // view is reused.
        ImageLoader.getInstance().cancelDisplayTask(this.image);
        if (StringUtil.hasText(image)) 
        	ImageLoader.getInstance().displayImage(image, this.image);
	}

	/**
	 * Called only from the single-argument constructor, so image and title stay null until it
	 * runs.
	 */
	protected void init() {
		inflate(getContext(), R.layout.main_recommended_gallery_item, this);
		image = (MainRecommendedImage) findViewById(R.id.image);
		title = (TextView) findViewById(R.id.title);
	}
}
