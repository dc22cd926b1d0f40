package com.Android.Afaria.samsung;

import android.os.Parcel;
import android.os.Parcelable;
import android.os.RemoteException;

import com.Android.Afaria.tools.DebugLogger;
import com.Android.SamsungMMEP.SamsungMMEP.MmepApnService;
import com.Android.SamsungMMEP.SamsungMMEP.MmepSession;

import java.security.cert.Certificate;

/**
 * An info class that provides methods to retrieve a certificate
 * from the Samsung MMEP service.
 */
public class SamsungCertificateInfo implements Parcelable
{
	private MmepApnService service = null;
	private int handle = 0;
	
/**
 * Retrieves the certificate for this handle
 * @return the certificate, or null if there is none
 */
	public Certificate getCertificate()
	{
		Certificate certificate = null;
		try
		{
			// A handle of 0 means there is no certificate. The service comes from MmepSession on
			// each call, not from the field.
			if (handle != 0)
				certificate = MmepSession.getService().<ParcelableCertificate>getCertificateInfo(handle).certificate;
		}
		catch (RemoteException e)
		{
			// A remote failure is logged and returns null, the same as having no certificate.
			DebugLogger.logError("Samsung", "RemoteException: " + e.getMessage());
		}
		return certificate;
	}
	
	/************************** PARCELABLE STUFF ***************************/
	private SamsungCertificateInfo(Parcel pIn)
	{
		// Only the handle crosses the Parcel. The certificate is fetched from the service again
		// each time it is asked for.
		handle = pIn.readInt();
	}

	public static final Parcelable.Creator<SamsungCertificateInfo> CREATOR = new Parcelable.Creator<SamsungCertificateInfo>() 
	{
		public SamsungCertificateInfo createFromParcel(Parcel in) 
		{
			return new SamsungCertificateInfo(in);
		}

		public SamsungCertificateInfo[] newArray(int size) 
		{
			return new SamsungCertificateInfo[size];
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
