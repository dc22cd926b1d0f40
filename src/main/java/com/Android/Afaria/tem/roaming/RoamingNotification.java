/*
 * Posts and removes an ongoing roaming alert in the status bar. display builds a notification
 * whose title comes from a string resource and whose text comes from
 * TemSettings.getRoamingStartText, links it to RoamingNotificationViewer, and posts it under
 * ROAMING_NOTIFICATION_ID. It then also opens that viewer straight away. cancel removes the
 * notification under the same id and broadcasts a cancel action for the roaming screen.
 */
package com.Android.Afaria.tem.roaming;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import com.Android.Afaria.R;
import com.Android.Afaria.core.request.TemSettings;
import com.Android.Afaria.tem.ConnectionMonitorService;

public class RoamingNotification
{
	/**
	 * display and cancel must use this same id, or cancel would leave the posted alert in place.
	 */
	public static final int ROAMING_NOTIFICATION_ID = 1;
	
	private NotificationManager mNotificationManager;
	private Context mContext;
	
	 public RoamingNotification(ConnectionMonitorService context)
	 {
		 mNotificationManager = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
		 mContext = context;
	 }
	 
	 
	 public void display()
	 {
		    int icon = R.drawable.roamingtriangle;
		    CharSequence tickerText = mContext.getString(R.string.IDS_ROAMING_ALERT_TITLE);
		    long when = System.currentTimeMillis();

		    Notification notification = new Notification(icon, tickerText, when);
		    // An ongoing notification cannot be cleared by the user, so it stays until cancel
		    // removes it.
		    notification.flags = Notification.FLAG_ONGOING_EVENT;
		    
		    CharSequence contentTitle = mContext.getString(R.string.IDS_ROAMING_ALERT_TITLE);
		    CharSequence contentText = TemSettings.getRoamingStartText(mContext);
		    
		    
		    Intent notificationIntent = new Intent(mContext, RoamingNotificationViewer.class);
		    PendingIntent contentIntent = PendingIntent.getActivity(mContext, 0, notificationIntent, 0);
		    
		    
		    notification.setLatestEventInfo(mContext, contentTitle, contentText, contentIntent);
		    mNotificationManager.notify(ROAMING_NOTIFICATION_ID, notification);

		    Intent roamingUiIntent = new Intent(mContext, RoamingNotificationViewer.class);
			// Starting an activity from a service context, not an activity, needs a new task.
			roamingUiIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			mContext.startActivity(roamingUiIntent);

	 }
	 
	 
	 public void cancel() throws PendingIntent.CanceledException
	 {
		    mNotificationManager.cancel(ROAMING_NOTIFICATION_ID);    
		    
			Intent intent = new Intent("afaria.intent.action.CANCEL_ROAMING_UI");
			PendingIntent sender = PendingIntent.getBroadcast(mContext, 0, intent, 0);
			// A PendingIntent.CanceledException from send is passed on to the caller of cancel.
			sender.send(); 	 
	 }

	 		
}
