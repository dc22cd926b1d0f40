/*
 * Downloads a Play Store APK through DownloadManager and hands it to a DownloadCompleteListener as
 * an InputStream. The APK is chosen to match the signing certificate of the installed Play Store.
 * start registers this object as a receiver for download-complete broadcasts, picks the release or
 * debug URI, and schedules a 10-hour timeout. It then enqueues a hidden download into the app's
 * external files directory and starts polling progress once per second. onReceive moves each
 * broadcast onto handler, where handleDownloadComplete checks the download status. Every outcome
 * goes through reportDownloaded or reportFailure; the finished flag makes these one-shot, and both
 * call cleanup.
 */
package com.google.android.apps.work.dpcsupport;

import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.database.Cursor;
import android.net.Uri;
import android.os.Handler;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.concurrent.TimeUnit;

class PlayStoreDownloader extends BroadcastReceiver {
    /**
     * The listener gets at most one of onDownloaded or onFailure; onProgress may be called
     * repeatedly before that.
     */
    interface DownloadCompleteListener {
        void onDownloaded(InputStream apkContent);

        void onProgress(float progress);

        void onFailure(WorkingEnvironmentCallback.Error error);
    }

    static final Uri releaseUri =
        Uri.parse("https://storage.googleapis.com/dpcsupport/play-store.apk");
    static final Uri debugUri =
        Uri.parse("https://storage.googleapis.com/dpcsupport/play-store-debug.apk");

