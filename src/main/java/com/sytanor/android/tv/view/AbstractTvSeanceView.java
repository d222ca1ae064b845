/*
 * A list row base for a TV seance: it holds the seance object and a schedule button whose selected
 * state marks an active notification. A click on that button does not change that state itself; it
 * asks the registered listener for the opposite state, and the owner is expected to show the
 * outcome through markSeanceNotification. Subclass layouts must contain R.id.scheduleButton, which
 * onFinishInflate looks up.
 */
package com.sytanor.android.tv.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.RelativeLayout;

import com.sytanor.android.R;
import com.sytanor.android.data.HasTvSeanceId;

public abstract class AbstractTvSeanceView<T extends HasTvSeanceId> extends RelativeLayout {

	protected View removeNotificationButton;
	protected View scheduleButton;

	// seance data
	protected T seance;

	// listeners
	protected TvSeanceScheduleRequestListener<T> tvSeanceScheduleRequestListener;


	public AbstractTvSeanceView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}


	@Override
	protected void onFinishInflate() {
		scheduleButton = findViewById(R.id.scheduleButton);
		scheduleButton.setOnClickListener(onScheduleClick);
	}

	public void setOnTvSeanceNotificationChangeListener(TvSeanceScheduleRequestListener<T> tvSeanceScheduleRequestListener) {
		this.tvSeanceScheduleRequestListener = tvSeanceScheduleRequestListener;

	}

	/**
	 * Only updates the button's look; it fires no listener.
	 */
	public void markSeanceNotification(boolean on) {
		scheduleButton.setSelected(on);
	}

	public void enableScheduling(boolean enabled) {
		scheduleButton.setVisibility(enabled ? View.VISIBLE : View.GONE);
	}

	public T getSeance() {
		return seance;
	}

	public void setSeance(T seance) {
		this.seance = seance;
	}

	// event handlers
	protected final View.OnClickListener onScheduleClick = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// toggle for the checkbox
			if (tvSeanceScheduleRequestListener != null) {
				// Sends the requested new state, the inverse of the current selection, and leaves
				// the button unchanged.
				tvSeanceScheduleRequestListener.onTvSeanceScheduleRequest(seance, !scheduleButton.isSelected());
			}
		}
	};
}
