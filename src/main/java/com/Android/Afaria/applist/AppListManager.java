package com.Android.Afaria.applist;

import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.text.format.DateFormat;

import com.Android.Afaria.AfariaMain;
import com.Android.Afaria.R;
import com.Android.Afaria.core.request.RequestPaths;
import com.Android.Afaria.exception.AfariaException;
import com.Android.Afaria.samsung.knox.KnoxPolicyBase;
import com.Android.Afaria.security.AfariaAes.AesStore;
import com.Android.Afaria.tools.ANotifyDialog;
import com.Android.Afaria.tools.ConditionSignalManager;
import com.Android.Afaria.tools.DebugLogger;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.NoSuchElementException;
import java.util.concurrent.ConcurrentLinkedQueue;

import org.xml.sax.SAXParseException;

/**
* This class represents a simple data manager of the AppPortal data. It
* supports listening for data changes and reloading data from disk.
*/
public class AppListManager {
	// Used for notifying listeners
	public interface AppListEventListener {
		void onEvent(int event, String packageName, AppListItem item);
	}

	public interface AppListIconRequest {
		void onIconLoaded(int position, Drawable drawable);
		void onItemLoaded(int position, AppListItem item);
		void onIconFailed(int position, Exception ex);
	}

	public interface AppListIconCallback {
		void onIconLoaded(int position, Drawable drawable);
		void onItemLoaded(int position, AppListItem item);
		void onIconFailed(int position, Exception ex);
	}

	// Current list of applications
	private static List<AppListItem> appList;

	// AppPortal event listeners
	private static ConcurrentLinkedQueue<AppListEventListener> listeners =
			new ConcurrentLinkedQueue<AppListEventListener>();

	//Cached context section
	private static Context appContext;
	private static Context applicationContext;	//Used to grab the Application Context from appContext

	// States
	private static boolean requestFailed = false;
	private static boolean requestComplete = false;
	private static boolean requestPending = false;
	private static boolean loginRequired = false;

	/**
	 * 0 means no request since startup or reset, which makes refresh(false) start one; -1 marks a
	 * cancelled request and stops isRequestRequired from asking for a new one.
	 */
	private static int lastRequestNumber;    //Keeps track of the server request to ensure that late requests aren't handled
	public static Long lastRequestTime;      //Used with isRequestRequired() to check if an update is needed

	private static boolean authPending = false;

	private static AppListHandler handler;
	//Separate loaders for the enterprise and appStore icons
	private static AppIconLoader enterpriseIconLoader = new AppIconLoader();
	private static AppIconLoader appStoreIconLoader = new AppIconLoader();

	/**
	 * A part that is not a number, such as the empty part in "1..2" or one too large for an int,
	 * gives -1; callers treat any negative as "cannot compare".
	 */
	private static int parseVersionPart(TextUtils.SimpleStringSplitter splitter) {
		try {
			String value = splitter.next();
			return Integer.valueOf(value);
		} catch (NumberFormatException e) {
			DebugLogger.logError("Apps", "NumberFormatException: " + e.getLocalizedMessage(), e);
			return -1;
		}
	}

	// Load an enterprise icon. Returns null when the item has no icon URI.
	public static Drawable loadIcon(AppListItem item, Resources res,
	                                AppListManager.AppListIconCallback cb) {
		// Returns null for a null or empty icon URI, so the caller must supply its own default
		// icon.
		if (item.mIconURI != null && item.mIconURI.length() != 0) {
			return enterpriseIconLoader.loadIcon(item, res, cb, false);
		}
		return null;
	}

	// Load an app store icon.
	public static Drawable loadAppStoreIcon(AppListItem item, Resources res,
	                                        IconLoadTask.IconCallback cb) {

		return appStoreIconLoader.loadIcon(item, res, cb, true);
	}

	// Get an item at a particular index
	public static AppListItem getItemAt(int index) {
		return (appList == null || index >= appList.size()) ? null : appList.get(index);
	}

	// Given an application Id, look through our list of applications and find the appropriate
	// one. If it doesn't exist, return null.
	synchronized public static AppListItem findItemById(String applicationId) {
		if (appList == null || applicationId == null || applicationId.length() == 0) {
			return null;
		}

		for (AppListItem item : appList) {
			if (item.mApplicationId.equals(applicationId)) {
				return item;
			}
		}

		return null;
	}

