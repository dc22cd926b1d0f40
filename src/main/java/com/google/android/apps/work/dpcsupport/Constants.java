package com.google.android.apps.work.dpcsupport;

import android.content.pm.Signature;

/**
 * The signing certificates by which the Play Store is recognised: the one the proxy accepts
 * (PLAY_STORE_SIGNATURE, or PLAY_STORE_ALTERNATE_SIGNATURE), and the release and debug ones that
 * choose where the Play Store APK is downloaded from. This tree does not carry the Play Store's
 * certificates; until the host or a test sets them, no package is taken for the Play Store.
 */
class Constants {
    static Signature PLAY_STORE_SIGNATURE;
    static Signature PLAY_STORE_ALTERNATE_SIGNATURE;
    static Signature PLAY_STORE_RELEASE_SIGNATURE;
    static Signature PLAY_STORE_DEBUG_SIGNATURE;
}
