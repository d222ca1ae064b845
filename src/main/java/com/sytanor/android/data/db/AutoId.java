/*
 * Base entity whose long key lives in the "_id" column and is generated by the database on insert;
 * until then getId returns 0.
 */
package com.sytanor.android.data.db;

import com.j256.ormlite.field.DatabaseField;

public abstract class AutoId implements HasId<Long> {

    public static final String _ID = "_id";

    @DatabaseField(columnName = _ID, generatedId = true)
    private long _id;

    @Override
    public Long getId() {
        return _id;
    }

    @Override
    public void setId(Long _id) {
        this._id = _id;
    }

}
