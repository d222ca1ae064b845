package com.sytanor.android.data.db;

/**
 * Entity identified by an id of type T.
 */
public interface HasId<T> {

	/**
	 * Retrieve id attribute value
	 *
	 * @return id
	 */
	T getId();

	/**
	 * Change id attribute value
	 *
	 * @param id
	 */

	void setId(T id);

}
