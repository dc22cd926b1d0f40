/*
 * Reads the tenant id from ClientProperties, where it may be stored bare or prefixed with a
 * transmitter id and a colon. getTenantIdOrDefault and getQualifiedTenantId convert it to either
 * form.
 */
package com.Android.Afaria.tools;

import com.Android.Afaria.core.ClientProperties;

public class TenantIdUtil {
	
    public static int getTenantId()
    {
    	return getTenantIdOrDefault(0);
    }
    
    public static int getTenantIdOrDefault(int defaultValue)
    {
        String qualifiedTenantId = readTenantId();
        if (qualifiedTenantId != null) 
        {
        	// Keeps only the text after the last colon, so "abc:42" gives 42. That text must parse
        	// as an int, or parseInt throws NumberFormatException.
        	int lastColonIndex = qualifiedTenantId.lastIndexOf(":");
        	final int COLON_NOT_FOUND = -1;
        	if (lastColonIndex != COLON_NOT_FOUND) 
        	{
        		qualifiedTenantId = qualifiedTenantId.substring(lastColonIndex + 1);
        	}
        }
        return (qualifiedTenantId != null) ? Integer.parseInt(qualifiedTenantId) : defaultValue;
    }
    	
    public static String getTransmitterId()
    {
    	return ClientProperties.getDecryptedString("TransmitterID", null);
    }
    
    public static String getQualifiedTenantId()
    {
        String qualifiedTenantId = readTenantId();
        // Only a non-empty id without a colon is qualified, and only when a transmitter id exists.
        // For example, "42" with transmitter "T" becomes "T:42".
        if (qualifiedTenantId != null && !qualifiedTenantId.equals("") && !qualifiedTenantId.contains(":")) 
        {
        	String transmitterId = getTransmitterId();
        	if (transmitterId != null) 
        	{  
        		qualifiedTenantId = transmitterId + ":" + qualifiedTenantId;
        	}
        }
        return qualifiedTenantId;
    }

    private static String readTenantId()
    {
        return ClientProperties.getString("tenantID", null);
    }
}
