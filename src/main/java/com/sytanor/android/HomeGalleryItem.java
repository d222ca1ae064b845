/*
 * Vertical item with a poster, a title and an optional date line, inflated in the constructor.
 * setContent cancels any pending poster display and, when an image path is given, shows it either
 * as is or with a prefix looked up in UrlPrefixes by key. Poster clicks go to a listener the
 * caller sets.
 */
package com.sytanor.android;

import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.sytanor.android.common.UrlPrefixes;
import com.sytanor.android.util.StringUtil;
import com.nostra13.universalimageloader.core.ImageLoader;

public class HomeGalleryItem  extends LinearLayout {

	private ImageView poster;
	private TextView title;
	private TextView date;
	
	public HomeGalleryItem(Context context) {
		this(context, false);
	}
	
	public HomeGalleryItem(Context context, boolean visibleDate) {
		super(context);
		init();
		// GONE hides the date and also removes its space from the layout.
		date.setVisibility(visibleDate ? VISIBLE : GONE);
	}
	
	public void setContent(String title, String image, String urlPrefix) {
		this.title.setText(title);
        ImageLoader.getInstance().cancelDisplayTask(this.poster);
        // A non-empty urlPrefix is a key, not the prefix itself: with that key mapped to P and
        // image a.jpg, the loaded address is P + a.jpg.
        if (StringUtil.hasText(image)) 
        	ImageLoader.getInstance().displayImage(TextUtils.isEmpty(urlPrefix) ? image : UrlPrefixes.get(urlPrefix) + image, poster);
	}
	
	public void setDate(String date) {
		// A null date leaves the previous text in place, including text from an earlier use of
		// this view.
		if (date != null) 
			this.date.setText(date);
	}

	public void setPosterOnClickListener(View.OnClickListener clickListener) {
		poster.setOnClickListener(clickListener);
	}
	
	protected void init() {
		inflate(getContext(), R.layout.home_gallery_item, this);
		poster = (ImageView) findViewById(R.id.galleryItemPoster);
		title = (TextView) findViewById(R.id.galleryItemTitle);
		date = (TextView) findViewById(R.id.date);
	}
}
