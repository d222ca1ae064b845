/*
 * TV listing entry with a poster and title, channel and hour texts, inflated in the constructor.
 * setContent fills all four in one call, cancelling any pending poster display before starting the
 * new one. The poster's click listener is supplied by the caller.
 */
package com.sytanor.android;

import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.sytanor.android.common.UrlPrefixes;
import com.nostra13.universalimageloader.core.ImageLoader;

public class HomeTvItem extends LinearLayout {

	private ImageView poster;
	private TextView title;
	private TextView channel;
	private TextView hour;
	
	public HomeTvItem(Context context) {
		super(context);
		init();
	}
	
	public void setContent(String title, String image, String urlPrefix, String channel, String hour) {
		this.title.setText(title);
        ImageLoader.getInstance().cancelDisplayTask(this.poster);
        // Unlike HomeGalleryItem, the display starts even for an empty image; a non-empty
        // urlPrefix is a key whose UrlPrefixes value is put in front of the image path.
        ImageLoader.getInstance().displayImage(TextUtils.isEmpty(urlPrefix) ? image : UrlPrefixes.get(urlPrefix) + image, poster);
		this.channel.setText(channel);
		this.hour.setText(hour);
	}

	public void setPosterOnClickListener(View.OnClickListener clickListener) {
		poster.setOnClickListener(clickListener);
	}
	
	/**
	 * Must run before setContent, which writes to all four child views.
	 */
	protected void init() {
		inflate(getContext(), R.layout.home_tv_item, this);
		poster = (ImageView) findViewById(R.id.poster);
		title = (TextView) findViewById(R.id.title);
		channel = (TextView) findViewById(R.id.channel);
		hour = (TextView) findViewById(R.id.hour);
	}
}
