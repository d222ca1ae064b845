/*
 * A row of four buttons acting as a single choice between all, films, serials and sport. Clicking
 * one selects it and deselects the others, then passes the resulting constraint to the change
 * listener if one is set.
 */
package com.sytanor.android.tv.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.sytanor.android.R;

@Deprecated
public class TvSeancesFilter extends LinearLayout implements View.OnClickListener {
	public interface OnChangeListener {
		/**
		 * Called when filter was changed.
		 * 
		 * @param newFilter
		 * @see TvSeancesFilter#getFilterConstraint()
		 */
		void onChange(CharSequence newFilter);
	}

	public static TvSeancesFilter inflateInstance(ViewGroup parent) {
		return (TvSeancesFilter) LayoutInflater.from(parent.getContext()).inflate(R.layout.tv_filter_menu, parent, false);
	}

	View allFilterButton, filmFilterButton, serialFilterButton, sportFilterButton;
	OnChangeListener listener;

	public TvSeancesFilter(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	public void onClick(View v) {
		// A click from any view other than the four leaves none selected, and getFilterConstraint
		// then returns empty, as it does for all.
		allFilterButton.setSelected(allFilterButton == v);
		filmFilterButton.setSelected(filmFilterButton == v);
		serialFilterButton.setSelected(serialFilterButton == v);
		sportFilterButton.setSelected(sportFilterButton == v);
		if (listener != null)
			listener.onChange(getFilterConstraint());
	}

	@Override
	protected void onFinishInflate() {
		allFilterButton = findViewById(R.id.filterAll);
		filmFilterButton = findViewById(R.id.filterFilm);
		serialFilterButton = findViewById(R.id.filterSerial);
		sportFilterButton = findViewById(R.id.filterSport);

		allFilterButton.setOnClickListener(this);
		filmFilterButton.setOnClickListener(this);
		serialFilterButton.setOnClickListener(this);
		sportFilterButton.setOnClickListener(this);

		// Starts with all selected; the listener is not notified of this initial state.
		allFilterButton.setSelected(true);
	}

	public void setOnChangeListener(OnChangeListener allChangeListener) {
		this.listener = allChangeListener;
	}

	/**
	 * Returns the selected filter: 'F' for films, 'S' for serials, 'C' for
	 * sport, empty when all seances are selected.
	 */
	public CharSequence getFilterConstraint() {
		StringBuffer b = new StringBuffer();
		// The checks run in the order film, serial, sport, so only the first selected button
		// counts. An empty result means all, or none, is selected.
		if (filmFilterButton.isSelected())
			b.append('F');
		else if (serialFilterButton.isSelected())
			b.append('S');
		else if (sportFilterButton.isSelected())
			b.append('C');
		return b;
	}
}
