/*
 * Displays one film from a want-to-see list: poster, title and year, taste match, cinema release
 * status, next TV airing, want-to-see level and how many friends want to see it.
 * setUserFilmWantToSeeDetails passes the entry out to one setter per text line, and each setter
 * hides its view when it has nothing to show. A null entry clears every line. Two static
 * TimeDistance option sets, shared by all rows, format the TV and cinema dates. Tapping the row
 * opens the film's page only while a film id is bound.
 */
package com.sytanor.android.user.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.sytanor.android.R;
import com.sytanor.android.api.ImageHintHelper;
import com.sytanor.android.common.TimeDistance;
import com.sytanor.android.data.DefaultImageHolder;
import com.sytanor.android.data.SimpleDate;
import com.sytanor.android.data.SimpleTime;
import com.sytanor.android.data.db.TvChannel;
import com.sytanor.android.data.db.UserFilmWantToSee;
import com.sytanor.android.data.db.UserFilmWantToSeeDetails;
import com.sytanor.android.util.ActivityUtil;
import com.sytanor.android.util.ViewUtils;
import com.sytanor.android.view.LoadableImageView;

import java.text.SimpleDateFormat;

public class UserFilmWantToSeeItem extends RelativeLayout implements View.OnClickListener {

	TextView vFilmInfo;
	LoadableImageView vThumb;
	TextView vWantToSee;
	TextView vCinemaInfo;
	TextView vTvInfo;
	TextView vTaste;
	TextView vFriendWantToSees;
	/**
	 * The value -1 means no film is bound, and onClick then ignores taps.
	 */
	long filmId = -1;

	/**
	 * These options are static, so every item shares them and a change here affects all rows.
	 */
	static TimeDistance.Options tvDayOptions = new TimeDistance.Options();
	static TimeDistance.Options cinemaOptions = new TimeDistance.Options();

	static {
		// Both option sets use precision 2. Only the TV set overrides dateFormatClose, with day
		// plus full month name.
		tvDayOptions.precision = 2;
		tvDayOptions.dateFormatClose = new SimpleDateFormat("d MMMM");
		cinemaOptions.precision = 2;
	}

	public static UserFilmWantToSeeItem inflateInstance(ViewGroup parent) {
		return (UserFilmWantToSeeItem) LayoutInflater.from(parent.getContext()).inflate(R.layout.user_film_wanttosee_item, parent, false);
	}

	public UserFilmWantToSeeItem(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public UserFilmWantToSeeItem(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public void setUserFilmWantToSeeDetails(UserFilmWantToSeeDetails.Entry details, TvChannel tvChannel) {
		if (details == null) {
			filmId = -1;
			vThumb.clearUrlPrefixAndPath();
			ViewUtils.setFilmTitleAndYear(vFilmInfo, null, null);

			setUsetTaste(null);
			setCinemaInfo(false, null, null);
			setTvInfo(null, null, null);
			setWantToSee(0, 0);
		} else {
			filmId = details.filmId;
			vThumb.loadUrlPrefixAndPath(ImageHintHelper.getImageHintTvXhigh(new DefaultImageHolder("filmImageUrl", details.filmImagePath), 2, 6));
			ViewUtils.setFilmTitleAndYear(vFilmInfo, details.filmTitle, details.filmYear);

			setUsetTaste(details.recommendationPercent);
			setCinemaInfo(details.inCinemas, details.countryReleaseDate, details.worldReleaseDate);
			setTvInfo(details.tvDate, details.tvTime, tvChannel);
			setWantToSee(details.wtsLevel, details.friendsCount);
		}
	}

	@Override
	protected void onFinishInflate() {
		vFilmInfo = (TextView) findViewById(R.id.filmTitle);
		vThumb = (LoadableImageView) findViewById(R.id.imageThumb);
		vWantToSee = (TextView) findViewById(R.id.wantToSee);
		vCinemaInfo = (TextView) findViewById(R.id.cinemaInfo);
		vTvInfo = (TextView) findViewById(R.id.tvInfo);
		vTaste = (TextView) findViewById(R.id.taste);
		vFriendWantToSees = (TextView) findViewById(R.id.friendsWantToSees);
		// The TV line starts hidden. It becomes visible only when setTvInfo receives a date, a
		// time and a channel.
		vTvInfo.setVisibility(View.GONE);

		setOnClickListener(this);
	}

	void setTvInfo(SimpleDate date, SimpleTime time, TvChannel tvChannel) {
		// The text needs all three values, so a missing date, time or channel hides the line and
		// clears its text.
		if (date == null || time == null || tvChannel == null) {
			vTvInfo.setVisibility(View.GONE);
			vTvInfo.setText("");
		} else {
			// The time is applied onto the date's Calendar, so the distance message measures up to
			// the actual airing moment. The line then reads: distance message, " w ", channel
			// name, " o ", time.
			vTvInfo.setText(TimeDistance.getMessage(time.toCalendar(date.toCalendar()).getTimeInMillis(), tvDayOptions) + " w " + tvChannel.name + " o " + time.toString());
			vTvInfo.setVisibility(View.VISIBLE);
		}
	}

	void setCinemaInfo(boolean inCinemas, SimpleDate countryDate, SimpleDate worldDate) {
		// Being in cinemas now takes priority over any release date.
		if (inCinemas) {
			vCinemaInfo.setText("Grany w kinach");
			vCinemaInfo.setVisibility(View.VISIBLE);
		} else {
			// The text depends on how precise the country date is. Month 0 gives year-only text
			// such as "w <year> roku", day 0 gives the date's formatted string, and a full date
			// gives a relative distance from TimeDistance. The suffix is added in every case.
			if (countryDate == null) {
				vCinemaInfo.setVisibility(View.GONE);
				vCinemaInfo.setText("");
			} else {
				String msg = null;
				if (countryDate.month == 0) {
					msg = "w " + countryDate.year + " roku";
				} else if (countryDate.day == 0) {
					msg = countryDate.toFormatedString();
				} else {
					msg = TimeDistance.getMessage(countryDate.toCalendar().getTimeInMillis(), cinemaOptions);
				}

				vCinemaInfo.setText(msg + " w kinach w Polsce");
				vCinemaInfo.setVisibility(View.VISIBLE);
			}
		}
	}

	/**
	 * A friend count of 0 is passed as null so the friends line is hidden. A count of 3 gives "3
	 * znajomych chce zobaczyć".
	 */
	void setWantToSee(int wtsLevel, int friendCount) {
		ViewUtils.setTextOrHide(vWantToSee, UserFilmWantToSee.getLevelDescription(getContext(), wtsLevel));
		ViewUtils.setTextOrHide(vFriendWantToSees, friendCount == 0 ? null : friendCount + " znajomych chce zobaczyć");
	}

	void setUsetTaste(Integer percent) {
		// Both null and -1 hide the taste line. A value of 0 shows "??%", and any other value, for
		// example 73, shows "73%".
		if (percent == null || percent == -1) {
			vTaste.setText("");
			vTaste.setVisibility(View.GONE);
		} else if (percent == 0) {
			vTaste.setText("??%");
			vTaste.setVisibility(View.VISIBLE);
		} else {
			vTaste.setText(percent + "%");
			vTaste.setVisibility(View.VISIBLE);
		}
	}

	@Override
	public void onClick(View v) {
		if (filmId != -1) {
			ActivityUtil.openFilmPage(getContext(), filmId);
		}
	}
}
