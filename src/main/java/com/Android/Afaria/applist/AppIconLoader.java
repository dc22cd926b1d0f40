package com.Android.Afaria.applist;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Message;

import com.Android.Afaria.tools.DebugLogger;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.List;

/*
    Helper class for managing the loading and caching of app icons.
 */
public class AppIconLoader
{
    /**
     * Read by loadIcon for the app-area lookup and for starting store icon tasks, so setContext
     * must be called before loadIcon.
     */
    private Context context;
	/**
	 * Keyed by the content URL from PackageRequestQueue.buildContentUrl. Every map access is
	 * guarded by synchronized(iconCache); the handlers change entry fields under
	 * synchronized(entry).
	 */
	private final HashMap<String, IconCacheEntry> iconCache = new HashMap<>();
	
	/*
		Data class for an entry in the icon cache.
	*/
	public static class IconCacheEntry 
	{
		/**
		 * A level of 0 means no load result has arrived yet. A result only replaces the entry when
		 * its level is higher than the stored one.
		 */
		int level;
		Drawable drawable;
		/**
		 * Compared with cacheSignature(item) to detect stale entries. A failed load sets this to
		 * null, and cacheSignature never returns null, so a failed entry never matches.
		 */
		String signature;
	}


	/*
		Returns the filename used to store the remote icon to.
		
		If the application is an app store application the filename is based upon the remote
		application ID and the version string combined with the site last updated value. The
		high-resolution filename has "w124" appended.
		
		If the application is a normal application the filename is based upon the hash of the
		icon (of the large icon for a high-resolution request, if there is one) combined with
		the icon URL.
	*/
	public static String iconFileName(AppListItem item,boolean highRes)
	{
		// suffix for the high-resolution app store icon
		String signatureString = highRes ? "w124" : "";
		
		// For example, id "42", version "1.0" and site update "7" give "AppListIcon421.07", or
		// "AppListIcon421.07w124" for high resolution.
		if(item.mAppStore)
		{
			return "AppListIcon"+item.mApplicationId+item.mRemoteVersion+item.mSiteUpdated+signatureString;
		}
		// implied else
		
		if(highRes && item.mPackageLargeIconHash != null)
		{
			// cleanupUnusedIcons rebuilds these names to decide which files to keep, so any change
			// here also changes which files it deletes.
			return "AppListIcon"+AppIconLoader.toHex(item.mPackageLargeIconHash.getBytes())+item.mLargeIconURI;			
		}
		// implied else
		
		return "AppListIcon"+(item.mPackageIconHash != null ? AppIconLoader.toHex(item.mPackageIconHash.getBytes()) : "")+item.mIconURI;
	}
	
	
	/*
		Converts a binary into a hex string.
	*/
    static String toHex(byte[] binary)
    {
    	final StringBuilder builder = new StringBuilder();
    	for(byte b : binary)
    	{
    		// Each byte becomes two uppercase hex digits, and a negative byte is shown as its
    		// unsigned value. For example, {0x0A, -1} gives "0AFF".
    		builder.append(String.format("%1$02X",b));
    	}
    	return builder.toString();
    }
    
    
	/*
		Saves an InputStream to a file. If opening or writing the file fails, the file is deleted and
		the error is passed on to the caller.
	*/
    public static void saveStream(Context context,String fileName,InputStream source) throws IOException 
    {
    	// initialization
        if(context == null) return;
    	// With a null context this returns before reading anything from source.
    	byte[] buffer = new byte[1024];
    	int read;
    	FileOutputStream fos = null;
    	OutputStream os = null;
    	try 
    	{
    		// An exception while opening or copying deletes the file in the catch below. Callers must
    		// check that the file decodes.
    		fos = context.openFileOutput(fileName,Context.MODE_PRIVATE);
    		os = new BufferedOutputStream(fos);
    		while((read = source.read(buffer)) != -1) 
    		{
    			os.write(buffer,0,read);
    		}
    	} 
    	catch(Exception e) // intentionally generic
    	{
    		// no partial file is left in the app area
    		context.deleteFile(fileName);
    		throw new IOException(e);
    	}
    	finally 
    	{
    		// The buffered stream is closed first so its pending bytes are flushed into fos.
    		// Errors from close are not caught and reach the caller.
    		if(os != null) os.close();
    		if(fos != null) fos.close();
    	}
    }
        
    
	/*
		Deletes all icon files from the app area that none of the given items uses, either
			as normal or as high-resolution icon.
		
		Returns whether any file was deleted.
	*/
	public static synchronized boolean cleanupUnusedIcons(Context context,List<AppListItem> newApps)
	{
		// initialization
		File appFileDirectory = context.getFilesDir();
		// Only files with the icon prefix are considered, so other files in the app area are never
		// deleted here.
		File[] oldFiles = appFileDirectory.listFiles
		(
			new FilenameFilter()
			{
				@Override
				public boolean accept(File dir,String filename)
				{
					return filename.startsWith("AppListIcon");
				}
			}
		);
				
		// check each old file against the new items to see if its still used
		boolean clobberedIcons = false;
		for(File oldFile : oldFiles)
		{
			boolean iconStillUsed = false;
			for(AppListItem checkAgainst : newApps)
			{						
				// check to see if the new item uses the filename for the old icon
				String normalFileName = appFileDirectory+"/"+iconFileName(checkAgainst,false);
				String highResFileName = appFileDirectory+"/"+iconFileName(checkAgainst,true);
				if(normalFileName.equals(oldFile.getAbsolutePath()) || highResFileName.equals(oldFile.getAbsolutePath()))
				{
					iconStillUsed = true;
					break;
				}
			}
			
			// check to see if the icon is unused
			if(!iconStillUsed)
			{
				// delete the icon
				DebugLogger.logVerbose("Apps","CleanupUnusedIconFiles delete: "+oldFile.getAbsolutePath());
				oldFile.delete();
				clobberedIcons = true;
			}
		}
		
		// finish up
		return clobberedIcons;
	}
	
	
	/*
	 	Helper function for determining if an item has a remote icon.
	*/
	public static boolean hasRemoteIcon(AppListItem item)
	{
		// Needs a non-null site update value, plus either a non-empty remote version or a
		// non-empty site update.
		return item.mSiteUpdated != null && ((item.mRemoteVersion != null && item.mRemoteVersion.length() > 0) || item.mSiteUpdated.length() > 0);
	}
	
	
	/*
		Loads an icon for a given application and returns it to the caller asynchronously via a callback.  
		Whatever icon is cached already is returned right away.
	*/
	public Drawable loadIcon(AppListItem item,final Resources resources,final AppListManager.AppListIconCallback callback,boolean highRes)
	{
		return loadIcon(item,resources,callback,null,highRes);	
	}
	
	
	/*
		Loads an icon for the application store and returns it to the caller asynchronously via a callback.  
		Whatever icon is cached already is returned right away.
	*/
	public Drawable loadIcon(AppListItem item,final Resources resources,final IconLoadTask.IconCallback callback,boolean highRes)
	{
		return loadIcon(item,resources,null,callback,highRes);	
	}
	
	
	/*
		Loads an icon for a given application and returns it to the caller asynchronously via a callback.  
		Whatever icon is cached already is returned right away.
	*/
	private Drawable loadIcon(final AppListItem item,final Resources resources,final AppListManager.AppListIconCallback applistCallback,final IconLoadTask.IconCallback appStoreCallback,boolean highRes)
	{
		// don't do anything if we already have a drawable for the icon
		if(item.mIcon != null && !highRes)
		{
			// This shortcut applies to normal icons only. High-resolution requests always go
			// through the cache.
			return item.mIcon;
		}
		// implied else
		
		// generate the cache key for the icon
		// this is based upon the application ID, whether its a normal or high-res icon, and the icon URL
		String urlString = item.mIconURI;
		// Level 5 is used only when a non-empty large URI exists. Otherwise a high-resolution
		// request uses the same key as the normal icon.
		int level = 4;
		if(highRes && item.mLargeIconURI != null && item.mLargeIconURI.length() > 0) 
		{
			urlString = item.mLargeIconURI;
			level = 5;
		}
		final String cacheKey = PackageRequestQueue.buildContentUrl(item.mApplicationId,level,urlString);
		
		// without a cache key there is no icon
		if(cacheKey == null)
		{
			return null;
		}
		// implied else
		
		// synchronize access to the icon cache
		synchronized(iconCache)
		{
			// see if its already cached
			IconCacheEntry entry = iconCache.get(cacheKey);
			
			// see if we have a version of the icon available in the app area
			if(entry == null && hasRemoteIcon(item))
			{
				try
				{
					// create the drawable from the stream
					// A missing file throws and is caught below, which leaves entry null so an
					// asynchronous load starts.
					InputStream iconStream = context.openFileInput(iconFileName(item,highRes));
					Drawable appAreaDrawable;
					try
					{
						appAreaDrawable = Drawable.createFromStream(iconStream,"src");
					}
					finally
					{
						iconStream.close();
					}
					if(appAreaDrawable != null)
					{
						// create a cache entry for load icon
						entry = new IconCacheEntry();
						entry.drawable = appAreaDrawable;
						// The current signature is stored so the staleness check below accepts
						// this entry.
						entry.signature = cacheSignature(item);
											
						// save the drawable in the icon cache
						iconCache.put(cacheKey,entry);
					}
				}
				catch(Exception e) // intentionally generic
				{
					// no usable copy in the app area
				}
			}
			// implied else
			
			// check to see if our entry for the icon cache is out of date
			// if so we have to reload the icon with current metadata
			boolean entryOutOfDate = false;
			// An entry is stale if a load finished without a drawable (failure) or if the item's
			// metadata changed. A pending entry (level 0, no drawable) is left alone, so a load
			// already in flight is not started again.
			if(entry != null && ((entry.drawable == null && entry.level > 0) || !equalsNullable(entry.signature,cacheSignature(item))))
			{
				entryOutOfDate = true;
			}
			
			// check to see if we need to reload the icon
			// if we do, trigger an asychronous load
			if(entry == null || entryOutOfDate)
			{
				// validate parameters
				if((item.mAppStore && appStoreCallback == null) || (!item.mAppStore && applistCallback == null))
				{
					// Nothing is stored in the cache here, so a later call that does supply the
					// callback can still start the load.
					return null;
				}
				
				// get the entry ready
				if(entry == null)
				{
					entry = new IconCacheEntry();
					entry.signature = cacheSignature(item);
					iconCache.put(cacheKey,entry);
				}
				else
				{
					// A new entry replaces the old one, so a load still in flight for the old entry
					// cannot overwrite it.
					entry = new IconCacheEntry();
					iconCache.put(cacheKey,entry);
					// Level is reset to 0 so the handler's "level > entry.level" check accepts the
					// new result.
					entry.drawable = null;
					entry.signature = cacheSignature(item);
					entry.level = 0;
				}
				
				// check type of item we're loading for
				if(item.mAppStore)
				{
					// kick off an async to fetch the icon contents
					// if there is a remote icon reference pass that to the task
					if(item.mIconURI != null && item.mIconURI.length() > 0)
					{
						// The task receives the icon URI and a size tag of "large" or "small".
						new IconLoadTask(this.context,item,entry,appStoreCallback).execute(new String[]{item.mIconURI,highRes ? "large" : "small"});
					}						 
					// if there is not a remote icon reference pass the Play Store page of the item to the task
					else
					{
						// With no icon URI, the store page for the unescaped package name is
						// passed instead.
						String customAsynchURI = "https://play.google.com/store/apps/details?id="+PipeUnescaper.unescapePipes(item.mPackageName);
						new IconLoadTask(this.context,item,entry,appStoreCallback).execute(new String[]{customAsynchURI,highRes ? "large" : "small"});
					}
				}
				else
				{
					// save the downloaded icon to the app area if the item has a remote icon
					String filename = null;
					if(hasRemoteIcon(item))
					{
						// Without a remote icon, filename stays null and the handler decodes the
						// stream directly without saving it.
						filename = iconFileName(item,highRes);
					}
					
					// create a handler for when this asynchronous load completes
					IconLoadHandler handler = new IconLoadHandler(cacheKey,entry,resources,applistCallback,context,filename); 					
					// The handler constructor has already queued the fetch, so requestId is valid
					// at this point.
					applistCallback.onItemLoaded(handler.requestId,item);
				}
			}
			
			// return whatever value we have
			return entry.drawable;
		}
	}
	
	
	/*
		Handles what is done when an icon is done loading asynchronously.
	*/
	private class IconLoadHandler extends Handler implements PackageRequestQueue.Callback 
	{
		/**
		 * Results are posted back as messages (1 for loaded, 2 for failed), so the listener runs
		 * on the looper thread this Handler was created on.
		 */
		AppListManager.AppListIconCallback listener;
		IconCacheEntry entry;
		Exception error;
		Resources resources;
		Drawable drawable;
		Context context;
		String path;
		public int requestId;
		
