/*
 * Persists NetworkEvent records in the Data table and reads them back one row at a time. Most
 * fields pass through AesStore on write and are decrypted in readEvent. Completed and ExportedTime
 * are stored raw and compared directly by the SQL filters. Each write first saves the event's
 * NetworkInfo2 through NetworkInfoTable to get the NetworkInfoId kept with the row, and each read
 * loads that row back into the event. loadEvent and loadFirstUncompleted open a shared cursor that
 * loadNext then advances, and close releases it.
 */
package unnamed;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;
import com.Android.Afaria.security.AfariaAes.AesStore;
import com.Android.Afaria.tools.DebugLogger;

class EventTable {

    private final SQLiteDatabase database;
    private final NetworkInfoTable networkInfoTable;
    /**
     * One iteration cursor serves all the load methods. Each load closes the previous one before
     * replacing it, so only one query can be walked at a time.
     */
    private Cursor cursor;

    EventTable(SQLiteDatabase database, NetworkInfoTable networkInfoTable) {
        this.database = database;
        this.networkInfoTable = networkInfoTable;
    }

    /**
     * Columns are read by position, so the Data table's column order must match indexes 0 to 13
     * used here. If any step throws, the error is logged and the event keeps the fields set before
     * that step.
     */
    private void readEvent(NetworkEvent data, Cursor cur) {
        try {
            AesStore aes = AesStore.getInstance();
            data.eventId = cur.getInt(0);
            data.networkInfo.networkInfoId = cur.getInt(1);
            data.connectionName = aes.decrypt(cur.getString(2));
            data.accessPointName = aes.decrypt(cur.getString(3));
            data.bearerType = cur.getInt(4);
            data.startTime.parse(aes.decrypt(cur.getString(5)));
            data.duration = aes.decryptLong(cur.getString(6));
            data.sent = aes.decryptLong(cur.getString(7));
            data.received = aes.decryptLong(cur.getString(8));
            data.cellInfo.cellId = aes.decryptInteger(cur.getString(9));
            data.cellInfo.latitude = aes.decryptDouble(cur.getString(10));
            data.cellInfo.longitude = aes.decryptDouble(cur.getString(11));
            data.completed = (cur.getInt(12) != 0);
            data.exportedTime.parse(cur.getString(13));
            // A negative id, which insertEvent stores when NetworkInfoTable.save returns -1, skips
            // the lookup. loadById uses its own cursor, so this table's iteration cursor stays in
            // place.
            if (data.networkInfo.networkInfoId >= 0) {
                networkInfoTable.loadById(data.networkInfo.networkInfoId, data.networkInfo);
            }
        } catch (Exception e) {
            DebugLogger.logError("TEMDB", "Exception: ", e);
        }
    }

    /**
     * Nulling the field makes a second call do nothing.
     */
    void close() {
        if (cursor != null) {
            cursor.close();
            cursor = null;
        }
    }

    /**
     * With onlyExported true, any row that is still uncompleted or has an empty ExportedTime is
     * kept; with false, the whole table is emptied.
     */
    void deleteEvents(boolean onlyExported) {
        try {
            SQLiteStatement stmt;
            if (onlyExported == false) {
                stmt = database.compileStatement("DELETE FROM 'Data'");
            } else {
                stmt = database.compileStatement("DELETE FROM 'Data' WHERE ExportedTime != '' AND Completed != 0");
            }
            stmt.execute();
            stmt.close();
        } catch (Exception e) {
            DebugLogger.logError("TEMDB", "Exception: ", e);
        }
    }

    /**
     * Returns false when the insert fails or throws. On success the new row id is written to
     * data.eventId.
     */
    boolean insertEvent(NetworkEvent data) {
        // This can be -1, for example when the subscriber's imsi is null and no Subscriber row
        // exists, or when nothing matches and mcc is empty. That -1 is then stored as
        // NetworkInfoId.
        int networkInfoId = networkInfoTable.save(data.networkInfo);
        try {
            ContentValues initialValues = new ContentValues();
            AesStore aes = AesStore.getInstance();
            initialValues.put("NetworkInfoId", networkInfoId);
            initialValues.put("ConnectionName", aes.encryptString(data.connectionName));
            initialValues.put("AccessPointName", aes.encryptString(data.accessPointName));
            initialValues.put("BearerType", data.bearerType);
            initialValues.put("StartTime", aes.encryptString(data.startTime.toString()));
            initialValues.put("Duration", aes.encryptLong(data.duration));
            initialValues.put("Sent", aes.encryptLong(data.sent));
            initialValues.put("Received", aes.encryptLong(data.received));
            initialValues.put("CellId", aes.encryptInteger(data.cellInfo.cellId));
            initialValues.put("Latitude", aes.encryptDouble(data.cellInfo.latitude));
            initialValues.put("Longitude", aes.encryptDouble(data.cellInfo.longitude));
            initialValues.put("Completed", data.completed ? 1 : 0);
            initialValues.put("ExportedTime", data.exportedTime.toString());
            // SQLiteDatabase.insert returns -1 on error, which the check below catches. A
            // successful row id is narrowed to int for eventId.
            long result = database.insert("Data", "ConnectionName", initialValues);
            if (result < 0) {
                return false;
            }
            data.eventId = (int) result;
            return true;
        } catch (Exception e) {
            DebugLogger.logError("TEMDB", "Exception: ", e);
            return false;
        }
    }

