package com.Android.Afaria.applist;

import android.annotation.SuppressLint;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.RemoteViews;

import com.Android.Afaria.AfariaMain;
import com.Android.Afaria.R;
import com.Android.Afaria.tools.DebugLogger;
import com.Android.Afaria.transport.httpconnection.HttpStatusSource;
import com.Android.Afaria.transport.httpconnection.ProgressEvent;
import com.google.common.io.ByteStreams;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Formatter;
import java.util.List;

/**
 * Runs the download of one AppListItem. As a Handler it gets its own state codes through sendState
 * and passes them to AppListManager listeners on the thread whose looper it was created on. As a
 * PackageRequestQueue.Callback it gets the package body or the failure.
 */
public class AppDownloader extends Handler implements PackageRequestQueue.Callback
{
	// identifier string used for debugging (since app listing may not even
	// be a part of this product, make it a simple string and not a string
	// resource id).
	private static final String ID = "Apps";
	
	// define State values we can occupy
	public static final int StateIdle 			= 0;
	public static final int StateStarting 		= 1;
	public static final int StateDownloading 	= 2;
	public static final int StateInstalling 	= 3;
	public static final int StateCompleted 		= 4;
	public static final int StateFailed 		= 5;
	public static final int StateCancelled 		= 6;
	
	// current notification id (increases as each new notification is created)
	private static int nextNotificationId = 0xD0000000;
	/**
	 * The channel is created on first use in createNotification on Android O and later, and reused
	 * after that.
	 */
	private final static String DOWNLOAD_NOTIF_CHAN_ID = "10002";

	/**
	 * This class manages the activities of an application download.  It fetches
	 * and processes the entire request once started.
	 */
	private File downloadedFile;
	private final Context context;
	private final AppListItem item;
	private boolean cancelled;
	private int state;
	private int bytesDownloaded;
	private String statusText;
	private String percentText;
	private Notification notification;
	private RemoteViews notificationView;
	private int notificationId;
	private long lastNotifyTime;
	private long lastProgressTime;
	private final int packageSize;
	private boolean afwRequest;
	
	public AppDownloader(Context context, final AppListItem item, boolean afwRequest)
	{
		this.context = context;
		this.item = item;
		bytesDownloaded = 0;
		// Zero is StateIdle.
		state = StateIdle;
		percentText = "";
		statusText = "";
		// remember the package size as it was when this download was created
		packageSize = item.mPackageSize;
		cancelled = false;
		this.afwRequest = afwRequest;
	}
	
	/**
	 * Gets a size description for reporting download information.
	 * 
	 * @param size The number of bytes
	 * @return A string of the form 123.45KB or some other variation.
	 */
	private static String formatSize(long size)
	{
		// Examples: 1023 gives "1023B" and 1536 gives "1.50KB". 153600 gives "150.0KB", because
		// 100 or more units switch to one decimal. GB is the largest unit, so larger sizes only
		// show more digits.
		double value = size;
		
		if (value < 1024)
		{
			return String.valueOf(size) + "B";
		}
		
		// otherwise we have at least a KB, so figure out parts
		String suffix = "KB";
		value /= 1024;
		
		if (value >= 1024)
		{
			//  We're at a least megabytes
			value /= 1024;
			suffix = "MB";
			
			if (value >= 1024)
			{
				//  And finally GigaBytes
				value /= 1024;
				suffix = "GB";
			}
		}
			
		Formatter buffer = null;
		try
		{
			// A Formatter without a locale uses the default locale, so the decimal separator
			// follows the device settings. Null is returned only when formatting throws.
			buffer = new Formatter();
			if (value >= 100)
			{
				// one place after the decimal point
				buffer.format("%.1f%s", value, suffix);
			}
			else
			{
				// two places after the decimal point
				buffer.format("%.2f%s", value, suffix);
			}

			return buffer.toString();
		}
		catch (Exception ex)
		{
			DebugLogger.logError(ID, "Exception observed attempting to build a size string. Exception " + ex.toString(), ex);
		}
		finally
		{
			if (buffer != null)
			{
				buffer.close();
			}
		}

		// whoops, an exception occurred
		return null;
	}
	
	final private void sendState(final int state)
	{
		// The code becomes msg.what and is handled in handleMessage below. These codes are not the
		// State constants.
		Message msg = Message.obtain(this, state);
		msg.sendToTarget();
	}
	
