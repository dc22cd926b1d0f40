/*
 * Builds the options menu for the activity it wraps and routes the fixed item ids 1 to 9 to
 * screens or dialogs. createOptionsMenu adds the main items, adding categories and updates only
 * under default behavior. addMoreMenuItems adds about and a second configuration entry.
 * prepareMenu enables the log item only while a session.log file exists. onOptionsItemSelected
 * maps each id to a private opener. Most openers compare the top running activity's class name to
 * their target and skip the launch when it already shows, and most launches use
 * FLAG_ACTIVITY_REORDER_TO_FRONT.
 */
package com.Android.Afaria;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.ActivityManager.RunningTaskInfo;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import java.util.List;

import com.Android.Afaria.applist.AppListUI;
import com.Android.Afaria.applist.AppListUpgradePageActivity;
import com.Android.Afaria.applist.CategoriesPageActivity;
import com.Android.Afaria.core.ClientProperties;
import com.Android.Afaria.core.ProductInfo;
import com.Android.Afaria.tools.DebugLogger;

public class MenuHandler
{
	/**
	 * Every resource lookup, system service and launch goes through this activity; only
	 * startMakekitActivation checks it for null.
	 */
	private Activity activity = null;
	
	public MenuHandler(Activity activity) {
		this.activity = activity;
	}
	
	private boolean isTopActivity(String activityName)
	{
		ActivityManager manager = (ActivityManager)activity.getSystemService(Context.ACTIVITY_SERVICE);
		// Asks for at most one running task and reads the first entry's top activity, comparing
		// its full class name with the given string.
		List<RunningTaskInfo> runningTaskInfo = manager.getRunningTasks(1); 
		RunningTaskInfo info = runningTaskInfo.get(0);
		ComponentName componentName = info.topActivity;
		return componentName.getClassName().equals(activityName);		
	}
	
	/**
	 * Returns true only when it has launched the activation screen, and openStatus then skips the
	 * status screen.
	 */
	private boolean startMakekitActivation()
	{
		boolean activateMakekit = false;
		StringBuilder makekitGUID = new StringBuilder();
		if(activity == null)
			return false;
		
		try{
			ClientProperties.init(activity);
			ClientProperties.readStringInto("makekitGUID", makekitGUID, "");
			String makekitGUIDString = makekitGUID.toString();
			// An empty stored GUID, or one equal to the literal below, leaves activation off.
			if(makekitGUIDString != null && makekitGUIDString.length() != 0) {
				if(!makekitGUIDString.equals("{00000000-0000-0000-0000-000000000000}")) {
					activateMakekit = true;						
				}
			}
		}
		catch (Exception e) {
			// Any exception while reading the properties is logged, and activation stays off.
			DebugLogger.logError("MobSec", e.getMessage());
		}
		
		if(activateMakekit) {
			Intent intent = new Intent(activity, MakekitActivationUIActivity.class);
			intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        	activity.startActivity(intent);
		}
		return activateMakekit;
	}
	
	private boolean openStatus()
	{
		if (AfariaSessionThread.activeCount == 0) //Only reset if no session thread is running
		{
			StatusUI.resetStatus(activity.getApplicationContext());
		}
	
		if (!isTopActivity("com.Android.Afaria.StatusUI")) 
		{
			/* Check the password policy. */
			com.Android.Afaria.core.SessionController.checkPasswordPolicy();
			
			boolean activatedMakekit = startMakekitActivation();
			
			if(!activatedMakekit) {
				final Intent intent = new Intent(activity, StatusUI.class);
				intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
				// Started for a result with request code 2, so the result returns to the wrapped
				// activity.
				activity.startActivityForResult(intent, 2);
			}
		}			
		return true;
	}	
	
	private boolean openConfigurationIfNotTop()
	{
		if (!isTopActivity("com.Android.Afaria.ConfigurationUI")) 
		{
			final Intent intent = new Intent(activity, ConfigurationUI.class);
			intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
			activity.startActivity(intent);
		}		
		
		return true;		
	}
	
	private boolean hasSessionLog() {
		boolean hasLog = false;
		// Scans the app's private file list for an exact, case-sensitive "session.log"; an empty
		// or null list gives false.
		String[] logFiles = activity.fileList();
		if (logFiles != null && logFiles.length > 0)
		{
			for (int i = 0, len = logFiles.length; i < len; i++)
			{				
				if (logFiles[i].compareTo("session.log") == 0)
				{					
					hasLog = true;
					break;
				}				
			}			
		}
		
		return hasLog;
	}
	
	private boolean openFileViewer()
	{
		if (!isTopActivity("com.Android.Afaria.FileViewer"))
		{
			final Intent intent = new Intent(activity, FileViewer.class);					
			intent.putExtra("com.Android.Afaria.VIEWER_FILENAME", "session.log");
			// Adds a status line from buildServerInfo next to the file to show.
			intent.putExtra("com.Android.Afaria.VIEWER_PACKAGE_SERVER_INFO", buildServerInfo());

			intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);

			activity.startActivity(intent);			
		}
		
