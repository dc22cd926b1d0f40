package unnamed;

import android.content.Context;

import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.locks.ReentrantLock;

import net.sqlcipher.Cursor;
import net.sqlcipher.SQLException;
import net.sqlcipher.database.SQLiteDatabase;
import net.sqlcipher.database.SQLiteStatement;

import com.Android.Afaria.core.ClientProperties;
import com.Android.Afaria.tools.DebugLogger;

/**
 * Every public operation opens the database under the lock and closes it again before returning,
 * so no connection is left open between calls.
 */
public class SecureDatabase {
	private final SecureDatabaseHelper helper;
	private SQLiteDatabase database;
	private final ReentrantLock lock = new ReentrantLock();

	private static SecureDatabase instance;

	private SecureDatabase(Context context) {
		helper = SecureDatabaseHelper.getInstance(context);
	}

	public static synchronized SecureDatabase getInstance(Context context) {
		if (instance == null || instance.helper != SecureDatabaseHelper.getInstance(context)) {
			instance = new SecureDatabase(context);
		}

		return instance;
	}

	/**
	 * Takes the lock and opens the database. On failure the lock is released again.
	 */
	private boolean openDatabase() {
		// The lock stays held on success and is released only by closeDatabase(), so every
		// successful call must be paired with exactly one closeDatabase().
		lock.lock();

		try {
			// The key is kept encrypted, so it is read back decrypted ("" when there is none).
			String key = ClientProperties.getDecryptedStringLogged("DatabaseKey", null, false);

			// The key is generated only on the first open and then kept in ClientProperties; a
			// newly generated key would not open a file created with the old one.
			if (key == null || key.isEmpty()) {
				SecureRandom random = new SecureRandom();
				// 32 random bytes, encoded into the string passphrase passed to SQLCipher.
				byte[] bytesKey = random.generateSeed(32);
				key = PayloadEncoder.encode(bytesKey);
				ClientProperties.setEncryptedString("DatabaseKey", key);
			} else {
				key = ClientProperties.getDecryptedStringLogged("DatabaseKey", null, false);
			}

			database = helper.getWritableDatabase(key);

			return true;

		} catch (SQLException e) {
			DebugLogger.logError(TAG, "SQLException: " + e.getMessage());
		}

		// Reached only after an exception, so the lock taken above is released here.
		closeDatabase();

		return false;

	}

	/**
	 * Closes the database if it is open and releases the lock.
	 */
	private void closeDatabase() {
		if (isOpen()) {
			database.close();
			helper.close();
		}

		// Runs even when the database is not open, so it must not be called without a matching
		// lock().
		lock.unlock();
	}

	private boolean recordSchema(String table, String[] columns, String[] pkColumns) {
		try {
			// Read before openDatabase() because getVersion() closes the database in its finally
			// block and would close this method's handle.
			long version = getVersion(table);

			if (!openDatabase())
				return false;

			SQLiteStatement statement = database
					.compileStatement("INSERT OR REPLACE INTO A_SCHEMA (TableName, ColumnName, IsKey, Version) VALUES (?,?,?,?)");

			boolean retVal = true;
			// The version starts at 1 and is raised on every call, e.g. -1 becomes 1 and 3 becomes
			// 4; all columns of the table are written with the same value.
			version = version < 0 ? 1 : version + 1;

			for (String column : columns) {
				// Determine if column is part of the primary key
				long isKey = 0;
				for (String pkElement : pkColumns) {
					if (column.equalsIgnoreCase(pkElement)) {
						isKey = 1;
						break;
					}
				}

				statement.bindString(1, table);
				statement.bindString(2, column);
				statement.bindLong(3, isKey);
				statement.bindLong(4, version);

				// Any failed row makes the result false, but the remaining columns are still
				// written.
				if (statement.executeInsert() < 0) {
					retVal = false;
				}
			}

			return retVal;

		} catch (SQLException e) {
			DebugLogger.logError(TAG, "SQLException: " + e.getMessage());

		} finally {
			if (isOpen()) {
				closeDatabase();
			}

		}

		return false;
	}

