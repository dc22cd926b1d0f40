/*
 * Copies an application's package name and usage figure from a platform object into public fields.
 */
package com.Android.Afaria.knoxstandard;

import java.lang.reflect.Field;

public class AppInfo extends SamsungInfoBase
{
	public String packageName;
	public double usage;
	
	public AppInfo(Object source)
	{
		super(source, "android.app.enterprise.AppInfo");	
	}
	
	/**
	 * mUsage is read with getDouble, which widens any numeric primitive field to double. CREATOR
	 * is skipped, and any other name throws UnknownFieldException.
	 */
	@Override
	protected void handleField(Field field) throws UnknownFieldException, IllegalAccessException
	{		
		String fieldName = field.getName();
		if(fieldName.equalsIgnoreCase("mPackageName"))
			packageName = getStringValue(field);
		else if(fieldName.equalsIgnoreCase("mUsage"))
			usage = field.getDouble(policyObject);		
		else if(fieldName.equalsIgnoreCase("CREATOR"))
			return;		
		else
			throw new UnknownFieldException("Unknown field encountered in SamsungAppInfo.  Name: " + field.getName());		
	}
}
