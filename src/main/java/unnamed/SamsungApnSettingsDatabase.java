/*
 * Stores APN settings in the "SamsungApnSettingsDAL" table, one row per GUID, taken from either a
 * SamsungApnSettings or an ApnInfo object. Both save methods fill the same sixteen columns by
 * position and replace any row with the same GUID.
 */
package unnamed;

import com.Android.Afaria.AfariaMain;
import com.Android.Afaria.knoxstandard.ApnInfo;
import com.Android.Afaria.samsung.SamsungApnSettings;

import java.util.ArrayList;
import java.util.List;

public class SamsungApnSettingsDatabase {

    private static String tableName = "SamsungApnSettingsDAL";
    /**
     * Row arrays are filled by index against this order, so a column added or moved here must be
     * matched in both save methods.
     */
    private static String[] columns = new String[]{"GUID", "id", "name", "apn", "proxy",
            "port", "user", "password", "server", "mmsc", "mmsProxy",
            "mmsPort", "mcc", "mnc", "authType", "type"};
    private static String[] keyColumns = new String[]{"GUID"};

    private final SecureDatabase database;

    public SamsungApnSettingsDatabase() {
        database = SecureDatabase.getInstance(AfariaMain.getAppContext());
        if (database.getVersion(tableName) == -1) {
            database.createTable(tableName, columns, keyColumns);
        }
    }

    public ArrayList<Long> getAllIds() {
        ArrayList<Long> result = new ArrayList<>();
        // Parses every stored id as a long; Long.parseLong throws NumberFormatException for a null
        // or non-numeric value, which ends the call.
        List<String[]> rows = database.queryRows(tableName, new String[]{"Id"});
        for (String[] row : rows) {
            result.add(Long.parseLong(row[0]));
        }
        return result;
    }

    public long getIdByGuid(String guid) {
        long result = -1;
        List<String[]> select = database.queryWhere(tableName, new String[]{"Id"}, new String[]{"GUID"}, new String[]{guid});
        if (select.size() > 0) {
            // Returns -1 when the GUID is absent; otherwise returns the id of the first matching
            // row.
            result = Integer.parseInt(select.get(0)[0]);
        }
        return result;
    }

    public boolean saveApnSettings(String guid, SamsungApnSettings apnSettings) {
        // values[i] goes into columns[i], and the array length comes from columns, so the two
        // always have the same size.
        String[] values = new String[columns.length];
        values[0] = guid;
        values[1] = String. valueOf(apnSettings.accountId);
        values[2] = apnSettings.name;
        values[3] = apnSettings.apn;
        values[4] = apnSettings.proxy;
        values[5] = String.valueOf(apnSettings.port);
        values[6] = apnSettings.username;
        values[7] = apnSettings.password;
        values[8] = apnSettings.server;
        values[9] = apnSettings.mmsc;
        values[10] = apnSettings.mmsProxy;
        values[11] = ""; // the MMEP APN record holds no MMS port
        values[12] = apnSettings.mcc;
        values[13] = apnSettings.mnc;
        values[14] = String.valueOf(apnSettings.authType);
        values[15] = apnSettings.type;
        return database.insertOrReplace(tableName, columns, values);
    }

    public boolean saveKnoxApn(String guid, ApnInfo apnSettings) {
        String[] values = new String[columns.length];
        values[0] = guid;
        // Concatenating with "" turns each of these fields into its string form, as String.valueOf
        // does in saveApnSettings.
        values[1] = apnSettings.apnId + "";
        values[2] = apnSettings.name;
        values[3] = apnSettings.apn;
        values[4] = apnSettings.proxy;
        values[5] = apnSettings.port + "";
        values[6] = apnSettings.user;
        values[7] = apnSettings.password;
        values[8] = apnSettings.server;
        values[9] = apnSettings.mmsc;
        values[10] = apnSettings.mmsProxy;
        values[11] = apnSettings.mmsPort;
        values[12] = apnSettings.mcc;
        values[13] = apnSettings.mnc;
        values[14] = apnSettings.authType + "";
        values[15] = apnSettings.type;
        return database.insertOrReplace(tableName, columns, values);
    }

    public boolean deleteApnSettings(String guid) {
        return database.deleteWhere(tableName, new String[]{"GUID"}, new String[]{guid});
    }

    /**
     * Returns true when at least one row has this GUID.
     */
    public boolean hasApnSettings(String guid) {
        List<String[]> settings = database.queryWhere(tableName, new String[]{"GUID"}, new String[]{"GUID"}, new String[]{guid});
        return (settings.size() > 0);
    }

}
