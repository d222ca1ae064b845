/*
 * Package-private holder of an upcoming film's id, title, poster, year and premiere date text.
 */
package com.sytanor.android.data;

public class UpcommingFilm {

	Integer filmId;
	
	String filmTitle;
	
	String filmPoster;
	
	Integer filmYear;
	
	String premiereDate;
}
