/*
 * Header for a cinema page that shows name, address and phone, with a favourite toggle and a map
 * button. setData stores the name and coordinates that both the address tap and the location
 * button need, and a map opens only when all three are known. A phone tap dials whatever text the
 * phone view holds. The favourite toggle reports through OnFavoriteChangeListener, and setFavorite
 * lets callers set the toggle with or without that report. Child views are looked up in
 * onFinishInflate, so setData and setFavorite need a finished inflation.
 */
package com.sytanor.android.cinema.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.sytanor.android.R;
import com.sytanor.android.data.db.Cinema;
import com.sytanor.android.util.ActivityUtil;
import com.sytanor.android.util.ViewUtils;

public class CinemaInfoTopView extends LinearLayout {

    public static CinemaInfoTopView inflateInstance(ViewGroup root) {
        return (CinemaInfoTopView) LayoutInflater.from(root.getContext()).inflate(R.layout.cinema_info_top_view, root, false);
    }

    /**
     * Receives the new favourite state after a user tap, or after setFavorite with fireEvents
     * true.
     */
    public interface OnFavoriteChangeListener {
        void onFavoriteChange(boolean inFavorites);
    }

    private TextView vCinemaName;
    private TextView vCinemaAddress;
    private TextView vCinemaPhone;
    private ToggleButton vFavoriteButton;
    private ImageView vLocationButton;
    private String cinemaName;
    /**
     * Boxed so that null can mean unknown; both coordinates and the name must be non-null before a
     * map is opened.
     */
    private Double cinemaLatitude;
    private Double cinemaLongitude;
    private OnFavoriteChangeListener listener;

    public CinemaInfoTopView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onFinishInflate() {
        vCinemaName = (TextView) findViewById(R.id.cinemaName);
        vCinemaAddress = (TextView) findViewById(R.id.cinemaAddress);
        vCinemaPhone = (TextView) findViewById(R.id.phoneNumber);
        vFavoriteButton = (ToggleButton) findViewById(R.id.favouriteButton);
        vLocationButton = (ImageView) findViewById(R.id.locationButton);

        vCinemaAddress.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                if (cinemaName != null && cinemaLatitude != null && cinemaLongitude != null) {
                    ActivityUtil.openGoogleMaps(cinemaLatitude, cinemaLongitude, cinemaName, getContext());
                }
            }
        });

        vCinemaPhone.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                // Dials exactly the displayed text, which setData fills from the cinema's phone
                // field.
                ActivityUtil.openCallActivity(getContext(), vCinemaPhone.getText().toString());
            }
        });

        vFavoriteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The ToggleButton has already flipped its own checked state when this runs, so
                // setFavorite re-applies the same value and its effect here is to notify the
                // listener.
                setFavorite(vFavoriteButton.isChecked(), true);
            }
        });

        vLocationButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                displayCineOnGoogleMaps();
            }
        });
    }

    public void setData(Cinema cinema) {
        // A null cinema clears the texts and the map data, so later taps on the address or the
        // location button do nothing.
        if (cinema == null) {
            vCinemaName.setText("");
            ViewUtils.setTextOrHide(vCinemaAddress, null);
            ViewUtils.setTextOrHide(vCinemaPhone, null);
            cinemaLatitude = null;
            cinemaLongitude = null;
            cinemaName = null;

        } else {
            vCinemaName.setText(cinema.name);
            cinemaName = cinema.name;
            ViewUtils.setTextOrHide(vCinemaAddress, cinema.address);
            ViewUtils.setTextOrHide(vCinemaPhone, cinema.phone);
            cinemaLatitude = cinema.latitude;
            cinemaLongitude = cinema.longitude;
        }
    }

    private void displayCineOnGoogleMaps() {
        if (cinemaName != null && cinemaLatitude != null && cinemaLongitude != null)
            ActivityUtil.openGoogleMaps(cinemaLatitude, cinemaLongitude, cinemaName, getContext());
    }

    /**
     * With fireEvents false a caller can sync the toggle from stored data without the listener
     * being called.
     */
    public void setFavorite(boolean inFavorites, boolean fireEvents) {
        vFavoriteButton.setChecked(inFavorites);
        if (fireEvents && listener != null)
            listener.onFavoriteChange(inFavorites);
    }

    public void setOnFavoriteChangeListener(OnFavoriteChangeListener listener) {
        this.listener = listener;
    }
}
