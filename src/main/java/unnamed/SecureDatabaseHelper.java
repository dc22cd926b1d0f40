/*
 * Supplies the single SQLCipher open helper behind the encrypted database file, rebuilt whenever a
 * caller's application context differs from the stored one. On first creation it builds A_SCHEMA,
 * which records each table's columns, which of them are key columns, and a version.
 */
package unnamed;

import android.content.Context;

import net.sqlcipher.database.SQLiteDatabase;
import net.sqlcipher.database.SQLiteDatabaseHook;
import net.sqlcipher.database.SQLiteOpenHelper;

import com.Android.Afaria.tools.DebugLogger;

public class SecureDatabaseHelper extends SQLiteOpenHelper {
	private static SecureDatabaseHelper instance;

	/**
	 * After the key is applied on each open, postKey sets the SQLCipher key-derivation iteration
	 * count; preKey does nothing.
	 */
	private static SQLiteDatabaseHook postKeyHook = new SQLiteDatabaseHook() {
		@Override
		public void postKey(SQLiteDatabase db) {
			db.rawExecSQL("PRAGMA kdf_iter = '" + Integer.toString(4000) + "';");
		}

		@Override
		public void preKey(SQLiteDatabase database) {
		}
	};

	public static synchronized SecureDatabaseHelper getInstance(Context context) {

		// A new application (each Robolectric test has its own) gets a helper on its own files.
		if (instance == null || instance.application != context.getApplicationContext())
			instance = new SecureDatabaseHelper(context);

		return instance;
	}

	private final Context application;

	private SecureDatabaseHelper(Context context) {
		super(context, "EncrytpedAfaria.db", null, 1,
				postKeyHook);
		// getInstance compares this stored application context to decide whether to build a new
		// helper.
		application = context.getApplicationContext();

		// Loads SQLCipher's native libraries, which must happen before any getWritableDatabase
		// call.
		SQLiteDatabase.loadLibs(context);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		String createTable = "CREATE TABLE IF NOT EXISTS A_SCHEMA (";
		final String separator = ", ";

		createTable += "TableName TEXT NOT NULL" + separator;
		createTable += "ColumnName TEXT NOT NULL" + separator;
		createTable += "IsKey INTEGER" + separator;
		createTable += "Version INTEGER" + separator;
		// The composite key allows one row per table and column, so recordSchema's INSERT OR
		// REPLACE overwrites a column's earlier version.
		createTable += "PRIMARY KEY (TableName, ColumnName)";

		createTable += ")";

		db.execSQL(createTable);

		DebugLogger.logInfo("Database", "Creating schema table");
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	}
}
