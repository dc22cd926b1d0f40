/*
 * Device set for Motorola builds: two mobile interfaces, ppp0 tried before rmnet0, and three Wi-Fi
 * interfaces. The second entry is only returned when ppp0 reports unavailable, and it does not use
 * WiMAX.
 */
package unnamed;

import android.content.Context;
import android.net.ConnectivityManager;

import com.Android.Afaria.tem.LocationMonitor;

public class MotorolaNetworkDevices extends NetworkDevices {

    public MotorolaNetworkDevices(Context context, LocationMonitor locationMonitor) {
        super(context,
				new CellDataDevice[] {
						new CellDataDevice(context, "ppp0", ConnectivityManager.TYPE_MOBILE,  locationMonitor),
						new CellDataDevice(context, "rmnet0", ConnectivityManager.TYPE_MOBILE, locationMonitor)
                },
				new WifiMonitor[] {
					new WifiMonitor(context, "eth0", locationMonitor),
					new WifiMonitor(context, "tiwlan0", locationMonitor),
					new WifiMonitor(context, "wlan0", locationMonitor)});
    }

}
