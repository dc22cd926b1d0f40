package com.Android.Afaria.applist;

import android.content.Context;

import com.Android.Afaria.tools.DebugLogger;

import java.io.File;
import java.io.FilenameFilter;
import java.util.List;

// Names the app store description files and deletes description files
// that are no longer referenced by the app list.
public class AppListDescriptions {

	// Get the name for the path based on a specific application
	public static String getDescriptionName(AppListItem item) {

		// Id, remote version and site-updated value are joined with no separator, so a change to
		// any of them gives a new name and the old file stops matching.
		return "AppListDesc" + item.mApplicationId +
				item.mRemoteVersion + item.mSiteUpdated;
	}

	synchronized public static void cleanupUnusedDescriptions(
			Context context, List<AppListItem> items) {
		File currentPath = context.getFilesDir();
		File[] paths = currentPath.listFiles(new FilenameFilter() {
			@Override
			public boolean accept(File dir, String filename) {
				return filename.startsWith("AppListDesc");
			}
		});
		// A prefixed file survives only if it matches some item's standard description name or,
		// for app store items, this class's name; every other one is deleted.
		for (File file : paths) {
			boolean found = false;
			for (AppListItem item : items) {
				// Standard app descriptions
				if ((currentPath + "/" +
						AppDescriptionLoader.getDescriptionName(item))
						.equals(file.getAbsolutePath())) {
					found = true;
					break;						
				}
				// AppStore descriptions
				if (item.mAppStore) {
					if ((currentPath + "/" + getDescriptionName(item))
							.equals(file.getAbsolutePath())) {	
						found = true;
						break;
					}	
				}						
			}
			if (!found) {
				DebugLogger.logVerbose("Apps",
						"CleanupUnusedDescriptionFiles delete: " + file.getAbsolutePath());
				file.delete();
			}
		}
	}
}
