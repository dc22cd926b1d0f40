/*
 * Stores NetworkInfo2 rows in the NetworkInfo table, each linked to a Subscriber row. save reuses
 * a row whose subscriber, mcc, mnc and roaming flag all match, and otherwise inserts one, creating
 * the subscriber first when needed. Reads fill the nested Subscriber by id. They use one-off
 * cursors in loadById, or the shared cursor that loadBySubscriber opens and loadNext advances.
 */
package unnamed;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;
import com.Android.Afaria.security.AfariaAes.AesStore;
import com.Android.Afaria.tools.DebugLogger;

class NetworkInfoTable {
    SQLiteDatabase database;
    SubscriberTable subscriberTable;
    /**
     * Iteration cursor for loadBySubscriber and loadNext. findId and loadById use local cursors
     * and leave it alone.
     */
    private Cursor cursor;

    NetworkInfoTable(SQLiteDatabase database, SubscriberTable subscriberTable) {
        this.database = database;
        this.subscriberTable = subscriberTable;
    }

    /**
     * Returns -1 without querying when the subscriber has no row. Only SubscriberId is filtered in
     * SQL; mcc, mnc and the AesStore-decoded roaming flag are compared row by row, and the first
     * match wins.
     */
    private int findId(NetworkInfo2 data, AesStore aes) {
        int result = -1;
        int subscriberId = subscriberTable.findId(data.subscriber);
        if (subscriberId >= 0) {
            try {
                Cursor cur = database.query("NetworkInfo", null, "SubscriberId= ? ",
                        new String[]{String.valueOf(subscriberId)}, null, null, null);
                if ((cur.moveToFirst()) != false) {
                    do {
                        if ((cur.getString(2).equals(data.mcc)) &&
                                (cur.getString(3).equals(data.mnc)) &&
                                ((aes.decryptInteger(cur.getString(4)) != 0) == data.roaming)) {
                            result = cur.getInt(0);
                            break;
                        }
                    } while ((cur.moveToNext()) != false);
                }
                cur.close();
            } catch (Exception e) {
                DebugLogger.logError("TEMDB", "Exception: ", e);
            }
        }
        return result;
    }

    /**
     * Reads id, SubscriberId, Mcc, Mnc and Roaming from columns 0 to 4 by position. It then loads
     * the subscriber by id when that id is non-negative.
     */
    private void readNetworkInfo(NetworkInfo2 data, Cursor cur) {
        try {
            AesStore aes = AesStore.getInstance();
            data.networkInfoId = cur.getInt(0);
            data.subscriber.subscriberId = cur.getInt(1);
            data.mcc = cur.getString(2);
            data.mnc = cur.getString(3);
            data.roaming = (aes.decryptInteger(cur.getString(4)) != 0);
            if (data.subscriber.subscriberId >= 0) {
                subscriberTable.loadById(data.subscriber.subscriberId, data.subscriber);
            }
        } catch (Exception e) {
            DebugLogger.logError("TEMDB", "Exception: ", e);
        }
    }

    /**
     * Returns the matched or inserted row id, or -1. A null imsi is first filled from the last
     * Subscriber row via loadLast, which also replaces the subscriber iteration cursor; an empty
     * Subscriber table gives -1. A new Subscriber's imsi is an empty string, not null, so it skips
     * this fallback.
     */
    int save(NetworkInfo2 data) {
        if ((data.subscriber.imsi == null) && (subscriberTable.loadLast(data.subscriber) == false)) {
            return -1;
        }
        try {
            int result;
            AesStore aes = AesStore.getInstance();
            result = findId(data, aes);
            // Nothing is inserted when mcc is null or empty, so -1 is returned in that case. On a
            // match, data.networkInfoId is left as it was; only the insert writes it.
            if ((result < 0) && (data.mcc != null) && (data.mcc.length() > 0)) {
                int subscriberId = subscriberTable.save(data.subscriber);
                ContentValues initialValues = new ContentValues();
                initialValues.put("SubscriberId", subscriberId);
                initialValues.put("Mcc", data.mcc);
                initialValues.put("Mnc", data.mnc);
                initialValues.put("Roaming", aes.encryptInteger(data.roaming ? 1 : 0));
                data.networkInfoId = (int) database.insert("NetworkInfo", "Mcc", initialValues);
                result = data.networkInfoId;
            }
            return result;

        } catch (Exception e) {
            DebugLogger.logError("TEMDB", "Exception: ", e);
            return -1;
        }
    }

    void close() {
        if (cursor != null) {
            cursor.close();
            cursor = null;
        }
    }

    /**
     * The id is an int, so the concatenated SQL holds a plain number.
     */
    void deleteExcept(int subscriberIdToKeep) {
        try {
            SQLiteStatement statement = database.compileStatement("DELETE FROM 'NetworkInfo' WHERE SubscriberId<> " + subscriberIdToKeep);
            statement.execute();
            statement.close();
        } catch (Exception e) {
            DebugLogger.logError("TEMDB", "Exception: ", e);
        }
    }

    /**
     * Leaves data unchanged when no row has this id. Its local cursor leaves a loadBySubscriber
     * walk in place.
     */
    public void loadById(int networkInfoId, NetworkInfo2 data) {
        try {
            Cursor cur = database.query("NetworkInfo", null, "NetworkInfoId= ? ",
                    new String[]{String.valueOf(networkInfoId)}, null, null, null);
            if ((cur.moveToFirst()) != false) {
                readNetworkInfo(data, cur);
            }
            cur.close();
        } catch (Exception e) {
            DebugLogger.logError("TEMDB", "Exception: ", e);
        }
    }

    boolean loadBySubscriber(NetworkInfo2 data, int subscriberId) {
        try {
            close();
            cursor = database.query("NetworkInfo", null, "SubscriberId= ? ",
                    new String[]{String.valueOf(subscriberId)}, null, null, null);
            if ((cursor.moveToFirst()) != false) {
                readNetworkInfo(data, cursor);
                return true;
            } else {
                return false;
            }
        } catch (Exception e) {
            DebugLogger.logError("TEMDB", "Exception: ", e);
            return false;
        }
    }

    /**
     * Needs a cursor from loadBySubscriber; otherwise the exception is logged and false is
     * returned.
     */
    boolean loadNext(NetworkInfo2 data) {
        try {
            if ((cursor.moveToNext()) != false) {
                readNetworkInfo(data, cursor);
                return true;
            } else {
                return false;
            }
        } catch (Exception e) {
            DebugLogger.logError("TEMDB", "Exception: ", e);
            return false;
        }
    }
}
