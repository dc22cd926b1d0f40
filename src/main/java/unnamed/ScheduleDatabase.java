/*
 * Stores schedule policies in the "Schedule" table, one row per version, holding its hash and the
 * schedule bytes as Base64 text. saveScheduleObject writes a row, getSchedules returns the raw
 * rows, and decodeScheduleData turns the third column back into bytes. exportSchedules and
 * saveSchedulesFromBundle copy rows to and from a PersistableBundle without decoding them.
 */
package unnamed;

import android.annotation.TargetApi;
import android.os.Build;
import android.os.PersistableBundle;
import android.util.Base64;

import com.Android.Afaria.AfariaMain;
import com.Android.Afaria.policy.schedule.SchedulePolicy;
import com.Android.Afaria.tools.DebugLogger;

import java.util.HashMap;
import java.util.List;
import java.util.Set;

public class ScheduleDatabase {

    private final String databaseName = "Database";
    private final String tableName = "Schedule";
    /**
     * version is the key, so saving a schedule with an existing version replaces its row.
     */
    private static String[] columns = new String[]{"version", "hash", "scheduleData"};
    private static String[] keyColumns = new String[]{"version"};

    private SecureDatabase database;

    public void saveScheduleObject(SchedulePolicy schedule) {
        saveSchedule(schedule.getVersion(), schedule.getHash(), schedule.getScheduleData());
    }

    private boolean saveSchedule(String version, String hash, byte[] scheduleData) {
        String[] values = new String[columns.length];
        values[0] = version;
        values[1] = hash;
        // Encodes with Base64.DEFAULT, which may insert line breaks; decodeScheduleData reads it
        // back with the same flag.
        values[2] = Base64.encodeToString(scheduleData, Base64.DEFAULT);
        return database.insertOrReplace(tableName, columns, values);
    }

    /**
     * Expects the scheduleData column of a row from getSchedules.
     */
    public byte[] decodeScheduleData(String encoded) {
        return Base64.decode(encoded, Base64.DEFAULT);
    }

    public List<String[]> getSchedules() {
        return database.queryRows(tableName, columns);
    }

    public boolean clearSchedules() {
        return database.clearTable(tableName);
    }

    public ScheduleDatabase() {
        database = SecureDatabase.getInstance(AfariaMain.getAppContext());
        if (database.getVersion(tableName) == -1) {
            database.createTable(tableName, columns, keyColumns);
        }
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public PersistableBundle exportSchedules() {
        // Returns null rather than an empty bundle when the table has no rows; otherwise each
        // schedule is stored under its version string.
        PersistableBundle result = null;
        List<HashMap<String, String>> schedules = database.queryMaps(tableName, columns);
        if (schedules.size() > 0) {
            result = new PersistableBundle();
            for (int i = 0; i < schedules.size(); i++) {
                PersistableBundle scheduleBundle = new PersistableBundle();
                HashMap<String, String> map = schedules.get(i);
                String key = map.get("version");
                scheduleBundle.putString("version", key);
                scheduleBundle.putString("hash", map.get("hash"));
                scheduleBundle.putString("scheduleData", map.get("scheduleData"));
                result.putPersistableBundle(key, scheduleBundle);
            }
        }
        return result;
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public void saveSchedulesFromBundle(PersistableBundle bundle) {
        Set<String> keySet = bundle.keySet();
        for(String key : keySet) {
            try {
                PersistableBundle policy = bundle.getPersistableBundle(key);
                String version = (String) policy.get("version");
                String hash = (String) policy.get("hash");
                String scheduleData = (String) policy.get("scheduleData");
                // Rows are written as the bundle holds them and overwrite any row with the same
                // version. A bad entry is logged by its key and skipped.
                database.insertOrReplace(tableName, columns, new String[]{version, hash, scheduleData});
            } catch (Exception e) {
                DebugLogger.logError("Database", "saveSchedulesBundle(): Failed to save schedule version: " + key);
            }
        }
    }

}
