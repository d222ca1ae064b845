/*
 * Stores a count of associations for one person, association type and film type in the
 * personProfessionCount table.
 */
package com.sytanor.android.data.db;

import com.sytanor.android.data.db.cache.CacheHintPersonProfessionCount;
import com.sytanor.android.data.db.cache.CachedEntity;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

@DatabaseTable(tableName = PersonProfessionCount.TABLE_NAME)
public class PersonProfessionCount extends CachedEntity.LongImplWithAutoId<CacheHintPersonProfessionCount> {
	
	public static final String TABLE_NAME = "personProfessionCount";
	
	public static final String PERSON_ID = "personId";
	public static final String ASSOC_TYPE = "assocType";
	public static final String FILM_TYPE = "filmType";
	public static final String ASSOC_COUNT = "assocCount";
	
	/**
	 * The three uniqueCombo columns form one combined unique constraint, so the table holds at
	 * most one count per person, association type and film type.
	 */
	@DatabaseField(columnName = PERSON_ID, uniqueCombo = true, canBeNull = false)
	public long personId;
	
	@DatabaseField(columnName = ASSOC_TYPE, uniqueCombo = true, canBeNull = false)
	public int assocType;
	
	@DatabaseField(columnName = FILM_TYPE, uniqueCombo = true, canBeNull = false)
	public int filmType;
	
	/**
	 * Not-null with a column default of 0.
	 */
	@DatabaseField(columnName = ASSOC_COUNT, canBeNull = false, defaultValue = "0")
	public int assocCount;
}
