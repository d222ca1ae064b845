/*
 * Callback run against an OrmLite Dao, returning a value and allowed to throw SQLException.
 */
package com.sytanor.android.data;

import com.j256.ormlite.dao.Dao;

import java.sql.SQLException;

public interface OrmLiteDaoAction<RETURN_TYPE, ENTITY_CLASS, ID_CLASS> {

	RETURN_TYPE doWithDao(Dao<ENTITY_CLASS, ID_CLASS> dao) throws SQLException;
}
