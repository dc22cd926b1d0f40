package com.Android.Afaria.samsung;

import android.os.RemoteException;

import com.Android.Afaria.tools.DebugLogger;

/**
 * Every query below follows one pattern. It calls the service only when policyId is non-zero and
 * service is non-null. A RemoteException is logged and swallowed, so callers get the default value
 * instead of an exception.
 */
public class SamsungCertificateManager extends SamsungPolicyBase
{
    private static SamsungCertificateManager instance;

    public SamsungCertificateManager(Object service)
    {
        super(service);
    }

    /**
     * One instance is shared. The first call builds it with the given service; later calls pass
     * the new service to bind on the existing instance instead of building another.
     */
    static SamsungCertificateManager getInstance(Object service)
    {
        if(instance == null)
        {
            instance = new SamsungCertificateManager(service);
        }
        else
        {
            instance.bind(service);
        }

        return instance;
    }

    /**
     * Checks whether the credential store is enabled.<br/>
     * @return {@code true} if the credential store is enabled
     *         {@code false} otherwise.
     */
    public boolean isCertificateStoreEnabled()
    {
        // Starts false, so an unbound policy, a missing service and a remote failure all read the
        // same as a disabled store.
        boolean isEnabled = false;

        try
        {
            if(policyId != 0)
            {
                if(service != null)
                {
                    isEnabled = service.isCertificateStoreEnabled(policyId);
                }
            }
        }
        catch(RemoteException e)
        {
            DebugLogger.logError("Samsung", "RemoteException: " + e.getMessage());
        }
        return isEnabled;
    }

    /**
     * Checks whether a specific certificate exists.<br/>
     * @param keyName the alias for the certificate
     * @return {@code true} if the certificate exists
     *         {@code false} otherwise.
     */
    public boolean hasCertificate(String keyName)
    {
        // false covers both "no such alias" and "could not ask". keyName, null included, is passed
        // on without checks.
        boolean hasCertificate = false;

        try
        {
            if(policyId != 0)
            {
                if(service != null)
                {
                    hasCertificate = service.hasCertificate(policyId, keyName);
                }
            }
        }
        catch(RemoteException e)
        {
            DebugLogger.logError("Samsung", "RemoteException: " + e.getMessage());
        }
        return hasCertificate;
    }

    /**
     * Retrieves a specific certificate by its keyName.<br/>
     * @param keyName the alias of the certificate retrieved.
     * @return Returns the certificate in the form of a string,
     *         {@code null} otherwise.
     */
    public String getCertificateValue(String keyName)
    {
        // null means either no certificate under keyName or no answer from the service; callers
        // cannot tell which.
        String certificateValue = null;

        try
        {
            if(policyId != 0)
            {
                if(service != null)
                {
                    certificateValue = service.getCertificateValue(policyId, keyName);
                }
            }
        }
        catch(RemoteException e)
        {
            DebugLogger.logError("Samsung", "RemoteException: " + e.getMessage());
        }
        return certificateValue;
    }

    /**
     * Retrieves a list of aliases for all the certificate installed in the credential storage.<br/>
     * @return Returns the list of aliases if successful {@code null} otherwise.
     */
    public String[] getCertificateAliases()
    {
        // null, not an empty array, is the fallback. An empty array can only come from the service
        // itself.
        String[] aliases = null;

        try
        {
            if(policyId != 0)
            {
                if(service != null)
                {
                    aliases = service.getCertificateAliases(policyId);
                }
            }
        }
        catch(RemoteException e)
        {
            DebugLogger.logError("Samsung", "RemoteException: " + e.getMessage());
        }
        return aliases;
    }

    /**
     * Retrieves the type of certificate
     * @param keyName the alias of the certificate retrieved.
     * @return Returns the type of certificate in a string, {@code null} otherwise.
     */
    public String getCertificateType(String keyName)
    {
        // null on any failure, the same as an unknown alias.
        String certificateType = null;

        try
        {
            if(policyId != 0)
            {
                if(service != null)
                {
                    certificateType = service.getCertificateType(policyId,keyName);
                }
            }
        }
        catch(RemoteException e)
        {
            DebugLogger.logError("Samsung", "RemoteException: " + e.getMessage());
        }
        return certificateType;
    }

    /**
     * Retrieves the subject of the certificate
     * @param keyName the alias of the certificate retrieved.
     * @return Returns the subject of the certificate in a string, {@code null} otherwise.
     */
    public String getCertificateSubject(String keyName)
    {
        // Same fallback as getCertificateType: null when the service is not reached.
        String certificateSubject = null;

        try
        {
            if(policyId != 0)
            {
                if(service != null)
                {
                    certificateSubject = service.getCertificateSubject(policyId, keyName);
                }
            }
        }
        catch(RemoteException e)
        {
            DebugLogger.logError("Samsung", "RemoteException: " + e.getMessage());
        }
        return certificateSubject;
    }

    /**
     * Retrieves the issuer of certificate
     * @param keyName the alias of the certificate retrieved.
     * @return Returns the issuer of the certificate in a string, {@code null} otherwise.
     */
    public String getCertificateIssuer(String keyName)
    {
        // null when the service is not reached or the call fails remotely.
        String certificateIssuer = null;
        try
        {
            if(policyId != 0)
            {
                if(service != null)
                {
                    certificateIssuer = service.getCertificateIssuer(policyId, keyName);
                }
            }
        }
        catch(RemoteException e)
        {
            DebugLogger.logError("Samsung", "RemoteException: " + e.getMessage());
        }
        return certificateIssuer;
    }
}
