package com.sytanor.android.data.db;

/**
 * Entity that limits how many items are loaded.
 */
public interface HasLimit {

	/**
	 * The stored column name is "loadAmount", not "limit".
	 */
	String LIMIT = "loadAmount";

	/**
	 * Returns limit of items to load
	 * @return limit of items to load
	 */
	int getLimit();

	/**
	 * Sets limit of items to load
	 * @param limit limit of items to load
	 */
	void setLimit(int limit);

}
