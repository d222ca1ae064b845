/*
 * Callback given the database helper that returns a result and may throw SQLException.
 */
package com.sytanor.android.data;

import java.sql.SQLException;

public interface OrmLiteHelperAction<T> {

	T doWithHelper(FwOrmLiteHelper helper) throws SQLException;
}
