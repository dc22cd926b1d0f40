/*
 * Builds an Android status-bar notification from settings collected in NotificationBuilder, and
 * posts or cancels it by id. The private constructor does all the work in one pass. It fills a
 * custom RemoteViews layout with the title, text and a large-icon bitmap. It copies the builder's
 * extras into an Intent aimed at activityClass and wraps that in a broadcast or activity
 * PendingIntent. It then builds the Notification in the way the running API level allows. show
 * hands the finished notification to NotificationManager under notificationId. Builder setters
 * return the builder so calls chain, ending with build.
 */
package com.Android.Afaria.tools;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.os.Parcelable;
import android.widget.RemoteViews;

import com.Android.Afaria.AfariaMain;
import com.Android.Afaria.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

public class StatusNotification {
    private final Context context;
    private final Notification notification;
    private final NotificationManager notificationManager;
    private final RemoteViews remoteViews;
    private final PendingIntent pendingIntent;

    private final int notificationId;
    private final int smallIconRes;
    private final int largeIconRes;
    private final Class<?> activityClass;
    private final String ticker;
    private final String title;
    private final String text;
    private final int flags;
    private final int pendingFlags;
    private final boolean broadcast;

    /**
     * Not final because the try and the catch below each assign it; show recycles it after
     * posting.
     */
    private Bitmap largeIcon;
    private final Intent intent;
    public final String tag = "NotificationExtra";

    private StatusNotification(NotificationBuilder builder) {        
        this.context = builder.context;
        this.notificationId = builder.notificationId;
        this.largeIconRes = builder.largeIconRes;
        this.smallIconRes = builder.smallIconRes;
        this.activityClass = builder.activityClass;
        this.ticker = builder.ticker;
        this.title = builder.title;
        this.text = builder.text;
        this.broadcast = builder.broadcast;
        this.flags = builder.flags;
        this.pendingFlags = builder.pendingFlags;

        notificationManager = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);

        remoteViews = new RemoteViews(context.getPackageName(), R.layout.wraptext_notification);
        remoteViews.setTextViewText(R.id.title, title);
        remoteViews.setTextViewText(R.id.text, text);

        try {
        	// Decodes through AfariaMain's context rather than the passed one. Any exception,
        	// including the one a missing resource causes when decodeResource yields null, falls
        	// back to a blank 16 by 16 ARGB bitmap.
        	this.largeIcon = Bitmap.createBitmap(BitmapFactory.decodeResource(AfariaMain.getAppContext().getResources(), this.largeIconRes));
        }
        catch (Exception e) {
        	this.largeIcon = Bitmap.createBitmap(16, 16, Bitmap.Config.ARGB_8888);
        	
        }
        remoteViews.setImageViewBitmap(R.id.image, largeIcon);
        
        intent = new Intent(context, activityClass);
        // Only String, Parcelable, Integer, Boolean and ArrayList values are copied. Any other
        // value, including null, is skipped without notice.
        Iterator keyItor = builder.extras.keySet().iterator();
        while (keyItor.hasNext()) {
            String key = (String)keyItor.next();
            Object o = builder.extras.get(key);
            
            if (o instanceof String)
                intent.putExtra(key, (String)o);
            else if (o instanceof Parcelable)
                intent.putExtra(key, (Parcelable)o);
            
            else if (o instanceof Integer)
                intent.putExtra(key, ((Integer)o).intValue());
                
            else if (o instanceof Boolean)
                intent.putExtra(key, ((Boolean)o).booleanValue());

            else if (o instanceof ArrayList) {
                // Non-String elements are dropped, and the extra is added only when at least one
                // String remains, so an empty list adds nothing.
                ArrayList<String> strings = new ArrayList<String>();
                ArrayList stringArray = ArrayList.class.cast(o);
                Iterator listItor = stringArray.iterator();
                while (listItor.hasNext()) {
                    Object element = listItor.next();
                    if (element instanceof String)
                        strings.add((String)element);
                }
                if (!strings.isEmpty())
                    intent.putStringArrayListExtra(key, strings);
            }
        }
                
        // The action is set only when given, which lets a broadcast receiver filter on it.
        if (builder.action != null)
            intent.setAction(builder.action);

        // The request code is always 0, and extras play no part in PendingIntent matching. Intents
        // that differ only in extras therefore resolve to the same PendingIntent, and pendingFlags
        // (FLAG_CANCEL_CURRENT by default) decide what happens to the earlier one.
        pendingIntent = broadcast ? 
                PendingIntent.getBroadcast(context, 0, intent, this.pendingFlags) 
              : PendingIntent.getActivity(context, 0, intent, this.pendingFlags);
                
        Notification.Builder notificationBuilder = null;
  
        // Jelly Bean and later use Notification.Builder. Older devices take the deprecated
        // constructor and public fields in the else branch.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
        	
