/*
 * Keeps the set of package names whose uninstallation is blocked, as a one-column table in the
 * shared encrypted database. The constructor makes sure the table exists before any other call
 * uses it. Each method is synchronized and makes one database call: read every row, insert or
 * replace one name, or delete one name.
 */
package unnamed;

import android.content.Context;

import com.Android.Afaria.AfariaMain;
import com.Android.Afaria.tools.DebugLogger;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Manages the table of apps whose uninstallation is blocked.
 */
public class AppBlockList {
	private final String logTag = "Database";
	private final String tableName = "AppsBlockUninstallation";
	private final String columnName = "PackageName";
	private String[] columns = {columnName};
	private String[] keyColumns = {columnName};
	private SecureDatabase database;

	public AppBlockList() {
		Context context = AfariaMain.getAppContext();
		database = SecureDatabase.getInstance(context);
		// A version of -1 means no schema rows exist for this table yet; createTable then records
		// version 1, so later constructions skip this step.
		if (database.getVersion(tableName) == -1) {
			database.createTable(tableName, columns, keyColumns);
		}
	}

	public synchronized ArrayList<String> getApps() {
		ArrayList<String> retVal = new ArrayList<String>();

		List<HashMap<String, String>> resultMaps = database.queryMaps(tableName, columns);
		// An empty table or a failed database open gives an empty list.
		if (resultMaps.size() > 0) {
			for (HashMap<String, String> result : resultMaps) {
				try {
					retVal.add(result.get(columnName));
				} catch (Exception e) {
					DebugLogger.logError(logTag, "insertApp(): ", e);

				}
			}
		}

		return retVal;
	}


	public synchronized void blockApp(String packageName) {
		try {
			// PackageName is the primary key, so blocking the same package twice leaves one row.
			database.insertOrReplace(tableName, columns, new String[]{packageName});

		} catch (Exception e) {
			DebugLogger.logError(logTag, "insertApp(): ", e);
		}
	}

	public synchronized void unblockApp(String packageName) {
		// A name that is not stored deletes nothing, and the boolean result of deleteWhere is
		// ignored.
		database.deleteWhere(tableName, keyColumns, new String[]{packageName});
	}

}
