package com.google.android.gms.common;

/**
 * Stand-in for Google Play services' GoogleApiAvailability (the client library is served by no registry):
 * only the version of the client library, which is the lowest Play services version the library needs on
 * the device. This stand-in asks for no more than the 10200000 that the dpcsupport code requires anyway.
 */
public class GoogleApiAvailability {
    public static final int GOOGLE_PLAY_SERVICES_VERSION_CODE = 10200000;
}