	/**
	 * Writes the whole response to a new temporary .apk in the files directory. On success the
	 * state becomes Completed and code 10 is posted. On failure the partial file is deleted, the
	 * state becomes Failed and code 11 is posted.
	 */
	final private void processPackageDownload(BufferedInputStream stream) throws IOException
	{
		DebugLogger.logDebug(ID, "Download: processPackageDownload start");
		FileOutputStream output = null;
		try
		{
			String prefix="AfTmp_"+PipeUnescaper.unescapePipes(item.mPackageFileName);
			// The "AfTmp_" prefix always meets the three-character minimum File.createTempFile
			// requires, whatever the package name. createTempFile always makes a new file, so two
			// downloads of the same package never share one.
			final File tempFile = File.createTempFile(prefix, ".apk", context.getFilesDir());
			final String fileName = tempFile.getName();
			final int mode = ApkInstaller.getFileMode();
			// The file is reopened by name through openFileOutput so the mode from ApkInstaller
			// applies. getFilesDir and openFileOutput use the same directory.
			output = context.openFileOutput(fileName, mode); 
			downloadedFile = context.getFileStreamPath(fileName);
			ByteStreams.copy(stream, output);
			stream.close();
			output.close();
			DebugLogger.logDebug(ID, "Download: Successfully wrote downloaded file.");

			// done successfully
			state = AppDownloader.StateCompleted;
			// The state is set before posting, so a listener that calls getState() when the
			// message arrives sees Completed.
			sendState(10);	// download completed
			DebugLogger.logDebug(ID, "Download: Sent Completed notification");

			// Clearing the offload URL makes a later start of an offloaded item ask for a fresh
			// redirect.
			item.mPackageServerOffloadUrl = null;	//we got here so we know we dont need it
			cancelNotification();
		}
		catch (Exception ex)
		{
			DebugLogger.logError(ID, "Download: Received exception when processing the downloaded file: " + ex.getLocalizedMessage(), ex);
			if (output != null)
			{
				output.close();
			}

			if (stream != null)
			{
				stream.close();
			}
			
			// discard our temp file, it isn't any good
			if (downloadedFile != null)
				downloadedFile.delete();
			cancelNotification();
			state = StateFailed;
			sendState(11);	// download failed
		}
	}

	/**
	 * This function initiates downloading an application package.
	 * @param url The location of the package to download.
	 */
	final private void startApplicationDownload(final String url)
	{
		DebugLogger.logDebug(ID, "Download: startApplicationDownload(" + url + ")");

		//----- START OF LISTENER -----
		Handler listener = new Handler() {
            @Override
			public void handleMessage(Message msg)
			{
				// In this listener, code 200 carries the byte count of one chunk in
				// getStatusCode(), 100 marks the start and 1000 the end. Any other code is logged
				// and ignored without a progress update.
				HttpStatusSource evt = (ProgressEvent)msg.obj;
				
				//--- STEP ---
				if (msg.what == 200)
				{
					bytesDownloaded += evt.getStatusCode();
					state = AppDownloader.StateDownloading;
				}
				//--- COMPLETE ---
				else if (msg.what == 1000)
				{
					DebugLogger.logDebug(ID, "Download: Received Completed state");
					// This is the final refresh before the notification is removed. The return
					// keeps updateProgress from running twice.
					updateProgress();
	        		cancelNotification();
	        		return;
        		}
				//--- STARTED ---
	            else if (msg.what == 100)
	            {
	                DebugLogger.logDebug(ID, "Download: Received Started state");
	                onDownloadStarted();
	            }
	            else
	            {
	                DebugLogger.logWarning(ID, "Unknown state received during download: " + msg.what);
	                return;
	            }
	            
	            // update progress data
	        	updateProgress();
			}
		};
		//-----  END OF LISTENER  -----
		
		bytesDownloaded = 0;
		// Counters and text are reset before the notification is built, since it shows them.
		state = StateStarting;
		statusText = context.getString(R.string.starting_download);

		// make sure we have record indices assigned before we begin, the
		// notification uses the first record of this particular item.
		assignRecordIndices();

		createNotification();
		
		// we're transferring control of our item to the cache, 
		item.mDownloadCache = item.mDownload;
		
		DebugLogger.logDebug(ID, "Download: Preparing to start");
		sendState(8);	// download started
		DebugLogger.logDebug(ID, "Download: AppListRequest.RequestPackage");
		// This object receives onData/onError. The listener only gets progress.
		PackageRequestQueue.fetchPackageWithHandler(url, this, listener);
	}
	
