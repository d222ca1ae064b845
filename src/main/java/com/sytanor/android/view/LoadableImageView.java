/*
 * Image view that asks the shared ImageLoader for its image through an ImageHint and remembers
 * that hint, so a repeated request with an equal hint does nothing.
 */
package com.sytanor.android.view;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.sytanor.android.api.ImageHint;
import com.sytanor.android.api.ImageLoader;

public class LoadableImageView extends ImageView {
	
    private ImageHint imageInfo;
    
	public LoadableImageView(Context context) {
		super(context);
	}

	public LoadableImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	
	public LoadableImageView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}
	
	public void loadUrlPrefixAndPath(String urlPrefix, String path) {
		loadUrlPrefixAndPath(new ImageHint(urlPrefix, path, true));
	}

    public void loadUrlPrefixAndPath(ImageHint imageInfo) {
    	// A new or different hint cancels any pending load and clears the image before loading; a
    	// null hint or an empty path leaves the view blank.
    	if (this.imageInfo == null || !this.imageInfo.equals(imageInfo)) {
    		clearUrlPrefixAndPath();
    		this.imageInfo = imageInfo;
    		
    		if (imageInfo != null && !TextUtils.isEmpty(imageInfo.getPath()))
    			ImageLoader.getInstance().loadImage(imageInfo, this);
    	}
	}
	
	public void clearUrlPrefixAndPath() {
		// Does nothing when no hint is stored.
		if (imageInfo != null) {
			ImageLoader.getInstance().cancelLoad(this);
			this.setImageDrawable(null);
			imageInfo = null;
		}
	}

}
