/*
 * Loads an app list item's image from local storage or, on a miss, downloads it, stores it under a
 * name built from the item's image hash and hands a scaled Drawable to a callback. loadImage first
 * tries the stored file; otherwise it reuses the single pending ImageLoadTask when the same
 * application id is asked for again and that task has not failed, or creates a new task whose
 * constructor starts the fetch. The task saves the data, decodes it if still wanted and posts a
 * message to itself, so the callback runs on the thread whose Looper created the task. setContext
 * must be called before loadImage, because both the stored-file read and new tasks use appContext.
 */
package com.Android.Afaria.applist;

import android.content.Context;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Message;

import com.Android.Afaria.tools.DebugLogger;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FilenameFilter;
import java.lang.ref.WeakReference;
import java.util.List;

public class AppImageLoader {

	private int maxWidth=600; 
	private int maxHeight=600; 
	/**
	 * The only task this loader tracks; loadImage replaces it unless it can be reused, and
	 * cancel(true) drops it.
	 */
	private ImageLoadTask task=null;
	/**
	 * Updated on every loadImage call that gets a URL, including calls answered from the stored
	 * file.
	 */
	private String lastAppId=null;
	private Context appContext;

	/**
	 * A null hash gives the bare prefix, so all such items share one file; a hash "ab" gives
	 * AppListCategoryImage6162.
	 */
	public static String getCategoryImageName(AppListItem item)
	{
		return "AppListCategoryImage" + (item.mPackageImageHash==null ? "" : toHexString(item.mPackageImageHash.getBytes()));
	}
	
	static String toHexString(byte[] bytes)
	{
		StringBuilder sb = new StringBuilder();
		final int c = bytes.length;
		for (int i=0; i<c; ++i)
		{
			// Two upper-case hex digits per byte, negative bytes included, so {0x0A, -1} becomes
			// 0AFF.
			sb.append(String.format("%1$02X",bytes[i]));
		}
		return sb.toString();
	}

	public interface ImageCallback {
		public void onImageLoaded(int requestId, Drawable drawable, int requestCode);
		public void onImageItemReady(int requestId, AppListItem item, AppImageLoader loader);
		public void onImageFailed(int requestId, Exception ex, int requestCode);
	}

	private static class ImageLoadTask extends Handler implements PackageRequestQueue.Callback {
		public int requestId;
		/**
		 * Held weakly so a pending download does not keep the receiver alive; handleMessage drops
		 * the result once it has been collected.
		 */
		WeakReference<ImageCallback> callbackRef;
		boolean wantsDrawable;
		Exception ex=null;
		Drawable drawable;
		Context c;
		String imagePath;
		int requestCode=-1;
		private int targetWidth = 600; 
		private int targetHeight = 600;
		/**
		 * When false, onData and onError post nothing, so the callback hears nothing.
		 */
		private boolean stillCurrent;
		/**
		 * Volatile because onError may set it on another thread while loadImage reads it to decide
		 * on reuse.
		 */
		volatile boolean failed=false;
		
		public ImageLoadTask(String url, ImageCallback callback, Context context, String imgId, int tw, int th, int requestCode) {
			callbackRef = new WeakReference<ImageCallback>(callback);
			c=context;
			imagePath=imgId;
			requestId = PackageRequestQueue.fetchPackage(url, this);
			targetWidth=tw;
			targetHeight=th;
			wantsDrawable=true;
			this.requestCode=requestCode;
			stillCurrent=true;
		}

		@Override
		public void onData(int requestNumber, int resultCode,
				BufferedInputStream data) {
			try
			{
				if (imagePath != null)
	    		{
	    			// store the downloaded image
	    			ImageCache.saveImage(c, imagePath, data);
	    			if (wantsDrawable)
	    			{
	    				// do a first pass to determine the size
		    			BitmapFactory.Options bitmapOptions = ImageCache.readImageOptions(c, imagePath, false);
						double heightRatio = bitmapOptions.outHeight / (double)targetHeight;
						double widthRatio = bitmapOptions.outWidth / (double)targetWidth;
						// Picks the smaller of the two ratios and rounds up from .3; for a
						// 1500x900 image and a 600x600 target the ratios are 2.5 and 1.5, giving
						// 2, and a 100x100 image gives 0, clamped to 1.
						int scale = (int)((heightRatio > widthRatio ? widthRatio : heightRatio) + 0.7);
						if(scale < 1)
							scale = 1;
	    				drawable=ImageCache.loadDrawable(c, imagePath, scale, false);
	    			}
	    			else
	    			{
	    				drawable=null;
	    			}
	    		}
			}
			catch (Exception e)
			{
				// Any failure to store or decode is reported like a failed download, marking the
				// task failed so it is not reused.
				onError(requestNumber, e);
				return;
			}

			if(callbackRef!=null && stillCurrent)
				obtainMessage(1, this).sendToTarget();
		}

		@Override
		public void onError(int requestNumber, Exception ex) {
			failed=true;
			if(callbackRef!=null && stillCurrent)
			{
				this.ex=ex;
				obtainMessage(2, this).sendToTarget();
			}
		}

