package com.Android.Afaria.samsung;

import android.os.Parcel;
import android.os.Parcelable;
import android.os.RemoteException;

import com.Android.Afaria.tools.DebugLogger;
import com.Android.SamsungMMEP.SamsungMMEP.MmepApnService;
import com.Android.SamsungMMEP.SamsungMMEP.MmepSession;

/**
 * Info class that provides methods to get or change a Wi-Fi Enterprise profile
 * of the Samsung Wi-.Fi Manager.
 * 
 * NOTE: accesses the SamsungMMEP plugin for the necessary API methods.
 */
public class SamsungWifiAdminProfile implements Parcelable
{
	private MmepApnService service = null;
	private int handle = 0;
	
/**
 * CONSTRUCTOR
 */
	public SamsungWifiAdminProfile()
	{
		// The handle comes from the service. With no service it stays 0; if the call fails it is set to -1.
		service = MmepSession.getService();
		if (service != null)
		{
			try
			{
				handle = service.createWifiProfile();
			}
			catch (RemoteException e)
			{
				handle = -1;
				DebugLogger.logError("Samsung", "RemoteException: " + e.getMessage());
			}
		}
	}
	
	/**
	 * The handle is restored from the parcel and the service is taken from the current session.
	 */
	private SamsungWifiAdminProfile(Parcel pIn)
	{
		service = MmepSession.getService();
		handle = pIn.readInt();
	}
	
	/**
	 * Returns the handle to the SamsungWifiProfile
	 * @return
	 */
	public int getHandle()
	{
		return handle;
	}
	
	/**
	 * Method to set the profile object to the Wi-Fi Manager
	 * @param value
	 */
	public void setProfileValue(String value)
	{
		try
		{
			// The call goes through only with a service and a handle other than -1. A
			// RemoteException is logged and the value is not applied.
			if (handle != -1 && service != null)
				service.setWifiProfileValue(handle, value);
		}
		catch (RemoteException e)
		{
			DebugLogger.logError("Samsung", "RemoteException: " + e.getMessage());
		}
	}
	
	/**
	 * Method to get the profile name from the Wi-Fi Manager.
	 * @return
	 */
	public String getProfileName()
	{
		String profileName = null;
		try
		{
			if (handle != -1 && service != null)
			profileName = service.getWifiProfileName(handle);
		}
		catch (RemoteException e)
		{
			DebugLogger.logError("Samsung", "RemoteException: " + e.getMessage());
		}
		return profileName;
	}
	
	/**
	 * Method to set the name for the Enterprise Wi-Fi profile.
	 * @param name
	 */
	public void setProfileName(String name)
	{
		try
		{
			if (handle != -1 && service != null)
				service.setWifiProfileName(handle, name);
		}
		catch (RemoteException e)
		{
			DebugLogger.logError("Samsung", "RemoteException: " + e.getMessage());
		}
	}
	
	//**************** PARCEABLE STUFF  ************************/
	
    public static final Parcelable.Creator<SamsungWifiAdminProfile> CREATOR = new Parcelable.Creator<SamsungWifiAdminProfile>() 
    {
        public SamsungWifiAdminProfile createFromParcel(Parcel in) 
        {
            return new SamsungWifiAdminProfile(in);
        }

        public SamsungWifiAdminProfile[] newArray(int size) 
        {
            return new SamsungWifiAdminProfile[size];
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
