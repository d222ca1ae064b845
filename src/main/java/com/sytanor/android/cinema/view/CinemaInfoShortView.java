/*
 * Shows a cinema's name and address in a compact row and, when tapped, opens that cinema's
 * repertoire. setCinema fills the text views found in onFinishInflate and records the cinema id.
 * setDay can fix which day to open. onClick reads both fields, so a view inflated from its layout
 * must finish inflating before setCinema is called.
 */
package com.sytanor.android.cinema.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.sytanor.android.R;
import com.sytanor.android.data.SimpleDate;
import com.sytanor.android.data.db.Cinema;
import com.sytanor.android.util.ActivityUtil;

public class CinemaInfoShortView extends RelativeLayout implements View.OnClickListener {

    /**
     * Inflates against root so the layout params come from it, but does not attach the view; the
     * caller adds it.
     */
    public static CinemaInfoShortView inflateInstance(ViewGroup root) {
        return (CinemaInfoShortView) LayoutInflater.from(root.getContext()).inflate(R.layout.cinema_info_short_view, root, false);
    }

    TextView vCinemaName;
    TextView vCinemaAddress;
    /**
     * -1 marks that no cinema is shown; setCinema(null) restores it, and onClick then does
     * nothing.
     */
    long cinemaId = -1L;
    SimpleDate day;

    public CinemaInfoShortView(final Context context, final AttributeSet attrs) {
        super(context, attrs);
    }

    public CinemaInfoShortView(final Context context, final AttributeSet attrs, final int defStyle) {
        super(context, attrs, defStyle);
    }

    public void setCinema(Cinema cinema) {
        if (cinema == null) {
            vCinemaName.setText("");
            vCinemaAddress.setText("");
            cinemaId = -1L;
        } else {
            vCinemaName.setText(cinema.name);
            vCinemaAddress.setText(cinema.address);
            cinemaId = cinema.getId();
        }
    }

    @Override
    public void onClick(View v) {
        if (cinemaId != -1) {
            // Without a chosen day the repertoire opens with no day argument; otherwise it opens
            // for that day.
            if (day == null) {
                ActivityUtil.openRepertoireForCinema(getContext(), cinemaId);
            } else {
                ActivityUtil.openRepertoireForCinema(getContext(), cinemaId, day);
            }
        }
    }

    @Override
    protected void onFinishInflate() {
        vCinemaName = (TextView) findViewById(R.id.cinemaName);
        vCinemaAddress = (TextView) findViewById(R.id.cinemaAddress);
        setOnClickListener(this);
    }

    public void setDay(SimpleDate day) {
        this.day = day;
    }
}
