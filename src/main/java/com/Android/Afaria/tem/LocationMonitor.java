package com.Android.Afaria.tem;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;
import android.os.SystemClock;

import com.Android.Afaria.core.ClientProperties;
import com.Android.Afaria.core.request.TemSettings;
import com.Android.Afaria.policy.schedule.Scheduler;
import com.Android.Afaria.security.AfariaAes.AesStore;
import com.Android.Afaria.tools.DebugLogger;

/**
 * Singleton that keeps the best recent location from the passive, network and GPS providers, and
 * reports changes in location capability by starting a session. Until a fix arrives, the getters
 * return status codes in place of coordinates.
 */
public class LocationMonitor {

    private final static String TAG = "TEM";

    private final static String LBS_UPDATE_INTENT = "afaria.intent.action.LBS_UPDATE_ALARM";
    private final static String GPS_UPDATE_INTENT = "afaria.intent.action.GPS_UPDATE_ALARM";

    //  Hold the single instance of this class
    private static LocationMonitor instance = null;

    private Context context = null;

    private LocationManager locationManager = null;
    private ConnectivityMonitor connectivityMonitor = null;
    private BroadcastReceiver lbsReceiver = null;
    private BroadcastReceiver gpsReceiver = null;
    private volatile boolean started = false;
    /**
     * volatile because listener callbacks write it while the getters read it from any thread
     * without a lock.
     */
    private volatile Location lastLocation = null;
    
    //  Whether GPS is used for positioning.  It is only used when no enabled
    //  network provider is available and the GPS provider is enabled.
    private Object gpsLock = new Object();
    private boolean gpsEnabled = false;
    
    //  This is used to manage gps update scheduling
    private PendingIntent gpsAlarmIntent = null;
    
    //  Parameters decided by frequent updates
    private Object frequencyLock = new Object();
    /**
     * These defaults match the values restored by setFrequentUpdates(false): one day between GPS
     * alarms and network fixes, and 1,000,000 m before another network fix is sent.
     */
    private long gpsIntervalMillis = AlarmManager.INTERVAL_DAY;
    private long networkIntervalMillis = AlarmManager.INTERVAL_DAY;
    private float networkMinDistance = 1000000.0f;

