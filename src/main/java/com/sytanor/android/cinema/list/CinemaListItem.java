/*
 * Base type for rows in the cinema list; each subclass supplies the name that the list filter
 * matches against.
 */
package com.sytanor.android.cinema.list;

public abstract class CinemaListItem {
	
	public abstract String getName();

}