	//Prepares a request that will go to the internal queue for processing
	public static void startRequest() {
		boolean wasRequestPending = false;

		// The pending flag is read and set under the class lock, so of two overlapping calls only
		// the first sends event 5.
		synchronized (AppListManager.class) {
			PackageRequestQueue.Callback cb = new PackageRequestQueue.Callback() {
				@Override
				public void onData(int requestNumber, int requestResult, BufferedInputStream inStream) {
						AppListManager.onResponse(requestNumber, requestResult, inStream);
				}

				@Override
				public void onError(int requestNumber, Exception ex) {
					// Event 6 is sent only when the error belongs to the latest request.
					if (AppListManager.onRequestError(requestNumber, ex)) {
						AppListManager.notifyListeners(6, null, null);
					}
				}
			};
			// The caller wants us to start a request
			wasRequestPending = requestPending;

			//Stage the request for processing
			requestComplete = false;
			requestPending = true;
			// Each call takes a new request number; responses and errors carrying an older number
			// are ignored.
			lastRequestNumber = PackageRequestQueue.listPackages(cb);
		}
		// Listeners are notified outside the lock so their handlers can call back into this class.
		if (!wasRequestPending) {
			// Request started
			notifyListeners(5, null, null);
		}
	}

	// Notify the listeners about a change of an item.
	public static void notifyItemListeners(int event, AppListItem item) {
		notifyListeners(event, null, item);
	}

	// Post a package event to the current handler
	public static void sendMessage(int event, String packageName) {
		if (handler != null) {
			handler.postMessage(event, packageName);
		}
	}

	// Send a message to all listeners.
	public static void notifyListeners(int event, String packageName, AppListItem item) {
		// The concurrent queue lets listeners be added or removed during dispatch without a
		// ConcurrentModificationException; listeners run on the calling thread.
		for (AppListEventListener listener : listeners) {
			listener.onEvent(event, packageName, item);
		}
	}

	//******************************************************************
	// Initialize the manager, its icon loaders and the request queue
	//******************************************************************
	synchronized public static void init(Context context) {
		appContext = context;

		// Only the first call creates the handler, loaders and request queue; later calls just
		// replace appContext.
		if (applicationContext == null) {

			// Package messages are handled on the main looper, whichever thread calls init first.
			handler = new AppListHandler(Looper.getMainLooper());
			applicationContext = context.getApplicationContext();
			enterpriseIconLoader.setContext(applicationContext);
			appStoreIconLoader.setContext(applicationContext);
			loadLastRequestTime(applicationContext);
			//Initialize the request queue with the request queue service
			PackageRequestQueue.init(applicationContext);
		}
	}

	// Refresh the installed state, local version and update flag of an item from the
	// package manager.
	private static void updateInstallState(AppListItem item) {
		DebugLogger.logDebug("Apps", "Checking modified status on " + item.mPackageName);

		// When Knox is not available the item keeps its previous state, apart from mInstalling
		// being cleared below.
		if (item.isKnox()) {
			// In the Knox case, ask the Knox API whether the package is installed.
			if (KnoxPolicyBase.isKnoxAvailable()) {
				KnoxPolicyBase container = new KnoxPolicyBase();
				if (container.getApplicationContainerPolicy(appContext).isPackageInContainer(item.mPackageName)) {
					item.mInstalled = true;
					try {
						PackageInfo info = appContext.
								getPackageManager().getPackageInfo(item.mPackageName, 0);
						item.mLocalVersion = info.versionName;
						item.mLocalVersionCode = info.versionCode;
						// mHasUpdate is true only when the remote version is strictly newer.
						item.mHasUpdate = isNewerVersion(
								item.mLocalVersion, item.mRemoteVersion);
					} catch (Exception e) {
						// Not available
						item.mHasUpdate = false;
					}
				} else {

					item.mInstalled = false;
					item.mHasUpdate = false;
				}
			}
		} else {
			try {
				PackageInfo info = applicationContext.
						getPackageManager().getPackageInfo(item.mPackageName, 0);
				item.mInstalled = true;

				item.mLocalVersion = info.versionName;
				item.mLocalVersionCode = info.versionCode;
				item.mHasUpdate = isNewerVersion(item.mLocalVersion, item.mRemoteVersion);
			} catch (PackageManager.NameNotFoundException e) {
				// Not available
				item.mInstalled = false;
				item.mHasUpdate = false;
			}
		}
		item.mInstalling = false;
	}