		@Override
		public void handleMessage(Message msg) {
			ImageCallback callback = callbackRef.get();

			if (callback == null)
				return;

			//--- COMPLETE ---
			if (msg.what == 1)
			{
				// hand the loaded image to the callback
				callback.onImageLoaded(requestId,drawable,requestCode);

			}
			//--- FAILED ---
			else
				callback.onImageFailed(requestId,ex,requestCode);
		}

		public void attach(final ImageCallback callback) {
			this.stillCurrent=true;
			this.wantsDrawable=true;
			this.setCallback(callback);
		}

		/**
		 * Dropping wantsDrawable means a later onData only stores the file without decoding it.
		 */
		public void setActive(boolean active) {
			this.stillCurrent=active;
			this.wantsDrawable=false;
			this.drawable=null;
		}
		
		public void setCallback(final ImageCallback callback) 
		{
			// The weak reference is replaced only for a different receiver.
			if(callback!=this.callbackRef.get())
				this.callbackRef= new WeakReference<ImageCallback> (callback);
		}
	}

	/**
	* Creates an AppImageLoader.
	@param maxWidth Maximum width
	@param maxHeight Maximum height
	*/
	public AppImageLoader(int maxWidth,int maxHeight ) {  
		this.maxWidth=maxWidth;   
		this.maxHeight=maxHeight;  
	}

	/**
	* Deletes category image files that no category of the list uses.
	@param context context, call getApplicationContext()
	@param listItem the current app list
	*/
	public static synchronized void cleanupUnusedCategoryImages(Context context, List<AppListItem> listItem)
	{
		// clean up unused files
		File filespath = context.getFilesDir();
		FilenameFilter filter = new FilenameFilter() {
		    public boolean accept(File dir, String name) {
		        return name.startsWith("AppListCategoryImage");
		    }
		};

    	// With an empty list every stored category image is deleted; only items of type 1 keep
    	// their file.
    	for(File tmp: filespath.listFiles(filter))
    	{
    		boolean needed = false;
    		for(AppListItem item: listItem)
    		{
    			// only categories have category images
    			if(item.mItemType != 1)
    				continue;
    			String imgPath = filespath + "/" + getCategoryImageName(item);
    			if(imgPath.equals(tmp.getAbsolutePath()))
    			{
    				needed = true;
    				break;
    			}
    		}
    		if(!needed)
    		{
    			DebugLogger.logVerbose("Apps", "CleanupUnusedCategoryImageFiles delete: " + tmp.getAbsolutePath());
    			tmp.delete();	//delete the unused image file
    		}
    	}	
	}
	
	/**
	* Returns the item's already stored image, or starts downloading it and returns null.
	@param item the item whose image is wanted
	@param callback informed about the download, may be null
	@param requestCode passed back to the callback
	*/
	public Drawable loadImage(final AppListItem item, ImageCallback callback, int requestCode) {
		String url = PackageRequestQueue.buildContentUrl(item.mApplicationId, 8, item.mImageURI);			
		if(url == null)	// no image for this item
			return null;

		// Computed before lastAppId is overwritten, so it compares with the previous call's id.
		boolean reuseEngine = task != null && !task.failed && lastAppId != null && lastAppId.equals(item.mApplicationId);  
		lastAppId = item.mApplicationId;

		try {
			//fetch the already existing file
			String categoryImageName = getCategoryImageName(item);
			BitmapFactory.Options bitmapOptions = ImageCache.readImageOptions(appContext, categoryImageName, false);
			double heightRatio = bitmapOptions.outHeight / (double)maxHeight;
			double widthRatio = bitmapOptions.outWidth / (double)maxWidth;
			// Same scaling as in the task, using this loader's limits.
			int scale = (int)((heightRatio > widthRatio ? widthRatio : heightRatio) + 0.7);
			if(scale < 1)
				scale = 1;
			// A missing or unreadable file throws here, which falls through to downloading.
			return ImageCache.loadDrawable(appContext, categoryImageName, scale, false);		
		} catch(Exception e) {
		}
		
		if(callback == null)
			return null;
		else
		{
			
			// A reused task keeps its running request and gets the new request code and callback;
			// attach turns delivery and decoding back on.
			if (reuseEngine)
			{
				task.requestCode=requestCode;
				task.attach(callback);
			}
			else
				task = new ImageLoadTask(url, callback, appContext, getCategoryImageName(item), maxWidth, maxHeight, requestCode);

			// Called with the task's id on both paths, before the download reports back.
			callback.onImageItemReady(task.requestId, item, this);
			return null;
		}
	}

	public void setContext(Context context) {
		this.appContext=context.getApplicationContext();
	}

	public void setCallback(ImageCallback callback) {
		if(task!=null)
			task.setCallback(callback);
	}

	public void setActive(boolean active) {
		if(task!=null)
			task.setActive(active);
	}

	/**
	* Stops the pending load from delivering; on exit the task is dropped so no later load reuses it.
	*/
	public void cancel(boolean exit) {
		setActive(false);
		// Clearing the task makes the next loadImage start a fresh download instead of reusing
		// this one.
		if(exit)
			task = null;
	}
}
