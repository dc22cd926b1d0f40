/*
 * Stand-in for SQLCipher's SQLiteOpenHelper: opens, creates and upgrades a database through the
 * platform's android.database.sqlite.SQLiteOpenHelper. The file is not encrypted, but the
 * passphrase is kept (as its SHA-256) on first open and a different one is refused afterwards, as
 * SQLCipher refuses a wrong key.
 */
package net.sqlcipher.database;

import android.content.Context;

import net.sqlcipher.SQLException;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;

public abstract class SQLiteOpenHelper {
    private final android.database.sqlite.SQLiteOpenHelper helper;
    private final SQLiteDatabaseHook hook;

    public SQLiteOpenHelper(Context context, String name, android.database.sqlite.SQLiteDatabase.CursorFactory factory,
            int version, SQLiteDatabaseHook hook) {
        this.hook = hook;
        this.helper = new android.database.sqlite.SQLiteOpenHelper(context, name, factory, version) {
            @Override
            public void onConfigure(android.database.sqlite.SQLiteDatabase db) {
                if (SQLiteOpenHelper.this.hook != null) {
                    SQLiteDatabase wrapped = new SQLiteDatabase(db);
                    SQLiteOpenHelper.this.hook.preKey(wrapped);
                    SQLiteOpenHelper.this.hook.postKey(wrapped);
                }
            }

            @Override
            public void onCreate(android.database.sqlite.SQLiteDatabase db) {
                SQLiteOpenHelper.this.onCreate(new SQLiteDatabase(db));
            }

            @Override
            public void onUpgrade(android.database.sqlite.SQLiteDatabase db, int oldVersion, int newVersion) {
                SQLiteOpenHelper.this.onUpgrade(new SQLiteDatabase(db), oldVersion, newVersion);
            }
        };
    }

    public synchronized SQLiteDatabase getWritableDatabase(String password) {
        android.database.sqlite.SQLiteDatabase db = helper.getWritableDatabase();
        String hash = sha256(password == null ? "" : password);
        db.execSQL("CREATE TABLE IF NOT EXISTS sqlcipher_standin_key (hash TEXT NOT NULL)");
        android.database.Cursor c = db.rawQuery("SELECT hash FROM sqlcipher_standin_key", null);
        try {
            if (!c.moveToFirst()) {
                db.execSQL("INSERT INTO sqlcipher_standin_key (hash) VALUES (?)", new Object[]{hash});
            } else if (!hash.equals(c.getString(0))) {
                throw new SQLException("file is encrypted or is not a database");
            }
        } finally {
            c.close();
        }
        return new SQLiteDatabase(db);
    }

    public synchronized void close() {
        helper.close();
    }

    public abstract void onCreate(SQLiteDatabase db);

    public abstract void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion);

    private static String sha256(String text) {
        try {
            StringBuilder hex = new StringBuilder();
            for (byte b : MessageDigest.getInstance("SHA-256").digest(text.getBytes(StandardCharsets.UTF_8))) {
                hex.append(String.format("%02x", b));
            }
            return hex.toString();
        } catch (Exception e) {
            throw new SQLException(e.getMessage(), e);
        }
    }
}
