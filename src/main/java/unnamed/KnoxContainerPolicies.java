/*
 * Keeps a status string and a map from policy names to value lists for each container id, all in
 * one table row, with the map stored as one escaped string. serializePolicies and parsePolicyMap
 * convert between the map and that string, using "/" to escape the separator characters. Row
 * writes other than clearAll go through setContainerStatus or setPolicyList, which mark the cache
 * invalid and reload it through refreshCache when the id is containerId. Names queued with
 * addPendingRemoval are deleted only when flushPendingRemovals runs. All public methods other than
 * the constructor and containerExists are synchronized on the instance.
 */
package unnamed;

import com.Android.Afaria.AfariaMain;
import com.Android.Afaria.tools.DebugLogger;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class KnoxContainerPolicies {

    private final String keyValueSeparator = "=";
    private final String listSeparator = ",";
    private final String entrySeparator = ";";
    private final String escapeChar = "/";
    /**
     * These four characters are "=", ",", ";" and "/" itself; escapeSpecialChars prefixes each of
     * them with escapeChar, so keys and values may contain any of them.
     */
    private final String specialChars = keyValueSeparator + listSeparator + entrySeparator + escapeChar;
    private final String knoxPrefix = "Knox.Knox";
    private static String tableName = "KnoxContainer";
    /**
     * Column order is fixed: index 0 is the container id and the table key, 1 is the status and 2
     * is the serialized policy string. The setters and queries pick columns by these indexes.
     */
    private static String[] idColumns = new String[]{"afariaContainerID", "containerStatus", "policyList"};
    private static String[] containerIdColumns = new String[]{idColumns[0]};

    /**
     * Holds policy names waiting to be deleted from containerId. Nothing is removed until
     * flushPendingRemovals runs, and putPolicyEntry with forceRefresh takes a name back off this
     * set.
     */
    private final Set<String> pendingRemovals;
    private final SecureDatabase database;

    private String cachedStatus;
    private HashMap<String, ArrayList<String>> policyCache;
    /**
     * This flag is true only while policyCache and cachedStatus match the stored row of
     * containerId. Every write path sets it to false before touching the database.
     */
    private boolean cacheValid = false;

    /**
     * Only this id is served from the cache; getPolicies and getContainerStatus always read the
     * database for any other id.
     */
    public int containerId = 1;

    /**
     * Scans the string character by character; a null string counts as containing nothing.
     */
    private boolean containsChar(char c, String string) {
        if (string == null) return false;
        boolean containsChar = false;
        for (int i = 0; i < string.length(); i++) {
            if (c == string.charAt(i)) {
                containsChar = true;
                break;
            }
        }
        return containsChar;
    }

    // Splits on the separator, ignoring separators preceded by the escape character
    private String[] splitEscaped(String string, String separator) {
        // The escape character stays in the pieces, so callers must unescape afterwards, and a
        // doubled "//" escapes itself. With ";" as the separator, "a/;b;c" gives ["a/;b", "c"],
        // and "a;" gives ["a", ""] because the text after the last separator is always added.
        ArrayList<String> result = new ArrayList<String>();
        int escapedFlag = 0;
        int startIndex = 0;
        for (int i = 0; i < string.length(); i++) {
            if (String.valueOf(string.charAt(i)).equals(escapeChar) && escapedFlag == 0) {
                escapedFlag = 1;
            } else {
                if (String.valueOf(string.charAt(i)).equals(separator) && escapedFlag == 0) {
                    result.add(string.substring(startIndex, i));
                    startIndex = i + 1;
                }
                escapedFlag = 0;
            }
        }
        result.add(string.substring(startIndex, string.length()));
        return result.toArray(new String[result.size()]);
    }

    /**
     * Prefixes every special character with "/", so "a=b,c" becomes "a/=b/,c"; unescapeChars
     * reverses this.
     */
    private String escapeSpecialChars(String string) {
        StringBuilder result = new StringBuilder();
        for (int i = 0; i < string.length(); i++) {
            if (containsChar(string.charAt(i), specialChars)) {
                result.append(escapeChar);
            }
            result.append(string.charAt(i));
        }
        return result.toString();
    }

    /**
     * cacheValid becomes true only after both loads, because getPolicies and getContainerStatus
     * return the cached fields while it is true. Setting it first would make those loads return
     * the old fields.
     */
    private synchronized void refreshCache() {
        if (!cacheValid) {
            policyCache = getPolicies(containerId);
            cachedStatus = getContainerStatus(containerId);
            cacheValid = true;
        }
    }

    /**
     * Drops each unpaired escape character and keeps the character after it, so "a/=b" gives "a=b"
     * and "a//b" gives "a/b". A lone "/" at the end is dropped.
     */
    private String unescapeChars(String string) {
        StringBuilder result = new StringBuilder();
        int escapedFlag = 0;
        for (int i = 0; i < string.length(); i++) {
            if (String.valueOf(string.charAt(i)).equals(escapeChar) && escapedFlag == 0) {
                escapedFlag = 1;
            } else {
                result.append(string.charAt(i));
                escapedFlag = 0;
            }
        }
        return result.toString();
    }

    /**
     * Returns null when no row exists for the id.
     */
    public synchronized String getContainerStatus(int id) {
        if (cacheValid && id == containerId) return cachedStatus;
        String status = null;
        String idString = String.valueOf(id);
        List<String[]> containers = database.queryWhere(tableName, new String[]{"containerStatus"}, new String[]{idColumns[0]}, new String[]{idString});
        if (containers.size() > 0) {
            String[] row = containers.get(0);
            status = row[0];
        }
        return status;
    }

    /**
     * Entries are split first, then key from values, then the value list, and only then unescaped.
     * Unescaping earlier would turn escaped separators into real ones. "K=a,b;L=c" gives {K:[a,b],
     * L:[c]}. An entry with no "=", or nothing after it, maps to an empty list. A null or empty
     * string gives an empty map.
     */
    public synchronized HashMap<String, ArrayList<String>> parsePolicyMap(String policyString) {
        HashMap<String, ArrayList<String>> policyMap = new HashMap<>();
        if (policyString == null || policyString.length() <= 0) return policyMap;
        String[] policies = splitEscaped(policyString, entrySeparator);
        for (String policy : policies) {
            // Serialized keys and values have every "=" escaped, so only parts[1] is read;
            // anything after a further unescaped "=" is dropped, and "K=a=b" gives K:[a]. If a key
            // repeats, its last entry wins.
            String[] parts = splitEscaped(policy, keyValueSeparator);
            String name = unescapeChars(parts[0]);

            String[] values = new String[]{};
            if (parts.length > 1 && parts[1].length() > 0) {
                values = splitEscaped(parts[1], listSeparator);
            }
            ArrayList<String> valueList = new ArrayList<>();
            for (String value : values) {
                valueList.add(unescapeChars(value));
            }
            policyMap.put(name, valueList);
        }
        return policyMap;
    }

    /**
     * Removes one occurrence of valueString. An entry that ends up empty, or was absent, is
     * dropped rather than stored as an empty list, so {P:[a]} minus "a" gives {}. The row is
     * rewritten even when nothing changed.
     */
    public synchronized void removePolicyItem(int id, String policy, String valueString) {
        HashMap<String, ArrayList<String>> currentPolicy = getPolicies(id);
        ArrayList<String> values = currentPolicy.get(policy);
        if (values != null && values.size() > 0) {
            values.remove(valueString);
        }
        if (values == null || values.size() == 0) {
            currentPolicy.remove(policy);
        } else {
            currentPolicy.put(policy, values);
        }
        cacheValid = false;
        setPolicyList(id, currentPolicy);
    }

    /**
     * Returns without writing when either set is empty or none of the names is stored. getPolicies
     * may return the cached map, so it is edited in place before setPolicyList invalidates and
     * reloads the cache.
     */
    public synchronized void removePolicies(int id, Set<String> policies) {
        if (policies.size() <= 0) return;
        HashMap<String, ArrayList<String>> currentPolicy = getPolicies(id);
        if (currentPolicy.size() <= 0) return;
        Set<String> removing = new HashSet<>();
        for (String key : currentPolicy.keySet()) {
            if (policies.contains(key)) {
                removing.add(key);
            }
        }
        if (removing.size() <= 0) return;
        currentPolicy.keySet().removeAll(removing);
        setPolicyList(id, currentPolicy);
    }

    public synchronized void putPolicyEntry(String id, ArrayList<String> values) {
        putPolicyEntry(id, values, false);
    }

    /**
     * Wraps the single entry so that mergePolicies adds its values to those stored under
     * containerId; names without the "Knox.Knox" prefix are ignored there. With forceRefresh the
     * name also leaves pendingRemovals, so a later flushPendingRemovals does not delete what was
     * just written.
     */
    public synchronized void putPolicyEntry(String id, ArrayList<String> values, boolean forceRefresh) {
        HashMap<String, ArrayList<String>> wrapPolicy = new HashMap<>();
        wrapPolicy.put(id, values);
        cacheValid = false;
        mergePolicies(wrapPolicy);
        if (forceRefresh) pendingRemovals.remove(id);
    }

    /** The name the Knox SSO policy uses for putPolicyEntry. */
    public synchronized void saveList(String id, ArrayList<String> values, boolean forceRefresh) {
        putPolicyEntry(id, values, forceRefresh);
    }

    /**
     * Empties the table for every container, not only containerId, and drops the cache and the
     * queued removals. The next read then goes to the database.
     */
    public synchronized boolean clearAll() {
        cacheValid = false;
        cachedStatus = null;
        policyCache = null;
        pendingRemovals.clear();
        return database.clearTable(tableName);
    }

    /**
     * Updates the status column of an existing row, or inserts a row with only the id and status.
     * For containerId the cache is reloaded right after, so the cached status and policies match
     * the stored row.
     */
    public synchronized boolean setContainerStatus(int id, String status) {
        cacheValid = false;
        boolean result;
        String idString = String.valueOf(id);
        if (containerExists(id)) {
            result = database.updateValue(tableName, idColumns[1], status, idColumns[0], idString);
        } else {
            result = database.insertOrReplace(tableName, new String[]{idColumns[0], idColumns[1]}, new String[]{idString, status});
        }
        if (id == containerId) refreshCache();
        return result;
    }

    /**
     * Stores the whole map in place of the previous string rather than merging it; mergePolicies
     * does the merging.
     */
    public synchronized boolean setPolicyList(int id, HashMap<String, ArrayList<String>> list) {
        cacheValid = false;
        boolean result;
        String idString = String.valueOf(id);
        String policyString = serializePolicies(list);
        if (containerExists(id)) {
            result = database.updateValue(tableName, idColumns[2], policyString, idColumns[0], idString);
        } else {
            result = database.insertOrReplace(tableName, new String[]{idColumns[0], idColumns[2]}, new String[]{idString, policyString});
        }
        if (id == containerId) refreshCache();
        return result;
    }

    /**
     * Creates the table only when getVersion reports -1 for it, then loads the cache for
     * containerId, which is 1 at this point.
     */
    public KnoxContainerPolicies() {
        database = SecureDatabase.getInstance(AfariaMain.getAppContext());
        if (database.getVersion(tableName) == -1) {
            database.createTable(tableName, idColumns, containerIdColumns);
        }
        cacheValid = false;
        refreshCache();
        pendingRemovals = new HashSet<>();
    }

    /**
     * Works only on containerId. cacheValid is cleared first so getPolicies returns a fresh map
     * from the database instead of the cache. A stored name gets each new value appended unless it
     * is already present, and a new name takes the caller's list. Stored {Knox.KnoxA:[x]} merged
     * with {Knox.KnoxA:[x,y], B:[z]} gives {Knox.KnoxA:[x,y]}. Any exception returns false and is
     * logged.
     */
    public synchronized boolean mergePolicies(HashMap<String, ArrayList<String>> newPolicy) {
        boolean result = true;
        cacheValid = false;
        try {
            HashMap<String, ArrayList<String>> list;
            list = getPolicies(containerId);
            for (String newId : newPolicy.keySet()) {
                if (!newId.startsWith(knoxPrefix)) continue;
                ArrayList<String> origValues;
                if (list.containsKey(newId)) {
                    origValues = list.get(newId);
                    for (String newValue : newPolicy.get(newId)) {
                        if (!origValues.contains(newValue)) {
                            origValues.add(newValue);
                        }
                    }
                } else {
                    origValues = newPolicy.get(newId);
                }
                list.put(newId, origValues);
            }
            result = setPolicyList(containerId, list);
        } catch (Exception e) {
            result = false;
            DebugLogger.logDebug("Knox", "mergeHashCombo exception: " + e.getMessage());
        }
        return result;
    }

    /**
     * Entries follow HashMap iteration order, and separators go only between items. So {K:[a,b],
     * L:[]} becomes either "K=a,b;L=" or "L=;K=a,b", and an empty map gives "".
     */
    public synchronized String serializePolicies(HashMap<String, ArrayList<String>> policyList) {
        StringBuilder stringBuilder = new StringBuilder();
        int itemCount = 0;
        for (Map.Entry<String, ArrayList<String>> entry : policyList.entrySet()) {
            stringBuilder.append(escapeSpecialChars(entry.getKey()));
            stringBuilder.append(keyValueSeparator);
            int valueCount = 0;
            for (String value : entry.getValue()) {
                stringBuilder.append(escapeSpecialChars(value));
                valueCount++;
                if (valueCount != entry.getValue().size()) {
                    stringBuilder.append(listSeparator);
                }
            }
            itemCount++;
            if (itemCount != policyList.size()) {
                stringBuilder.append(entrySeparator);
            }
        }
        return stringBuilder.toString();
    }

    /**
     * Returns an empty map when there is no row or the stored string is null or empty. From the
     * cache, the caller receives policyCache itself rather than a copy.
     */
    public synchronized HashMap<String, ArrayList<String>> getPolicies(int id) {
        if (cacheValid && id == containerId) return policyCache;
        String idString = String.valueOf(id);
        HashMap<String, ArrayList<String>> policies = new HashMap<>();
        List<String[]> result = database.queryWhere(tableName, new String[]{idColumns[2]}, new String[]{idColumns[0]}, new String[]{idString});
        if (result.size() > 0) {
            String[] row = result.get(0);
            if (row != null && row[0] != null && row[0].length() > 0) {
                policies = parsePolicyMap(row[0]);
            }
        }
        return policies;
    }

    /**
     * Applies the queued removals to containerId, then empties the queue, including names that
     * were never stored.
     */
    public synchronized void flushPendingRemovals() {
        removePolicies(containerId, pendingRemovals);
        pendingRemovals.clear();
    }
    /**
     * Rewrites the row even when policyId was not stored.
     */
    public synchronized void removePolicy(int id, String policyId) {
        HashMap<String, ArrayList<String>> currentPolicy = getPolicies(id);
        currentPolicy.remove(policyId);
        cacheValid = false;
        setPolicyList(id, currentPolicy);
    }

    public synchronized void addPendingRemoval(String id) {
        pendingRemovals.add(id);
    }

    /**
     * The setters use this check to choose between updating a row and inserting one.
     */
    public boolean containerExists(int id) {
        String idString = String.valueOf(id);
        return (database.queryWhere(tableName, new String[]{idColumns[0]}, new String[]{idColumns[0]}, new String[]{idString}).size() > 0);
    }

}
