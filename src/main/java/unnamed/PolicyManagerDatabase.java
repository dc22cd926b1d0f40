/*
 * Keeps a queue of PolicyBundle objects in the "PolicyManager" table, keyed by ID and Type.
 * Bundles are stored in the same Base64 form of Java serialization that PolicyDatabase uses.
 * queuePolicy2 adds or replaces an entry, the count and delete methods manage the queue, and the
 * getters decode rows back into bundles. getHighestPriorityPolicy2 picks the row whose type has
 * the lowest PolicyType code. The write methods return nothing, so callers get no sign of failure;
 * decoding errors are logged and give null or are skipped.
 */
package unnamed;

import android.util.Base64;

import com.Android.Afaria.AfariaMain;
import com.Android.Afaria.policy.PolicyType;
import com.Android.Afaria.tools.DebugLogger;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class PolicyManagerDatabase {
    /**
     * Every insert and select uses this column order. ID plus Type is the key, so queuing a second
     * bundle with the same id and type replaces the first.
     */
    private static String[] policyColumns = new String[]{"ID", "Type", "Data"};
    private static String[] keyColumns = new String[]{"ID", "Type"};

    private final String databaseName = "Database";
    private final String policyTable = "PolicyManager";

    private final SecureDatabase database;

    public void clearQueue() {
        database.clearTable(policyTable);
    }

    /**
     * Serialization errors are logged, and the bundle is not queued.
     */
    public void queuePolicy2(com.Android.Afaria.policy.PolicyBundle policy) {
        try {
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            ObjectOutputStream cos = new ObjectOutputStream(bos);
            cos.writeObject(policy);
            cos.close();

            byte[] policyData = bos.toByteArray();
            String encodedPolicy = Base64.encodeToString(policyData, Base64.NO_WRAP);
            database.insertOrReplace(policyTable, policyColumns, new String[]{String.valueOf(policy.getId()), policy.getType().name(), encodedPolicy});
        } catch (Exception e) {
            DebugLogger.logError("Database", "queuePolicy(): ", e);
        }
    }

    /**
     * Loads every row and returns how many there are.
     */
    public int countQueued() {
        return database.queryMaps(policyTable, policyColumns).size();
    }

    public void deletePolicy(int id, PolicyType type) {
        database.deleteWhere(policyTable, keyColumns, new String[]{String.valueOf(id), type.name()});
    }

    /**
     * Removes all queued bundles of this type, whatever their id.
     */
    public void deletePoliciesOfType(PolicyType type) {
        database.deleteWhere(policyTable, new String[]{"Type"}, new String[]{type.name()});
    }

    /**
     * Compares PolicyType codes after mapping each stored Type name through PolicyType.fromName,
     * rather than comparing names. An empty table gives 0.
     */
    public int countPolicies(PolicyType type) {
        int result = 0;
        List<HashMap<String, String>> list = database.queryMaps(policyTable, policyColumns);
        if (list.size() > 0) {
            for (HashMap<String, String> entry: list) {
                if (PolicyType.fromName(entry.get("Type")).code == type.code) result++;
            }
        }
        return result;
    }

    /**
     * Needs exactly one row for the id and type. Zero rows, a null Data column, a decoding error
     * or an object that is not a PolicyBundle all give null.
     */
    public com.Android.Afaria.policy.PolicyBundle getPolicy3(int id, PolicyType type) {
		com.Android.Afaria.policy.PolicyBundle result = null;
        List<String[]> list = database.queryWhere(policyTable, policyColumns, keyColumns, new String[]{Integer.toString(id), type.name()});
        if (list.size() == 1) {
            try {
                String[] row = list.get(0);
                String encodedPolicy = row[2];
                if (encodedPolicy != null) {
                    byte[] policyData = Base64.decode(encodedPolicy, Base64.NO_WRAP);
                    ObjectInputStream ois = new ObjectInputStream(new ByteArrayInputStream(policyData));
                    Object decoded = ois.readObject();
                    ois.close();
                    if (decoded instanceof com.Android.Afaria.policy.PolicyBundle) result = (com.Android.Afaria.policy.PolicyBundle) decoded;
                }
            } catch (Exception e) {
                DebugLogger.logError("Database", "getPolicy(PolicyType): ", e);
            }
        }
        return result;
    }

    public com.Android.Afaria.policy.PolicyBundle getHighestPriorityPolicy2() {
        com.Android.Afaria.policy.PolicyBundle result = null;
        List<HashMap<String, String>> list = database.queryMaps(policyTable, policyColumns);
        if (list.size() > 0) {
            // Starting at Unknown's code means only rows whose code is strictly lower can be
            // chosen. A lower code wins, and on equal codes the first row read stays. With codes 5
            // then 2, both below Unknown's, the row with 2 is decoded.
            int highPriority = PolicyType.Unknown.code;
            String encodedPolicy = null;
            for (HashMap<String, String> entry: list) {
                int code = PolicyType.fromName(entry.get("Type")).code;
                if (code < highPriority) {
                    encodedPolicy = entry.get("Data");
                    highPriority = code;
                }
            }
            // Only the winning row is decoded; when no row qualifies, or decoding fails, the
            // result is null.
            if (encodedPolicy != null) {
                try {
                    byte[] policyData = Base64.decode(encodedPolicy, Base64.NO_WRAP);
                    ObjectInputStream ois = new ObjectInputStream(new ByteArrayInputStream(policyData));
                    Object decoded = ois.readObject();
                    ois.close();
                    if (decoded instanceof com.Android.Afaria.policy.PolicyBundle) result = (com.Android.Afaria.policy.PolicyBundle) decoded;
                } catch (Exception e) {
                    DebugLogger.logError("Database", "getHighestPriorityPolicy(): ", e);
                }
            }
        }
        return result;
    }

    /**
     * Does the same lookup as getPolicy3 with the id fixed at 0.
     */
    public com.Android.Afaria.policy.PolicyBundle getPolicyByType(PolicyType type) {
		com.Android.Afaria.policy.PolicyBundle result = null;
        List<String[]> list = database.queryWhere(policyTable, policyColumns, keyColumns, new String[]{"0", type.name()});
        if (list.size() == 1) {
            try {
                String[] row = list.get(0);
                String encodedPolicy = row[2];
                if (encodedPolicy != null) {
                    byte[] policyData = Base64.decode(encodedPolicy, Base64.NO_WRAP);
                    ObjectInputStream ois = new ObjectInputStream(new ByteArrayInputStream(policyData));
                    Object decoded = ois.readObject();
                    ois.close();
                    if (decoded instanceof com.Android.Afaria.policy.PolicyBundle) result = (com.Android.Afaria.policy.PolicyBundle) decoded;
                }
            } catch (Exception e) {
                DebugLogger.logError("Database", "getPolicy(PolicyType): ", e);
            }
        }
        return result;
    }

    public ArrayList<com.Android.Afaria.policy.PolicyBundle> getPolicies2(PolicyType type) {
        ArrayList<com.Android.Afaria.policy.PolicyBundle> result = new ArrayList<>();
        // Every row of the type is decoded. A row that fails is logged and left out, so the list
        // can be shorter than the row count, or empty.
        List<String[]> list = database.queryWhere(policyTable, policyColumns, new String[]{"Type"}, new String[]{type.name()});

        for (int i = 0; i < list.size(); i++) {
            try {
                String[] row = list.get(i);
                String encodedPolicy = row[2];
                if (encodedPolicy != null) {
                    byte[] policyData = Base64.decode(encodedPolicy, Base64.NO_WRAP);
                    ObjectInputStream ois = new ObjectInputStream(new ByteArrayInputStream(policyData));
                    Object decoded = ois.readObject();
                    ois.close();
                    if (decoded instanceof com.Android.Afaria.policy.PolicyBundle) result.add((com.Android.Afaria.policy.PolicyBundle) decoded);
                }
            } catch (Exception e) {
                DebugLogger.logError("Database", "getPolicies(PolicyType): ", e);
            }
        }
        return result;
    }

    public PolicyManagerDatabase() {
        database = SecureDatabase.getInstance(AfariaMain.getAppContext());
        // Creates the table on first use only, when getVersion reports -1.
        if (database.getVersion(policyTable) == -1) {
            database.createTable(policyTable, policyColumns, keyColumns);
        }
    }

}
