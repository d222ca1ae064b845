/*
 * Renders one cinema row with a name, an address, an optional distance label, a favourite icon and
 * a right-hand action icon. init inflates the layout and caches the child views, which every
 * setter relies on. setCinema keeps the last cinema shown and skips redrawing when given the same
 * instance. setText clears that reference, so plain-text rows can be mixed with cinema rows in a
 * recycled view.
 */
package com.sytanor.android.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.sytanor.android.R;
import com.sytanor.android.data.db.Cinema;

public class CinemaListItemView extends LinearLayout {

	public enum IconType {
		ARROW,
		NONE,
		ADD,
		REMOVE
	}
	
	private ImageView favIcon, rightIcon;
	private TextView name, address, distance;
	
	private Cinema cinema;
	
	public CinemaListItemView(Context context) {
		super(context);
	    init();
	}
	
	public CinemaListItemView(Context context, AttributeSet attrs) {
	    super(context, attrs);
	    init();
	}
	
	public Cinema getCinema() {
		return cinema;
	}
	
	/**
	 * Shows plain text only. Distance and favourite icon are hidden, and the cached cinema is
	 * cleared so a later setCinema rewrites the labels.
	 */
	public void setText(String nameStr, String addrStr) {
		this.cinema = null;
		name.setText(nameStr);
		address.setText(addrStr);
		distance.setVisibility(GONE);
		favIcon.setVisibility(INVISIBLE);
	}
	
	public void setCinema(Cinema cinema) {
		setCinema(cinema, null);
	}
	
    public void setCinema(Cinema cinema, Float dist) {
    	// Compares by reference: passing the same Cinema again, even with a different distance,
    	// leaves every label untouched.
    	if (this.cinema != cinema) {
    		this.cinema = cinema;
		    if (cinema == null) {
		    	name.setText("");
		    	address.setText("");
		    	distance.setVisibility(GONE);
		    	distance.setText("");    		
		    }
		    else {
		    	name.setText(cinema.name);
		    	address.setText(cinema.address);
		    	if (dist == null) {
		    		distance.setVisibility(GONE);
		    		distance.setText(""); 		    		
		    	}
		    	else {
		    		distance.setVisibility(VISIBLE);
		    		// Distance is in metres: 450 gives "450 m", while 1234 gives round(12.34)=12,
		    		// divided by 10 to "1.2 km".
		    		distance.setText(
		    				dist < 1000 ? 
		    				Math.round(dist) + " m" :
		    				Math.round(dist / 100) / 10f + " km");
		    	}
		    }
    	}
    }
    
    public void setFavorite(boolean favorite) {
    	favIcon.setVisibility(favorite ? VISIBLE : INVISIBLE);
    }
    
    public void setIconType(IconType type) {
		switch (type) {
		case NONE:
			rightIcon.setVisibility(INVISIBLE);
			break;
		case ADD:
			rightIcon.setVisibility(VISIBLE);
			rightIcon.setImageResource(R.drawable.fw_icon_add);
			break;
		case REMOVE:
			rightIcon.setVisibility(VISIBLE);
			rightIcon.setImageResource(R.drawable.fw_icon_remove);
			break;
		case ARROW:
		// ARROW is also the fallback for any other value.
		default:
			rightIcon.setVisibility(VISIBLE);
			rightIcon.setImageResource(R.drawable.fw_icon_arrow);
		}
	}
    
    /**
     * The icon's visibility doubles as the favourite state; nothing else stores it.
     */
    public boolean getFavorite() {
    	return favIcon.getVisibility() == VISIBLE;
    }
	
	private void init() {
		inflate(getContext(), R.layout.cinemalist_item, this);
		favIcon = (ImageView) findViewById(R.id.favIcon);
		rightIcon = (ImageView) findViewById(R.id.rightIcon);
		name = (TextView) findViewById(R.id.cinemaName);
		address = (TextView) findViewById(R.id.cinemaAddress);
		distance = (TextView) findViewById(R.id.cinemaDistance);
		
		// Both start hidden until setFavorite, or setCinema with a distance, shows them.
		favIcon.setVisibility(INVISIBLE);
		distance.setVisibility(GONE);
	}
}