		public IconLoadHandler(String key,IconCacheEntry entry,Resources resources,AppListManager.AppListIconCallback listener,Context context,String path) 
		{
			this.resources = resources;
			this.listener = listener;
			this.entry = entry;
			this.context = context;
			this.path = path;
			// The fetch is queued inside the constructor, so requestId is set before the caller
			// reads it.
			requestId = PackageRequestQueue.fetchPackage(key,this); 
		}

	 	@Override
	 	public void onData(int level,int totalLength,BufferedInputStream data) 
	 	{
	 		try 
	 		{
	 			BitmapDrawable drawable;
	 			if(path != null)
	 			{
	 				// The saved file is decoded from disk. A null bitmap, for example from a
	 				// failed or partial save, is turned into an error.
	 				AppIconLoader.saveStream(context,path,data);
	 				drawable = new BitmapDrawable(resources,context.getFilesDir()+"/"+path);
	 				if(drawable.getBitmap() == null)
	 					throw new IOException();
	 				this.drawable = drawable;
	 			}
	 			else
	 			{	
	 				drawable = new BitmapDrawable(resources,data);
	 				this.drawable = drawable;
	 			}
	         	synchronized(entry)
	         	{
	    	        // A result with a lower or equal level never overwrites a newer one.
	    	        if(level > entry.level)
	    	        {
	    	        	entry.level = level;
	    	        	entry.drawable = drawable;
	    	        }	         		
	         	}
	        } 
	        catch (Exception e) 
	        {
	            onError (level,e);
	            return;
	        }
	        // The message carries this handler, and handleMessage reads the drawable field of this
	        // instance.
	        if(listener != null)
	        	obtainMessage(1,this).sendToTarget();
	    }

