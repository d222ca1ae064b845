/*
 * Serializable record of a recommended item: name, id, type, three video URLs, age restriction and
 * photo, all public fields that may be null.
 */
package com.sytanor.android.data;

import java.io.Serializable;

public class MainRecommended implements Serializable {

	private static final long serialVersionUID = 1L;

	public String name;
	
	public Integer id;
	
	public String type;
	
	public String videoUrl;
	
	public String videoUrl480p;
	
	public String videoUrlHD;
	
	public Integer ageRestriction;

	public String photo;
}
