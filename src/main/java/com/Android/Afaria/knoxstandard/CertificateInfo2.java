/*
 * Wraps a platform certificate record and, through applyFields, fetches its certificate by calling
 * getCertificate reflectively on the wrapped object held by SamsungInfoBase. Only IOException and
 * DisableKeyguardFeaturesMissingException are caught; each is logged and leaves the result null.
 */
package com.Android.Afaria.knoxstandard;

import com.Android.Afaria.tools.DebugLogger;
import com.Android.Afaria.tools.DisableKeyguardFeaturesMissingException;
import com.Android.Afaria.tools.ReflectionHelper;

import java.io.IOException;
import java.lang.reflect.Method;
import java.security.cert.Certificate;

public class CertificateInfo2 extends SamsungInfoBase {

	public CertificateInfo2(Object source) 
	{
		super(source, "android.app.enterprise.CertificateInfo");
	}
	
	// Returns the certificate held by the wrapped Samsung object, or null.
	public Certificate applyFields()
	{
		Class<?> sourceClass = policyObject.getClass();
		Method method = ReflectionHelper.findMethod(sourceClass, "getCertificate", (Class[]) null);
		Certificate out = null;
		
        try 
		{
        	// A null reply leaves out as null. Any other reply is cast to Certificate, and a reply
        	// of another type throws ClassCastException, which neither catch handles.
        	Object object = ReflectionHelper.invokeMethod(policyObject, method);
        	if(object != null)
        		out = (Certificate)object;
		} 
		catch (IOException e) 
		{
			DebugLogger.logError("Samsung", "SamsungCertificateInfo IOException: " + e.getMessage());
		}
		catch (DisableKeyguardFeaturesMissingException e) 
		{
			DebugLogger.logError("Samsung", "DisableKeyguardFeaturesMissingExcepton: " + e.toString());
		}
		return out;
	}
}
