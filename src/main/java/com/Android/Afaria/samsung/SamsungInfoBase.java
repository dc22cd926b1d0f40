/*
 * Base for wrappers that read the fields of a given object by reflection. The two-argument
 * constructor checks that the named class loads, stores the object, then passes each field
 * declared on its runtime class to the initField hook, which subclasses override using the getters
 * below. Failures are logged per field, so one bad field does not stop the rest.
 */
package com.Android.Afaria.samsung;

import com.Android.Afaria.tools.DebugLogger;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

public class SamsungInfoBase
{
	protected final static String TAG = "Samsung";
	protected Object mInstance = null;
	
	/**
	 * Lets an initField override reject a field it does not handle; initFields logs it and
	 * continues with the next field.
	 */
	protected class UnknownFieldException extends Exception
	{
		private static final long serialVersionUID = 4511265283946600202L;

		public UnknownFieldException(String detailMessage)
		{
			super(detailMessage);
		}
	}
	
	public SamsungInfoBase()
	{
		
	}
	
	public SamsungInfoBase(Object instance, String classname)
	{
		try
		{
			// A ClassNotFoundException here skips both the assignment and initFields, leaving
			// mInstance null.
			ClassLoader.getSystemClassLoader().loadClass(classname);
			mInstance = instance;
			initFields();
		}
		catch(ClassNotFoundException e)
		{
			DebugLogger.logError(TAG, "ClassNotFoundException: " + e.getMessage());
		}
		catch(NullPointerException e)
		{
			DebugLogger.logError(TAG, "NullPointerException: " + e.getMessage());
		}		
	}
	
	/**
	 * A null or empty list gives null, and null elements are dropped, so ["a", null, 3] yields
	 * ["a", "3"].
	 */
	protected List<String> getStringList(final Field field) 
		throws IllegalArgumentException, IllegalAccessException
	{
		List<String> retStringList = null;
		List<Object> values = (List<Object>)field.get(mInstance);
		if(values != null)
		{
			final int nCount = values.size();
			if(nCount != 0)
			{
				retStringList = new ArrayList<String>(nCount);
				for(int i=0; i<nCount; i++)
				{
					Object value = values.get(i);
					if(value != null)
						retStringList.add(value.toString());
				}
			}
		}
		return retStringList;
	}
	
	protected String getString(final Field field) 
		throws IllegalArgumentException, IllegalAccessException
	{
		String retString = null;
		Object value = field.get(mInstance);
		if(value != null)
			retString = value.toString();
		return retString;
	}
	
	protected byte[] getByteArray(final Field field) 
		throws IllegalArgumentException, IllegalAccessException
	{
		byte[] retByteArray = null;
		Object value = field.get(mInstance);
		if(value != null)
		{
			retByteArray = (byte[])value;
		}
		return retByteArray;
	}
	
	/**
	 * Runs from the constructor, so initField overrides execute before the subclass's own field
	 * initializers; inherited fields are not visited.
	 */
	private void initFields()
	{
		Class<?> c = mInstance.getClass();
        Field[] fields = c.getDeclaredFields();
        for(int i=0; i<fields.length; i++)
        {
            try 
            {
            	initField(fields[i]);
			} 
            catch(IllegalArgumentException e) 
			{
				DebugLogger.logError(TAG, "IllegalArgumentException: " + e.getMessage());
			}
            catch(IllegalAccessException e) 
			{
            	DebugLogger.logError(TAG, "IllegalAccessException: " + e.getMessage());
			}
            catch(UnknownFieldException e)
            {
            	DebugLogger.logError(TAG, "UnknownFieldException: " + e.getMessage());
            }
        }		
	}
	
	/**
	 * The default does nothing, so without an override no field is read.
	 */
	protected void initField(Field field) 
			throws IllegalArgumentException, IllegalAccessException,
			UnknownFieldException 
	{		
	}
	
}
