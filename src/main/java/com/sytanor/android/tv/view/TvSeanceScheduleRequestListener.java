package com.sytanor.android.tv.view;

import com.sytanor.android.data.HasTvSeanceId;

/**
 * Receives the user's request to switch scheduling of one seance on or off.
 */
public interface TvSeanceScheduleRequestListener<T extends HasTvSeanceId> {
	/**
	 * Called when user wants to switch seance scheduling state.
	 * 
	 * @param seance
	 * @param enabled
	 *            (false) if the scheduling is being disabled by user
	 */
	public void onTvSeanceScheduleRequest(T seance, boolean enabled);
}
