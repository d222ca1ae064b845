/*
 * Stores one recommended TV seance for one user, with a priority. The generated _id is the key,
 * and tvSeanceId together with userId forms a unique combination, so a user holds a given seance
 * at most once; setCacheHint keeps only the hint's cacheId.
 */
package com.sytanor.android.data.db;

import com.sytanor.android.data.db.cache.CacheHintTvSeanceRecommendation;
import com.sytanor.android.data.db.cache.CachedEntity;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

@DatabaseTable(tableName = TvSeanceRecommendation.TABLE_NAME)
public final class TvSeanceRecommendation extends TvSeanceInfo.AutoIdImpl implements CachedEntity<CacheHintTvSeanceRecommendation> {
	public final static String TABLE_NAME = "tvSeanceRecommendation";
	public final static String PRIORITY = "priority";
	public final static String USER_ID = "userId";

	@DatabaseField(canBeNull = false, columnName = USER_ID, uniqueCombo = true)
	public long userId;

	@DatabaseField(columnName = PRIORITY)
	public int priority;
	
	@DatabaseField(columnName = "cacheId")
	private String cacheHintId;

	@Override
	public void setCacheHint(CacheHintTvSeanceRecommendation cacheHint) {
		cacheHintId = cacheHint.cacheId;		
	}
}
