/*
 * Deletes cached company files in the app's private files directory that no longer match any
 * app-store item in the given list. A cache name joins an item's id, remote version and
 * site-updated value, so a change in any of them leaves the older file unmatched, and the next
 * cleanup removes it.
 */
package com.Android.Afaria.applist;

import android.content.Context;

import com.Android.Afaria.tools.DebugLogger;

import java.io.File;
import java.io.FilenameFilter;
import java.util.List;

public class AppListFiles 
{
	public static String buildCacheFileName(AppListItem item)
	{
		// The parts are joined with no separator.
		return "AppListCompany" + 
			   item.mApplicationId + 
			   item.mRemoteVersion +
			   item.mSiteUpdated;
	}
	
	/**
	 * Synchronized on the class, so two cleanups never run their scan-and-delete loops at the same
	 * time.
	 */
	public static synchronized void deleteUnusedCompanyFiles(Context c, List<AppListItem> appInfos)
	{
		File appDir = c.getFilesDir();
        File[] delOld = appDir.listFiles( new FilenameFilter()
        {
            public boolean accept(File file, String cacheName)
            {
                return cacheName.startsWith("AppListCompany");
            }
        });

        for (File f : delOld)
        {
        	boolean isValidCacheFile = false;
        	for (AppListItem item : appInfos)
        	{
        		// Only items flagged mAppStore keep a file; files matching other items are deleted
        		// too.
        		if (item.mAppStore)
        		{
        			String currentCacheFile = f.getAbsolutePath();
        			// The full path built from appDir is compared with the file's absolute path,
        			// so both must name the same directory form.
        			String validCacheFile = appDir + "/" + buildCacheFileName(item);
        			if (validCacheFile.equals(currentCacheFile))
        			{
        				isValidCacheFile = true;
        				break;
        			}
        		}
        	}
        	if (!isValidCacheFile)
        	{
        		DebugLogger.logVerbose("Apps", "CleanupUnusedCompanyFiles delete: " + f.getAbsolutePath());
        		f.delete();
        	}
        }

	}

}
