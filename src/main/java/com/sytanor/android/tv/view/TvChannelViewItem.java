/*
 * A list row that shows a TV channel's name and icon and opens that channel when tapped.
 * setChannel binds the data and loads the icon from the channel's image hint, and onClick picks
 * how to open the channel from the hosting context.
 */
package com.sytanor.android.tv.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.sytanor.android.R;
import com.sytanor.android.api.ImageHintHelper;
import com.sytanor.android.data.db.TvChannel;
import com.sytanor.android.tv.TvTabsActivity;
import com.sytanor.android.util.ActivityUtil;
import com.sytanor.android.view.LoadableImageView;

/**
 * A tv channel view item in a list of tv channels.
 * 
 */
public class TvChannelViewItem extends RelativeLayout implements View.OnClickListener {

	public static TvChannelViewItem inflateInstance(ViewGroup root) {
		return (TvChannelViewItem)LayoutInflater.from(root.getContext()).inflate(R.layout.tv_channel_view_item, root, false);
	}


	// views
	LoadableImageView vIcon;
	TextView vName;

	// data
	TvChannel tvChannel;

	public TvChannelViewItem(Context context, AttributeSet attrs) {
		super(context, attrs);
	}


	public TvChannelViewItem(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}


	@Override
	protected void onFinishInflate() {
		vName = (TextView) findViewById(R.id.channelName);
		vIcon = (LoadableImageView) findViewById(R.id.channelIcon);
		setOnClickListener(this);
	}

	public void setChannel(TvChannel tvChannel) {
		// Compared by reference, so binding the same object again skips reloading the icon. Null
		// clears both the name and the icon.
		if (tvChannel != this.tvChannel) {
			this.tvChannel = tvChannel;
			if (tvChannel == null) {
				vName.setText("");
				vIcon.clearUrlPrefixAndPath();
			} else {
				vName.setText(tvChannel.name);
				vIcon.loadUrlPrefixAndPath(ImageHintHelper.getImageHintXHigh(tvChannel));

			}
		}
	}


	@Override
	public void onClick(View v) {
		if (tvChannel != null) {
			// Inside the TV tabs screen the channel is shown in place. From any other context it
			// is opened through ActivityUtil.
			if (v.getContext() instanceof TvTabsActivity) {
				((TvTabsActivity) v.getContext()).showChannel(tvChannel.getId());
			}
			else {
				ActivityUtil.openTvChannel(getContext(), tvChannel.getId());
			}
		}
	}
}
