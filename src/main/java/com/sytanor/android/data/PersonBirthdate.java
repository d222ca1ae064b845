/*
 * Plain holder for a person's name, id, poster and birth and death dates.
 */
package com.sytanor.android.data;

public class PersonBirthdate {

	public String name;

	public Integer id;

	public SimpleDate deathdate;

	public SimpleDate birthdate;
	
	public String poster;
}
