package com.Android.Afaria.LG;

import android.content.ComponentName;
import android.content.Context;

import com.Android.Afaria.security.DeviceAdminController;
import com.Android.Afaria.tools.DebugLogger;
import com.lge.mdm.LGMDMManager;

/**
 * Wraps the certificate APIs of the LG MDM manager.
 */
public class LgCertificateManager extends LgMdmBase 
{
    private LGMDMManager mdmManager = null;
	private ComponentName adminComponent = null;
    
    /**
     * Creates a new instance of the MDM Certificate Manager.
     * 
     * @param origCtx - Original creating context.
     */
    public LgCertificateManager(Context origCtx)
    {
    	super();

    	// Save the admin component name.
    	adminComponent = new ComponentName(origCtx, DeviceAdminController.class);
        
        // Stays false unless getInstance() returns non-null, so the methods below can gate every
        // mdmManager call on isEnabled().
        this.enabled = false;
        
        try {
            mdmManager = LGMDMManager.getInstance();                                        
            if (mdmManager != null) {
                this.enabled = true; 
            }
        } catch (NullPointerException e) {
            DebugLogger.logError("LG", "NullPointerException: " + e.getMessage());
        } catch (NoClassDefFoundError e) {
        	// NoClassDefFoundError is an Error, not an Exception, so it needs its own catch; it is
        	// thrown when the LG MDM library is absent from the device.
        	DebugLogger.logWarning("LG", "NoClassDefFoundError: " + e.getMessage());
        } catch (Exception e) {
            DebugLogger.logError("LG", "Exception: " + e.getMessage());
        }        
	}
                
    /**
     * Installs the provided certificate on the device.  This is similar to the
     * LG MDM Certificate InstallCertificate function but doesn't need the
     * admin component name since it is handled automatically.
     * 
     * @return see getResultDescription()
     */
    public int installCertificate(byte[] data, String alias) 
    {
        // Stays 0 when the MDM is unavailable or the method is missing; getResultDescription maps
        // 0 to "Unknown", not to a success code.
        int result = 0;
        
        if (this.isEnabled()) {
        	try {
            result = mdmManager.installCertificate(adminComponent, data, alias);
        	}
	        catch (NoSuchMethodError nsme) {
	        	DebugLogger.logWarning("LG", "No such method error on installCert. This is likely a newer device.", nsme);	        	
	        }
        }
        
        return result;
    }
    
    /**
     * Installs the provided certificate on the device.  This is similar to the
     * LG MDM Certificate InstallCertificate function but doesn't need the
     * admin component name since it is handled automatically.
     * 
     * @return see getResultDescription()
     */
    public int installCertificateWithPassword(byte[] data, String password, String alias) 
    {
        int result = 0;
        
        if (this.isEnabled()) {
        	try {
                result = mdmManager.installCertificate(adminComponent, data, password, alias);
        	}
	        catch (NoSuchMethodError nsme) {
	        	DebugLogger.logWarning("LG", "No such method error on installCert. This is likely a newer device.", nsme);	        	
	        }
        }
        
        return result;
    }
    
    /**
     * Get result description for install cert results.
     * 
     * @return String result of install cert operation
     */
    public String getResultDescription(int result){
       
        String resultCertInstallStr = "Unknown";
        
        // Only codes 1 to 8 are known, and 1 is the sole success; 0 and any other value give
        // "Unknown".
        switch(result){
        
            case 5: resultCertInstallStr = "CERTIFICATE_ERROR"; break;
            case 7: resultCertInstallStr = "CERTIFICATE_HAS_NO_CERTIFICATE"; break;
            case 6: resultCertInstallStr = "CERTIFICATE_PASSWORD_FAILED"; break;            
            case 2: resultCertInstallStr = "FILE_NOT_FOUND"; break;
            case 4: resultCertInstallStr = "FILE_NOT_READ"; break;            
            case 3: resultCertInstallStr = "FILE_SIZE_LARGE"; break;
            case 8: resultCertInstallStr = "KEYSTORE_LOCKED"; break;
            case 1: resultCertInstallStr = "CERTIFICATE_INSTALLED"; break;
        }
                        
        return resultCertInstallStr;        
    }
	    
	/* Resets all credentials to initial state.*/
	public void resetCredentials()
	{
		if (this.isEnabled())
		{
			try {
				mdmManager.resetCredentials(adminComponent);
			} catch (NoSuchMethodError nsme) {
				DebugLogger.logWarning("LG", "No such method error on resetCredentials. This is likely a newer device.", nsme);
			}
		}
	}
	
	/* Initializes secure credentials.*/
	public boolean initialize(String password)
	{
		if (this.isEnabled()) 
		{
			try {
				boolean result = mdmManager.initializeCertificate(adminComponent, password);
				return result;
			} catch (NoSuchMethodError nsme) {
				DebugLogger.logWarning("LG", "No such method error on initialize. This is likely a newer device.", nsme);
			}
		}
		
		// Also returned when the MDM is unavailable or the method is missing, so callers cannot
		// tell that apart from an API failure.
		return false;
	}
	
	/* Uninstalls a certificate. */
	public boolean uninstallCertificate(String alias)
	{
        if (this.isEnabled()) 
        {
			try {		   
		        return mdmManager.uninstallCertificate(adminComponent, alias); 
			} catch (NoSuchMethodError nsme) {
				DebugLogger.logWarning("LG", "No such method error on uninstallCert. This is likely a newer device.", nsme);
			}
        }
                        
        return false;
	}	 
}