	// Adds a listener to receive data change events
	public static void addListener(AppListEventListener listener) {
		listeners.add(listener);
	}

	// Store a new list, reusing the existing item objects that have the same id.
	private static void storeList(List<AppListItem> items) {
		// findItemById still searches the old appList here, because the new list replaces it only
		// after the loop; reused objects keep references held elsewhere valid.
		for (int i = 0; i < items.size(); i++) {
			AppListItem item = items.get(i);
			AppListItem orig = findItemById(item.mApplicationId);
			if (orig != null) {
				orig.Update(item, i);
				items.set(i, orig);
			}
		}
		appList = items;
	}

	//Refreshes the package list if it hasn't been loaded yet or forceReload is true
	synchronized public static void refresh(boolean forceReload) {
		if (forceReload || lastRequestNumber == 0) {
			startRequest();
		}
	}

	// Store the list received for the current request and reset the request states.
	// Returns false if the list belongs to an outdated request.
	synchronized private static boolean onListReceived(int requestNumber,
			List<AppListItem> appitems) {
		// A list for any request other than the latest is dropped, and no state changes.
		if (requestNumber != lastRequestNumber) {
			return false;
		}

		requestFailed = false;
		requestComplete = false;
		requestPending = false;
		loginRequired = false;

		// Successful connection
		storeList(appitems);
		// A NoSuchElementException from the unlock is only logged, so the list still counts as
		// stored.
		try {
			// Unlock the wait condition
			ConditionSignalManager.getInstance().unlock("AppPortalGetList");
		} catch (NoSuchElementException ex) {
			DebugLogger.logError("Apps", "NoSuchElementException: " + ex.getMessage());
		}

		return true;
	}

	// Attempt to determine whether or not the new version is greater than the old version
	// Will do some processing to remove any version data that is not a digit or "."
	// then will pull the version numbers and compare to determine "with certainty" if the new
	// version is greater than the old version or not. If unable to do this, it will return false
	// to ensure that we do not update in error.
	private static boolean isNewerVersion(String localVersion, String remoteVersion) {
		if (localVersion == null || remoteVersion == null) {
			return false;
		}

		if (localVersion.equals(remoteVersion)) {
			return false;
		}

		// Everything except digits and dots is removed, so "v1.4 (beta)" becomes "1.4".
		String processedLocalVersion = localVersion.replaceAll("[^\\d.]", "");
		String processedRemoteVersion = remoteVersion.replaceAll("[^\\d.]", "");

		if (TextUtils.isEmpty(processedLocalVersion) || TextUtils.isEmpty(processedRemoteVersion)) {
			return false;
		}

		final char DELIM = '.';
		TextUtils.SimpleStringSplitter localVerSplit = new TextUtils.SimpleStringSplitter(DELIM);
		TextUtils.SimpleStringSplitter remoteVerSplit = new TextUtils.SimpleStringSplitter(DELIM);

		localVerSplit.setString(processedLocalVersion);
		remoteVerSplit.setString(processedRemoteVersion);

		while (localVerSplit.hasNext()) {
			if (remoteVerSplit.hasNext()) {
				int localVerNumber = parseVersionPart(localVerSplit);
				int remoteVerNumber = parseVersionPart(remoteVerSplit);

				if (localVerNumber < 0 || remoteVerNumber < 0) {
					// Exception happened, do not update
					return false;
				} else if (localVerNumber != remoteVerNumber) {
					// If Remote Version Number Greater than Local, return TRUE
					return localVerNumber < remoteVerNumber;
				}
			} else {
				// Out of remoteVerSplit data but there's more data in localVerSplit,
				// so local is newer, return FALSE
				return false;
			}
		}

		// If there is more data in remoteVerSplit, remote is newer, return TRUE
		return remoteVerSplit.hasNext();
	}

	// Overloaded method for loading an enterprise icon.
	public static Drawable loadIconForEnterprise(AppListItem item, Resources res,
	                                             AppListManager.AppListIconCallback cb) {
		return enterpriseIconLoader.loadIcon(item, res, cb, false);
	}

	//Overloaded method for loading a store icon
	public static Drawable loadIconForAppStore(AppListItem item, Resources res,
	                                           IconLoadTask.IconCallback cb) {
		return appStoreIconLoader.loadIcon(item, res, cb, true);
	}

