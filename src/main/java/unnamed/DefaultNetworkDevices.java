/*
 * Device set chosen when the build is neither generic, Samsung nor Motorola. It has a mobile and a
 * WiMAX cell interface and three Wi-Fi interfaces, and lookups try each array in the order listed
 * here.
 */
package unnamed;

import android.content.Context;
import android.net.ConnectivityManager;

import com.Android.Afaria.tem.LocationMonitor;

public class DefaultNetworkDevices extends NetworkDevices {
	
    public DefaultNetworkDevices(Context context, LocationMonitor locationMonitor) {
        super(context,
				new CellDataDevice[] {
						new CellDataDevice(context, "rmnet0", ConnectivityManager.TYPE_MOBILE, locationMonitor),
						new CellDataDevice(context, "wimax0", ConnectivityManager.TYPE_WIMAX, locationMonitor)	
					},
				new WifiMonitor[] {
					new WifiMonitor(context, "eth0", locationMonitor),	
					new WifiMonitor(context, "tiwlan0", locationMonitor),
					new WifiMonitor(context, "wlan0", locationMonitor)});
    }

}
