/*
 * Runs an OrmLiteHelperAction against the app-wide FwOrmLiteHelper, either directly or inside one
 * database transaction, and turns SQLException into the unchecked OrmLiteTemplateException. Both
 * public entry points funnel into doHelperAction, which fetches the helper and passes it to
 * executeHelperAction.
 */
package com.sytanor.android.data;

import com.sytanor.android.Sytanor;
import com.j256.ormlite.misc.TransactionManager;

import java.sql.SQLException;
import java.util.concurrent.Callable;

public class OrmLiteTemplate {

	/**
	 * Runs the action with no surrounding transaction, so its writes are not grouped or rolled
	 * back together.
	 */
	@Deprecated
	public static <T> T doHelperAction(final OrmLiteHelperAction<T> action) {
		return doHelperAction(action, false);
	}

	public static <T> T doTransactionalHelperAction(final OrmLiteHelperAction<T> action) {
		return doHelperAction(action, true);
	}

	/**
	 * Uses the app-wide helper from Sytanor and rethrows SQLException unchecked as
	 * OrmLiteTemplateException, so callers need no throws clause.
	 */
	private static <T> T doHelperAction(final OrmLiteHelperAction<T> action, boolean transactional) {
		try {
			FwOrmLiteHelper helper = Sytanor.getOrmLiteHelper();
			return executeHelperAction(helper, action, transactional);
		} catch (SQLException e) {
			throw new OrmLiteTemplateException(e);
		}
	}

	private static <T> T executeHelperAction(final FwOrmLiteHelper helper, final OrmLiteHelperAction<T> action,
			boolean transactional) throws SQLException {
		if (transactional) {
			// callInTransaction commits when call returns and rolls back when it throws; any other
			// exception from the action reaches the caller wrapped in SQLException, then in
			// OrmLiteTemplateException.
			return TransactionManager.callInTransaction(helper.getConnectionSource(), new Callable<T>() {

				@Override
				public T call() throws Exception {
					return action.doWithHelper(helper);
				}
			});
		} else {
			return action.doWithHelper(helper);
		}
	}

	public static class OrmLiteTemplateException extends RuntimeException {
		private static final long serialVersionUID = 1L;

		public OrmLiteTemplateException(Throwable throwable) {
			super(throwable);
		}
	}
}