    /**
     * networkInfoId is matched against NetworkInfoId. The cursor stays open so loadNext can visit
     * further rows with the same id.
     */
    boolean loadEvent(NetworkEvent data, int networkInfoId) {
        try {
            close();
            cursor = database.query("Data", null, "NetworkInfoId= ? ",
                    new String[]{String.valueOf(networkInfoId)}, null, null, null);
            if ((cursor.moveToFirst()) != false) {
                readEvent(data, cursor);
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
     * Sets Completed to 1 on every row still at 0. NetworkUsageStore.flush calls it.
     */
    void markAllCompleted() {
        try {
            ContentValues values = new ContentValues();
            values.put("Completed", 1);
            database.update("Data", values, "Completed= 0", null);
        } catch (Exception e) {
            DebugLogger.logError("TEMDB", "Exception: ", e);
        }
    }

    /**
     * Returns false when every row is completed or the table is empty. The new cursor still stays
     * open until the next load or close.
     */
    boolean loadFirstUncompleted(NetworkEvent data) {
        try {
            close();
            cursor = database.query("Data", null, "Completed= 0", null, null, null, null);
            if ((cursor.moveToFirst()) != false) {
                readEvent(data, cursor);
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
     * Needs a cursor opened by loadEvent or loadFirstUncompleted; with none open, the exception is
     * logged and false is returned. Each call overwrites data in place.
     */
    boolean loadNext(NetworkEvent data) {
        try {
            if ((cursor.moveToNext()) != false) {
                readEvent(data, cursor);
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
     * Rewrites every stored column except ExportedTime, matched on data.eventId, so an update
     * never clears an export mark; only markExported writes that column. Like insertEvent, it
     * saves the NetworkInfo2 first, which may insert a NetworkInfo row.
     */
    void updateEvent(NetworkEvent data) {
        int networkInfoId = networkInfoTable.save(data.networkInfo);
        try {
            ContentValues initialValues = new ContentValues();
            AesStore aes = AesStore.getInstance();
            initialValues.put("NetworkInfoId", networkInfoId);
            initialValues.put("ConnectionName", aes.encryptString(data.connectionName));
            initialValues.put("AccessPointName", aes.encryptString(data.accessPointName));
            initialValues.put("BearerType", data.bearerType);
            initialValues.put("StartTime", aes.encryptString(data.startTime.toString()));
            initialValues.put("Duration", aes.encryptLong(data.duration));
            initialValues.put("Sent", aes.encryptLong(data.sent));
            initialValues.put("Received", aes.encryptLong(data.received));
            initialValues.put("CellId", aes.encryptInteger(data.cellInfo.cellId));
            initialValues.put("Latitude", aes.encryptDouble(data.cellInfo.latitude));
            initialValues.put("Longitude", aes.encryptDouble(data.cellInfo.longitude));
            initialValues.put("Completed", data.completed ? 1 : 0);

            database.update("Data", initialValues, "EventId=" + String.valueOf(data.eventId), null);
        } catch (Exception e) {
            DebugLogger.logError("TEMDB", "Exception: ", e);
        }
    }

    /**
     * Writes only ExportedTime, as raw text. An exportedTime equal to Timestamp.empty() stores an
     * empty string, so deleteEvents(true) then keeps the row.
     */
    void markExported(NetworkEvent data) {
        try {
            ContentValues values = new ContentValues();
            values.put("ExportedTime", data.exportedTime.toString());
            database.update("Data", values, "EventId=" + String.valueOf(data.eventId), null);
        } catch (Exception e) {
            DebugLogger.logError("TEMDB", "Exception: ", e);
        }
    }
}
