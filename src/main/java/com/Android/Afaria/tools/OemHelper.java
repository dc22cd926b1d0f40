/*
 * Picks which vendor device-management API the client should use: Samsung when the
 * SamsungElmActivated property is true or the installed MMEP service reports AES support,
 * otherwise LG when its manager can be obtained, otherwise Base.
 */
package com.Android.Afaria.tools;

import com.Android.Afaria.AfariaMain;
import com.Android.Afaria.core.ClientProperties;
import com.Android.Afaria.mmep.MmepManager;
import com.Android.Afaria.samsung.SamsungPolicyHelper;
import com.Android.SamsungMMEP.SamsungMMEP.MmepSession;
import com.lge.mdm.LGMDMManager;

public class OemHelper
{

	public enum MdmType
	{
		Base, Samsung, LG;
	}
	
	public static MdmType getMdmType()
	{
		MdmType mdmType = MdmType.Base;
		
		// Samsung is checked first, so it wins on a device where both APIs answer.
		if (isSamsungMdmActive())
		{
			mdmType = MdmType.Samsung;
		}
		else if (isLgMdmAvailable())
		{
			mdmType = MdmType.LG;
		}
		
		return mdmType;
	}
	
	private static boolean isLgMdmAvailable()
	{
		try
		{
			// Any error here means the LG MDM API is not available.
			LGMDMManager mdm = LGMDMManager.getInstance();
			if ( mdm != null )
			{
				return true;
			}
		}
		catch (Throwable t)
		{
		}
		
		// Reached when the manager is null or loading it throws, such as when the LG library is
		// absent at run time.
		return false;
	}
	
	private static boolean isSamsungMdmActive()
    {
		boolean samsungMdmActive = false;
		
		if (ClientProperties.getBoolean("SamsungElmActivated", false))
		{
			samsungMdmActive = true;
		}
		else if (MmepManager.isMmepInstalled(AfariaMain.getAppContext()))
		{
	        MmepSession mmepSession = new MmepSession(AfariaMain.getAppContext());
	        mmepSession.open();
	        SamsungPolicyHelper spolicy = new SamsungPolicyHelper();
			
	        samsungMdmActive = spolicy.isAesSupported();
		    mmepSession.close();
		}
		
 		return samsungMdmActive;
    }

}
