/*
 * Deletes screenshot files in the app's private files directory, those whose names start with
 * AppListScreenshot, once they are more than a day old.
 */
package com.Android.Afaria.applist;

import android.content.Context;

import com.Android.Afaria.tools.DebugLogger;

import java.io.File;
import java.io.FilenameFilter;

public class ScreenshotCleaner 
{
    public static void cleanupScreenshots(Context ctx) 
	{
		File appDir = ctx.getFilesDir();
		
		File[] files = appDir.listFiles(new FilenameFilter() 
		{
			@Override
			public boolean accept(File dir, String filename) 
			{
				return filename.startsWith("AppListScreenshot");
			}
		});
		
		for (File file : files) 
		{
			DebugLogger.logVerbose("Apps", "cleanupUnusedScreenshotFiles file: " + file.getAbsolutePath());
			Long lastMod = Long.valueOf(file.lastModified());
			// 86,400,000 ms is 24 hours: a file last modified at time t is deleted by the first
			// call after t + 86,400,000.
			if (lastMod.longValue() + 86400000 < System.currentTimeMillis()) 
			{
				DebugLogger.logVerbose("Apps", "cleanupUnusedScreenshotFiles delete: " + file.getAbsolutePath());
				file.delete();
			}
		}
	}
}
