/*
 * Stores one person's biography text keyed by personId, with getId and setId mapping the CacheHint
 * Long id onto that key.
 */
package com.sytanor.android.data.db;

import com.sytanor.android.data.db.cache.CacheHint;
import com.j256.ormlite.field.DatabaseField;

public class PersonBiography extends CacheHint<Long> {
	
	public static final String TABLE_NAME = "personBiography";
	
	public static final String PERSON_ID = "personId";	
	public static final String BIOGRAPHY = "biography";
	
	@DatabaseField(id = true, columnName = PERSON_ID)
	public long personId;	
	
	@DatabaseField(columnName = BIOGRAPHY)
	public String biography;

	@Override
	public Long getId() {
		return personId;
	}

	@Override
	public void setId(Long id) {
		this.personId = id;
		
	}

}
