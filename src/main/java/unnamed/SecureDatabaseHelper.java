package unnamed;

import android.content.Context;

import net.sqlcipher.database.SQLiteDatabase;
import net.sqlcipher.database.SQLiteDatabaseHook;
import net.sqlcipher.database.SQLiteOpenHelper;

import com.Android.Afaria.tools.DebugLogger;

public class SecureDatabaseHelper extends SQLiteOpenHelper {
	private static SecureDatabaseHelper instance;

	/**
	 * kdf_iter is set after the key on every open; it must match the value used when the file was
	 * created, or the derived key differs and the file cannot be read.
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

		if (instance == null)
			instance = new SecureDatabaseHelper(context);

		return instance;
	}

	private SecureDatabaseHelper(Context context) {
		// Schema version 1 is fixed, so onUpgrade() is never called with a real change.
		super(context, "EncrytpedAfaria.db", null, 1,
				postKeyHook);

		// The native SQLCipher libraries must be loaded before any database is opened.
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
		createTable += "PRIMARY KEY (TableName, ColumnName)";

		createTable += ")";

		db.execSQL(createTable);

		DebugLogger.logInfo("Database", "Creating schema table");
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	}
}
