/*
 * Stand-in for SQLCipher's net.sqlcipher.Cursor (SQLCipher is served only as an Android-native
 * AAR): the rows of a query, as android.database.Cursor.
 */
package net.sqlcipher;

public interface Cursor extends android.database.Cursor {
}
