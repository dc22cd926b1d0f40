/*
 * Monitors one cellular data interface. The APN and connection name come from the row marked
 * current=1 in the telephony carriers provider; the name falls back to the operator name and then
 * to the localized unknown string. Bearer type and network info are delegated to
 * NetworkInfoHelper. Availability depends on whether mobile traffic counters are supported.
 */
package unnamed;

import android.content.Context;
import android.database.Cursor;
import android.net.TrafficStats;
import android.net.Uri;

import com.Android.Afaria.R;
import com.Android.Afaria.tem.LocationMonitor;
import com.Android.Afaria.tem.NetworkInfoHelper;
import com.Android.Afaria.tem.TelephonyHelper;
import com.Android.Afaria.tools.DebugLogger;

public class CellDataDevice extends NetworkMonitor
{
	/**
	 * A ConnectivityManager type constant that NetworkDevices.getActiveCellDevice compares with
	 * TYPE_WIMAX to tell WiMAX devices from ordinary mobile ones.
	 */
	private final int type;
	Context context;
	
	public CellDataDevice(Context context, String interfaceName, int type, LocationMonitor locationMonitor)
	{
		super(context, interfaceName, locationMonitor);
		
		this.context = context;
		this.type = type;
	}

	public int getType() {
		return type;
	}

	@Override
    public String getApn()
    {
        // This default is returned unchanged when the query throws, gives no cursor or has no
        // rows.
        String apn = context.getString(R.string.IDS_TEM_UNKNOWN);

        try
		{
			// Only the first row matching current=1 is read, and only its single projected column.
			Cursor c = context.getContentResolver().query(Uri.parse("content://telephony/carriers"), new String[] {"apn"}, "current=1", null, null);
            if (c != null) {
	            try {
	            	if(c.moveToFirst()){
	            		apn = c.getString(0);
	            	}
	            } finally {
	            	// The finally block closes the cursor even if moveToFirst or getString throws.
	            	c.close();
	            }
            }
		}
		catch (Exception ex)
		{
			DebugLogger.logError("TEM", "Error: CellDataDevice getAPN ex: " + ex.getMessage());
		}
		
		return apn;
    }
	
	@Override
	public String getConnectionName() 
	{
		String name = null; 

        try
		{
			Cursor c = context.getContentResolver().query(Uri.parse("content://telephony/carriers"), new String[] {"name"}, "current=1", null, null);
            if (c != null) 
            {
	            try 
	            {
	            	if(c.moveToFirst()){
	            		name = c.getString(0);
	            	}
	            } 
	            finally 
	            {
	            	c.close();
	            }
            }
		}
		catch (Exception ex)
		{
			DebugLogger.logError("TEM", "Error: CellDataDevice getName ex: " + ex.getMessage());
		}
        
        // The fallback runs only when no row was read; an empty name from the provider skips it.
        if (name == null)
        {
        	TelephonyHelper tmh = TelephonyHelper.getInstance(null);
            name = tmh.getNetworkOperatorName();
        }

        // For example, if the provider returns "" then no operator lookup is done, and this check
        // turns it into the unknown string.
        if((name == null) || (name.length() <= 0))
        {
            return context.getString(R.string.IDS_TEM_UNKNOWN);	
        }
        
        return name;
	}

	@Override
	public int getBearerType() 
	{
		return NetworkInfoHelper.getNetworkTypeCode();
	}
	
	@Override
	public NetworkInfo2 createNetworkInfo()
	{
		return NetworkInfoHelper.getNetworkInfo();
	}
	
	@Override
	public boolean isAvailable() 
	{
		// When mobile byte counts are unsupported, availability is decided per interface by
		// TrafficCounter; otherwise every cell device reports available, whatever its interface
		// name.
		if (TrafficStats.getMobileTxBytes() == TrafficStats.UNSUPPORTED) 
		{
			return TrafficCounter.isCarrierAvailable(interfaceName);
		}
		return true;
	}
}
