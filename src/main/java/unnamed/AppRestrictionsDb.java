package unnamed;

import com.Android.Afaria.AfariaMain;
import com.Android.Afaria.tools.DebugLogger;

/**
 * Handle database operations to store protected app restrictions
 *
 */
public class AppRestrictionsDb {

    // Database table
    private final String databaseName = "Database";
    private final String restrictionsTable = "AppRestrictions";
    private final String packageColumn = "PackageName";


    /**
     * Inserts and deletes both key on the package column alone.
     */
    private String[] insertColumns = new String[]{packageColumn};
    private String[] updateColumns = new String[]{packageColumn};


    // Database
    private SecureDatabase database;

    /**
     * Constructor
     */
    public AppRestrictionsDb() {
        // Open database
        this.database = SecureDatabase.getInstance(AfariaMain.getAppContext());
        // The code treats -1 as the table not existing yet, so the table is created only once.
        if (this.database.getVersion(restrictionsTable) == -1) {
            this.database.createTable(restrictionsTable, this.insertColumns, this.updateColumns);
        }
    }

    /**
     * Insert or replace a new application restriction record
     *
     * @param packageName Application Package name
     */
    synchronized public void insertApp2(String packageName) {
        try {
            String[] values = new String[]{packageName};
            this.database.insertOrReplace(restrictionsTable, insertColumns, values);
        } catch (Exception e) {
            DebugLogger.logError(databaseName, "insertApp(): ", e);
        }
    }

    /**
     * Removes everything from the restrictions table.
     */
    synchronized public void clearApps() {
        this.database.clearTable(restrictionsTable);
    }

    /**
     * Remove application restrictions by package name
     *
     * @param packageName Application Package name
     */
    synchronized public void removeApp(String packageName) {
        String[] values = new String[]{packageName};
        this.database.deleteWhere(restrictionsTable, this.updateColumns, values);
    }

}