	/**
	 * @param table
	 *            Name of the table for which to retrieve the version.
	 * @return Version of the table as recorded in the A_SCHEMA table, or -1 if none is recorded
	 */
	public int getVersion(String table) {
		int retVal = -1;
		Cursor cursor = null;

		try {
			if (!openDatabase())
				return retVal;

			cursor = database.query("A_SCHEMA", new String[] { "Version" }, "TableName=?",
					new String[] { table }, null, null, null);

			// Only the first row is read, which is enough because all rows of a table carry the
			// same version.
			if (cursor != null && cursor.getCount() > 0) {
				cursor.moveToFirst();
				retVal = cursor.getInt(0);
			}

			return retVal;

		} catch (SQLException e) {
			DebugLogger.logError(TAG, "SQLException: " + e.getMessage());

		} finally {
			if (cursor != null && !cursor.isClosed()) {
				cursor.close();
			}

			if (isOpen()) {
				closeDatabase();
			}
		}

		return retVal;
	}

	private static final String TAG = "Database";

	/**
	 * Example: repeatJoin("?", ",", 3) gives "?, ?, ?"; a count of 0 or less gives "".
	 */
	public String repeatJoin(String str, String join, int count) {
		String retVal = "";

		int ii;
		for (ii = 0; ii < count; ++ii) {
			retVal += str;
			if (ii < count - 1) {
				retVal += join + " ";
			}
		}

		return retVal;
	}

	/**
	 * Example: join({"A", "B"}, ",") gives "A, B"; an empty array gives "".
	 */
	public String join(String[] arr, String join) {
		String retVal = "";

		for (int ii = 0; ii < arr.length; ++ii) {
			retVal += arr[ii];
			if (ii < arr.length - 1) {
				retVal += join + " ";
			}
		}

		return retVal;
	}

	public List<String[]> queryRows(String table, String[] columns) {
		List<String[]> retVal = new ArrayList<String[]>();
		Cursor cursor = null;

		try {
			if (!openDatabase())
				return retVal;

			cursor = database.query(table, columns, null, null, null, null, null);

			if (cursor.getCount() > 0 && cursor.moveToFirst()) {
				do {
					String[] row = new String[columns.length];

					for (int ii = 0; ii < row.length; ++ii) {
						// Values are read by position, so they follow the order of columns.
						row[ii] = cursor.getString(ii);
					}
					retVal.add(row);
				} while (cursor.moveToNext());
			}

		} catch (SQLException e) {
			DebugLogger.logError(TAG, "SQLException: " + e.getMessage());

		} finally {
			if (cursor != null && !cursor.isClosed()) {
				cursor.close();
			}

			if (isOpen()) {
				closeDatabase();
			}
		}

		return retVal;
	}

	/**
	 * This utility function queries the database for the provided table columns and table
	 * where clauses. All of the where clauses are AND'ed together.
	 * 
	 * @param table
	 *            Name of the table to be queried.
	 * @param queryCols
	 *            Columns to be returned from this query
	 * @param whereCols
	 *            Where clause columns to be queried against.
	 * @param whereArgs
	 *            Collection of values, one per whereCol, correlated with the whereCols.
	 *            All where clauses are and'ed together
	 * @return The matching rows, one array of values per row.
	 */
	public List<String[]> queryWhere(String table, String[] queryCols, String[] whereCols,
			String[] whereArgs) {
		List<String[]> retVal = new ArrayList<String[]>();
		Cursor cursor = null;

		try {
			if (!openDatabase())
				return retVal;

			// Example: {"A", "B"} gives "A=? AND B=?"; whereArgs must have one value per column,
			// in the same order.
			String where = "";
			for (int ii = 0; ii < whereCols.length; ++ii) {
				where += whereCols[ii] + "=?";
				if (ii < whereCols.length - 1)
					where += " AND ";
			}
			cursor = database.query(table, queryCols, where, whereArgs, null, null, null);

			if (cursor.getCount() > 0 && cursor.moveToFirst()) {
				do {
					String[] row = new String[queryCols.length];

					for (int ii = 0; ii < row.length; ++ii) {
						row[ii] = cursor.getString(ii);
					}
					retVal.add(row);
				} while (cursor.moveToNext());
			}

		} catch (SQLException e) {
			DebugLogger.logError(TAG, "SQLException: " + e.getMessage());

		} finally {
			if (cursor != null && !cursor.isClosed()) {
				cursor.close();
			}

			if (isOpen()) {
				closeDatabase();
			}
		}

		return retVal;

	}

