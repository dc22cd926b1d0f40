package com.Android.Afaria.temdb;

import android.content.Context;

/**
 * Callers get the ConnectionLogDb interface while the implementation class stays package-private.
 */
public class ConnectionLogDbFactory
{
   /**
    * Creates a new instance of the ConnectionLogDb object.
    * @return The new ConnectionLogDb object which the caller is responsible for disposing.
    */
    public static ConnectionLogDb NewConnectionLogDb(Context context)
        {
    	// Every call builds a new instance with its own table cursors. The caller must call
    	// close() on it.
    	ConnectionLogDbImpl ret = new ConnectionLogDbImpl(context);
        return ret;
        }

}