		return true;
		
	}
	
	/**
	 * Produces the success or failure text for the latest app list request, a space, then the last
	 * request time, e.g. "<failed text> <time>".
	 */
	private String buildServerInfo() {
		StringBuilder builder = new StringBuilder();

		// if the latest upgrade check was unsuccessful, display that the check failed

		if (com.Android.Afaria.applist.AppListManager.isRequestFailed()) {
			builder.append(activity.getString(R.string.IDS_PACKAGE_SERVER_FAILED_REQUEST));					
		} else {
			builder.append(activity.getString(R.string.IDS_PACKAGE_SERVER_SUCCESSFUL_REQUEST));
		}		
		builder.append(" ");
		builder.append(com.Android.Afaria.applist.AppListManager.getLastRequestTimeString());
		return builder.toString();
	}
	
	private boolean openAppList()
	{
		final Intent intent = new Intent(activity, AppListUI.class);
		intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
		activity.startActivity(intent);			
		return true;
	}
	
	private boolean openConfiguration()
	{
		final Intent intent = new Intent(activity, ConfigurationUI.class);
		intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
		activity.startActivity(intent);
		return true;
	}
	
	private boolean openAppListUpgrade()
	{
		if (!isTopActivity("com.Android.Afaria.applist.AppListUpgradePageActivity")) 
		{
			final Intent intent = new Intent(activity, AppListUpgradePageActivity.class);
			
			// When the wrapped activity is itself an upgrade page, its category is passed on;
			// otherwise the all-categories string is sent.
			if (activity instanceof AppListUpgradePageActivity)
				intent.putExtra("com.Android.Afaria.applist.CATEGORY", ((AppListUpgradePageActivity)activity).getCategory());
			else
				intent.putExtra("com.Android.Afaria.applist.CATEGORY", activity.getString(R.string.all_categories));
			
			intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
			activity.startActivity(intent);
		}
		
		return true;
		
	}
	
	private boolean openCategories()
	{
		if (!isTopActivity("com.Android.Afaria.applist.CategoriesPageActivity")) 
		{
			final Intent intent = new Intent(activity, CategoriesPageActivity.class);					
			intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
			activity.startActivity(intent);
		}
		
		return true;		
	}	
	
	private boolean openMain()
	{
		if (!isTopActivity("com.Android.Afaria.AfariaMain")) 
		{
			// This launch sets no reorder flag, unlike the other openers.
			final Intent intent = new Intent(activity, AfariaMain.class);
	        activity.startActivity(intent);
		}
		return true;		
	}
	
	public MenuItem addMenuItem(Menu menu, int id, int titleId, int iconId) 
	{
    	// The title is resolved from the string resource when the item is added.
    	MenuItem menuItem = menu.add(Menu.NONE, id, Menu.NONE, activity.getString(titleId));
    	menuItem.setIcon(iconId);
    	return menuItem;
    }
	
	public boolean showAboutDialog() 
    {   				
		LayoutInflater factory = (LayoutInflater)activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		final View view = factory.inflate(R.layout.about_dlg, null);
		
		String title = activity.getString(R.string.app_name);
    	String version = String.format(activity.getString(R.string.version_format), ProductInfo.fullVersionString);    
    	String copyright = String.format(activity.getString(R.string.copyright_format), ProductInfo.copyrightYear);
    	String ok = activity.getString(R.string.ID_CAP_OK);
    								
		((TextView)view.findViewById(R.id.about_title)).setText(title);
    	((TextView)view.findViewById(R.id.about_copyright)).setText(copyright);
    	((TextView)view.findViewById(R.id.about_version)).setText(version);
    	
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setView(view);
        // The button only dismisses the dialog, and setCancelable(true) lets Back close it too.
        builder.setPositiveButton(ok, new DialogInterface.OnClickListener() 
        {             
        	public void onClick(DialogInterface dialog, int which) 
        	{
        		// do nothing                                   
        	}
        });
        builder.setCancelable(true);
        builder.show();
        
    	return true;
    }
	
	public boolean createOptionsMenu(Menu menu) {		
		// These ids must stay in step with the switch in onOptionsItemSelected; ids 2 and 3 exist
		// only under default behavior.
		addMenuItem(menu, 1, R.string.home, R.drawable.home_grey_32);
		
		if (SkinBehavior.isDefaultBehavior()) {				
			addMenuItem(menu, 2, R.string.categories, R.drawable.grid_grey_32);
			addMenuItem(menu, 3, R.string.updates_tab, R.drawable.download_grey_32);
		}	

		addMenuItem(menu, 4, R.string.ID_CAP_CONNECT, R.drawable.synchronise_grey_32);
		addMenuItem(menu, 5, R.string.ID_CFG_CONFIGURATION, R.drawable.settings_grey_32);
		addMenuItem(menu, 6, R.string.ID_CFG_LOG, R.drawable.past_grey_32);

		return true;
	}
	
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result = false;

		// An id with no case leaves result false, so the item counts as not handled.
		switch (item.getItemId()) {
		case 1:
			result = openMain();
			break;
		case 2:
			result = openCategories();
			break;
		case 3:
			result = openAppListUpgrade();
			break;
		case 4:
			result = openStatus();
			break;
		case 5:
			result = openConfigurationIfNotTop();
			break;
		case 6:
			result = openFileViewer();
			break;
		case 7:
			result = showAboutDialog();
			break;
		case 8:
			result = openAppList();
			break;
		case 9:
			// Id 9 opens configuration with no top-activity check, unlike id 5.
			result = openConfiguration();
			break;
		}

		return result;
	}	
	
	public boolean addMoreMenuItems(Menu menu) {
		addMenuItem(menu, 7, R.string.ID_CFG_ABOUT, R.drawable.ic_menu_info_details);
		
		addMenuItem(menu, 9, R.string.ID_CFG_CONFIGURATION, R.drawable.ic_menu_preferences);
										
		return true;
	}
	
	public boolean prepareMenu(Menu menu) {
		// A menu with no item 6 is left alone; otherwise the item's enabled state is recomputed
		// from the file list on every call.
		MenuItem item = menu.findItem(6);
		if (item != null) {
			item.setEnabled(hasSessionLog());
		}			

		return true;
	}
}
