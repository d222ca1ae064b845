/*
 * No-result helper action: doWithHelper is final, runs doWithHelperInternal and returns null, so
 * subclasses only supply the work.
 */
package com.sytanor.android.data;

import java.sql.SQLException;

public abstract class VoidOrmLiteHelperAction implements OrmLiteHelperAction<Void> {
	
	@Override
	public final Void doWithHelper(FwOrmLiteHelper helper) throws SQLException {
		doWithHelperInternal(helper);
		return null;
	}

	protected abstract void doWithHelperInternal(FwOrmLiteHelper helper) throws SQLException;
}
