/*
 * Supplies the Wi-Fi details for the NetworkMonitor recording cycle. The SSID serves as the
 * connection name and there is no APN. The WLAN bearer type sends counter reads to the interface
 * files, and the carrier file serves as the availability test.
 */
package unnamed;

import android.content.Context;
import android.net.wifi.WifiManager;

import com.Android.Afaria.tem.LocationMonitor;
import com.Android.Afaria.tem.NetworkInfoHelper;
import com.Android.Afaria.temdb.BearerType;

public class WifiMonitor extends NetworkMonitor
{
  private final WifiManager wifiManager;

  public WifiMonitor(Context context, String interfaceName, LocationMonitor locationMonitor)
  {
    super(context, interfaceName, locationMonitor);
    this.wifiManager = ((WifiManager)context.getSystemService(Context.WIFI_SERVICE));
  }

  @Override
  public String getApn()
  {
    return null;
  }

  @Override
  public String getConnectionName()
  {
    // Read fresh on each call, so startEvent records the network joined at that moment.
    return this.wifiManager.getConnectionInfo().getSSID();
  }

  // 8 is the WLAN bearer type
  @Override
  public int getBearerType()
  {
    return BearerType.EWLAN;
  }

  @Override
  public NetworkInfo2 createNetworkInfo()
  {
    return NetworkInfoHelper.getDefaultNetworkInfo();
  }

  @Override
  public boolean isAvailable() {
    // The interface counts as available whenever its carrier file under /sys/class/net can be
    // read.
    return TrafficCounter.isCarrierAvailable(interfaceName);
  }
}
