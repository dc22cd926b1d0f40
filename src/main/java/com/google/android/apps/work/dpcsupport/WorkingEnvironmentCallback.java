package com.google.android.apps.work.dpcsupport;

/**
 * Receives the outcome of preparing a working environment (see
 * {@link AndroidForWorkAccountSupport#ensureWorkingEnvironment}): either success or one error, and
 * progress on the way as a fraction from 0 to 1.
 */
public abstract class WorkingEnvironmentCallback {
    public enum Error {
        FAILED_PRECONDITION,
        FAILED_TO_REMOVE_ENROLLER_ACCOUNT,
        PLAY_SERVICES_NOT_FOUND,
        PLAY_SERVICES_OUTDATED,
        PLAY_SERVICES_PACKAGE_UPDATE_FAILED,
        PLAY_SERVICES_SESSION_NOT_FOUND,
        PLAY_SERVICES_UPDATE_CONNECTION_FAILED,
        PLAY_SERVICES_UPDATE_FAILED_TO_START,
        PLAY_SERVICES_UPDATE_REMOTE_FAILURE,
        PLAY_SERVICES_UPDATE_TIMEOUT,
        PLAY_STORE_DOWNLOAD_FAILED,
        PLAY_STORE_DOWNLOAD_TIMEOUT,
        PLAY_STORE_INSTALL_FAILED,
        PLAY_STORE_NOT_FOUND,
        PLAY_STORE_OUTDATED,
        PLAY_STORE_SIGNATURE_MISMATCH
    }

    public abstract void onSuccess();

    public abstract void onError(Error error);

    public void onProgress(float progress) {
    }
}