	/**
	 * Assigns application list item record locations.  This function does nothing
	 * if this AppListItem has assigned locations, otherwise it scans the application
	 * list and gives every non-category item its position in the list.
	 */
	private void assignRecordIndices()
	{
		// only assign if this item has no records yet
		boolean needsAssignment = (item.mAppRecords.size() == 0);
		
		// Record numbers are positions in the whole list, categories included, so in [category,
		// app, app] the apps get 1 and 2. Every non-category item has its records replaced, not
		// only this item.
		List<AppListItem> itemList = AppListManager.getAppList();
		
		if (needsAssignment && itemList != null)
		{
			int recordNo = 0;

			for (AppListItem scanItem : itemList)
			{
				// we don't want categories
				if (scanItem.mItemType != 1)
				{
					// associate this record id with this item
					scanItem.mAppRecords = new ArrayList<Integer>();
					scanItem.mAppRecords.add(recordNo);
				}
				
				// step to the next item
				recordNo++;
			}
		}
	}

    private void createNotification() {
        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        DebugLogger.logDebug(ID, "Download: CreateNotification.");
        
        // nextNotificationId is static, so ids are handed out under the class lock across all
        // downloads. Pre-increment makes the first id one above the initial value.
        synchronized (this.getClass())
        {
            notificationId = ++nextNotificationId;
        }
        try {
            Notification.Builder notificationBuilder;
            // Before Jelly Bean Notification.Builder has no build(), so the constructor is used.
            if(android.os.Build.VERSION.SDK_INT <android.os.Build.VERSION_CODES.JELLY_BEAN)
            {
                notification = new Notification(R.drawable.download_statusbar_animation, item.mName, System.currentTimeMillis());
            }
            else if(android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O)
            {
                // An existing channel is reused as is; its importance is not changed here.
                NotificationChannel notificationChannel = notificationManager.getNotificationChannel(DOWNLOAD_NOTIF_CHAN_ID);
                if (notificationChannel == null)
                {
                    NotificationChannel channel = new NotificationChannel(DOWNLOAD_NOTIF_CHAN_ID, "download_id_01", NotificationManager.IMPORTANCE_HIGH);
                    notificationManager.createNotificationChannel(channel);
                }
                notificationBuilder = new Notification.Builder(AfariaMain.getAppContext(),DOWNLOAD_NOTIF_CHAN_ID);
                notification = notificationBuilder.setSmallIcon(R.drawable.download_statusbar_animation).build();
            }
            else
            {
                notificationBuilder = new Notification.Builder(AfariaMain.getAppContext());
                notification = notificationBuilder.setSmallIcon(R.drawable.download_statusbar_animation).build();
            }
            Intent intent = new Intent(context, APP_DetailsActivity.class);
            // If assignRecordIndices had no list to scan, mAppRecords is empty and get(0) throws.
            // The catch below then leaves the download without a notification.
            intent.putExtra("appListIndex", item.mAppRecords.get(0));
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            PendingIntent contentIntent = PendingIntent.getActivity(context, notificationId, intent, PendingIntent.FLAG_IMMUTABLE);
            notificationView = new RemoteViews(context.getPackageName(), R.layout.download_notification);
            notification.contentIntent = contentIntent;
            notification.contentView = notificationView;
            // this notification is ongoing and can't be cleared
            notification.flags |= Notification.FLAG_ONGOING_EVENT | Notification.FLAG_NO_CLEAR;
            // The bar stays indeterminate until updateProgress has a known size to show.
            notificationView.setProgressBar(R.id.nfy_download_progress, 100, 0, true);
            notificationView.setTextViewText(R.id.nfy_app_name, item.mName);
            if(android.os.Build.VERSION.SDK_INT > android.os.Build.VERSION_CODES.LOLLIPOP)
            {

                notificationView.setTextColor(R.id.nfy_app_name, Color.BLACK);
                notificationView.setTextColor(R.id.nfy_percentage_done, Color.BLACK);
            }
            DebugLogger.logDebug(ID, "Download: Notification created.");
            // updateProgress reposts under the same id, replacing this notification rather than
            // adding one.
            notificationManager.notify(notificationId, notification);
        } catch (Exception ex) {
            DebugLogger.logError(ID, "Exception creating a notification for app download.  Exception: " + ex.getLocalizedMessage(), ex);
        }
    }