	// Explicitly cancels the previous request, reverting back to the last downloaded package list
	public static void cancelRequest() {
		PackageRequestQueue.shutdown();
		// Setting -1 first lets the saved list pass the request-number check below, and any late
		// response to the shut-down request is then ignored.
		lastRequestNumber = -1;
		if (onListReceived(-1, readSavedList())) {
			notifyListeners(6, null, null);
		}
		// Set after onListReceived has cleared it, so isRequestComplete reports the cancel.
		requestComplete = true;
	}

	private static void onResponse(int requestNumber, int requestResult, BufferedInputStream inStream) {
		if (requestNumber != lastRequestNumber) {
			return;
		}

		// The persisted time is written for every response to the latest request, including those
		// that fail below.
		saveRequestTime();
		// True once the request has been handled, either by a new list or by an error
		boolean requestDone;

		try {
			// Any 2xx status counts as success; for example 204 / 100 is 2.
			if (requestResult / 100 == 2 && inStream != null) {
				// Valid response - normal progression
				AppListLoader.setContext(appContext);

				//inStream has been loaded with appList - need to read it.
				AppListLoader.saveAppList(inStream);
				// The list is parsed from the text read back from the cache file, the same source
				// loadFromCache uses.
				String saveFilePath = getCacheFilePath();
				String appListAsPlainTextString = AesStore.getInstance().readEncryptedFile(saveFilePath);

				//Converts the appListAsPlainTextString back into a plaintext stream
				ByteArrayInputStream tempInStream = new ByteArrayInputStream(appListAsPlainTextString.getBytes("UTF-8"));
				List<AppListItem> appitems = AppListLoader.loadAppList(tempInStream);

				// Fix up the local state.
				for (int i = 0; i < appitems.size(); i++) {
					AppListItem item = appitems.get(i);
					// Install state is refreshed before the list is stored, so listeners see
					// current install state.
					updateInstallState(item);
				}
				requestDone = onListReceived(requestNumber, appitems);
				if (requestDone) {
					// List ready
					notifyListeners(1, null, null);
				}

				// Cleanup is driven by appList, the list just stored, so files for items no longer
				// listed are removed.
				if (AppIconLoader.cleanupUnusedIcons(appContext, appList)) {
					// Some icons in the directory were not used and were removed,
					// so clear the caches.
					enterpriseIconLoader.clearCache();
					appStoreIconLoader.clearCache();
				}
				// Delete unused descriptions.
				AppListDescriptions.cleanupUnusedDescriptions(appContext, appList);

				AppListFiles.deleteUnusedCompanyFiles(appContext, appList);
				AppImageLoader.cleanupUnusedCategoryImages(appContext, appList);

				// Update the time.
				updateRequestTime();
			} else {
				Exception e = new Exception("Result: " + requestResult);
				requestDone = onRequestError(requestNumber, e);
			}
		} catch (SAXParseException e) {
			// Invalid data. Use the saved list
			requestDone = onListReceived(requestNumber, readSavedList());
			if (requestDone) {
				notifyListeners(1, null, null);
			}
		} catch (Exception e) {
			requestDone = onRequestError(requestNumber, e);
		}

		// Event 6 is sent once for the latest request, whichever path handled it.
		if (requestDone) {
			notifyListeners(6, null, null);
		}
	}

	// Show the app list failure dialog if the given activity is the one on top.
	public static void showFailureDialog(Context context) {
		if (AfariaMain.isAppForeground()) {
			ActivityManager am = (ActivityManager) appContext.
					getSystemService(Context.ACTIVITY_SERVICE);

			// Only the top task is fetched; the dialog appears only when its top activity is the
			// caller's class.
			List<ActivityManager.RunningTaskInfo> taskInfo = am.getRunningTasks(1);
			ComponentName topActivity = taskInfo.get(0).topActivity;
			if (topActivity.getClassName().equals(context.getClass().getName())) {
			//The running activity matches the calling class - show a dialog
			Intent intent = new Intent(context, ANotifyDialog.class);
			intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			intent.putExtra("NotifyMsg",context.getString(
					R.string.app_list_failed_title));
			context.startActivity(intent);
			}
		}
	}

	// Removes a previously registered listener
	public static void removeListener(AppListEventListener listener) {
		listeners.remove(listener);
	}

