/*
 * Plain holder for a person's name, id and poster image.
 */
package com.sytanor.android.data;

public class PopularPerson {

	public String name;

	public Integer id;

	public String poster;

}
