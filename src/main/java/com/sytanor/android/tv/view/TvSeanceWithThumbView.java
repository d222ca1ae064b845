/*
 * Shows a TV seance with a film thumbnail, a line made of the start time and channel name, and an
 * optional want-to-see label. onFinishInflate binds the views, including the inherited vWantToSee.
 * It hides the label until setWantToSeeLevel gets a non-zero level, and setSeance fills the line
 * and the thumbnail.
 */
package com.sytanor.android.tv.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.sytanor.android.R;
import com.sytanor.android.api.ImageHint;
import com.sytanor.android.api.ImageHintHelper;
import com.sytanor.android.data.DefaultImageHolder;
import com.sytanor.android.data.db.TvSeanceInfo;
import com.sytanor.android.data.db.UserFilmWantToSee;
import com.sytanor.android.view.LoadableImageView;

/**
 * Displays an {@link TvSeanceInfo} next to a thumb image preceded by seance
 * hour and channel name.
 */
public class TvSeanceWithThumbView<T extends TvSeanceInfo> extends AbstractTvSeanceViewWithFilmLink<T> {

	/**
	 * The cast is unchecked: the layout's root must be this class, and the type parameter is
	 * whatever the caller asks for.
	 */
	public static <T extends TvSeanceInfo> TvSeanceWithThumbView<T> inflateInstance(ViewGroup parent) {
		return (TvSeanceWithThumbView<T>) LayoutInflater.from(parent.getContext()).inflate(R.layout.tv_seance_with_thumb, parent, false);
	}

	private TextView vChannelAndHour;
	private LoadableImageView vThumb;

	public TvSeanceWithThumbView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setWantToSeeLevel(Integer level) {
		// Null and zero both hide the label and clear its text. vWantToSee must be a TextView in
		// the layout for the casts to hold.
		if (level == null || level.intValue() == 0) {
			vWantToSee.setVisibility(View.GONE);
			((TextView) vWantToSee).setText("");
		} else {
			vWantToSee.setVisibility(View.VISIBLE);
			((TextView) vWantToSee).setText(UserFilmWantToSee.getLevelDescription(getContext(), level.intValue()));
		}
	}

	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();
		vWantToSee = (TextView) findViewById(R.id.wantToSee);
		vChannelAndHour = (TextView) findViewById(R.id.channelAndHour);
		vThumb = (LoadableImageView) findViewById(R.id.thumb);

		setWantToSeeLevel(null);
	}

	@Override
	public void setSeance(T value) {
		super.setSeance(value);
		if (value == null) {
			vChannelAndHour.setText("");
			vThumb.clearUrlPrefixAndPath();
		} else {
			vChannelAndHour.setText(value.getTime().toString());
			// The channel name is appended after a space only when a channel is set, so the line
			// may hold the time alone.
			if (value.channel != null) {
				vChannelAndHour.append(" " + value.channel.name);
			}
			ImageHint hint = ImageHintHelper.getImageHintLowXHigh(new DefaultImageHolder("filmImageUrl", value.getFilmImagePath()), 4, 2);
			vThumb.loadUrlPrefixAndPath(hint);

			updateBackground(true, 0);
		}

	}
}