	// Set whether or not authentication is pending (a login dialog is being displayed).
	public static synchronized void setAuthPending(boolean isPending) {
		// If the caller wants to clear the pending flag AND authentication was pending,
		// it failed authentication, so retry.
		if (!isPending && authPending) {
			DebugLogger.logInfo("Apps", "Retrying authentication.");
			notifyListeners(14, null, null);
		}

		authPending = isPending;
	}

	// An error occurred with a previous request. Handle the event.
	synchronized private static boolean onRequestError(int requestNumber, Exception e) {
		if (requestNumber == lastRequestNumber) {
			updateRequestTime();
			saveRequestTime();
			requestFailed = true;
			requestComplete = false;
			requestPending = false;
			// loginRequired is true only for an AfariaException with error code 110.
			loginRequired = e != null && e instanceof AfariaException &&
					((AfariaException)e).getErrorCode() == 110;
			return true;
		}
		return false;
	}

	// Get a reference to the current list of items.
	synchronized public static List<AppListItem> getAppList() {
		return appList;
	}

	// Load the last saved request time.
	private static void loadLastRequestTime(Context context) {
		lastRequestTime = readLastRequestTime();
	}

	// An application's state has changed. Change the object's state and report whether
	// the listeners need to be notified.
	private synchronized static boolean updateByPackage(int event, String packageName) {
		boolean notifyChange = false;

		if (packageName == null || packageName.length() == 0) {
			return notifyChange;
		}

		if (appList != null) {
			// Walk the list backwards
			for (int x = appList.size() - 1; x >= 0; x--) {
				AppListItem item = appList.get(x);

				if (item.mPackageName == null || !item.mPackageName.equals(packageName)) {
					continue;
				}

				switch (event) {
				case 2: // package added
					item.mInstalled = true;
					updateInstallState(item);
					notifyChange = true;
					break;

				case 4: // package removed
					item.mInstalled = false;
					item.mInstalling = false;
					item.mHasUpdate = false;
					notifyChange = true;
					break;

				case 3: // package replaced
					// A replaced package notifies listeners only if it was not installed before or
					// its update flag changed.
					boolean installed = item.mInstalled;
					boolean hasUpdate = item.mHasUpdate;

					updateInstallState(item);

					if (!installed || item.mHasUpdate != hasUpdate) {
						notifyChange = true;
					}
					break;

				default:
					break;
				}
			}
		}
		return notifyChange;
	}

	// Whether a request is currently pending.
	public static boolean isRequestPending() {
		return requestPending;
	}

	// If there was a pending request, retry it.
	synchronized static public void restartIfPending() {
		if (requestPending) {
			startRequest();
		}
	}

	// Trigger a refresh if no request has been made yet
	synchronized static public void refreshIfNeeded() {
		refresh(false);
	}

	// Determine whether the app list is stale and a new request is needed.
	public static boolean isRequestRequired() {
		DebugLogger.logVerbose("Apps", "requestRequired: RequestPending: " +
				isRequestPending() + " lastRequestNumber: " + lastRequestNumber);

		DebugLogger.logVerbose("Apps", "requestRequired: timestamp change: " +
				(lastRequestTime + 600000L < System.currentTimeMillis()));

		//Making the assumption that if the last request was more than ten minutes ago, it is time to
		//make a new request
		if (lastRequestTime + 600000L < System.currentTimeMillis() &&
				!isRequestPending() && lastRequestNumber != -1) {
			DebugLogger.logVerbose("Apps", "Request new applist based on timestamp");
			return true;
		}
		return false;
	}

	// If the pending request failed.
	public static boolean isRequestFailed() {
		return requestFailed;
	}

	// If a request is complete (that is, it was explicitly cancelled).
	public static boolean isRequestComplete() {
		return requestComplete;
	}

	// Determine if the last request failed because a login was required.
	public static boolean isLoginRequired() {
		return loginRequired;
	}

	// Reset the list to the saved one and remove the cached files.
	public static void reset() {
		synchronized (AppListManager.class) {
			// Restore the saved list.
			storeList(readSavedList());
			enterpriseIconLoader.clearCache();
			appStoreIconLoader.clearCache();

			// With 0 here and a zero request time below, both refresh(false) and isRequestRequired
			// will start a new request.
			lastRequestNumber = 0;
			deleteDataFile();

			// Delete the cached app list.
			File filePath = AfariaMain.getAppContext().getFilesDir();
			new File((filePath + "/applist.xml")).delete();
			lastRequestTime = (long) 0;
		}
		// Event 7 is sent outside the lock.
		notifyListeners(7, null, null);
	}

