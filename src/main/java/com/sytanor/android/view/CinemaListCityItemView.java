/*
 * Shows one city row in a cinema list: it inflates its layout into itself on construction, then
 * fills a name and a fixed description label from a City, or blanks both for null.
 */
package com.sytanor.android.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.sytanor.android.R;
import com.sytanor.android.data.db.City;

public class CinemaListCityItemView extends LinearLayout {

	private TextView name;
	private TextView description;
	
	public CinemaListCityItemView(Context context) {
		super(context);
	    init();
	}
	
	public CinemaListCityItemView(Context context, AttributeSet attrs) {
	    super(context, attrs);
	    init();
	}
	
	public void setCity(City city) {
    	// A null city blanks both labels, so a recycled row shows nothing stale.
    	if (city != null) {
    		name.setText(city.name);
    		description.setText("Wszystkie kina");
    	}
    	else {
    		name.setText("");
    		description.setText("");    		
    	}
    }
	
	private void init() {
		inflate(getContext(), R.layout.cinemalist_item_city, this);
		name = (TextView) findViewById(R.id.name);
		description = (TextView) findViewById(R.id.description);
	}
}
