/*
 * Key-value configuration row with a database-generated long id inherited from AutoId. It stores
 * only the id of the cache hint set on it, not the hint itself.
 */
package com.sytanor.android.data.db;

import com.sytanor.android.data.db.cache.CacheHintShared;
import com.sytanor.android.data.db.cache.CachedEntity;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

/**
 * Holds app configuration data. Can be used to obtain app configuration data.
 * 
 */
@DatabaseTable(tableName = Configuration.TABLE_NAME)
public class Configuration extends AutoId implements CachedEntity<CacheHintShared> {

	public static final String TABLE_NAME = "configuration";

	public static final String NAME = "confName";
	public static final String KEY = "confKey";
	public static final String VALUE = "confValue";

	/**
	 * name and key form a unique pair, so the same key may appear under different names but only
	 * once for each name.
	 */
	@DatabaseField(columnName = NAME, uniqueCombo = true)
	public String name;

	@DatabaseField(columnName = KEY, uniqueCombo = true)
	public String key;

	@DatabaseField(columnName = VALUE)
	public String value;

	@DatabaseField(columnName = "cacheId")
	private String cacheHintId;

	public Configuration() {
		// for orm
	}

	public Configuration(String name, String key, String value) {
		this.name = name;
		this.key = key;
		this.value = value;
	}

	/**
	 * Copies only the hint's id, so a null hint throws NullPointerException.
	 */
	@Override
	public void setCacheHint(CacheHintShared cacheHint) {
		this.cacheHintId = cacheHint.getId();
	}

}