	//Gets the applist.xml out of the cache
	public static boolean loadFromCache() {
		boolean validResponse = false;
		AppListLoader.setContext(appContext);
		try {
			//Get back from the cache and convert to a stream
			String saveFilePath = getCacheFilePath();
			String appListAsPlainTextString = AesStore.getInstance().readEncryptedFile(saveFilePath);
			// A missing or empty cache, or any load error, falls back to the saved list; event 1
			// is sent either way, and the result is true only when the cache was parsed.
			if (appListAsPlainTextString != null && !appListAsPlainTextString.isEmpty()) {
				ByteArrayInputStream tempInStream = new ByteArrayInputStream(appListAsPlainTextString.getBytes("UTF-8"));
				List<AppListItem> appitems = AppListLoader.loadAppList(tempInStream);

				// Fix up the local state.
				for (int i = 0; i < appitems.size(); i++) {
					AppListItem item = appitems.get(i);
					updateInstallState(item);
				}
				storeList(appitems);
				notifyListeners(1, null, null);
				validResponse = true;
			}else{
				DebugLogger.logInfo("Apps", "AppList cache file not present.");
			}
		} catch (FileNotFoundException ex) {
			DebugLogger.logError("Apps", "File load failed: " + ex.getMessage());
		} catch (Exception ex) {
			DebugLogger.logError("Apps", "File load failed: " + ex.getMessage());
		}
		if (!validResponse){
			storeList(readSavedList());
			notifyListeners(1, null, null);
		}
		return validResponse;

	}

	//Gets the path of the applist cache file
	public static String getCacheFilePath(){
		String appFilePath = appContext.getFilesDir().getAbsolutePath();
		return appFilePath+File.separatorChar+"applist.xml";
	}


	//Returns the last time we got an update in string format
	public static String getLastRequestTimeString() {
		Date lastCheckDate = new Date(readLastRequestTime());
		return DateFormat.getDateFormat(appContext).format(lastCheckDate) + " " +
		DateFormat.getTimeFormat(appContext).format(lastCheckDate);
	}

	//Returns the last time we got an update in Long format
	public static long readLastRequestTime() {
		SharedPreferences pref =
				appContext.getSharedPreferences("AppListRequest",
				Context.MODE_PRIVATE);

		// 0 when no time has been saved yet.
		return pref.getLong("last_request_time_long", 0);
	}

	// Updates the lastRequestTime value - should NOT be persisted (use saveRequestTime for that)
	private static void updateRequestTime() {
		lastRequestTime = System.currentTimeMillis();
	}

	// Wipe out the contents of a previously saved file.
	private static void deleteDataFile() {
		String fileName;
		try {
			fileName = RequestPaths.derivePath2("files/applist.dat");
			File file = new File(fileName);
			file.delete();
		} catch (Exception ex) {
			DebugLogger.logError("Apps", "Exception: " + ex.getLocalizedMessage(), ex);
		}
	}

	// Load the appItems stored on the device for the default UI representation (before
	// a new request completes)
	private static List<AppListItem> readSavedList() {
		// The categories filled in by the loader are discarded; only the items are returned.
		ArrayList<AppListItem> appCategories = new ArrayList<AppListItem>();
		List<AppListItem> appitems = new ArrayList<AppListItem>();
		AppListLoader.populateCategories(appCategories, appitems);

		return appitems;
	}

	private static void saveRequestTime(){
		long lastRequestLong = System.currentTimeMillis();
		SharedPreferences pref =
				appContext.getSharedPreferences("AppListRequest", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = pref.edit();

		editor.putLong("last_request_time_long", lastRequestLong);
		// commit() writes synchronously on the calling thread.
		editor.commit();																//Commits the lastRequestLong
	}

	private static class AppListHandler extends Handler {
		AppListHandler(Looper looper) {
			super(looper);
		}

		public void postMessage(int event, String packageName)
		{
			Message beginMessage = Message.obtain(this,
					event,
					packageName);

			beginMessage.sendToTarget();
		}

		@Override
		public void handleMessage(Message msg) {
			int event = msg.what;
			String packageName = (String)msg.obj;
			// updateByPackage decides whether listeners hear the event; they get the package name
			// and a null item.
			boolean notifyListeners = updateByPackage(event, packageName);

			if (notifyListeners) {
				notifyListeners(event, packageName, null);
			}
		}
	}
}
