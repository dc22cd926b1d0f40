package com.Android.Afaria.applist;

import android.content.Context;
import android.os.Handler;
import android.os.Message;

import com.Android.Afaria.tools.DebugLogger;

import java.io.BufferedInputStream;
import java.net.HttpURLConnection;

/**
 * Returns stored descriptions or downloads them, issuing one request per uncached call.
 */
public class AppDescriptionLoader {

	private Context context;

	public interface DescriptionCallback {
		public void onDescriptionLoaded(int requestId, String description);
		public void onDescriptionItemReady(int requestId, AppListItem item);
		public void onDescriptionFailed(int requestId, Exception ex);
	}

	private static class DescriptionTask extends Handler implements PackageRequestQueue.Callback {
		public int requestId;
		DescriptionCallback callback;
		Exception ex;
		String description;
		Context context;
		String filePath;
		
		public DescriptionTask(String url, DescriptionCallback callback, Context context, String filePath) 
		{
			this.callback = callback;
			this.context = context;
			this.filePath = filePath;
			// The request starts in the constructor. The callback is held strongly, unlike in
			// AppImageLoader.
			this.requestId = PackageRequestQueue.fetchPackageInfo(url, this);
		}

		@Override
		public void onData(int requestNumber, int resultCode, BufferedInputStream data) 
		{
			boolean success = false;
			
			try
			{
				DebugLogger.logInfo("Apps", "DownloadDescription.RequestSucceeded resultCode: " + Integer.toString(resultCode));
				// Any code but 200 is posted as the message code. handleMessage treats everything
				// except 1 as failure, and ex is still null then.
				if( resultCode==HttpURLConnection.HTTP_OK )
				{
					// Without a file path the request still counts as success and description
					// stays null.
					if (filePath != null)
					{
						FileStore.writeFile(context, filePath, data);
						description = FileStore.readFile(context, filePath);
					}
					
					success = true;
				}
			}
			catch (Exception e)
			{
				onError(requestNumber, e);
				return;
			}	
				
			if(callback != null)
				(success ? obtainMessage(1, this) : obtainMessage(resultCode, this)).sendToTarget();
		}

		@Override
		public void onError(int requestNumber, Exception ex) {
			DebugLogger.logInfo("Apps", "DownloadDescription.RequestFailed requestNo: " + Integer.toString(requestNumber));
			if(callback != null)
			{
				this.ex = ex;
				obtainMessage(2, this).sendToTarget();
			}
		}

		@Override
		public void handleMessage(Message msg) {
			//--- COMPLETE ---
			if (msg.what == 1)
				callback.onDescriptionLoaded(requestId, description);
			else
				callback.onDescriptionFailed(requestId, ex);
		}
	}

	/**
	* This function creates a description file name.
	@param item the item whose description is named
	*/
	public static String getDescriptionName(AppListItem item)
	{
		// For example, hash "ab" gives "AppListDesc6162". A changed hash means a new file name, so
		// an older file is not read.
		return "AppListDesc" + (item.mPackageDescriptionHash==null ? "" : toHexString(item.mPackageDescriptionHash.getBytes()));
	}
	
	/**
	* This function returns the passed bytes as an upper-case hex string.
	@param bytes bytes
	*/
	static String toHexString(byte[] bytes)
	{
		StringBuilder sb = new StringBuilder();
		final int c = bytes.length;
		for (int i=0; i<c; ++i)
		{
			sb.append(String.format("%1$02X",bytes[i]));
		}
		return sb.toString();
	}

	/**
	* This function downloads a description for an AppListItem.
	@param item A reference AppListItem
	@param callback An interface triggered when the download is completed
	*/
	public String loadDescription(AppListItem item, DescriptionCallback callback) 
	{
		if(item.mAdminDescriptionURI == null || item.mAdminDescriptionURI.length() == 0)
			return null;			
		
		String url = PackageRequestQueue.buildContentUrl(item.mApplicationId, 12, item.mAdminDescriptionURI);			
		if(url == null)
			return null;

		// A read failure means the description is not stored yet, and the code falls through to
		// the download.
		try {
			// read & return the description or return null if it is not already downloaded
			return FileStore.readFile(context, getDescriptionName(item));
		} catch(Exception e) {
		}
		
		if (callback == null)
			return null;
		else 
		{
			// create a task to handle downloading. we have no use for it other than to inform
			// UI that something was downloaded, just ignore the fact we created it.
			DescriptionTask descTask = new DescriptionTask(url, callback, context, getDescriptionName(item));
			callback.onDescriptionItemReady(descTask.requestId, item);
			return null;
		}
	}

	/**
	* This function sets the context.
	@param context A reference to current context
	*/
	public void setContext(Context context) 
	{
		// Stored as given, unlike AppImageLoader.setContext, which keeps the application context.
		this.context = context;
	}
}
