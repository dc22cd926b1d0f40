/*
 * Reads, deletes and stamps rows of the Call table through one SQLiteDatabase. findByNetworkInfoId
 * opens a cursor that is kept in a field, readNext then walks the rest of that same cursor, and
 * closeCursor releases it, so a find must come before any reads. fillRecord turns each row into a
 * CallRecord: it decrypts most columns through the AES store and then loads the linked network
 * info from the network info table. Every operation logs and swallows its exceptions, so callers
 * get false or no effect instead of an error.
 */
package unnamed;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import com.Android.Afaria.security.AfariaAes.AesStore;
import com.Android.Afaria.tools.DebugLogger;

class CallDao {

    private final SQLiteDatabase database;
    private final NetworkInfoTable networkInfoStore;

    /**
     * Result set shared by findByNetworkInfoId, readNext and closeCursor; it is null when no query
     * is open.
     */
    private Cursor cursor;

    CallDao(SQLiteDatabase database, NetworkInfoTable networkInfoStore) {
        this.database = database;
        this.networkInfoStore = networkInfoStore;
    }

    /**
     * Column indexes 0 to 10 follow the Call table's creation order: EventId, NetworkInfoId,
     * RemoteParty, StartDateTime, Direction, Duration, CellId, Latitude, Longitude, Completed,
     * ExportedTime. Only the two ids, Completed and ExportedTime are read without decryption.
     */
    private void fillRecord(CallRecord record, Cursor cursor) {
        try {
            AesStore aes = AesStore.getInstance();
            record.eventId = cursor.getInt(0);
            record.networkInfo.networkInfoId = cursor.getInt(1);
            record.remoteParty = aes.decrypt(cursor.getString(2));
            record.startTime.parse(aes.decrypt(cursor.getString(3)));
            record.direction = aes.decryptInteger(cursor.getString(4));
            record.duration = aes.decryptLong(cursor.getString(5));
            record.cellLocation.cellId = aes.decryptInteger(cursor.getString(6));
            record.cellLocation.latitude = aes.decryptDouble(cursor.getString(7));
            record.cellLocation.longitude = aes.decryptDouble(cursor.getString(8));
            record.completed = cursor.getInt(9) != 0;
            record.exportedTime.parse(cursor.getString(10));
            // A negative id skips the lookup and leaves record.networkInfo as it was.
            if(record.networkInfo.networkInfoId >= 0) {
                networkInfoStore.loadById(record.networkInfo.networkInfoId, record.networkInfo);
            }
        } catch(Exception e) {
            DebugLogger.logError("TEMDB", "Exception: ", e);
        }
    }

    void closeCursor() {
        if(cursor != null) {
            cursor.close();
            cursor = null;
        }
    }

    /**
     * With deleteExportedOnly true, only rows whose ExportedTime is non-empty are removed;
     * otherwise every row goes.
     */
    void deleteCalls(boolean deleteExportedOnly) {
        SQLiteStatement sql;
        try {
            if(deleteExportedOnly) {
                sql = database.compileStatement("DELETE FROM 'Call' WHERE ExportedTime != ''");
            } else {
                sql = database.compileStatement("DELETE FROM 'Call'");
            }
            sql.execute();
            sql.close();

        } catch(Exception e) {
            DebugLogger.logError("TEMDB", "Exception: ", e);
        }
    }

    boolean readNext(CallRecord record) {
        try {
            if(cursor.moveToNext()) {
                fillRecord(record, cursor);
                return true;
            }
            return false;
        } catch(Exception e) {
            DebugLogger.logError("TEMDB", "Exception: ", e);
            return false;
        }
    }

    boolean findByNetworkInfoId(CallRecord record, int id) {
        try {
            // Any earlier cursor is closed before it is replaced, so later readNext calls continue
            // from this query's first row.
            closeCursor();
            cursor = database.query("Call", null, "NetworkInfoId= ? ", new String[]{String.valueOf(id)}, null, null, null);
            if(cursor.moveToFirst()) {
                fillRecord(record, cursor);
                return true;
            }
            return false;
        } catch(Exception e) {
            DebugLogger.logError("TEMDB", "Exception: ", e);
            return false;
        }
    }

    void markExported(CallRecord record) {
        try {
            ContentValues values = new ContentValues();
            values.put("ExportedTime", record.exportedTime.toString());
            // Only the ExportedTime column of the row matching eventId is rewritten. A record that
            // keeps its default id of -1 matches no AUTOINCREMENT row, so nothing changes.
            database.update("Call", values, "EventId=" + String.valueOf(record.eventId), null);
        } catch(Exception e) {
            DebugLogger.logError("TEMDB", "Exception: ", e);
        }
    }

}
