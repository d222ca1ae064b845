/*
 * Stores a cached TV seance keyed by its seance id; setCacheHint records only the hint's cacheId
 * string, so each row keeps the id of its cache hint.
 */
package com.sytanor.android.data.db;

import com.sytanor.android.data.db.cache.CacheHintTvSeance;
import com.sytanor.android.data.db.cache.CachedEntity;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

@DatabaseTable(tableName = TvSeance.TABLE_NAME)
public class TvSeance extends TvSeanceInfo.SeanceIdImpl implements CachedEntity<CacheHintTvSeance> {
	public final static String TABLE_NAME = "tvSeance";

	@DatabaseField(columnName = "cacheId")
	private String cacheHintId;
	
	
	@Override
	public void setCacheHint(CacheHintTvSeance cacheHint) {
		cacheHintId = cacheHint.cacheId;
	}
}
