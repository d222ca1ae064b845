package com.sytanor.android.data.db;

public interface ListElementEntity {

	/**
	 * This is a column name that implementing tables store the element position under.
	 */
	public static final String COLUMN_POSITION = "position";

	/**
	 * @return position of the element in its list
	 */
	public int getPosition();

}