	/**
	 * Reports true if the underlying database is open, or false if it is null or closed.
	 * 
	 * @return True if the database is open, otherwise false.
	 */
	public boolean isOpen() {
		if (database == null)
			return false;

		return database.isOpen();
	}

	/**
	 * Sets valueCol to value in every row of the table whose keyCol equals keyValue.
	 * 
	 * @param table
	 *            Name of the table to update.
	 * @param valueCol
	 *            Column to be updated.
	 * @param value
	 *            New value to store.
	 * @param keyCol
	 *            Column containing the key.
	 * @param keyValue
	 *            Key value to look for.
	 * @return true if the update ran without an exception, otherwise false.
	 */
	public boolean updateValue(String table, String valueCol, String value, String keyCol, String keyValue) {
		try {
			if (!openDatabase())
				return false;

			// Table and column names are concatenated into the SQL and must be valid identifiers;
			// only the two values are bound.
			String sqlStatement = "UPDATE " + table + " SET " + valueCol + " = ? WHERE " + keyCol + " = ?";
			SQLiteStatement sqliteStatement = database.compileStatement(sqlStatement);
			sqliteStatement.bindString(1, value);
			sqliteStatement.bindString(2, keyValue);
			sqliteStatement.execute();

			// True does not mean a row matched; an update of zero rows also returns true.
			return true; // no exceptions were thrown

		} catch (SQLException e) {
			DebugLogger.logError(TAG, "SQLException: " + e.getMessage());
		} finally {
			if (isOpen()) {
				closeDatabase();
			}
		}
		return false;
	}

	/**
	 * Create the table with the provided table name, columns, and primary key(s).
	 * 
	 * @param tableName
	 *            Name of the table to create.
	 * @param columns
	 *            Collection of unique column names that constitute this table.
	 * @param pkColumns
	 *            Collection of unique column names that constitute the primary key for this table. This
	 *            collection must be a subset of collection of columns.
	 * @return true if the table was created and its schema recorded, otherwise false.
	 */
	public boolean createTable(String tableName, String[] columns, String[] pkColumns) {
		try {
			if (!openDatabase())
				return false;

			// Example: ("T", {"A", "B"}, {"A"}) gives "CREATE TABLE IF NOT EXISTS T (A TEXT, B
			// TEXT, PRIMARY KEY (A))". An empty pkColumns gives "PRIMARY KEY ()", which SQLite
			// rejects, so false is returned.
			String sqlStatement = "CREATE TABLE IF NOT EXISTS " + tableName + " (";
			String separator = ", ";
			for (String column : columns) {
				sqlStatement += column + " TEXT" + separator;
			}

			sqlStatement += "PRIMARY KEY (";
			for (int ii = 0; ii < pkColumns.length; ++ii) {
				sqlStatement += pkColumns[ii];

				// Add separator if there is another primary key column after this one
				if (ii < pkColumns.length - 1) {
					sqlStatement += separator;
				}
			}

			sqlStatement += "))";

			database.execSQL(sqlStatement);

		} catch (SQLException e) {
			DebugLogger.logError(TAG, "SQLException: " + e.getMessage());
			return false;

		} finally {
			if (isOpen()) {
				closeDatabase();
			}

		}

		// Called after the finally block has closed the database, since recordSchema() opens and
		// closes it on its own. For an existing table the schema is still recorded and its version
		// raised.
		return recordSchema(tableName, columns, pkColumns);
	}

