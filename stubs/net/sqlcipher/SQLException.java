/*
 * Stand-in for SQLCipher's net.sqlcipher.SQLException: the error the stand-in database raises for
 * a failed statement (the platform's SQL errors are passed on as this type).
 */
package net.sqlcipher;

public class SQLException extends RuntimeException {
    public SQLException(String message) {
        super(message);
    }

    public SQLException(String message, Throwable cause) {
        super(message, cause);
    }
}
