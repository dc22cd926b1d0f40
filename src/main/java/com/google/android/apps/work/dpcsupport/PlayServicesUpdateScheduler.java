package com.google.android.apps.work.dpcsupport;

import android.content.Context;
import android.os.Handler;
import android.os.SystemClock;
import android.util.Log;

import com.google.android.apps.work.dpcsupport.WorkingEnvironmentCallback.Error;

import java.util.concurrent.TimeUnit;

/**
 * Runs Play Services updates and retries them on errors until Play Services is updated, the retry
 * window has passed, or the overall timeout is reached.
 */
class PlayServicesUpdateScheduler {
    private boolean finished = false;
    private final Context context;
    private final Handler handler;
    private WorkingEnvironmentCallback callback;
    private long retryDeadlineMillis;

    static final long retryDelayMillis = TimeUnit.MILLISECONDS.convert(10, TimeUnit.SECONDS);
    static final long retryWindowMillis = TimeUnit.MILLISECONDS.convert(2, TimeUnit.MINUTES);
    static final long updateTimeoutMillis = TimeUnit.MILLISECONDS.convert(20, TimeUnit.HOURS);

    PlayServicesUpdateScheduler(Context context, Handler handler) {
        this.context = context;
        this.handler = handler;
    }

    void start(WorkingEnvironmentCallback callback) {
        this.callback = callback;
        startTimeout();
        startUpdate();
    }

    /**
     * Starts a Play Services update.
     * <p>
     * If an error occurs, it calls {@link #scheduleRetry(Error)}, which schedules another update
     * or, once the retry window has passed, calls the callback with the error.
     */
    private void startUpdate() {
        WorkingEnvironmentCallback updateCallback = new WorkingEnvironmentCallback() {
            @Override
            public void onSuccess() {
                finishWithSuccess();
            }

            @Override
            public void onError(Error error) {
                scheduleRetry(error);
            }

            @Override
            public void onProgress(float percentage) {
                callback.onProgress(percentage);
            }
        };
        new PlayServicesUpdater(context, handler).start(updateCallback);
    }

    /**
     * Schedules a retry for Play Service Update.
     * <p>
     * If the retry window has passed, calls the callback with the error. Otherwise, unless already
     * finished, a retry is scheduled.
     */
    private void scheduleRetry(Error error) {
        if (!finished) {
            if (SystemClock.uptimeMillis() > retryDeadlineMillis) {
                finishWithError(error);
                return;
            }
            Log.i("dpcsupport", "Retrying Play Services update.");
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    startUpdate();
                }
            }, retryDelayMillis);
        }
    }

    /** Sets the end of the retry window and schedules the overall update timeout. */
    private void startTimeout() {
        retryDeadlineMillis = SystemClock.uptimeMillis() + PlayServicesUpdateScheduler.retryWindowMillis;
        handler.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    finishWithError(Error.PLAY_SERVICES_UPDATE_TIMEOUT);
                                }
                            }, updateTimeoutMillis);
    }

    private void finishWithError(Error error) {
        if (!finished) {
            finished = true;
            callback.onError(error);
        }
    }

    private void finishWithSuccess() {
        if (!finished) {
            Log.i("dpcsupport", "Play services successfully updated.");
            finished = true;
            callback.onSuccess();
        }
    }
}
