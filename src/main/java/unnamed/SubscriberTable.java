/*
 * Stores Subscriber rows in the Subscriber table without AesStore, looked up by imsi plus
 * telephone number. save reuses a row found by findId or inserts one. loadById reads a single row
 * through a local cursor. loadFirst and loadLast open a shared cursor that loadNext advances.
 */
package unnamed;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;
import com.Android.Afaria.tools.DebugLogger;

class SubscriberTable {
    SQLiteDatabase database;
    /**
     * Shared by loadFirst, loadLast and loadNext. NetworkInfoTable.save can reach loadLast, which
     * replaces this cursor in the middle of an iteration.
     */
    private Cursor cursor;

    SubscriberTable(SQLiteDatabase database) {
        this.database = database;
    }

    /**
     * Columns 0 to 2 are read by position as id, imsi and telephone number.
     */
    private void readSubscriber(Subscriber data, Cursor cur) {
        try {
            data.subscriberId = cur.getInt(0);
            data.imsi = cur.getString(1);
            data.ownTelNumber = cur.getString(2);
        } catch (Exception e) {
            DebugLogger.logError("TEMDB", "Exception: ", e);
        }
    }

    /**
     * Returns an existing id, the new row id, or -1. It returns -1 when imsi is null or empty and
     * no match exists, or when the insert throws. SQLiteDatabase.insert itself returns -1 on
     * error, and that value is stored in subscriberId.
     */
    int save(Subscriber data) {
        int result = findId(data);
        if ((result < 0) && (data.imsi != null) && (data.imsi.length() > 0)) {
            try {
                ContentValues initialValues = new ContentValues();
                initialValues.put("Imsi", data.imsi);
                initialValues.put("OwnTelNumber", data.ownTelNumber);
                data.subscriberId = (int) database.insert("Subscriber", "Imsi", initialValues);
                result = data.subscriberId;
            } catch (Exception e) {
                DebugLogger.logError("TEMDB", "Exception: ", e);
                return -1;
            }
        }
        return result;
    }

    void close() {
        if (cursor != null) {
            cursor.close();
            cursor = null;
        }
    }

    void deleteExcept(int subscriberIdToKeep) {
        try {
            SQLiteStatement statement = database.compileStatement("DELETE FROM 'Subscriber' WHERE SubscriberId<> " + subscriberIdToKeep);
            statement.execute();
            statement.close();
        } catch (Exception e) {
            DebugLogger.logError("TEMDB", "Exception: ", e);
        }
    }

    /**
     * Leaves data unchanged when no row matches.
     */
    public void loadById(int subscriberId, Subscriber data) {
        try {
            Cursor cur = database.query("Subscriber", null, "SubscriberId= ? ",
                    new String[]{String.valueOf(subscriberId)}, null, null, null);
            if ((cur.moveToFirst()) != false) {
                readSubscriber(data, cur);
            }
            cur.close();
        } catch (Exception e) {
            DebugLogger.logError("TEMDB", "Exception: ", e);
        }
    }

    /**
     * Filters on imsi in SQL, then scans those rows for a telephone number. A row matches when its
     * number equals data.ownTelNumber, or when its number is null or empty and data.ownTelNumber
     * is null. Example: a stored empty string and a requested empty string match through the first
     * test; a stored null and a requested empty string do not match.
     */
    int findId(Subscriber data) {
        int result = -1;
        try {
            Cursor cur = database.query("Subscriber", null, "Imsi= ? ",
                    new String[]{data.imsi}, null, null, null);
            if ((cur.moveToFirst()) != false) {
                do {
                    String tel = cur.getString(2);
                    if (((tel != null) && (tel.equals(data.ownTelNumber) != false)) ||
                            (((tel == null) || (tel.equals(""))) && (data.ownTelNumber == null))) {
                        result = cur.getInt(0);
                        break;
                    }
                } while ((cur.moveToNext()) != false);
            }
            cur.close();
        } catch (Exception e) {
            DebugLogger.logError("TEMDB", "Exception: ", e);
        }
        return result;
    }

    boolean loadFirst(Subscriber data) {
        try {
            close();
            // No ORDER BY is given, so first means first in the order the query returns.
            cursor = database.query("Subscriber", null, null, null, null, null, null);
            if ((cursor.moveToFirst()) != false) {
                readSubscriber(data, cursor);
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
     * Works after loadFirst or loadLast. After loadLast it returns false, because the cursor is
     * already on the final row.
     */
    boolean loadNext(Subscriber data) {
        try {
            if ((cursor.moveToNext()) != false) {
                readSubscriber(data, cursor);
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
     * Replaces the shared cursor and positions it on the final row. NetworkInfoTable.save uses it
     * when a subscriber has a null imsi.
     */
    boolean loadLast(Subscriber data) {
        try {
            close();
            cursor = database.query("Subscriber", null, null, null, null, null, null);
            if ((cursor.moveToLast()) != false) {
                readSubscriber(data, cursor);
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
