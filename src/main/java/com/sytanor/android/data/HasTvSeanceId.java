/*
 * Marks an object that can report the id of a TV seance.
 */
package com.sytanor.android.data;

public interface HasTvSeanceId {

	long getTvSeanceId();
}
