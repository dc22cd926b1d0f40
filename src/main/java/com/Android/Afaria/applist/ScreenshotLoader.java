/*
 * Produces screenshot drawables for an app item, each sized to fit a requested width and height.
 * loadScreenshots walks the item's screenshot details; loadScreenshot first tries an image cached
 * under buildScreenshotKey and, on a miss with a listener, starts a ScreenshotRequest download.
 * That request saves the data under the same key, decodes it with a sample size from
 * computeSampleSize, and posts the result to its Handler so the listener hears onIconLoaded or
 * onIconFailed on the thread that created it. setContext must be called first, since cache reads
 * and requests use the stored context.
 */
package com.Android.Afaria.applist;

import android.content.Context;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Message;

import java.io.BufferedInputStream;
import java.util.ArrayList;
import java.util.List;

public class ScreenshotLoader
{
    private Context context;

    /**
     * Handler subclass bound to the looper of the thread that builds it; whichever thread delivers
     * onData or onError, handleMessage reports to the listener on that creating thread.
     */
    private static class ScreenshotRequest
        extends Handler
        implements PackageRequestQueue.Callback
    {
        public int requestId;
        AppListManager.AppListIconRequest listener;
        Context context;
        String fileName;
        Drawable image;
        double width, height;
        Exception error;

        public ScreenshotRequest(String url,
                                 AppListManager.AppListIconRequest listener,
                                 Context c, String fileName,
                                 double width, double height) {
            this.listener = listener;
            this.context = c;
            this.fileName = fileName;
            this.width = width;
            this.height = height;

            requestId = PackageRequestQueue.fetchPackage(url, this);
        }

        @Override
        public void onData(int requestId, int fullSize,
                           BufferedInputStream stream) {
            try {
                // With a null fileName nothing is saved and a success message still goes out
                // carrying a null image.
                if (fileName != null) {
                    ImageCache.saveImage(context, fileName, stream);
                    BitmapFactory.Options options;
                    options = ImageCache.readImageOptions(context, fileName, false);
                    ScreenshotAdapter.ScaledSize sz;
                    sz = ScreenshotAdapter.computeScaledSize(options.outWidth,
                                                             options.outHeight,
                                                             width, height);
                    int scaleFactor = computeSampleSize(options,
                                                        (int) sz.width,
                                                        (int) sz.height);
                    image = ImageCache.loadDrawable(context, fileName,
                                                  scaleFactor, false);
                }

            } catch (Exception exception) {
                // Save or decode failures are reported through the same message path as download
                // errors.
                onError(requestId, exception);
                return;
            }
            if (listener != null) {
                obtainMessage(1, this).sendToTarget();
            }
        }

        @Override
        public void onError(int requestId, Exception exception) {
            if (listener != null) {
                // error is set before the message is sent so handleMessage can read it.
                error = exception;
                obtainMessage(2, this).sendToTarget();
            }
        }

        @Override
        public void handleMessage(Message msg) {
            if (msg.what == 1) {
                listener.onIconLoaded(requestId, image);
            } else {
                listener.onIconFailed(requestId, error);
            }
        }
    }

    private Drawable loadScreenshot(AppListItem item,
            AppListItem.ScreenshotDetail details,
            AppListManager.AppListIconRequest listener,
            double width, double height) {
        String url = PackageRequestQueue.buildContentUrl(item.mApplicationId,
                                                               8, details.id);
        // No URL means no cache lookup and no download.
        if (url == null)
            return null;

        // Any exception while reading the cached copy counts as a cache miss.
        try {
            String cacheKey = buildScreenshotKey(details);
            BitmapFactory.Options options;
            options = ImageCache.readImageOptions(context, cacheKey, false);

            ScreenshotAdapter.ScaledSize sz;
            sz = ScreenshotAdapter.computeScaledSize(options.outWidth,
                                                     options.outHeight,
                                                     width, height);
            int scaleFactor = computeSampleSize(options,
                                (int) sz.width, (int) sz.height);
            return ImageCache.loadDrawable(context, cacheKey, scaleFactor, false);
        } catch (Exception e) {
            // not cached yet, request a download below
        }

        if (listener == null)
            return null;

        ScreenshotRequest request = new ScreenshotRequest(url, listener, context,
                                             buildScreenshotKey(details),
                                             width, height);
        // Passes the new request id so the listener can match the later onIconLoaded or
        // onIconFailed call.
        listener.onItemLoaded(request.requestId, item);
        return null;
    }

    /**
     * Key is "AppListScreenshot" plus two uppercase hex digits per byte of details.key in the
     * default charset; key "ab" gives "AppListScreenshot6162".
     */
    public static String buildScreenshotKey(AppListItem.ScreenshotDetail details) {
        StringBuilder builder = new StringBuilder();
        builder.append("AppListScreenshot");
        builder.append(toHexString(details.key.getBytes()));
        return builder.toString();
    }

    static String toHexString(byte[] bytes) {
        StringBuilder sb = new StringBuilder();
        for (byte b : bytes) {
            // For a negative byte Formatter adds 256, so -1 prints as "FF".
            sb.append(String.format("%1$02X", b));
        }
        return sb.toString();
    }

    private static int computeSampleSize(BitmapFactory.Options options,
                                         double targetWidth,
                                         double targetHeight)
    {
        // Example: an 800x600 image with target 400x300 is wider than tall, so 600 / 300 gives 2;
        // an image already within the target keeps 1, and 1.4 rounds to 1.
        float sampleSize = 1;
        int imageHeight = options.outHeight;
        int imageWidth = options.outWidth;

        if (imageHeight > targetHeight || imageWidth > targetWidth) {
            // Ratio of the smaller side to its requested size
            if (imageWidth > imageHeight) {
                sampleSize = imageHeight / (float) targetHeight;
            } else {
                sampleSize = imageWidth / (float) targetWidth;
            }
        }

        return Math.round(sampleSize);
    }

    public List<Drawable> loadScreenshots(AppListItem item,
            AppListManager.AppListIconRequest listener,
            double width, double height) {
        // Returns null without screenshot details; otherwise the list holds only images already
        // cached, possibly none, while downloads report later through the listener.
        if (item.mScreenshotDetails == null || item.mScreenshotDetails.size() == 0)
            return null;

        List<Drawable> screens = new ArrayList<Drawable>();
        for (AppListItem.ScreenshotDetail screen: item.mScreenshotDetails) {
            Drawable drawable = loadScreenshot(item, screen,
                                               listener, width, height);
            if (drawable != null)
                screens.add(drawable);
        }
        return screens;
    }

    public void setContext(Context ctxt) {
        context = ctxt;
    }
}
