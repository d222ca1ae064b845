/*
 * Shows a list row with a name and an optional description, both inflated from the layout in init.
 * setText turns a null name into empty text and collapses the description line when it has no
 * content.
 */
package com.sytanor.android.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.sytanor.android.R;

public class CinemaListOtherItemView extends LinearLayout {

	private TextView name;
	private TextView description;
	
	public CinemaListOtherItemView(Context context) {
		super(context);
	    init();
	}

	public CinemaListOtherItemView(Context context, AttributeSet attrs) {
	    super(context, attrs);
	    init();
	}
	
	public void setText(String nameStr, String descr) {
		if (nameStr != null)
			name.setText(nameStr);
		else 
			name.setText("");
		// A null or empty description hides the view; a non-empty one shows it.
		if (descr != null && descr.length() > 0) {
			description.setText(descr);
			description.setVisibility(VISIBLE);
		} else {
	    	description.setText("");
	    	description.setVisibility(GONE);	    
		}
	}
	
	/**
	 * Must run from each constructor, since setText uses the cached text views.
	 */
	private void init() {
		inflate(getContext(), R.layout.cinemalist_item_other, this);
		name = (TextView) findViewById(R.id.name);
		description = (TextView) findViewById(R.id.description);
	}
}
