/*
 * OrmLite SQLite helper for the SDK's tables. It creates all five entity tables when the database
 * is first created, drops and recreates them on any version change, and hands out typed DAOs. Each
 * construction replaces the static instance that get() returns. close() clears that instance only
 * when the closing helper is the current one, so closing an older helper leaves a newer one
 * reachable.
 */
package com.cyberen.sdk.core.internal.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import com.j256.ormlite.android.apptools.OrmLiteSqliteOpenHelper;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.support.ConnectionSource;
import com.j256.ormlite.table.TableUtils;
import com.cyberen.sdk.core.internal.util.Log;
import com.cyberen.sdk.core.objects.SonicActivation;
import com.cyberen.sdk.core.objects.SonicContent;
import com.cyberen.sdk.core.objects.SonicContentTrigger;
import com.cyberen.sdk.core.objects.SonicContentTriggerContentMapping;
import com.cyberen.sdk.core.objects.SonicLocation;

import java.sql.SQLException;

/**
 * The SDK's database. The last helper opened is the one get() returns until it is closed.
 */
public class DatabaseHelper extends OrmLiteSqliteOpenHelper {
	private static final String TAG = "DatabaseHelper";
	private static final String DATABASE_NAME = "sonic.db";
	private static final int DATABASE_VERSION = 1;
	/**
	 * One list drives both creation and dropping, so an entity added here is handled by onCreate
	 * and onUpgrade alike.
	 */
	private static final Class<?>[] TABLES = { SonicActivation.class, SonicContent.class, SonicLocation.class,
			SonicContentTrigger.class, SonicContentTriggerContentMapping.class };

	private static DatabaseHelper gInstance;

	public DatabaseHelper(Context context) {
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
		// Until the first helper is constructed, get() returns null.
		gInstance = this;
	}

	public static DatabaseHelper get() {
		return gInstance;
	}

	@Override
	public void onCreate(SQLiteDatabase db, ConnectionSource connectionSource) {
		try {
			for (Class<?> table : TABLES) {
				TableUtils.createTable(connectionSource, table);
			}
		} catch (SQLException e) {
			Log.e(TAG, "Failed to create tables", e);
			// Rethrown unchecked because onCreate cannot declare SQLException; a failure here
			// makes opening the database fail.
			throw new RuntimeException(e);
		}
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, ConnectionSource connectionSource, int oldVersion, int newVersion) {
		try {
			for (Class<?> table : TABLES) {
				// Passing true ignores drop errors, so a missing table does not stop the loop.
				// Every stored row is lost on upgrade.
				TableUtils.dropTable(connectionSource, table, true);
			}
		} catch (SQLException e) {
			throw new RuntimeException(e);
		}
		onCreate(db, connectionSource);
	}

	@Override
	public void close() {
		super.close();
		// Without this guard, an older helper closed after a newer one was built would clear the
		// newer one from get().
		if (gInstance == this) {
			gInstance = null;
		}
	}

	/**
	 * Each DAO's id type follows its entity's key: Integer for content, String for activations,
	 * Long for locations and triggers, and Void for the mapping table, which has no id to look up
	 * by.
	 */
	public Dao<SonicContent, Integer> getContentDao() throws SQLException {
		return getDao(SonicContent.class);
	}

	public Dao<SonicActivation, String> getActivationDao() throws SQLException {
		return getDao(SonicActivation.class);
	}

	public Dao<SonicLocation, Long> getLocationDao() throws SQLException {
		return getDao(SonicLocation.class);
	}

	public Dao<SonicContentTrigger, Long> getContentTriggersDao() throws SQLException {
		return getDao(SonicContentTrigger.class);
	}

	public Dao<SonicContentTriggerContentMapping, Void> getContentTriggerContentMappingDao() throws SQLException {
		return getDao(SonicContentTriggerContentMapping.class);
	}
}
