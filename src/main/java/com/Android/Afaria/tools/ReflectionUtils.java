package com.Android.Afaria.tools;

import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.Method;

/**
 * Common reflection methods.
 */
public abstract class ReflectionUtils
{
    // A tag to be used for logging:
    private static final String TAG = "MobSec";
    
    /**
     * Get a public field from a specified class.
     * 
     * @param targetClass the target class. 
     * @param fieldName the field name.
     * @return the field that is obtained from the class or null if some exceptions occured.
     */
    public static Field findField(Class<?> targetClass, String fieldName)
    {
        Field field = null;

        try
        {
            // getField sees only public fields, including inherited ones. Any other field ends in
            // the NoSuchFieldException branch.
            field = targetClass.getField(fieldName);
        }
        catch (SecurityException e)
        {
            DebugLogger.logError(TAG, "SecurityException: " + e.getMessage());
            return null;
        }
        catch (NoSuchFieldException e)
        {
            DebugLogger.logError(TAG, "NoSuchFieldException: " + e.getMessage());
            return null;
        }

        return field;
    }

    /**
     * Extract the value of a Field from a specified object.
     * 
     * @param targetObject the target object to extract the field value from. 
     * @param field the field that is to be used.
     * @return the object that holds target data or null if some exceptions occured.
     */
    public static Object getFieldValue(Object targetObject, Field field)
    {
        try
        {
            // For a static field targetObject is ignored. A null field, or a null target for an
            // instance field, lands in the NullPointerException branch.
            return field.get(targetObject);
        }
        catch (IllegalArgumentException e)
        {
            DebugLogger.logError(TAG, "IllegalArgumentException: " + e.getMessage());
        }
        catch (IllegalAccessException e)
        {
            DebugLogger.logError(TAG, "IllegalAccessException: " + e.getMessage());
        }
        catch (NullPointerException e)
        {
            DebugLogger.logError(TAG, "NullPointerException: " + e.getMessage());
        }
        
        // null is returned both on failure and for a field whose value really is null, so callers
        // cannot tell the two apart.
        return null;
    }
    
    /**
     * Set a declared field to a specified value on a specified object.
     * 
     * @param targetObject the target object to set the field on. 
     * @param fieldName the field name that is used.
     * @param value the value that it to be set.
     */
    public static void setFieldValue(Object targetObject, String fieldName, Object value)
    {
        // Every failure is logged and swallowed, and the caller gets no indication that the value
        // was not set.
        try
        {
            // getDeclaredField sees fields of any access level, but only those declared on the
            // runtime class itself, not on its superclasses. The field is made accessible before
            // it is set.
            Field field = targetObject.getClass().getDeclaredField(fieldName);
            field.setAccessible(true);
            
            // A value of the wrong type, or null for a primitive field, ends in the
            // IllegalArgumentException branch.
            field.set(targetObject, value);
        }
        catch (SecurityException e)
        {
            DebugLogger.logError(TAG, "SecurityException: " + e.getMessage());
        }
        catch (NoSuchFieldException e)
        {
            DebugLogger.logError(TAG, "NoSuchFieldException: " + e.getMessage());
        }
        catch (IllegalAccessException e)
        {
            DebugLogger.logError(TAG, "IllegalAccessException: " + e.getMessage());
        }
        catch (IllegalArgumentException e)
        {
            DebugLogger.logError(TAG, "IllegalArgumentException: " + e.getMessage());
        }
    }

    /**
     * Same as {@link ReflectionHelper#findMethod(Class, String, Class...)}.
     */
    public static Method findMethod(Class<?> classType, String methodName, Class<?>... paramTypes)
    {
        return ReflectionHelper.findMethod(classType, methodName, paramTypes);
    }

    /**
     * Same as {@link ReflectionHelper#invokeMethod(Object, Method, Object...)}.
     */
    public static Object invokeMethod(Object objectInstance, Method targetMethod, Object... args)
        throws IOException, DisableKeyguardFeaturesMissingException
    {
        return ReflectionHelper.invokeMethod(objectInstance, targetMethod, args);
    }
}