    //  This listener is here to receive location changes.  Only the most accurate, 
    //  and most recent update are kept, so the latest location can be reported
    //  through getLatitude() and getLongitude().
    private LocationListener locationListener = new LocationListener() {
        /**
         * Compares two locations, returning true if the new location is better.
         * @param newLocation       The location we are considering.
         * @param currentLocation   The location to compare against.
         * @return true if the new location is more accurate (or more current) than the
         *         current location.
         */
        private boolean isBetterLocation(Location newLocation, Location currentLocation) {
            //  Return true if there is currently no active location.
            if (currentLocation == null) {
                return true;
            }
            
            //  See if the new location is newer than the current.  Filter out 
            //  significant age differences, and changes in age that does not represent
            //  forward time progression.  Essentially, we want the latest location 
            //  regardless of accuracy.
            long timediff = newLocation.getTime() - currentLocation.getTime();
            // Ages are in ms. A reading more than 180000 ms (3 minutes) older than the kept one is
            // dropped, and one more than 3 minutes newer is always taken.
            boolean older = (timediff < -180000L); 
            boolean newer = (timediff > 0L);
            boolean muchNewer = (timediff > 180000L);
            
            //  Go straight to most current if we have a big difference in age
            if (muchNewer){
                return true;
            }

            //  If the new reading is much older, then we don't use it regardless of 
            //  accuracy.
            if (older){
                return false;
            }

            //  At this point, the reading is either newer, or almost the same age
            //  and could go either way.  See if the two are different accuracies.
            //  A larger accuracy value means a larger error radius.
            int accuracydiff = (int)(newLocation.getAccuracy() - 
                currentLocation.getAccuracy());
            // The cast truncates toward zero, so accuracy differences under one meter count as
            // equal. For example, 10.4 vs 10.0 gives 0, and a newer reading then wins.
            boolean lessAccurate = (accuracydiff > 0);
            boolean moreAccurate = (accuracydiff < 0);

            //  If the new is more accurate, use it.  If it's newer and not less
            //  accurate, use it too.  Otherwise, keep the current location reading.
            if (moreAccurate) {
                return true;
            }
            // A slightly older reading (up to 3 minutes) wins only when it is more accurate. A
            // reading of equal age and equal accuracy does not replace the kept one.
            return (newer && !lessAccurate);
        }

        //  Location has changed.  See if the new value should be used
        @Override
        public void onLocationChanged(Location location) {
            DebugLogger.logDebug(TAG, "LocationListener. LocationChanged Provider: "
                + location.getProvider() + "  Lat: " + location.getLatitude() + "  Long: " 
                + location.getLongitude() + "  Accuracy: " + location.getAccuracy()
                + "  Altitude: " + location.getAltitude() + "  Time: " + location.getTime());
            if (isBetterLocation(location, lastLocation)) {
                DebugLogger.logDebug(TAG, "LocationListener.onLocationChanged *** Actual Change ***");
                // lastLocation is null only before the first fix after start() or stop(). start()
                // asked the network provider for updates with no interval or distance limit, so
                // this swaps in the configured rate once a fix exists.
                if (lastLocation == null){
                    // First location received.  Re-register the passive request, and the
                    // network request with the current frequency settings.
                    DebugLogger.logDebug(TAG, "LocationListener. LocationChanged with CurrentLocation null." +
                    		"  Resetting using " + location.getProvider());
				    try {  
						// Removing first replaces every earlier request for this listener, so no
						// provider is registered twice.
						locationManager.removeUpdates(locationListener);  
				
						// Listen with Passive receiver 
						locationManager.requestLocationUpdates(LocationManager.PASSIVE_PROVIDER, 900000L, 1609, locationListener);
				
						// A disabled network provider is skipped here; onProviderEnabled registers
						// it when it comes on.
						if (locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER))
							locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, networkIntervalMillis, networkMinDistance, locationListener);
				    }  
				    catch (Exception e) {  
				    	DebugLogger.logDebug(TAG, "LocationListener. Error registering for location updates: " + e.getMessage());  
				    }  
                }
                lastLocation = location;
            }
        }

        //  Fired when a provider is disabled.  Update the gps state, and trigger an
        //  refresh
        @Override
        public void onProviderDisabled(String provider) {
            // Any provider change reschedules the 30-second capability check.
            refreshGpsState();
            scheduleLbsUpdate();
        }  
        
        //  Update location information from the new provider when it is enabled.
        @Override
        public void onProviderEnabled(String provider) {
            refreshGpsState();

            // Re-registers the network request at the configured rate. Passive is added again
            // because removeUpdates drops it as well.
            if (provider.equals(LocationManager.NETWORK_PROVIDER)) {
		    	locationManager.removeUpdates(locationListener);
				locationManager.requestLocationUpdates(LocationManager.PASSIVE_PROVIDER, 900000L, 1609, locationListener);
				locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, networkIntervalMillis, networkMinDistance, locationListener);
            }

            scheduleLbsUpdate();
        }

        //  Fired when the provider status changes.  Mainly used for logging interesting
        //  information.
        @Override
        public void onStatusChanged(String provider, int status, Bundle extras) {
            // 0, 1 and 2 match LocationProvider's OUT_OF_SERVICE, TEMPORARILY_UNAVAILABLE and
            // AVAILABLE.
            switch (status) {
                case 0:
                    DebugLogger.logDebug(TAG, "LocationListener Status Changed: Out of Service from Provider(" 
                        + provider + ")");
                    break;
                case 1:
                    DebugLogger.logDebug(TAG, "LocationListener Status Changed: Temporarily Unavailable from Provider(" 
                        + provider + ")");
                    break;
                case 2:
                    DebugLogger.logDebug(TAG, "LocationListener Status Changed: Available from Provider(" 
                        + provider + ")");
                    break;
                default:
                    DebugLogger.logDebug(TAG, "LocationListener Status Changed: Unknown status of " + status 
                        + " by " + provider + ".");
                    break;
            }
        }
    };  // locationListener
    
    //  Implement a receiver for LBS alarms so we can keep track of LBS capabilities 
    //  throughout the uptime of the handset.
    public class LbsUpdateAlarmReceiver extends BroadcastReceiver{

        @Override
        public void onReceive(Context context, Intent intent){
            if (intent != null) {
                String action = intent.getAction();

                if (action != null) {
                    if (action.equals(LBS_UPDATE_INTENT)) {
                        checkLbsCapability();
                    }
                }
            }
        }
    }
    
    //  Implement a receiver for GPS alarms to handle the frequent reporting
    public class GpsUpdateAlarmReceiver extends BroadcastReceiver{

        @Override
        public void onReceive(Context context, Intent intent){
            if (intent != null) {
                String action = intent.getAction();

                if (action != null) {
                    if (action.equals(GPS_UPDATE_INTENT)) {
                        //  Check to see if the gps state has changed.
                        if (!gpsEnabled) {
                            // Only a switch from off to on triggers a capability check here.
                            refreshGpsState();
                            if (gpsEnabled) {
                                scheduleLbsUpdate();
                            }
                        }
                        
                        //  Ask for an update anyway, even though we might not
                        //  have it now
                        requestGpsUpdate();
                    }
                }
            }
        }
    }
 
    
    private LocationMonitor(Context context) {
        this.context = context;
        AesStore.setContext(this.context);
        locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        connectivityMonitor = new ConnectivityMonitor(context);
        lbsReceiver = new LbsUpdateAlarmReceiver();
        gpsReceiver = new GpsUpdateAlarmReceiver();
    }

    /**
     * The first caller's context is kept for the life of the instance; contexts passed later are
     * ignored.
     */
    public static LocationMonitor getInstance(Context context) {
        if (instance == null) {
            instance = new LocationMonitor(context);
        }
        return instance;
    }
    
    //  Pretty self explanatory - just register an alarm.
    private void scheduleLbsUpdate() {
        Intent intent = new Intent(LBS_UPDATE_INTENT);
        // Every call builds an equal PendingIntent, with the same action and request code 0.
        PendingIntent alarmIntent = PendingIntent.getBroadcast(context, 0, intent, 0);
        AlarmManager alarm = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
        // One-shot wakeup alarm 30 s (30,000 ms) from now on the boot clock, so the check runs
        // even while the device sleeps.
        Scheduler.setAlarm(alarm, AlarmManager.ELAPSED_REALTIME_WAKEUP, 
            SystemClock.elapsedRealtime() + (30 * 1000), alarmIntent);
    }
    
    //  Check our current capabilities to see if we've changed.
    private void checkLbsCapability() {
        //  Check the current capability against what we thought we had last
        boolean currentFlag = isLbsAvailable();
        // Defaulting to the opposite of the current flag makes the first check with no stored
        // value count as a change, so the capability is reported once.
        boolean lastKnownFlag = ClientProperties.getBoolean("LocationMonitorLbsFlag", !currentFlag);
        
        if (currentFlag != lastKnownFlag) {
            DebugLogger.logDebug(TAG, "LBS capability changed, let's tell the server about it.");
            
            //  Let's remember it
            ClientProperties.setBoolean("LocationMonitorLbsFlag", currentFlag);
            
            //  Report it by starting a session once the network is available
            connectivityMonitor.checkConnectivity();
        }
    }
    
    //  Request a GPS update.  This does nothing except cause gps location events
    //  to be generated.
    private void requestGpsUpdate() {
        if (gpsEnabled) {
            DebugLogger.logDebug(TAG, "LocationMonitor.updateGps(): Getting GPS information.");
            // The single fix is delivered on the calling thread's looper.
            locationManager.requestSingleUpdate(LocationManager.GPS_PROVIDER, locationListener, Looper.myLooper());
        }
    }
    
    //  Update the current gps capability
    private void refreshGpsState() {
    	boolean hasNetworkProvider = (locationManager.getProvider(LocationManager.NETWORK_PROVIDER) != null);
        boolean isNetworkProviderEnabled = locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
        boolean isGpsEnabled = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
      
        // GPS is only a fallback. It stays off whenever the network provider exists and is
        // enabled, even if GPS itself is on.
        if ((hasNetworkProvider && isNetworkProviderEnabled) || !isGpsEnabled){
            synchronized (gpsLock) {
                gpsEnabled = false;
            }
        } else{
            synchronized (gpsLock) {
                gpsEnabled = true;
            }
        }
    }
    
    //  Turn on an alarm for frequent gps updates.  Note that this is a non-wakeup
    //  alarm, so updates are only requested while the device is awake anyway.
    private void startGpsAlarm() {
        //  If there is already one, cancel it
        if (gpsAlarmIntent != null) {
            // Cancelling first keeps a single repeating GPS alarm.
            cancelGpsAlarm();
        }
        
        Intent intent = new Intent(GPS_UPDATE_INTENT);
        gpsAlarmIntent = PendingIntent.getBroadcast(context, 0, intent, 0);
        AlarmManager alarm = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
        // Repeats roughly every gpsIntervalMillis: 900000 ms (15 minutes) in frequent mode, one
        // day otherwise.
        alarm.setInexactRepeating(AlarmManager.ELAPSED_REALTIME, 
            SystemClock.elapsedRealtime() + gpsIntervalMillis, gpsIntervalMillis, gpsAlarmIntent);
    }
    
    //  Cancel the frequent gps update alarm timer.
    private void cancelGpsAlarm() {
        if (gpsAlarmIntent != null) {
            // gpsAlarmIntent is cleared even if cancel throws, so the next start builds a fresh
            // one.
            try {
                AlarmManager alarm = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
                alarm.cancel(gpsAlarmIntent);
            }
            catch (Exception e) {
                DebugLogger.logDebug(TAG, "LocationMonitor. Error disabling the gps timer: " + e.getMessage());
            }
            finally {
                //  No matter what, drop the alarm intent.
                gpsAlarmIntent = null;
            }
        }
    }

    /**
     * Returns a status code in place of a coordinate. The checks run in order, so disabled
     * collection (998) wins over any provider state.
     */
    private double getFallbackStatus() {
        //  Fall back on the capability globals
        if (!TemSettings.isCollectLocation(context)){
            return 998;
        }
        else if (locationManager.getProvider(LocationManager.NETWORK_PROVIDER) == null){
            // Provider that allows network location is not available.
            return 996;
        }
        else if (!locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER) &&
            !gpsEnabled){
            return 997;
        }
        else {
            // None of the above tests apply.
            return 999;
        }
    }

    /**
     * Calling start() again while started does nothing; setFrequentUpdates applies new rates to a
     * running monitor.
     */
    public void start() {
        if (started) {
            return;
        }

        DebugLogger.logDebug(TAG, "LocationMonitor start()");
        
        //  Add an LBS alarm receiver
        context.registerReceiver(lbsReceiver, new IntentFilter(LBS_UPDATE_INTENT));

        //  Add a GPS alarm receiver
        context.registerReceiver(gpsReceiver, new IntentFilter(GPS_UPDATE_INTENT));
        // Receivers are registered before the alarm is set, so the first GPS broadcast has a
        // receiver.
        startGpsAlarm();
        
        try {
            locationManager.removeUpdates(locationListener);
            locationManager.requestLocationUpdates(LocationManager.PASSIVE_PROVIDER, 900000L, 1609,
               locationListener);
            // No interval or distance limit, so the first network fix comes as soon as possible;
            // onLocationChanged then switches to the configured rate.
            locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 0L, 0, locationListener);
        }
        catch (Exception e) {
            // A registration failure is only logged; start continues and still marks the monitor
            // started.
            DebugLogger.logDebug(TAG, "LocationMonitor. Error registering for passive/network location updates: " + e.getMessage());
        }
        
        //  Take a quick look to see if the gps is enabled in order to decide if 
        //  we should ping it right now or not.
        refreshGpsState();
        // refreshGpsState has just run, so gpsEnabled reflects the current provider settings.
        if (gpsEnabled){
            requestGpsUpdate();
        }

        scheduleLbsUpdate();
        
        started = true;
    }
    
    public void setFrequentUpdates(boolean frequent) {
    	// Frequent mode asks for GPS every 900000 ms (15 minutes), and network fixes at most every
    	// 60000 ms (1 minute) and 1000 m apart.
    	synchronized (frequencyLock) {
    		if (frequent) {
    	        gpsIntervalMillis = 900000L;
    	        networkIntervalMillis = 60000L;
    	        networkMinDistance = 1000.0f;
    		}
    		else {
    	        gpsIntervalMillis = AlarmManager.INTERVAL_DAY;
    	        networkIntervalMillis = AlarmManager.INTERVAL_DAY;
    	        networkMinDistance = 1000000.0f;
    		}
    	}

        // When stopped, the new values take effect at the next start() and first fix.
        if (started) {
            startGpsAlarm();

            try {
                locationManager.removeUpdates(locationListener);
                locationManager.requestLocationUpdates(LocationManager.PASSIVE_PROVIDER, 900000L, 1609, locationListener);
                if (locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER))
                    locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, networkIntervalMillis, networkMinDistance, locationListener);
            }  
            catch (Exception e) {  
            	DebugLogger.logDebug(TAG, "LocationListener.enableLocationCollection. Error registering for location updates: " + e.getMessage());  
            }
        }    
    }

    public void stop() {
        // This guard keeps the receivers from being unregistered twice, which throws
        // IllegalArgumentException.
        if (!started) {
            return;
        }
        
        DebugLogger.logDebug(TAG, "LocationMonitor stop()");

        //  Stop alarms, watching, the works
        context.unregisterReceiver(lbsReceiver);
        context.unregisterReceiver(gpsReceiver);
        locationManager.removeUpdates(locationListener);
        // Clearing the fix makes the getters return status codes again, and lets the next first
        // fix re-register the network request.
        lastLocation = null;

        cancelGpsAlarm();
        
        started = false;
    }

    /**
     * True when the network provider exists and is enabled, or when GPS is enabled, whether or not
     * GPS is the one in use.
     */
    public boolean isLbsAvailable() {
        
        //  Check the location service abilities.
        boolean hasNetworkProvider = (locationManager.getProvider(LocationManager.NETWORK_PROVIDER) != null);
        boolean isNetworkProviderEnabled = locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
        //  Check to see if GPS positioning is available
        boolean isGpsEnabled = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);

        if (hasNetworkProvider && isNetworkProviderEnabled) {
            DebugLogger.logDebug(TAG, "Network is supported and available");
            return true;
        }
        else if (isGpsEnabled) {
            DebugLogger.logDebug(TAG, "GPS is enabled");
            return true;
        }
        
        //  If here, then neither network nor gps location is available.
        return false;
    }

    public double getLatitude() {
        //  If there is no location available, then the current status of the adapter
        //  is returned.  This can be as follows:
        //    998: User has location collection disabled.
        //    996: No network location provider.
        //    997: Network provider disabled and GPS not in use.
        //    999: None of the above tests apply.   
        Location location = lastLocation;
        if (location == null) {
            // The status codes lie outside the latitude range of -90 to 90 and the longitude range
            // of -180 to 180, so callers can tell them from coordinates.
            return getFallbackStatus();
        }
        else {
            return location.getLatitude();
        }       
    }

    public double getLongitude() {
        //  If there is no location available, then find out what the
        //  status of the adapter is.   see getLatitude()
        Location location = lastLocation;
        if (location == null) {
            return getFallbackStatus();
        }
        else {
            return location.getLongitude();
        }       
    }
    
    /**
     * Milliseconds since the epoch (UTC) of the kept fix, or -1 when there is none.
     */
    public long getLocationTime() {
        //  Return -1 if we have no location
        Location location = lastLocation;
        if (location == null) {
            return -1;
        }
        
        //  Return the time as a long of MS that our location was taken.
        return location.getTime();
    }

}
