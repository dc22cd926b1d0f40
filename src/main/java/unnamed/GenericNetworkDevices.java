/*
 * Device set for builds whose Build.DEVICE is "generic": no cell interfaces, so cell lookups find
 * nothing, and only eth0 for Wi-Fi.
 */
package unnamed;

import android.content.Context;

import com.Android.Afaria.tem.LocationMonitor;

public class GenericNetworkDevices extends NetworkDevices {

	public GenericNetworkDevices(Context context, LocationMonitor locationMonitor)
	{
		super(context, 
				new CellDataDevice[] {},
				new WifiMonitor[] {	new WifiMonitor(context, "eth0", locationMonitor)});
	}

}
