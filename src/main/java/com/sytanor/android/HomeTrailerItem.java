/*
 * Trailer entry with a badged poster and a title, inflated in the constructor. setContent cancels
 * any pending display on the poster, starts a new one with the given URL and sets the play icon as
 * the badge. The poster's click listener is supplied by the caller.
 */
package com.sytanor.android;

import android.content.Context;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.sytanor.android.trailers.BadgedImageView;
import com.nostra13.universalimageloader.core.ImageLoader;

public class HomeTrailerItem extends LinearLayout {

	private BadgedImageView poster;
	private TextView title;
	
	public HomeTrailerItem(Context context) {
		super(context);
		init();
	}
	
	public void setContent(String title, String image) {
		this.title.setText(title);
        // Cancelling before displaying stops a load started for a previous entry from landing on
        // this reused view.
        ImageLoader.getInstance().cancelDisplayTask(this.poster);
		ImageLoader.getInstance().displayImage(image, poster);
		poster.setIconId(R.drawable.fw_icon_play);
	}

	public void setPosterOnClickListener(View.OnClickListener clickListener) {
		poster.setOnClickListener(clickListener);
	}
	
	protected void init() {
		inflate(getContext(), R.layout.home_trailer_item, this);
		poster = (BadgedImageView) findViewById(R.id.trailerImage);
		title = (TextView) findViewById(R.id.title);
	}
}
