/*
 * Starts app downloads in the background. On Lollipop and later the work goes to
 * DownloadJobService. Earlier versions start this service, whose onStart looks up the item and
 * starts an AppDownloader on it. The item is passed as its application id and found again with
 * AppListManager.findItemById, so an id with no match is ignored.
 */
package com.Android.Afaria.applist;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.IBinder;

import com.Android.Afaria.tools.DebugLogger;

/**
 * Handles the download of applications in the background so that they continue
 * while no activities are running.
 *
 */
public class DownloadService extends Service {

  public static void startDownload(Context context, AppListItem item) {
    // Call through with useAfw = false
    startDownloadAfw(context, item, false);
  }

  /**
   * useAfw is passed to the downloader as its isAfw flag, either in the job's extras or as an
   * intent extra.
   */
  public static void startDownloadAfw(Context context, AppListItem item, boolean useAfw) {
    if( Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
      // Schedule job, bypassing service.
      DownloadJobService.scheduleDownload(context, item, useAfw);
    } else {
      Intent i = new Intent("com.Android.Afaria.applist.DownloadService.START");
      i.setClass(context, DownloadService.class);
      i.putExtra(AppListItem.class.getName(), item.mApplicationId);
      i.putExtra("com.Android.Afaria.applist.DownloadService.IS_AFW", useAfw);
      context.startService(i);
    }
  }

  /**
   * @see android.app.Service#onBind(android.content.Intent)
   */
  @Override
  public IBinder onBind(Intent intent) {
    return null;
  }

  /**
   * @see android.app.Service#onStart(android.content.Intent, int)
   */
  @Override
  public void onStart(Intent intent, int startId) {
    super.onStart(intent, startId);
    // Nulls and any action other than START are ignored.
    if (intent == null || intent.getAction() == null) {
      return;
    }

    if (!intent.getAction().equals("com.Android.Afaria.applist.DownloadService.START")) {
      return;
    }

    AppListItem item = AppListManager.findItemById(intent.getStringExtra(AppListItem.class.getName()));
    if (item == null) {
      return;
    }

    // An item that already has a downloader is left alone, so a repeated request does not start a
    // second download.
    if (item.mDownload != null) {
      // already working on this item.
      DebugLogger.logInfo("Apps", "DownloadService.onStart: item.mDownload for (" + item.mApplicationId + ") already downloading.");
      return;
    }

    item.mDownload = new AppDownloader(this, item, intent.getBooleanExtra("com.Android.Afaria.applist.DownloadService.IS_AFW", false));
    item.mDownload.start();
  }
}
