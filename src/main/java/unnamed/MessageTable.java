/*
 * Reads and deletes rows of the Message table in the same way EventTable handles events. Content,
 * time, status and cell fields are decrypted through AesStore, while size and ExportedTime are
 * read raw. loadByNetworkInfo opens a shared cursor that loadNext advances. Each message's
 * NetworkInfo2 is filled in through NetworkInfoTable.loadById.
 */
package unnamed;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;
import com.Android.Afaria.security.AfariaAes.AesStore;
import com.Android.Afaria.tools.DebugLogger;

class MessageTable {

    private final SQLiteDatabase database;
    private final NetworkInfoTable networkInfoTable;
    /**
     * Shared by loadByNetworkInfo and loadNext. Each loadByNetworkInfo call closes and replaces
     * it.
     */
    private Cursor cursor;

    MessageTable(SQLiteDatabase database, NetworkInfoTable networkInfoTable) {
        this.database = database;
        this.networkInfoTable = networkInfoTable;
    }

    /**
     * Column positions 0 to 9 must match the Message table layout. A thrown exception is logged
     * and leaves the record partly updated.
     */
    private void readMessage(MessageRecord data, Cursor cur) {
        try {
            AesStore aes = AesStore.getInstance();
            data.messageId = cur.getInt(0);
            data.networkInfo.networkInfoId = cur.getInt(1);
            data.content = aes.decrypt(cur.getString(2));
            data.time.parse(aes.decrypt(cur.getString(3)));
            data.status = aes.decryptInteger(cur.getString(4));
            data.size = cur.getInt(5);
            data.cellInfo.cellId = aes.decryptInteger(cur.getString(6));
            data.cellInfo.latitude = aes.decryptDouble(cur.getString(7));
            data.cellInfo.longitude = aes.decryptDouble(cur.getString(8));
            data.exportedTime.parse(cur.getString(9));
            // Negative ids skip the lookup, leaving networkInfo with its previous values.
            if (data.networkInfo.networkInfoId >= 0) {
                networkInfoTable.loadById(data.networkInfo.networkInfoId, data.networkInfo);
            }
        } catch (Exception e) {
            DebugLogger.logError("TEMDB", "Exception: ", e);
        }
    }

    void close() {
        if (cursor != null) {
            cursor.close();
            cursor = null;
        }
    }

    /**
     * With deleteOnlyExported true, rows whose ExportedTime is empty stay. Unlike EventTable,
     * there is no Completed check.
     */
    void deleteMessages(boolean deleteOnlyExported) {
        try {
            SQLiteStatement statement;
            if (deleteOnlyExported) {
                statement = database.compileStatement("DELETE FROM 'Message' WHERE ExportedTime != ''");
            } else {
                statement = database.compileStatement("DELETE FROM 'Message'");
            }
            statement.execute();
            statement.close();
        } catch (Exception e) {
            DebugLogger.logError("TEMDB", "Exception: ", e);
        }
    }

    /**
     * Continues the cursor opened by loadByNetworkInfo; with none open, the exception is logged
     * and false is returned.
     */
    boolean loadNext(MessageRecord data) {
        try {
            if ((cursor.moveToNext()) != false) {
                readMessage(data, cursor);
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
     * networkInfoId is matched against NetworkInfoId, and the cursor stays open for loadNext.
     */
    boolean loadByNetworkInfo(MessageRecord data, int networkInfoId) {
        try {
            // Closes the previous iteration before the field is overwritten.
            close();
            cursor = database.query("Message", null, "NetworkInfoId= ? ",
                    new String[]{String.valueOf(networkInfoId)}, null, null, null);
            if ((cursor.moveToFirst()) != false) {
                readMessage(data, cursor);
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
     * Stores exportedTime raw, matched on data.messageId. An empty Timestamp writes an empty
     * string, after which deleteMessages(true) keeps the row.
     */
    void markExported(MessageRecord data) {
        try {
            ContentValues values = new ContentValues();
            values.put("ExportedTime", data.exportedTime.toString());
            database.update("Message", values, "EventId=" + String.valueOf(data.messageId), null);
        } catch (Exception e) {
            DebugLogger.logError("TEMDB", "Exception: ", e);
        }
    }
}
