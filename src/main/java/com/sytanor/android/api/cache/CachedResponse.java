package com.sytanor.android.api.cache;

import com.sytanor.android.data.db.cache.CacheHintString;
import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

/**
 * Cache hint that also holds the raw response line of an API call, keyed by the call's signature.
 * Used by {@link CachedRawResponseMethodCall}.
 */
@DatabaseTable(tableName = CachedResponse.TABLE_NAME)
public class CachedResponse extends CacheHintString {

    public static final String TABLE_NAME = "cachedResponse";

    @DatabaseField(columnName = "value", dataType = DataType.LONG_STRING)
    private String value;

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }

}
