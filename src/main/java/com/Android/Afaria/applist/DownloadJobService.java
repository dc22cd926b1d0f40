package com.Android.Afaria.applist;

import android.annotation.TargetApi;
import android.app.job.JobInfo;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.app.job.JobService;
import android.content.ComponentName;
import android.content.Context;
import android.os.Build;
import android.os.PersistableBundle;

import com.Android.Afaria.tools.DebugLogger;

/**
 * Schedules a Job to download an app.  This class is to be used
 * with a minimum SDK version of Lollipop (21).
 */
@TargetApi(Build.VERSION_CODES.LOLLIPOP)
public class DownloadJobService extends JobService {

  /**
   * Schedule the download using the JobScheduler mechanism.  This is
   * used on devices of SDK 21 and greater.
   *
   * @param context The context used to start the download
   * @param item The application to be downloaded.
   * @param isAfw true if Afw (profile owner) is to be used.
   */
  public static void scheduleDownload(Context context, AppListItem item, boolean isAfw) {
    // PersistableBundle has no putBoolean before API 22, so isAfw is stored as 1 or 0.
    PersistableBundle extras = new PersistableBundle();
    extras.putString("com.Android.Afaria.applist.DownloadService.ACTION", "com.Android.Afaria.applist.DownloadService.START");
    // Only the application id is stored. The item is looked up again when the job runs, and the
    // job ends if it is gone.
    extras.putString(AppListItem.class.getName(), item.mApplicationId);
    extras.putInt("com.Android.Afaria.applist.DownloadService.IS_AFW", isAfw ? 1 : 0);
    final ComponentName jobComponent = new ComponentName(context, DownloadJobService.class);
    // Each application has its own job id from 3000 up, so scheduling another application leaves
    // this one's job alone, while scheduling the same one again replaces its pending job. A
    // deadline of 0 lets the job run at once, even if the network requirement is not met.
    JobInfo jobInfo = new JobInfo.Builder(3000 + (item.mApplicationId.hashCode() & 0xFFFF), jobComponent)
                      .setExtras(extras)
                      .setOverrideDeadline(0)
                      .setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY)
                      .build();

    JobScheduler jobScheduler;
    try {
      jobScheduler =
          (JobScheduler)context.getSystemService(Context.JOB_SCHEDULER_SERVICE);
      if (jobScheduler.schedule(jobInfo) == JobScheduler.RESULT_SUCCESS) {
        DebugLogger.logInfo("Apps", "DownloadJobService successfully started.");
      } else {
        DebugLogger.logWarning("Apps", "DownloadJobService did not successfully start!  Download will not occur.");
      }
    } catch (NullPointerException err) {
      DebugLogger.logError("Apps", "DownloadJobService failed to start itself.", err);
    }
  }

  /**
   * This method is executed by the Job Scheduler.
   *
   * @see android.app.job.JobService#onStartJob(android.app.job.JobParameters)
   */
  @Override
  public boolean onStartJob(JobParameters params) {
    DebugLogger.logInfo("Apps", "DownloadJobService.onStartJob.");
    // Retrieve extras needed.
    PersistableBundle extras = params.getExtras();
    String action = extras.getString("com.Android.Afaria.applist.DownloadService.ACTION");
    AppListItem item = AppListManager.findItemById( extras.getString(AppListItem.class.getName()));
    // A wrong action or an unknown id returns false, so no work is reported as running.
    if (!"com.Android.Afaria.applist.DownloadService.START".equals(action) || item == null) {
      return false;
    }
    // If we're already downloading, then we're done.
    if (item.mDownload != null) {
      DebugLogger.logInfo("Apps", "DownloadJobService.onStartJob: item.mDownload for (" + item.mApplicationId +
          ") already downloading.");
      return false;
    }

    // Retrieve isAfw and run the download.
    boolean isAfw = extras.getInt("com.Android.Afaria.applist.DownloadService.IS_AFW", 0) != 0;
    item.mDownload = new AppDownloader(this, item, isAfw);
    // The job ends with its download: completed, failed or cancelled.
    AppListManager.AppListEventListener listener = new AppListManager.AppListEventListener() {
      @Override
      public void onEvent(int event, String packageName, AppListItem eventItem) {
        if (eventItem == item && event >= 10 && event <= 13) {
          AppListManager.removeListener(this);
          jobFinished(params, false);
        }
      }
    };
    AppListManager.addListener(listener);
    item.mDownload.start();
    // An offloaded item's first pass only asks for its url and drops the download at once.
    if (item.mDownload == null) {
      AppListManager.removeListener(listener);
      jobFinished(params, false);
    }

    return true;
  }

  /**
   * Returns false so the job is not rescheduled.
   *
   * @see android.app.job.JobService#onStopJob(android.app.job.JobParameters)
   */
  @Override
  public boolean onStopJob(JobParameters jobParameters) {
    DebugLogger.logInfo("Apps", "DownloadJobService.onStopJob");
    return false;
  }
}
