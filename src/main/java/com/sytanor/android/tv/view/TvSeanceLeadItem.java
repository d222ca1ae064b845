/*
 * Shows a film's nearest broadcast as a day label, a time and a channel logo, and greys the texts
 * once the broadcast is no longer in the future. setSeance fills the views bound in
 * onFinishInflate. Both setSeance and the listener setter recompute whether scheduling is enabled
 * from the listener's presence and isFuture. The day label comes from TimeDistance through one
 * options object shared by every instance; setSeance resets and may set its forcePast flag just
 * before formatting.
 */
package com.sytanor.android.tv.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.TextView;

import com.sytanor.android.R;
import com.sytanor.android.api.ImageHintHelper;
import com.sytanor.android.common.TimeDistance;
import com.sytanor.android.data.SimpleDate;
import com.sytanor.android.data.db.FilmNearestBroadcast;
import com.sytanor.android.data.db.TvChannel;
import com.sytanor.android.util.TvUtil;
import com.sytanor.android.util.ViewUtils;
import com.sytanor.android.view.LoadableImageView;

import java.sql.SQLException;
import java.text.SimpleDateFormat;
import java.util.Locale;

public class TvSeanceLeadItem extends AbstractTvSeanceView<FilmNearestBroadcast> {
	/**
	 * Days more than a week ahead use the far pattern (weekday plus dd.MM), and nearer days use
	 * the weekday name alone.
	 */
	static final TimeDistance.Options timeDisplayOptions = new TimeDistance.Options() {
		static final long WEEK_IN_MILLIS = 7 * 24 * 3600 * 1000;

		@Override
		public boolean useFarFormat(long currentTime, long point) {
			return point - currentTime > WEEK_IN_MILLIS;
		}
	};

	static {
		TvSeanceLeadItem.timeDisplayOptions.precision = 2;
		TvSeanceLeadItem.timeDisplayOptions.relativeDaysRange = 1;
		TvSeanceLeadItem.timeDisplayOptions.forcePast = false;
		TvSeanceLeadItem.timeDisplayOptions.dateFormatClose = new SimpleDateFormat("EEEE", Locale.getDefault());
		TvSeanceLeadItem.timeDisplayOptions.dateFormatFar = new SimpleDateFormat("EEEE (dd.MM)", Locale.getDefault());
	}

	public static TvSeanceLeadItem inflateInstance(ViewGroup parent) {
		return (TvSeanceLeadItem) LayoutInflater.from(parent.getContext()).inflate(R.layout.tv_seance_lead_item, parent, false);
	}

	private LoadableImageView vChannelIcon;
	private TextView vSeanceDay, vSeanceHour;

	public TvSeanceLeadItem(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();
		vChannelIcon = (LoadableImageView) findViewById(R.id.channelIcon);
		vSeanceDay = (TextView) findViewById(R.id.seanceDay);
		vSeanceHour = (TextView) findViewById(R.id.seanceHours);
	}

	@Override
	public void setOnTvSeanceNotificationChangeListener(TvSeanceScheduleRequestListener<FilmNearestBroadcast> listener) {
		super.setOnTvSeanceNotificationChangeListener(listener);
		updateSchedulingEnabled();
	}

	@Override
	public void setSeance(FilmNearestBroadcast value) {
		super.setSeance(value);
		if (value == null) {
			vSeanceDay.setText("");
			vSeanceHour.setText("");
			vChannelIcon.clearUrlPrefixAndPath();
		} else {
			timeDisplayOptions.forcePast = false;
			// On today's date, a seance whose hour is below the channel's dayStartHour times 100
			// is forced to read as past. With dayStartHour 6 the bound is 600, so an hour of 530
			// is forced.
			if (value.getDate().equals(SimpleDate.now())) {
				try {
					// The channel is looked up by id from the database here, while isFuture and
					// the logo use the seance's own tvChannel field.
					TvChannel channel = TvUtil.getTvChannelById(value.tvChannelId);
					if (channel.dayStartHour * 100 > value.hour) {
						timeDisplayOptions.forcePast = true;
					}
				}
				catch (SQLException e) {
					// Without the channel's day start the seance is not forced past; the texts,
					// colours, scheduling and icon are still updated for the new seance.
					timeDisplayOptions.forcePast = false;
				}
			}
			vSeanceDay.setText(ViewUtils.capitalize(TimeDistance.getMessage(value.timestamp, timeDisplayOptions)));
			vSeanceHour.setText(value.getTime().toString());

			int color = getResources().getColor(isFuture() ? R.color.text_color_dark : R.color.text_light_gray);
			vSeanceDay.setTextColor(color);
			vSeanceHour.setTextColor(color);

			updateSchedulingEnabled();

			if (value.tvChannel == null) {
				vChannelIcon.clearUrlPrefixAndPath();
			} else {
				vChannelIcon.loadUrlPrefixAndPath(ImageHintHelper.getImageHintXHigh(value.tvChannel));
			}
		}
	}

	void updateSchedulingEnabled() {
		enableScheduling(tvSeanceScheduleRequestListener != null && isFuture());
	}

	/**
	 * Returns false when there is no seance or it has no tvChannel, which also keeps scheduling
	 * disabled and the texts grey.
	 */
	boolean isFuture() {
		if (seance != null && seance.tvChannel != null) {
			// timestamp already puts seances before the channel's day start on the next calendar
			// day (FilmNearestBroadcast.calculateTimestamps)
			return seance.timestamp > System.currentTimeMillis();
		}
		return false;
	}
}
