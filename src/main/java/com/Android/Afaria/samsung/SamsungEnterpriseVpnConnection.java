package com.Android.Afaria.samsung;

import android.os.Parcel;
import android.os.Parcelable;
import android.os.RemoteException;

import com.Android.Afaria.tools.DebugLogger;
import com.Android.SamsungMMEP.SamsungMMEP.MmepApnService;
import com.Android.SamsungMMEP.SamsungMMEP.MmepSession;

import java.nio.ByteBuffer;
import java.util.Arrays;

/**
 * Info class that provides methods to get management of an Enterprise VPN connection.
 * 
 * NOTE: accesses the SamsungMMEP plugin for the necessary API methods.
 */
public class SamsungEnterpriseVpnConnection implements Parcelable
{
	private MmepApnService service = null;
	private int handle = 0;
	
	/**
	 * CONSTRUCTOR
	 */
	public SamsungEnterpriseVpnConnection()
	{
		// Asks the service for a new connection handle. With no service, or if the call fails,
		// handle stays 0 and getData returns null.
		connect(null);
	}
	
	/**
	 * The handle is restored from the Parcel and the service is taken from the current session.
	 */
	private SamsungEnterpriseVpnConnection(Parcel pIn)
	{
		service = MmepSession.getService();
		handle = pIn.readInt();
	}
	
	private void connect(Object pObj)
	{
		service = MmepSession.getService();
		if (service != null)
		{
			try
			{
				handle = service.createVpnConnection();
			}
			catch (RemoteException e)
			{
				DebugLogger.logError("Samsung", "RemoteException: " + e.getMessage());
			}
		}
	}
	
	/**
	 * Gets the data for this VPN connection.
	 * @return the data as a byte array, or null
	 */
	public byte[] getData()
	{
		byte[] data = null;
		try
		{
			if (handle != 0 && service != null)
				data = service.getVpnConnectionData(handle);
		}
		catch (RemoteException e)
		{
			DebugLogger.logError("Samsung", "RemoteException: " + e.getMessage());
		}
		return data;
	}
	
	/**
	 * Overrides the equals method to provide a comparison of the data for this instance
	 * with that of the passed in instance
	 */
	@Override
	public boolean equals(Object other)
	{
		// Two connections are equal when their data bytes match. A remote failure falls back to
		// identity comparison.
		if (!(other instanceof SamsungEnterpriseVpnConnection))
			return false;
		try
		{
			byte[] ownData = service != null ? service.getVpnConnectionData(handle) : null;
			byte[] otherData = ((SamsungEnterpriseVpnConnection)other).getData(); 
			return Arrays.equals(ownData, otherData);
		}
		catch (RemoteException e)
		{
			DebugLogger.logError("Samsung", "RemoteException: " + e.getMessage());
			return super.equals(other);
		}
	}
	
	/**
	 * Overrides the hashCode method to derive the hash from the connection data.
	 */
	@Override
	public int hashCode()
	{
		int hashCode = 0;
		try
		{
			// The hash is the first four data bytes read as a big-endian int. For example, bytes
			// 00 00 01 02 give 258. A remote failure gives 0.
			byte[] bytes = service != null ? service.getVpnConnectionData(handle) : null;
			if (bytes != null)
			{
		    final ByteBuffer buffer = ByteBuffer.wrap(bytes);
		    hashCode = buffer.getInt();
			}
		}
		catch (RemoteException e)
		{
			DebugLogger.logError("Samsung", "RemoteException: " + e.getLocalizedMessage(), e);
		}
		return hashCode;	
	}
	
	//***************************  PARCELABLE STUFF  **********************/
    public static final Parcelable.Creator<SamsungEnterpriseVpnConnection> CREATOR = new Parcelable.Creator<SamsungEnterpriseVpnConnection>() 
    {
        public SamsungEnterpriseVpnConnection createFromParcel(Parcel in) 
        {
            return new SamsungEnterpriseVpnConnection(in);
        }

        public SamsungEnterpriseVpnConnection[] newArray(int size) 
        {
            return new SamsungEnterpriseVpnConnection[size];
        }
    };
    
    @Override
    public int describeContents()
    {
        return 0;
    }
	@Override
	public void writeToParcel(Parcel dest, int flags)
	{
        dest.writeInt(handle);
	}
}
