/*
 * Persists PolicyBundle objects in the "Policy" table, one row per ID and policy type. Each bundle
 * is Java-serialized and stored as Base64 text in the Data column. savePolicy2 and getPolicy2
 * encode and decode single bundles. exportPolicies and savePoliciesFromBundle move the raw rows to
 * and from a PersistableBundle without decoding them.
 */
package unnamed;

import android.annotation.TargetApi;
import android.os.Build;
import android.os.PersistableBundle;
import android.util.Base64;

import com.Android.Afaria.AfariaMain;
import com.Android.Afaria.policy.PolicyBundle;
import com.Android.Afaria.policy.PolicyType;
import com.Android.Afaria.tools.DebugLogger;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.HashMap;
import java.util.List;
import java.util.Set;

public class PolicyDatabase {
    /**
     * Row values are passed in this order. ID and Type together form the key, so saving a bundle
     * with the same id and type replaces the earlier row.
     */
    private static String[] policyColumns = new String[]{"ID", "Type", "Data"};
    private static String[] keyColumns = new String[]{"ID", "Type"};

	private final String databaseName = "Database";
    private final String policyTable = "Policy";

    private final SecureDatabase database;

    public PolicyDatabase() {
        database = SecureDatabase.getInstance(AfariaMain.getAppContext());
        // Creates the table only when getVersion reports -1, so the constructor can run any number
        // of times.
        if (database.getVersion(policyTable) == -1) {
            database.createTable(policyTable, policyColumns, keyColumns);
        }
    }

    public boolean clearPolicies() {
        return database.clearTable(policyTable);
    }

    public boolean deletePolicy(int id, PolicyType type) {
        return database.deleteWhere(policyTable, keyColumns, new String[]{String.valueOf(id), type.name()});
    }

    public boolean savePolicy2(PolicyBundle policy) {
        boolean result;
        try {
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            ObjectOutputStream cos = new ObjectOutputStream(bos);
            cos.writeObject(policy);
            cos.close();

            byte[] policyData = bos.toByteArray();
            // NO_WRAP keeps the text on one line; getPolicy2 decodes with the same flag.
            String encodedPolicy = Base64.encodeToString(policyData, Base64.NO_WRAP);
            result = database.insertOrReplace(policyTable, policyColumns, new String[]{String.valueOf(policy.getId()), policy.getType().name(), encodedPolicy});
        } catch (Exception e) {
            // A serialization or write exception makes the result false and is logged.
            result = false;
            DebugLogger.logError("Database", "savePolicy(): ", e);
        }
        return result;
    }

    /**
     * Reads only the row whose ID is "0". Returns null when no single row matches, the Data is
     * null, decoding throws, or the decoded object is not a PolicyBundle.
     */
    public com.Android.Afaria.policy.PolicyBundle getPolicy2(PolicyType type) {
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

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public PersistableBundle exportPolicies() {
        PersistableBundle bundle = new PersistableBundle();
        List<HashMap<String, String>> policies = database.queryMaps(policyTable, policyColumns);
        for (int i = 0; i < policies.size(); i++) {
            PersistableBundle policyBundle = new PersistableBundle();
            HashMap<String, String> map = policies.get(i);
            String id = map.get("ID");
            String type = map.get("Type");
            // Entry keys join id and type with "_", so ID 3 and type name T give "3_T".
            // savePoliciesFromBundle ignores this key and reads ID and Type from the inner bundle.
            String key = id + "_" + type;
            policyBundle.putString("ID", id);
            policyBundle.putString("Type", type);
            String dataString = map.get("Data");
            // Data is copied as the stored Base64 string, so importing needs no encoding step.
            policyBundle.putString("Data", dataString);
            bundle.putPersistableBundle(key, policyBundle);
        }
        return bundle;
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public void savePoliciesFromBundle(PersistableBundle bundle) {
        Set<String> keySet = bundle.keySet();
        for(String key : keySet) {
            try {
                PersistableBundle policy = bundle.getPersistableBundle(key);
                String id = (String) policy.get("ID");
                String type = (String) policy.get("Type");
                String data = (String) policy.get("Data");
                database.insertOrReplace(policyTable, policyColumns, new String[]{id, type, data});
            } catch (Exception e) {
                DebugLogger.logError("Database", "savePoliciesBundle(): Failed to save policy with ID: " + key);
            }
        }
    }

}
