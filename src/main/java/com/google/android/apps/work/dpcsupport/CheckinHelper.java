package com.google.android.apps.work.dpcsupport;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Handler;
import android.util.Log;

/**
 * Makes sure the device has checked in with Google before Play Services is updated: a checked-in
 * device has a Google services id (android_id in the Google services provider). The id is looked up
 * on the handler every few seconds until it appears or the time is up.
 */
class CheckinHelper {
    private static final Uri GSERVICES_URI = Uri.parse("content://com.google.android.gsf.gservices");
    private static final long RETRY_DELAY_MILLIS = 2000;
    private static final int MAX_ATTEMPTS = 30;

    private final Context context;
    private final Handler handler;

    CheckinHelper(Context context, Handler handler) {
        this.context = context;
        this.handler = handler;
    }

    void checkIn(final WorkingEnvironmentCallback callback) {
        handler.post(new Runnable() {
            private int attempts = 0;

            @Override
            public void run() {
                if (isCheckedIn()) {
                    Log.i("dpcsupport", "Device is checked in.");
                    callback.onSuccess();
                } else if (++attempts < MAX_ATTEMPTS) {
                    handler.postDelayed(this, RETRY_DELAY_MILLIS);
                } else {
                    Log.e("dpcsupport", "Device did not check in.");
                    callback.onError(WorkingEnvironmentCallback.Error.PLAY_SERVICES_UPDATE_FAILED_TO_START);
                }
            }
        });
    }

    private boolean isCheckedIn() {
        Cursor cursor = null;
        try {
            cursor = context.getContentResolver().query(GSERVICES_URI, null, null, new String[] {"android_id"}, null);
            if (cursor != null && cursor.moveToFirst() && cursor.getColumnCount() >= 2) {
                String id = cursor.getString(1);
                return id != null && Long.parseLong(id) != 0;
            }
        } catch (RuntimeException e) {
            Log.w("dpcsupport", "Cannot read the Google services id.", e);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return false;
    }
}
