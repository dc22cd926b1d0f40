/*
 * Provides a lazily built singleton that reaches the Samsung multi-user manager in two ways. The
 * constructor loads MultiUserManager by name and calls its static getInstance(Context)
 * reflectively, keeping the result in a static field. isMultipleUsersSupported then queries that
 * field by reflection, while allowUserCreation calls the class directly. When the class or method
 * cannot be found, the static manager stays null and the reflective query answers false.
 */
package com.Android.Afaria.knoxstandard;

import android.app.enterprise.multiuser.MultiUserManager;
import android.content.Context;

import com.Android.Afaria.AfariaMain;
import com.Android.Afaria.tools.DebugLogger;
import com.Android.Afaria.tools.ReflectionHelper;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class MultiUserHelper {

    private static MultiUserHelper instance = null;
    /**
     * Static and set only in the constructor, so it holds whatever the first getInstance call
     * obtained.
     */
    private static Object manager;

    private MultiUserHelper(Context context) {

        Method getMultiUserManagerMethod = null;
        try {
            
            // Loading by name turns a missing class into a logged ClassNotFoundException instead
            // of an error out of the constructor.
            Class<?> multiUserManagerClass = Class.forName("android.app.enterprise.multiuser.MultiUserManager");
            getMultiUserManagerMethod = multiUserManagerClass.getMethod("getInstance", Context.class);
            
        } catch (NoSuchMethodException e) {
            DebugLogger.logError("Samsung", "NoSuchMethodException: " + e.getMessage());
        } catch (ClassNotFoundException e) {
            DebugLogger.logError("Samsung", "ClassNotFoundException: " + e.getMessage());
        } catch (NullPointerException e) {
            DebugLogger.logError("Samsung", "NullPointerException: " + e.getMessage());
        } catch (SecurityException e) {
            DebugLogger.logError("Samsung", "SecurityException: " + e.getMessage());
        } catch (IllegalArgumentException e) {
            DebugLogger.logError("Samsung", "IllegalArgumentException: " + e.getMessage());
        }

        // A failed lookup leaves the method null, so the invoke is skipped and manager stays null.
        if (getMultiUserManagerMethod != null) {
            try {
                // getInstance is static, so the target is null; the context is the one given to
                // the first getInstance call.
                manager = getMultiUserManagerMethod.invoke(null, context);
            } catch (InvocationTargetException e) {
                // A failure inside getInstance, or an access failure, is printed rather than
                // logged, and manager stays null.
                e.printStackTrace();
            } catch (IllegalAccessException e) {
                e.printStackTrace();
            }
        }
    }

    public static MultiUserHelper getInstance(Context context) {
        // The context is used only on the first call; later calls return the cached helper.
        if (instance == null) {
            instance = new MultiUserHelper(context);
        }
        return instance;
    }

    /**
     * A null manager is logged and gives false. Any failure inside the try, or a null result,
     * gives false.
     */
    public boolean isMultipleUsersSupported() {
        if (manager == null) {
            DebugLogger.logError("Samsung", "MultiUserManager is not available");
            return false;
        }
        // The reflected name is multipleUsersSupported, looked up with no parameter types.
        Method isMultiUserSupported = ReflectionHelper
                .findMethod(manager.getClass(), "multipleUsersSupported", (Class[]) null);
        boolean result = false;

        try {
            Object resultO = ReflectionHelper.invokeMethod(manager, isMultiUserSupported);
            if (resultO != null) {
                result = Boolean.parseBoolean(resultO.toString());
            }

            
        } catch (Exception e) {
            e.printStackTrace(); 
        }
        return result;
    }
    
    /**
     * Uses MultiUserManager directly, not the reflected manager. Exceptions are logged
     * and give false. Catching Error covers the class being absent at run time, which the log
     * labels NoClassDefFoundError.
     */
    public boolean allowUserCreation(boolean allow)
    {
        //allowUserCreation(boolean) | Policy
       boolean result = false;

       try
       {
          MultiUserManager edm = MultiUserManager.getInstance(AfariaMain.getAppContext());
          if (edm != null) {
        	    Boolean ret = edm.allowUserCreation(allow);
        	    // A null reply leaves result false.
        	    if (ret != null) {
                   result = Boolean.parseBoolean(ret.toString());
        	    }	
          }
       }
       catch (Exception e)
       {
          DebugLogger.logError("Samsung", "Exception: " + e.getMessage());


       }
       catch (Error err)
       {
          DebugLogger.logError("Samsung", "NoClassDefFoundError: " + err.getMessage());
       }
       return result;
    }

}
