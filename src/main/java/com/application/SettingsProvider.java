package com.application;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;

import app.logging.Logger;

/**
 * Content provider that other apps query for these settings. It only answers queries. Insert,
 * update and delete do nothing, and writes go through SettingsDbHelper directly.
 */
public class SettingsProvider extends ContentProvider {
/*
 * Read-only content provider that exposes the settings stored in the local
 * settings database.
 */

	private SettingsDbHelper dbHelper;
	/**
	 * buildUriMatcher runs before the declarations below, but SETTINGS and SETTING_ITEM are
	 * compile-time constants, so their values are already fixed.
	 */
	private static final UriMatcher uriMatcher = buildUriMatcher();
	private static final int SETTINGS = 1;
	private static final int SETTING_ITEM = 2;

	/*
	 * Builds uri matcher since received uri can be for SETTINGS or specific tag in
	 * the settings
	 */
	private static UriMatcher buildUriMatcher() {
		UriMatcher uriMatcher = new UriMatcher(UriMatcher.NO_MATCH);

		uriMatcher.addURI("com.net.monitor.SettingsProvider", "settings", SETTINGS);
		// "#" matches only a numeric segment, so only settings/<number> reaches SETTING_ITEM. That
		// number is then used as a key substring.
		uriMatcher.addURI("com.net.monitor.SettingsProvider", "settings/#", SETTING_ITEM);

		return uriMatcher;
	}

	/*
	 * Always return true, indicating that the provider loaded correctly. @see
	 * android.content.ContentProvider#onCreate()
	 */
	@Override
	public boolean onCreate() {
		Context context = getContext();
		// create instance of database helper class
		dbHelper = new SettingsDbHelper(context);
		return true;
	}

	/*
	 * Return the MIME type of the settings item for the content:// Uri supplied.
	 * @see android.content.ContentProvider#getType(android.net.Uri)
	 */
	@Override
	public String getType(Uri uri) {
		return "vnd.android.cursor.item/vnd.com.net.monitor.settings";
	}

	/*
	 * Always return null, insertion is not supported
	 * @see android.content.ContentProvider#insert(android.net.Uri,
	 * android.content.ContentValues)
	 */
	@Override
	public Uri insert(Uri uri, ContentValues values) {
		return null;
	}

	/*
	 * @see android.content.ContentProvider#query(android.net.Uri, java.lang.String[],
	 * java.lang.String, java.lang.String[], java.lang.String)
	 */
	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {

		String settingsKey = null;

		// Check the Uri pattern to determine if the query is for a settings or
		// specific setting item
		switch (uriMatcher.match(uri)) {

		// If the incoming URI was for a single setting, we get the setting key
		// String from URI

		case SETTING_ITEM: {
			// Segment 0 is "settings" and segment 1 is the part after it.
			settingsKey = uri.getPathSegments().get(1);
			break;

		}
		default: {
		}
		}

		// call the code to actually do the query, narrowed by the caller's selection
		return dbHelper.querySettings(settingsKey, selection, selectionArgs);
	}

	/*
	 * @see android.content.ContentProvider#update(android.net.Uri,
	 * android.content.ContentValues, java.lang.String, java.lang.String[])
	 */
	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		return 0;
	}

	/*
	 * @see android.content.ContentProvider#delete(android.net.Uri,
	 * java.lang.String, java.lang.String[])
	 */
	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		return 0;
	}

	public static class SettingsDbHelper extends SQLiteOpenHelper {
/*
 * 	   Manages a local database for settings data and handles the creation, maintenance, 
 * 	   querying and deleting and updating.
 */

		private static final String NAME = "Settings_DB";
		/**
		 * Raising VERSION triggers onUpgrade, which drops every stored setting.
		 */
		private static final int VERSION = 1;

		public SettingsDbHelper(Context context) {
			super(context, NAME, null, VERSION);
		}

		/* Construct the SQL statement to create a new database. */
		@Override
		public void onCreate(SQLiteDatabase db) {

			String dbSql = " CREATE TABLE settings (_id INTEGER PRIMARY KEY AUTOINCREMENT, " + " setting_key TEXT NOT NULL, " +
					" setting_value TEXT NOT NULL" + ");";

			db.execSQL(dbSql);
		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

			db.execSQL("DROP TABLE IF EXISTS " + "settings");
			onCreate(db);
		}

		// Add a new setting item. If the same setting key already
		// exists, replaces the setting
		public long insertSetting(ContentValues values) throws SQLException {

			// Matching is by the whole key, so "Pos" does not find "OverlayPosition", and
			// updateSetting rewrites only the row with that key.
			String existingSetting = findSettingKey(values.getAsString("setting_key"));
			long numberOfAffectedRows = 0;

			if (existingSetting != null)
				numberOfAffectedRows = updateSetting(existingSetting, values);

			else {
				SQLiteDatabase sqlDB = getWritableDatabase();

				// Perform the new entry.
				numberOfAffectedRows = sqlDB.insert("settings", "", values);

				// SQLiteDatabase.insert returns the new row id, or -1 on failure.
				if (numberOfAffectedRows <= 0)
					Logger.error("DatabaseHelper", "Failed to add setting value");
			}
			return numberOfAffectedRows;
		}

		// Find the setting key for the specified key

		public String findSettingKey(String settingKey) {
			Cursor cursor = querySettings(null, "setting_key = ?", new String[] { settingKey });
			String result = null;

			if (cursor != null && cursor.getCount() > 0) {
				cursor.moveToFirst();
				// Returns the stored key of the match, which equals the argument.
				result = cursor.getString(cursor.getColumnIndex("setting_key"));
			}
			if (cursor != null)
				cursor.close();

			return result;
		}

		// Query the settings using the provided setting key
		public Cursor querySettings(String settingsKey, String selection, String[] selectionArgs) {

			SQLiteQueryBuilder queryBuilder = new SQLiteQueryBuilder();
			queryBuilder.setTables("settings");

			Cursor queryResult = null;

			// Construct filtering criteria, depending on whether a specific
			// setting was provided, or all settings is being requested
			if (settingsKey != null) {
				// The value is quoted as a literal. The surrounding % signs make this a contains
				// match, and any % or _ inside the key also act as wildcards. SQLite LIKE ignores
				// case for ASCII letters.
				queryBuilder.appendWhere("setting_key like ");
				queryBuilder.appendWhereEscapeString("%" + settingsKey + "%");
			}

			try {
				// Returns null when the query fails, and callers check for null.
				queryResult = queryBuilder.query(getReadableDatabase(), null, selection, selectionArgs, null, null, null);
			} catch (Exception ex) {
				ex.printStackTrace();
			}

			return queryResult;
		}

		// Updates the specified setting key with the provided new content
		public int updateSetting(String settingKey, ContentValues newValues) {
			int numberOfAffectedRows = 0;

			// A null key updates every row.
			if (settingKey == null)
				numberOfAffectedRows = getWritableDatabase().update("settings", newValues, null, null);
			else {
				String selection = "setting_key = ?";
				numberOfAffectedRows = getWritableDatabase().update("settings", newValues, selection, new String[] { settingKey });
			}
			return numberOfAffectedRows;
		}

		/**
		 * Deletes every row whose key contains settingKey.
		 */
		public int deleteSetting(String settingKey) {
			String selection = "setting_key like ?";
			return getWritableDatabase().delete("settings", selection, new String[] { "%" + settingKey + "%" });
		}
	}
}