    private static final IntentFilter downloadCompleteFilter =
        new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE);

    /**
     * 10 hours, expressed in milliseconds.
     */
    static final long downloadTimeoutMillis = TimeUnit.MILLISECONDS.convert(10l, TimeUnit.HOURS);

    private final Context context;
    private final Handler handler;
    private final DownloadManager downloadManager;
    private final PackageManager packageManager;

    private DownloadCompleteListener listener;

    /**
     * Boxed so that null can mean "no active download". cleanup resets it, which makes
     * handleDownloadComplete ignore any later broadcast.
     */
    private Long downloadId;
    private File destinationFile;

    PlayStoreDownloader(Context context, Handler handler) {
        this.context = context;
        this.handler = handler;

        downloadManager = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);
        packageManager = context.getPackageManager();
    }

    /**
     * Checks the installed Play Store's signatures in order; the first one equal to the release or
     * debug constant picks that URI. On a null return, failure has already been reported, so the
     * caller only needs to stop.
     */
    private Uri resolveDownloadUri() {
        PackageInfo info;
        try {
            info = packageManager.getPackageInfo("com.android.vending", PackageManager.GET_SIGNATURES);
        } catch (PackageManager.NameNotFoundException e) {
            Log.e("dpcsupport", "Play Store was not installed", e);
            reportFailure(WorkingEnvironmentCallback.Error.PLAY_STORE_NOT_FOUND);
            return null;
        }

        for (Signature signature : info.signatures) {
            if (signature.equals(Constants.PLAY_STORE_RELEASE_SIGNATURE)) {
                return releaseUri;
            }
            if (signature.equals(Constants.PLAY_STORE_DEBUG_SIGNATURE)) {
                return debugUri;
            }
        }
        Log.e("dpcsupport", "No matching Play Store signature found.");
        reportFailure(WorkingEnvironmentCallback.Error.PLAY_STORE_SIGNATURE_MISMATCH);

        return null;
    }

    private void reportFailure(WorkingEnvironmentCallback.Error error) {
        if (finished) {
            return;
        }
        finished = true;
        listener.onFailure(error);

        // cleanup runs after the listener call, so it unregisters the receiver and removes the
        // DownloadManager entry exactly once per run.
        cleanup();
    }

    private boolean finished;

    private void reportDownloaded(InputStream apkContent) {
        if (finished) {
            return;
        }
        finished = true;
        listener.onDownloaded(apkContent);

        cleanup();
    }

    private void handleDownloadComplete(Long id) {
        // Ignores broadcasts for other downloads and any broadcast that arrives after cleanup has
        // cleared downloadId.
        if (!id.equals(downloadId)) {
            return;
        }

        Cursor cursor = null;
        int status;
        int reason;
        try {
            cursor = downloadManager.query(new DownloadManager.Query().setFilterById(downloadId));
            cursor.moveToFirst();
            status = cursor.getInt(cursor.getColumnIndex(DownloadManager.COLUMN_STATUS));
            reason = cursor.getInt(cursor.getColumnIndex(DownloadManager.COLUMN_REASON));
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        // Only STATUS_SUCCESSFUL opens the saved file. Any other status is logged with its reason
        // and reported as PLAY_STORE_DOWNLOAD_FAILED.
        if (status == DownloadManager.STATUS_SUCCESSFUL) {
            InputStream apkContent;
            try {
                apkContent = new FileInputStream(destinationFile);
                Log.i("dpcsupport", "Completed Play Store download.");
            } catch (IOException e) {
                Log.e("dpcsupport", "Failed to open play store apk", e);
                reportFailure(WorkingEnvironmentCallback.Error.PLAY_STORE_DOWNLOAD_FAILED);
                return;
            }
            reportDownloaded(apkContent);
        } else {
            Log.e("dpcsupport", new StringBuilder(40).append("Download failed with reason ").append(reason).append(".").toString());
            reportFailure(WorkingEnvironmentCallback.Error.PLAY_STORE_DOWNLOAD_FAILED);
        }
    }

    private void scheduleTimeout() {
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                // Fires unconditionally after the delay; reportFailure drops it if the run already
                // finished.
                reportFailure(WorkingEnvironmentCallback.Error.PLAY_STORE_DOWNLOAD_TIMEOUT);
            }
        }, downloadTimeoutMillis);
    }

    private void cleanup() {
        Log.i("dpcsupport", "Cleanup Play Store download");
        // unregisterReceiver throws if this receiver is not registered, so cleanup relies on the
        // finished guard to run at most once.
        context.unregisterReceiver(this);

        if (downloadId != null) {
            // Removes the download entry from DownloadManager and clears the id so later
            // broadcasts and polls no longer refer to it.
            downloadManager.remove(downloadId);
            downloadId = null;
        }
    }

    /**
     * Returns the downloaded fraction from 0 upward. For example, 512 of 2048 bytes gives 0.25.
     * While DownloadManager does not yet know the size (-1), the result is 0.
     */
    private float getDownloadProgress() {
        Cursor cursor = null;
        int bytesSoFar;
        int totalBytes;
        try {
            DownloadManager.Query query = new DownloadManager.Query();
            query.setFilterById(downloadId);

            cursor = downloadManager.query(query);
            cursor.moveToFirst();
            bytesSoFar = cursor.getInt(cursor.getColumnIndex(DownloadManager.COLUMN_BYTES_DOWNLOADED_SO_FAR));
            totalBytes = cursor.getInt(cursor.getColumnIndex(DownloadManager.COLUMN_TOTAL_SIZE_BYTES));
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        float progress;
        if (totalBytes > 0) {
            progress = (float) bytesSoFar / totalBytes;
        } else {
            progress = 0;
        }

        // A negative ratio is clamped to 0.
        return progress >= 0 ? progress : 0;
    }

    void start(final DownloadCompleteListener listener) {
        this.listener = listener;

        // Registered before resolveDownloadUri because its failure path calls cleanup, which
        // unregisters this receiver.
        context.registerReceiver(this, downloadCompleteFilter);

        Uri source = resolveDownloadUri();
        if (source == null) {
            return;
        }

        scheduleTimeout();

        // The APK goes to dpcsupport_download_cache/play-store.apk under the app's external files
        // directory; mkdirs creates the folder if needed.
        String externalFilesDir = String.valueOf(context.getApplicationContext().getExternalFilesDir(null));
        String downloadPath = new StringBuilder(String.valueOf(externalFilesDir).length() + String.valueOf("/dpcsupport_download_cache/play-store.apk").length()).append(externalFilesDir).append("/dpcsupport_download_cache/play-store.apk").toString();
        File destinationFile = new File(downloadPath);
        destinationFile.getParentFile().mkdirs();

        this.destinationFile = destinationFile;

        // Hidden from the Downloads UI and shown without a notification.
        DownloadManager.Request request =
                new DownloadManager.Request(source)
                        .setDestinationUri(Uri.fromFile(destinationFile))
                        .setVisibleInDownloadsUi(false)
                        .setNotificationVisibility(DownloadManager.Request.VISIBILITY_HIDDEN);

        downloadId = downloadManager.enqueue(request);

        // Polls every 1000 ms and reports progress until finished is set, then stops rescheduling
        // itself.
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (!finished) {
                    float progress = getDownloadProgress();
                    listener.onProgress(progress);
                    handler.postDelayed(this, 1000);
                }
            }
        });
    }

    @Override
    public void onReceive(final Context context, final Intent intent) {
        // Moved onto handler so completion handling runs on the same thread as the timeout and the
        // progress poll.
        handler.post(new Runnable() {
            @Override
            public void run() {
                handleDownloadComplete(intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1));
            }
        });
    }
}
