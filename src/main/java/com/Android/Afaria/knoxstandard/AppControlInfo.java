/*
 * Copies an application control record from a platform object into public fields. handleField
 * matches each source field name without regard to letter case.
 */
package com.Android.Afaria.knoxstandard;

import java.lang.reflect.Field;
import java.util.List;

public class AppControlInfo extends SamsungInfoBase
{	
	public String adminPackageName;
	public List<String> entries;
	
	
	public AppControlInfo(Object source) 
	{
		super(source, "com.samsung.android.knox.application.AppControlInfo");
	}
	
	/**
	 * CREATOR and mQueueLock are skipped. Any other unmatched name throws UnknownFieldException,
	 * so a field added to the platform class needs its own branch here.
	 */
	@Override
	protected void handleField(Field field) throws UnknownFieldException, IllegalAccessException
	{		
		String fieldName = field.getName();
		if(fieldName.equalsIgnoreCase("adminPackageName"))
			adminPackageName = getStringValue(field);
		else if(fieldName.equalsIgnoreCase("entries"))
			entries = getStringList(field);		
		else if(fieldName.equalsIgnoreCase("CREATOR"))
			return;		
		else if(fieldName.equalsIgnoreCase("mQueueLock"))	// we do not care about lock object
			return;				
		else
			throw new UnknownFieldException("Unknown field encountered in SamsungAppControlInfo.  Name: " + field.getName());		
	}
}
