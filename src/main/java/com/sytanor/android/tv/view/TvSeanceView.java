/*
 * Shows a TV seance as a start time, duration and description, with an optional channel name and
 * icon. setSeance fills or clears the texts. setChannelInfoVisible reads the seance set before it,
 * so it has to be called after setSeance.
 */
package com.sytanor.android.tv.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.sytanor.android.R;
import com.sytanor.android.api.ImageHintHelper;
import com.sytanor.android.api.ImageLoader;
import com.sytanor.android.data.DefaultImageHolder;
import com.sytanor.android.data.db.TvSeance;
import com.sytanor.android.util.ViewUtils;

public class TvSeanceView extends AbstractTvSeanceViewWithFilmLink<TvSeance> {

	public static TvSeanceView inflateInstance(ViewGroup parent) {
		return (TvSeanceView) LayoutInflater.from(parent.getContext()).inflate(R.layout.tv_seance_item, parent, false);
	}

	private TextView vDuration, vShowTime, vDescription, vChannelName;
	private ImageView vChannelIcon;

	public TvSeanceView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();
		vDuration = (TextView) findViewById(R.id.duration);
		vShowTime = (TextView) findViewById(R.id.seanceHours);
		vDescription = (TextView) findViewById(R.id.seanceDescription);
		vChannelName = (TextView) findViewById(R.id.channelName);
		vChannelIcon = (ImageView) findViewById(R.id.channelIcon);
	}

	@Override
	public void setSeance(TvSeance value) {
		super.setSeance(value);
		// A null seance blanks the time and passes empty texts to setTextOrHide for the duration
		// and description.
		if (value == null) {
			vShowTime.setText("");
			ViewUtils.setTextOrHide(vDuration, "");
			ViewUtils.setTextOrHide(vDescription, "");
		} else {
			vShowTime.setText(value.getTime().toString());
			ViewUtils.setTextOrHide(vDuration, value.getDurationText());
			ViewUtils.setTextOrHide(vDescription, value.description);
		}
	}

	public void setChannelInfoVisible(boolean channelInfoVisible) {
		// Showing channel info dereferences getSeance(), so it needs a non-null seance; a seance
		// without a channel falls to the hiding branch. The icon is loaded from the channel's
		// image path at the XXHigh hint size.
		if (channelInfoVisible && getSeance().channel != null) {
			ViewUtils.setTextOrHide(vChannelName, getSeance().channel.name);
			DefaultImageHolder image = new DefaultImageHolder("channelImageUrl", getSeance().channel.getImagePath());
			ImageLoader.getInstance().loadImage(ImageHintHelper.getImageHintXXHigh(image), vChannelIcon);
			vChannelIcon.setVisibility(View.VISIBLE);
		} else {
			// Hiding sets both views GONE without clearing the name text or the icon image.
			vChannelName.setVisibility(View.GONE);
			vChannelIcon.setVisibility(View.GONE);
		}
	}
}