	 	@Override
	 	public void onError(int level,Exception e) 
	 	{
	         	synchronized(entry)
	         	{
	    	        if(level > entry.level) 
	    	        {
	    	        	// Marks the entry as finished without a drawable and with no signature, so
	    	        	// the next loadIcon call reloads it.
	    	        	entry.level = level;
	    	        	entry.drawable = null;
	    	        	entry.signature = null;
	    	        }
	         	}
	         	if(listener != null)
	         	{
	        	// The error is stored before the message is posted so handleMessage can read it.
	        	error = e;
	         		obtainMessage(2,this).sendToTarget();
	         	}
	    }
	 	
		@Override
		public void handleMessage(Message msg) 
		{
			if(msg.what == 1) 
			{
				listener.onIconLoaded(requestId,drawable);
			} 
			else 
			{
				listener.onIconFailed(requestId,error);
			}
		}
	 }


	/*
		Returns a signature string built from the item's name, remote version and site update.
	*/
 	String cacheSignature(AppListItem item) 
 	{
		// String concatenation turns null parts into "null", so the result is never null.
		return item.mDispName+item.mRemoteVersion+item.mSiteUpdated;
	}
 	
 	
 	/*
 	 	Erases all of the icon cache entries so that on the next load all
 	 	 the icons will be rechecked (and/or downloaded).
 	*/
	public void clearCache() 
	{
		synchronized(iconCache) 
		{
			// Loads already in flight keep writing to entries that are no longer in the map, and
			// those entries are not reused.
			iconCache.clear();
		}
	}


	/*
		Helper function for checking the equality of two strings that may be null.
	*/
	public boolean equalsNullable(String a,String b) 
	{
		// Two nulls count as equal, and null never equals a non-null string.
		return a != null ? a.equals(b) : b == null;
	}


	/*
		Sets the context for the icon loader.
	*/
	public void setContext(Context context) 
	{
		this.context = context;	
	}
}
