/*
 * Adapts OrmLiteDaoAction to work with no result: subclasses implement doWithDaoInternal, and
 * doWithDao runs it, then returns null.
 */
package com.sytanor.android.data;

import com.j256.ormlite.dao.Dao;

import java.sql.SQLException;

public abstract class VoidOrmLiteDaoAction<ENTITY_CLASS, ID_CLASS> implements
		OrmLiteDaoAction<Void, ENTITY_CLASS, ID_CLASS> {

	@Override
	public Void doWithDao(Dao<ENTITY_CLASS, ID_CLASS> dao) throws SQLException {
		doWithDaoInternal(dao);
		return null;
	}

	protected abstract void doWithDaoInternal(Dao<ENTITY_CLASS, ID_CLASS> dao) throws SQLException;
}