	/**
	 * This function handles updating notifications when a download starts.
	 */
	private void onDownloadStarted()
	{
		// clear out state before starting whatever we are doing
		bytesDownloaded = 0;
		
		// select the appropriate message to display for the starting of this item
		int progressVisibility;
		// A size of zero or less means progress can't be measured, so the state is Installing and
		// the percentage is hidden. This reads the item's current size, not the packageSize
		// captured at construction.
		if (item.mPackageSize > 0)
		{
			state = StateDownloading;
			progressVisibility = View.VISIBLE;
		}
		else
		{
			state = StateInstalling;
			progressVisibility = View.GONE;
		}

		// use this starting opportunity to set the progress bar with 
		// our first information
		if (notificationView != null)
		{
			notificationView.setViewVisibility(R.id.nfy_percentage_done, progressVisibility);
		}
	}
	
	/**
	 * This function cancels any ongoing notification.
	 */
	private void cancelNotification()
	{
		if (notification != null)
		{
			NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
			// notification is nulled, so repeated calls cancel only once.
			notificationManager.cancel(notificationId);
			notification = null;
		}
	}
	
	// initiate a progress update to this UI as well as any notification 
	// that may exist.
	private void updateProgress()
	{
		// calculate an appropriate components for our UI
		if (item.mPackageSize > 0)
		{
			// format percent manually
			final long percent = bytesDownloaded * 100L / item.mPackageSize;
			// The percent above is computed in long because bytesDownloaded * 100 overflows int
			// past about 21 million bytes. For example, 512000 of 2048000 bytes gives 25%.
			percentText = String.valueOf(percent) + "%";
			statusText = formatSize(bytesDownloaded) + "/" + formatSize(item.mPackageSize);
		}
		else
		{
			// Without a size, percentText keeps its previous value.
			statusText = formatSize(bytesDownloaded);
		}

		// throttle how often we update notifications; none once it was cancelled
		if (notificationView != null && notification != null)
		{
			long now = System.currentTimeMillis();
			
			// The notification is updated at most once every 5 seconds. The first update always
			// passes because lastNotifyTime starts at 0.
			if (now - lastNotifyTime > 5000)
			{
				lastNotifyTime = now;
				
				if (item.mPackageSize > 0)
				{
					notificationView.setTextViewText(R.id.nfy_percentage_done, percentText);
					// The bar's maximum is the package size in bytes, so progress and maximum
					// share units.
					notificationView.setProgressBar(R.id.nfy_download_progress, item.mPackageSize, bytesDownloaded, false);
				}
			
				NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
				notificationManager.notify(notificationId, notification);
			}
		}
		
		// throttle how often we update the UI (for more frequent updates than notifications)
		long now = System.currentTimeMillis();
		
		// Listener updates are limited to one per second. Skipped steps are not queued; listeners
		// read the latest values through the getters.
		if (now - lastProgressTime > 1000)
		{
			lastProgressTime = now;
			sendState(9);	// download progress
			DebugLogger.logDebug(ID, "Download: " + percentText);
		}
	}

	public int getState()
	{
		return state;
	}
	
	@SuppressLint("WorldReadableFiles")
	@Override
	public void onData(int requestNumber,
			int resultCode,
			BufferedInputStream stream) throws IOException
	{
		// A cancelled download is dropped, not installed.
		if (cancelled)
		{
			stream.close();
			return;
		}
		// finish the process of downloading this package
		processPackageDownload(stream);
	}
	
	@Override
	public void onError(int requestNumber, Exception ex)
	{
		// Code 11 is posted after the state and text are reset, so listeners see the cleared
		// values.
		DebugLogger.logError(ID, "Download: RequestFailed, RequestNumber(" + requestNumber + "): " + ex.getLocalizedMessage(), ex);
		cancelNotification();
		//send appropriate state notification
		state = StateFailed;
		percentText = "";
		statusText = "";
		sendState(11);	// download failed
	}

	public int getBytesDownloaded()
	{
		return bytesDownloaded;
	}

	public String getStatusText()
	{
		return statusText;
	}

	public String getPercentText()
	{
		return percentText;
	}

	public File getDownloadedFile() {
		return downloadedFile;
	}

	public int getPackageSize() {
		return this.packageSize;
	}

	public void cancel()
	{
		// mark this download as cancelled
		DebugLogger.logDebug(ID, "Download: Cancel called.");
		cancelled = true;
		// remove the download notification, if there is one
		cancelNotification();
		state = StateCancelled;
		// Listeners hear of it only while this is the item's active download.
		if (item.mDownload == this)
			sendState(12);	// download cancelled
	}