            int sdkLevel;
            try {
                // Reads this app's own targetSdkVersion, which is separate from the device's
                // SDK_INT and decides only which small icon is used.
                sdkLevel = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).applicationInfo.targetSdkVersion;
            }
            catch (PackageManager.NameNotFoundException e) {
                // We need the version check to work.  Default to the latest icon
            	DebugLogger.logError("MobSec", "Error accessing our application information.  Defaulting to the " +
                        "latest Android UI icon.", e);
            	
                // LOLLIPOP_MR1 is at or above LOLLIPOP, so a failed lookup picks the white icon.
                sdkLevel = Build.VERSION_CODES.LOLLIPOP_MR1;
            }  
			// Apps targeting Lollipop or later always get the white icon, and smallIconRes is
			// ignored. Below that target, smallIconRes is used.
			int notifyIcon = (sdkLevel >= Build.VERSION_CODES.LOLLIPOP) ? R.drawable.ic_stat_notify_mobilesecure_white : this.smallIconRes;
			
			// Unlike the icon choice, the text color depends on the device's version, not the
			// target version.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
	            // From Lollipop on, draw the text in black
			    remoteViews.setTextColor(R.id.title, context.getResources().getColor(R.color.black));
			    remoteViews.setTextColor(R.id.text, context.getResources().getColor(R.color.black));
	        }


            // From Android O a notification must name a channel. The fixed id "10001" is created
            // once with high importance and reused afterwards.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O){
                String NOTIFICATION_CHANNEL_ID = "10001";

                // Create the channel if it does not exist yet
                NotificationChannel notificationChannel = notificationManager.getNotificationChannel(NOTIFICATION_CHANNEL_ID);
                // getNotificationChannel returns null until the channel exists, so creation
                // happens only on first use.
                if (notificationChannel == null) {
                    int importance = NotificationManager.IMPORTANCE_HIGH;
                    notificationChannel = new NotificationChannel(NOTIFICATION_CHANNEL_ID, "a_notify_status_id_01", importance);
                    notificationManager.createNotificationChannel(notificationChannel);
                }

                // The layout is passed with setCustomContentView, and the channel id is given both
                // to the constructor and to setChannelId.
                notificationBuilder = new Notification.Builder(context, NOTIFICATION_CHANNEL_ID)
                        .setCustomContentView(remoteViews)
                        .setContentIntent(pendingIntent)
                        .setSmallIcon(notifyIcon)
                        .setTicker(ticker)
                        .setChannelId(NOTIFICATION_CHANNEL_ID);
            }
			else {
                // Below O there are no channels, so the older constructor and setContent are used.
                notificationBuilder = new Notification.Builder(context)
                        .setContent(remoteViews)
                        .setContentIntent(pendingIntent)
                        .setSmallIcon(notifyIcon)
                        .setTicker(ticker);
            }
           
            

            notification = notificationBuilder.build();
        }
        else {
            // This path has no target-version check and always uses smallIconRes.
            notification = new Notification(smallIconRes, ticker, System.currentTimeMillis());
            notification.contentView = remoteViews;                
            notification.contentIntent = pendingIntent;
            
        }        
        // The flags are assigned rather than OR-ed, so they replace any flags the platform builder
        // set. The default makes the notification flash the light and disappear when tapped.
        notification.flags = flags;
      

    }

    /**
     * Collects the notification's settings, with defaults for each. Only the context and
     * notification id are required.
     */
    public static class NotificationBuilder {
        private final Context context;
        private final int notificationId;
        private Class<?> activityClass = ANotifyDialog.class;
        private int flags = Notification.FLAG_SHOW_LIGHTS | Notification.FLAG_AUTO_CANCEL;
        private int pendingFlags = PendingIntent.FLAG_CANCEL_CURRENT;
        private int smallIconRes = R.drawable.ic_stat_notify_mobilesecure;
        private int largeIconRes = R.drawable.ic_stat_notify_mobilesecure;
        private String ticker = "";
        private String title = "";
        private String text = "";
        /**
         * Created in the constructor, so putExtra can be called at once.
         */
        private HashMap<String, Object> extras = null;
        private boolean broadcast = false;
        private String action = null;

        public NotificationBuilder(Context context, int notificationId) {
            this.context = context;
            this.notificationId = notificationId;
            extras = new HashMap<String, Object>();
            // The title defaults to the app_name string until setTitle replaces it.
            title = context.getString(R.string.app_name);
        }

        public NotificationBuilder setFlags(int flags) {
            this.flags = flags;
            return this;
        }

        public NotificationBuilder setActivityClass(Class<?> cls) {
            activityClass = cls;
            return this;
        }
        
        public NotificationBuilder setTicker(String str) {
            ticker = str;
            return this;
        }

        public NotificationBuilder setTicker2(String str) {
            return setTicker(str);
        }
        
        /**
         * Stores any value under the name and replaces an earlier value with the same name. The
         * StatusNotification constructor filters the types later.
         */
        public NotificationBuilder putExtra (String name, Object value) {
            // Supports Parcelable, String, Integer, Boolean and ArrayList of String
            extras.put(name, value);
            return this;
        }

        public NotificationBuilder setBroadcast(boolean value) {
            broadcast = value;
            return this;
        }
        
        public StatusNotification build() {
            // Each call builds a new StatusNotification, so the bitmap is decoded and the
            // PendingIntent created again every time.
            return new StatusNotification(this);
        }

        public NotificationBuilder setPendingFlags(int value) {
            pendingFlags = value;
            return this;
        }

        public NotificationBuilder setTitle(String value) {
            title = value;
            return this;
        }
        
        public NotificationBuilder setSmallIcon(int value) {
            smallIconRes = value;
            return this;
        }
        
        public NotificationBuilder setText(String value) {
            text = value;
            return this;
        }
        
        public NotificationBuilder setLargeIcon(int value) {
            largeIconRes = value;
            return this;
        }

    }

    @SuppressWarnings("deprecation")
	public void show() {
        notificationManager.notify(notificationId, notification);
        if (this.largeIcon != null) {
            this.largeIcon.recycle();        
        }
    }
    public static void cancel(Context context, int notificationId) {
        // Needs no instance, only the id used when the notification was shown.
        NotificationManager notificationManager = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.cancel(notificationId);        
    }

    public static void cancel3(Context context, int notificationId) {
        cancel(context, notificationId);
    }
}
