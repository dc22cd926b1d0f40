package com.google.android.gms.auth;

/**
 * Stand-in for Google Play services' GoogleAuthException (the client library is served by no registry):
 * the failure GoogleAuthUtil reports when the account service refuses a request.
 */
public class GoogleAuthException extends Exception {
    public GoogleAuthException(String message) {
        super(message);
    }

    public GoogleAuthException(String message, Throwable cause) {
        super(message, cause);
    }
}
