/*
 * Stand-in for SQLCipher's SQLiteStatement: a compiled statement, handed on to the platform's
 * android.database.sqlite.SQLiteStatement.
 */
package net.sqlcipher.database;

import net.sqlcipher.SQLException;

public class SQLiteStatement {
    private final android.database.sqlite.SQLiteStatement statement;

    SQLiteStatement(android.database.sqlite.SQLiteStatement statement) {
        this.statement = statement;
    }

    public void bindString(int index, String value) {
        statement.bindString(index, value);
    }

    public void bindLong(int index, long value) {
        statement.bindLong(index, value);
    }

    public long executeInsert() {
        try {
            return statement.executeInsert();
        } catch (android.database.SQLException e) {
            throw new SQLException(e.getMessage(), e);
        }
    }

    public void execute() {
        try {
            statement.execute();
        } catch (android.database.SQLException e) {
            throw new SQLException(e.getMessage(), e);
        }
    }
}