	public List<HashMap<String, String>> queryMaps(String table, String[] columns) {
		List<HashMap<String, String>> results = new ArrayList<HashMap<String, String>>();

		Cursor cursor = null;

		try {
			if (!openDatabase()) {
				return results;
			}

			cursor = database.query(table, columns, null, null, null, null, null);

			if (cursor.getCount() > 0) {
				if (cursor.moveToFirst()) {
					do {
						HashMap<String, String> row = new HashMap<String, String>(
								columns.length);

						for (int ii = 0; ii < columns.length; ++ii) {
							row.put(columns[ii], cursor.getString(ii));
						}

						results.add(row);
					} while (cursor.moveToNext());
				}
			}

		} catch (SQLException e) {
			DebugLogger.logError(TAG, "SQLException: " + e.getMessage());

		} finally {
			if (cursor != null && !cursor.isClosed()) {
				cursor.close();
			}

			if (isOpen()) {
				closeDatabase();
			}
		}

		return results;
	}

	/**
	 * This function deletes all rows from the specified table.
	 * 
	 * @param table
	 *            String name of the table to be cleared.
	 * @return boolean true on success, otherwise false.
	 */
	public boolean clearTable(String table) {
		try {
			if (!openDatabase())
				return false;

			String sql = "DELETE FROM " + table;
			SQLiteStatement statement = database.compileStatement(sql);
			statement.execute();

			return true;

		} catch (SQLException e) {
			DebugLogger.logError(TAG, "SQLException: " + e.getMessage());
		} finally {
			if (isOpen()) {
				closeDatabase();
			}
		}
		return false;
	}

	/**
	 * This function inserts args into the specified table with the columns corresponding to columns.
	 * 
	 * @param table
	 *            String name of the table in which to insert the row
	 * @param columns
	 *            collection of column names
	 * @param args
	 *            collection of values for the columns in columns
	 * @return boolean true on success, otherwise false.
	 */
	public boolean insertOrReplace(String table, String[] columns, String[] args) {
		// Thrown before the lock is taken, so no cleanup is needed.
		if (columns.length != args.length) {
			throw new IllegalArgumentException("The length of the columns and args arrays should "
					+ "be equal.");
		}

		try {
			if (!openDatabase())
				return false;

			// Example: ("T", {"A", "B"}, ...) gives "INSERT OR REPLACE INTO T (A, B) VALUES (?,
			// ?)".
			String sql = "INSERT OR REPLACE INTO " + table + " " + "(" + join(columns, ", ")
					+ ") VALUES (" + repeatJoin("?", ",", columns.length) + ")";

			SQLiteStatement statement = database.compileStatement(sql);
			statement.bindString(1, table);

			int ii = 0;
			for (final String value : args) {
				statement.bindString(++ii, value);
			}

			// A row with the same primary key is replaced rather than rejected.
			return statement.executeInsert() >= 0;

		} catch (SQLException e) {
			DebugLogger.logError(TAG, "SQLException: " + e.getMessage());
		} finally {
			if (isOpen()) {
				closeDatabase();
			}
		}
		return false;
	}

	/**
	 * This function deletes rows from the specified table where all of the provided
	 * columns have the matching values in args.
	 * 
	 * @param table
	 *            String name of the table from which to delete rows
	 * @param columns
	 *            collection of column names (all are and'ed together)
	 * @param args
	 *            collection of values for the columns in columns
	 * @return boolean true on success, otherwise false.
	 */
	public boolean deleteWhere(String table, String[] columns, String[] args) {
		try {
			if (!openDatabase())
				return false;

			String where = "";
			for (int ii = 0; ii < columns.length; ++ii) {
				where += columns[ii] + "=?";
				if (ii < columns.length - 1)
					where += " AND ";
			}

			// An empty columns array gives "DELETE FROM T WHERE ", which fails to compile and
			// returns false.
			String sql = "DELETE FROM " + table + " WHERE " + where;

			SQLiteStatement statement = database.compileStatement(sql);

			int index = 0;
			for (final String value : args) {
				statement.bindString(++index, value);
			}

			statement.execute();
			return true;

		} catch (SQLException e) {
			DebugLogger.logError(TAG, "SQLException: " + e.getMessage());
		} finally {
			if (isOpen()) {
				closeDatabase();
			}
		}
		return false;
	}
}