	public void start()
	{
		DebugLogger.logDebug(ID, "Download: Start");
		//if it is an Afw request, we will send a PackageFetchmessage and follow through
		if(afwRequest)
		{
			DebugLogger.logDebug(ID, "Download: This is an Afw app request.");
			// Afw requests get no notification and pass no progress listener, so only
			// onData/onError report back.
			item.mInstalling = true;
			String url = PackageRequestQueue.buildPushUrl(item.mApplicationId,-10,"Android");
			DebugLogger.logDebug(ID, "Download: This is an Afw app request to " + url);
			PackageRequestQueue.fetchPackageWithHandler(url, this, null);
			DebugLogger.logDebug(ID, "Download: Afw App request sent.");
		}
		else
		{
			//Determine if this is an offloaded application request
			DebugLogger.logDebug(ID, "Download: This is a non-Afw app request.");
			// First pass of an offloaded item: with no offload URL yet, the redirect service is
			// asked for one and this downloader is cancelled. Clearing mDownload lets the service
			// start a new download later.
			if(item.mPackageServerOffloadType == 20 &&
				(item.mPackageServerOffloadUrl == null || item.mPackageServerOffloadUrl.isEmpty()))
			{
				//this is the first time through for an offloaded request, we need to get the Package Server offload url.
				DebugLogger.logDebug(ID, "Download: This is a PS Offload request, we need to get the PS Offload url.");

				// create an intent that indicates what we want and send it to our service
				Intent i = PsOffloadRedirectService.createIntent(context, item);
				PsOffloadRedirectService.enqueueOffloadRedirect(context, i);

				DebugLogger.logDebug(ID, "This is an offloaded url, so we'll cancel this app download action and let PS Offloader bootstrap it again.");
				item.mDownload = null;
				this.cancel();	//cancel this app download, the PS Offloader starts it again
			}

			else
			{
				//now we determine whether we use the regular URL or the PS Offload Url in order to download
				String url;
				// Second pass: the offload URL from the redirect is used. Every other item
				// downloads from the package server.
				if (item.mPackageServerOffloadType == 20 &&
						item.mPackageServerOffloadUrl != null && !item.mPackageServerOffloadUrl.isEmpty())
				{
					DebugLogger.logDebug(ID, "Download: This is a PS Offload request, the PS Offload url is " + item.mPackageServerOffloadUrl);
					url = item.mPackageServerOffloadUrl;
				}
				else
				{
					DebugLogger.logDebug(ID, "Download: This is a Package Server request");
					url = PackageRequestQueue.buildContentUrl(item.mApplicationId, 1, item.mPackageFileName);
					DebugLogger.logDebug(ID, "Download: This is a Package Server request, the url is " + url);
				}
				DebugLogger.logDebug(ID, "Download: starting application download");
				startApplicationDownload(url);
			}
		}
	}
	
	@Override
	public void handleMessage(Message msg)
	{
		// Listeners are notified once for every code. Codes 11 and 12 are notified at the end of the
		// switch, once the download has left item.mDownload; the others here, so a listener of 10
		// still finds the downloaded file in item.mDownload.
		if (msg.what != 11 && msg.what != 12)
			AppListManager.notifyItemListeners(msg.what, item);
		
		switch(msg.what)
		{
		case 8:		// download started
			DebugLogger.logDebug(ID, "Download: Got DOWNLOADSTARTED");
			break;
		case 10:	// download completed
		case 11:	// download failed
		case 12:	// download cancelled
			String s1 = msg.what == 11 ? "Download Failed" : "";
			String s2 = msg.what == 12 ? "Download Cancelled" : "";
			String s3 = msg.what == 10 ? "Download Completed" : "";
			s1 = s1 + s2 + s3;
			DebugLogger.logDebug(ID, "Download: Download state change to " + s1);
			
			// we're transferring control of our item to the cache, 
			item.mDownloadCache = item.mDownload;
			// Moving the download into mDownloadCache leaves the item without an active download,
			// so it can be started again.
			item.mDownload = null;
			break;
		case 13:	// download failed (SEC)
			DebugLogger.logDebug(ID, "Download: Got DOWNLOAD FAILED SEC");
			// we're transferring control of our item to the cache, 
			item.mDownloadCache = item.mDownload;
			item.mDownload = null;
			return;
		case 9:		// download progress
			//ignore these, already forwarded to listeners
			return;
		default:
			DebugLogger.logWarning(ID,".applist.Download received an unknown message (" + msg.what + ")");
			return;
		}
		
		if (msg.what != 8 && msg.what != 10)
			AppListManager.notifyItemListeners(msg.what, item);
	}
}
