/*
 * Stores Wi-Fi configurations as rows of sixteen string columns in the "SamsungWifiConfig" table,
 * keyed by uuid. Callers build and read the raw String arrays themselves, in the order of columns.
 */
package unnamed;

import com.Android.Afaria.AfariaMain;

import java.util.List;

public class SamsungWifiConfigDatabase {

    private static String tableName = "SamsungWifiConfig";
    private static String[] columns = new String[]{
            "uuid", "ssid", "blockNetwork",
            "networkDHCPEnabled", "networkGateway", "networkIp",
            "networkPrimaryDNS", "networkSecondaryDNS",
            "networkSubnetMask", "networkLinkSecurity",
            "networkIdentityValue", "networkPassword", "networkPSK",
            "networkWEPKey1", "hash", "certificateHash"
    };

    private static String[] keyColumns = new String[]{"uuid"};

    private final SecureDatabase database;

    public SamsungWifiConfigDatabase() {
        database = SecureDatabase.getInstance(AfariaMain.getAppContext());
        if (database.getVersion(tableName) == -1) {
            database.createTable(tableName, columns, keyColumns);
        }
    }

    public List<String[]> getWifiConfigs() {
        return database.queryRows(tableName, columns);
    }

    /**
     * values must follow the order of columns, with uuid first; a row with the same uuid is
     * replaced.
     */
    public boolean saveWifiConfig(String[] values) {
        return database.insertOrReplace(tableName, columns, values);
    }

    /**
     * Returns the first row for the uuid, or null when there is none.
     */
    public String[] getWifiConfig(String uuid) {
        String[] result = null;
        List<String[]> entries = database.queryWhere(tableName, columns, new String[]{"uuid"}, new String[]{uuid});
        if (entries.size() > 0) {
            result = entries.get(0);
        }
        return result;
    }

    public boolean clearWifiConfigs() {
        return database.clearTable(tableName);
    }

    public boolean deleteWifiConfig(String uuid) {
        return database.deleteWhere(tableName, new String[]{"uuid"}, new String[]{uuid});
    }

}
