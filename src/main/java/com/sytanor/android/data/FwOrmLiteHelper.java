package com.sytanor.android.data;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import com.sytanor.android.common.logging.Log;
import com.j256.ormlite.android.apptools.OrmLiteSqliteOpenHelper;
import com.j256.ormlite.support.ConnectionSource;
import com.j256.ormlite.table.TableUtils;

import java.sql.SQLException;

/**
 * Database helper that creates the tables of all model classes and recreates them on upgrade.
 * 
 */
public class FwOrmLiteHelper extends OrmLiteSqliteOpenHelper {

	private static final String LOG_TAG = "FwOrmLiteHelper";
	
	private static final String DATABASE_NAME = "fwol.db";

	// change it when adding new model class to trigger recreation of base
	private static final int DATABASE_VERSION = 216;

	public FwOrmLiteHelper(Context context) {
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
	}

	@Override
	public void onCreate(SQLiteDatabase db, ConnectionSource connectionSource) {
		// Tables are created in list order; the first SQLException ends the loop and is only
		// logged, so the remaining tables are not created.
		try {
			for (Class<?> c : FwOrmLiteConfigUtil.classes) {
				TableUtils.createTable(connectionSource, c);
			}
		} catch (SQLException e) {
			Log.e(LOG_TAG, e.getMessage());
		}
	}

	/**
	 * Any version change discards all stored data: oldVersion and newVersion are not consulted,
	 * every table is dropped with errors ignored, then all are recreated.
	 */
	@Override
	public void onUpgrade(SQLiteDatabase db, ConnectionSource connectionSource, int oldVersion, int newVersion) {
		try {
			for (Class<?> c : FwOrmLiteConfigUtil.classes) {
				TableUtils.dropTable(connectionSource, c, true);
			}
		} catch (SQLException e) {
			Log.e(LOG_TAG, e.getMessage());
		}
		onCreate(db, connectionSource);
	}
}
