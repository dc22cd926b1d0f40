/*
 * Device set for Samsung builds: mobile interfaces pdp0 and then rmnet0, with no WiMAX entry, and
 * three Wi-Fi interfaces. getActiveCellDevice returns the first of these that reports available,
 * so pdp0 takes priority.
 */
package unnamed;

import android.content.Context;
import android.net.ConnectivityManager;

import com.Android.Afaria.tem.LocationMonitor;

public class SamsungNetworkDevices extends NetworkDevices {
	
	public SamsungNetworkDevices(Context context, LocationMonitor locationMonitor) {
		super(context,
				new CellDataDevice[] {
 						new CellDataDevice(context, "pdp0", ConnectivityManager.TYPE_MOBILE, locationMonitor),
 						new CellDataDevice(context, "rmnet0", ConnectivityManager.TYPE_MOBILE, locationMonitor)
                },
				new WifiMonitor[] {
						new WifiMonitor(context, "eth0", locationMonitor),
						new WifiMonitor(context, "tiwlan0", locationMonitor),
						new WifiMonitor(context, "wlan0", locationMonitor)});
	}

}
