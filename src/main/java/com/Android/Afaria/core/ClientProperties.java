/*
 * Keeps client settings in one private SharedPreferences file named ClientProperties, reached only
 * through static methods that share the Context and AesStore cipher set by init. init must run
 * first: until then setters return false and getters never touch the store. On its first run, init
 * also writes a set of default properties and an encrypted ClientGUID; the first run is detected
 * by the absence of a ClientPropertiesTimestamp entry. Plain values go straight into the
 * preferences, while encrypted ones pass through the cipher as strings, and Serializable objects
 * are first serialized and Base64-encoded. Each write commits its own editor synchronously.
 */
package com.Android.Afaria.core;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.support.v4.content.ContextCompat;
import android.telephony.TelephonyManager;
import android.util.Base64;

import com.Android.Afaria.core.request.DeviceSettings;
import com.Android.Afaria.security.AfariaAes.AesStore;
import com.Android.Afaria.tools.DebugLogger;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.lang.reflect.Method;
import java.text.SimpleDateFormat;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

/** This class stores client properties in shared preferences, some of them
 * encrypted.
 */
public class ClientProperties
{
	/**
	 * Assigned by init and never cleared in this class; a null value is how each accessor tells
	 * that init has not run, and isInitialized reports exactly that.
	 */
	private static Context context             = null;
	/**
	 * Assigned in init right after context, and used without a null check by every encrypted
	 * setter and getter, so those rely on init having completed.
	 */
	private static AesStore cipher = null;


	// SET
	//
	public static boolean setString(String key, String value)
	{
		// Logs the value in plain text; setStringLogged with log false or the encrypted setters
		// keep the value out of the log.
		return ClientProperties.setStringLogged(key, value, true);
	}


	public static boolean setStringLogged(String key, String value, boolean log)
	{
		boolean done = false;
	
		// A null value or a null or empty key is rejected rather than stored, so the method
		// returns false and leaves any existing entry untouched.
		if ((context != null) && isValidKey(key) && (value != null))
		{
			if(log)
			{
				DebugLogger.logInfo("ClientProperties", 
					String.format("SET(S) - %s : %s", key, value));
			}
			
			SharedPreferences.Editor edit = ClientProperties.editor();
			edit.putString(key, value);
			// commit writes to disk before returning, but its boolean result is not read, so done
			// only reports that the write was made.
			edit.commit();
			done = true;
		}

		return done;
	}
	

	public static boolean setInt(String key, int value)
	{
		boolean done = false;
		
		if ((context != null) && isValidKey(key))
		{
			DebugLogger.logInfo("ClientProperties",
				String.format("SET(I) - %s : %d", key, value));
			
			SharedPreferences.Editor edit = ClientProperties.editor();
			edit.putInt(key, value);
			edit.commit();
			done = true;
		}

		return done;
	}


	public static boolean setLong(String key, long value)
	{
		boolean done = false;
		
		if ((context != null) && isValidKey(key))
		{
			DebugLogger.logInfo("ClientProperties", 
				String.format("SET(L) - %s : %d", key, value));
			
			SharedPreferences.Editor edit = ClientProperties.editor();
			edit.putLong(key, value);
			edit.commit();
			done = true;
		}

		return done;
	}

	
	public static boolean setBoolean(String key, boolean value)
	{
		boolean done = false;
		
		if ((context != null) && isValidKey(key))
		{
			DebugLogger.logInfo("ClientProperties", 
				String.format("SET(B) - %s:%s", key, Boolean.valueOf(value)));
			
			SharedPreferences.Editor edit = ClientProperties.editor();
			edit.putBoolean(key, value);
			edit.commit();
			done = true;
		}

		return done;
	}

	
	public static boolean setEncryptedBoolean(String key, boolean value)
	{
		// Booleans become the encrypted strings "1" or "0"; getFlag turns them back by comparing
		// the decrypted text with "1".
		return ClientProperties.setEncryptedString(key, value ? "1":"0");
	}
	
	
	public static boolean setEncryptedString(String key, String value)
	{
		boolean done = false;
	
		if ((context != null) && isValidKey(key) && (value != null))
		{
			// Only the ciphertext reaches the preferences, and only the key is logged, so the
			// plain value appears in neither.
			String encrypted = cipher.encryptString(value);
			DebugLogger.logInfo("ClientProperties", "SETENCRYPTED(S) - " + key);
				
			SharedPreferences.Editor edit = ClientProperties.editor();
			edit.putString(key, encrypted);
			edit.commit();
			done = true;
		}

		return done;
	}

	
	public static boolean setEncryptedSerializable(String key, Serializable object)
	{
		boolean done = false;
		
		if ((context != null) && isValidKey(key) && (object != null))
		{
			try
			{
				// Serializes the object to bytes, Base64-encodes them so the cipher receives a
				// string, then stores the encrypted string; getEncryptedSerializable undoes these
				// steps in reverse order.
				ByteArrayOutputStream bytes  = new ByteArrayOutputStream();
				ObjectOutputStream    writer = new ObjectOutputStream(bytes);

				writer.writeObject(object);
				writer.flush();
				writer.close();
				bytes.close();

				String encrypted = cipher.encryptString(
					Base64.encodeToString(bytes.toByteArray(), Base64.DEFAULT));
				
				DebugLogger.logInfo("ClientProperties", "SETENCRYPTED(Z) - " + key);

				SharedPreferences.Editor edit = ClientProperties.editor();
				edit.putString(key, encrypted);
				edit.commit();
				done = true;
			}
			catch (Exception e)
			{
				// Any serialization or encryption failure is logged and the method returns false
				// without writing anything.
				DebugLogger.logError("ClientProperties", 
					"ClientProperties.setEncrypted(String,Serializable):", e);
			}
		}

		return done;
	}
	

	// GET
	//
	public static int getIntOrDefault(String key, int defValue)
	{		
		// Reads through the cipher rather than as a plain int, so the stored value must be an
		// encrypted decimal string; -9999 marks missing, empty or unparsable text. A stored -9999
		// therefore also yields defValue.
		int value = readInt(key, true);
		if (value == -9999)
		{
			value = defValue;
		}

		return value;
	}
	
	
	public static int getInt(String key, int defValue)
	{
		// Starts at 0, so before init or on a type mismatch the caller gets 0, not defValue.
		int value = 0;
		
		if ((context != null) && isValidKey(key))
		{
			SharedPreferences prefs = prefs();
			try
			{
				// Throws ClassCastException when the key holds a non-int, such as a value written
				// by setString; that case is logged and 0 is returned.
				value = prefs.getInt(key, defValue);
				DebugLogger.logInfo("ClientProperties", "GET(I) - " + key + ":" + value);
			}
			catch (ClassCastException e)
			{
				DebugLogger.logError("ClientProperties", e.getMessage());
			}
		}

		return value;
	}

	/* Reads an int; when bounded, a stored value smaller than the default
	 * is raised to the default.
	 */
	public static int getIntMin(String key, int defValue, boolean bounded)
	{
		int val = 0;
		if ((context != null) && isValidKey(key))
		{
			SharedPreferences prefs = prefs();
			try
			{
				val = prefs.getInt(key, defValue);
				// Example: stored 5 with defValue 10 gives 10 when bounded and 5 when not; a
				// missing key gives 10 either way.
				if (bounded && (val < defValue))
				{
					val = defValue;
				}
				
				DebugLogger.logInfo("ClientProperties", "GET(I) - " + key + ":" + val);
			}
			catch (ClassCastException e)
			{
				DebugLogger.logError("ClientProperties", e.getMessage());
			}
		}
		
		return val;
	}

	
	public static long getLong(String key, long defValue)
	{
		// Starts at 0, so before init or on a type mismatch the caller gets 0, not defValue.
		long value = 0;
		
		if ((context != null) && isValidKey(key))
		{
			SharedPreferences prefs = prefs();
			try
			{
				value = prefs.getLong(key, defValue);
				DebugLogger.logInfo("ClientProperties", "GET(L) - " + key + ":" + value);
			}
			catch (ClassCastException e)
			{
				DebugLogger.logError("ClientProperties", e.getMessage());
			}
		}
		
		return value;
	}

	
	public static boolean getBoolean(String key, boolean defValue)
	{
		// Starts as false, so before init or on a type mismatch the result is false whatever
		// defValue is.
		boolean flag = false;
		if ((context != null) && isValidKey(key))
		{
			SharedPreferences prefs = prefs();
			try
			{
				flag = prefs.getBoolean(key, defValue);
				DebugLogger.logInfo("ClientProperties", "GET(B) - " + key + ":" + flag);
			}
			catch (ClassCastException e)
			{
				DebugLogger.logError("ClientProperties", e.getMessage());
			}
		}

		return flag;
	}

	
	public static String getDecryptedString(String key, String defValue)
	{
		return getDecryptedStringLogged(key, defValue, true);
	}
	
	
	public static String getDecryptedStringLogged(String key, String defValue, boolean log)
	{
		if ((context != null) && isValidKey(key))
		{
			SharedPreferences prefs = prefs();
			String encrypted = defValue;
			try
			{
				// A missing key hands defValue itself to cipher.decrypt, so callers get the
				// cipher's output for their default, not the default verbatim.
				encrypted = prefs.getString(key, defValue);
				if(log)
				{
					DebugLogger.logVerbose("ClientProperties", "GETENCRYPTED(S) - " + key);						
				}
				
				return cipher.decrypt(encrypted);
			}
			catch (ClassCastException e)
			{
				DebugLogger.logError("ClientProperties", e.getMessage());
			}

			// Reached only after a ClassCastException; it returns the starting fallback
			// undecrypted.
			return encrypted;
		}

		return defValue;
	}

	
	public static boolean getFlag(String key, boolean defValue)
	{
		// The default is turned into "1" or "0" first and then handled like a stored value, so the
		// result is true only when the decrypted text equals "1".
		String flag = getDecryptedString(key, defValue ? "1" : "0");
		return flag.equals("1");
	}

	
	public static Serializable getEncryptedSerializable(String key)
	{
		Serializable result = null;
		
		if ((context != null) && isValidKey(key))
		{
			SharedPreferences prefs = prefs();
			try
			{
				// A missing key skips decoding entirely, leaving the result null.
				String encrypted = prefs.getString(key, null);
				if (encrypted != null)
				{
					DebugLogger.logVerbose("ClientProperties", "GETENCRYPTED(Z) - " + key);

					// Decrypts, Base64-decodes, then deserializes; any failure along the way is
					// caught below and null is returned.
					byte[]                objectData = Base64.decode(cipher.decrypt(encrypted),
																	 Base64.DEFAULT);
					ByteArrayInputStream  bytes      = new ByteArrayInputStream(objectData);
					ObjectInputStream     reader     = new ObjectInputStream(bytes);
					result = (Serializable)reader.readObject();
					reader.close();
				}
			}
			catch (Exception e)
			{
				DebugLogger.logError("ClientProperties", 
					"ClientProperties.getEncryptedSerializable(String):", e);
			}
		}

		return result;
	}
	
	
	public static String getString(String key, String defValue)
	{
		// In getStringQuiet, quiet true is the logging path: the value is logged and cast errors
		// are reported, while quiet false returns silently.
		return getStringQuiet(key, defValue, true);
	}
	
	
	public static String getStringQuiet(String key, String defValue, boolean quiet)
	{
		String value = defValue;
		
		if ((context != null) && isValidKey(key))
		{
			SharedPreferences prefs = prefs();
			try
			{
				value = prefs.getString(key, defValue);
				
				// With quiet false the value returns at once, unlogged.
				if(!quiet)
				{
					return value;
				}
				
				DebugLogger.logInfo("ClientProperties", "GET(S) - " + key + ":" + value);
			}
			catch (ClassCastException e)
			{
				if(quiet)
				{
					DebugLogger.logError("ClientProperties", e.getMessage());
				}
			}
		}

		return value;
	}


	/**
	 * Returns the string stored in the specified key as a duplicate into the specified
	 * output buffer.
	 * 
	 * @param key the key to retrieve from
	 * @param output the buffer to write into
	 * @param defValue the default value to use if the key doesn't exist
	 * @return true if a value was copied into the output buffer
	 */
	public static boolean readStringInto(String key, StringBuilder output, String defValue)
	{
		boolean done = false;
		
		if ((context != null) && isValidKey(key) && (output != null))
		{
			SharedPreferences prefs = prefs();
			try
			{
				// Once the checks pass, the buffer is cleared first, so on a cast error the caller
				// sees it empty rather than holding old contents.
				output.setLength(0);
				String value;
				
				// With a null default, a missing or empty string counts as not found and false is
				// returned. With a non-null default, true is returned even for an absent key, so
				// the result means the buffer was filled, not that the key exists.
				if(defValue == null)
				{
					value = prefs.getString(key, "");
					if(value.length() > 0)
					{
						output.append(value);
						done = true;				
					}
				}
				else
				{
					value = prefs.getString(key, defValue);
					output.append(value);
					done = true;				
				}
				
				DebugLogger.logInfo("ClientProperties", "GET(S) - " + key + ":" + value);
			}
			catch (ClassCastException e)
			{
				DebugLogger.logError("ClientProperties", e.getMessage());
			}
		}

		return done;
	}
	
	
	/**
	 * Reads the encrypted value stored in the specified key, decrypts it and
	 * copies it into the output buffer.
	 * 
	 * @return true if a value was copied into the output buffer
	 */
	public static boolean readDecryptedInto(String key, StringBuilder output, String defValue)
	{
		boolean done = false;
		
		if ((context != null) && isValidKey(key) && (output != null))
		{
			SharedPreferences prefs = prefs();
			try
			{
				output.setLength(0);

				// Mirrors readStringInto, but a non-null default is itself passed through
				// cipher.decrypt when the key is missing; readInt uses this with "-9999".
				if(defValue == null)
				{
					String encrypted = prefs.getString(key, "");
					if(encrypted.length() > 0)
					{
						String value = cipher.decrypt(encrypted);
						output.append(value);
						done = true;				
					}
				}
				else
				{
					String encrypted = prefs.getString(key, defValue);
					String value = cipher.decrypt(encrypted);
					output.append(value);
					done = true;				
				}
				
				DebugLogger.logVerbose("ClientProperties", "GETENCRYPTED(S) - " + key);					
			}
			catch (ClassCastException e)
			{
				DebugLogger.logError("ClientProperties", e.getMessage());
			}
		}

		return done;
	}

	// MISC
	//
	public static boolean isInitialized()
	{
		return (context != null);
	}


	// Older forms of the accessors, as the settings screens call them
	//
	public static void Initialize(Context cont)
	{
		init(cont);
	}

	/**
	 * Each overload below only forwards to the typed accessor, so logging, default and null
	 * handling are those of the target method.
	 */
	public static String get(String key, String defValue)
	{
		return getString(key, defValue);
	}

	public static int get(String key, int defValue)
	{
		return getInt(key, defValue);
	}

	public static boolean get(String key, boolean defValue)
	{
		return getBoolean(key, defValue);
	}

	public static boolean set(String key, String value)
	{
		return setString(key, value);
	}

	public static boolean set(String key, int value)
	{
		return setInt(key, value);
	}

	public static boolean set(String key, boolean value)
	{
		return setBoolean(key, value);
	}


	public static void init(Context cont)
	{
		// A null context is ignored and any earlier setup stays in place. A repeated call replaces
		// the context and cipher and checks the defaults again; they are written only while the
		// timestamp key is absent.
		if (cont != null)
		{
			context = cont;

			// The cipher instance is fetched only after AesStore has received the context.
			AesStore.setContext(cont);
			cipher = AesStore.getInstance();
			// Runs after both fields are set, because setupDefaults writes through the regular
			// setters, which check context and use cipher.
			ClientProperties.ensureDefaults(true);
		}
	}

	
	public static void remove(String ... keys)
	{
		if (context != null)
		{
			SharedPreferences.Editor edit = ClientProperties.editor();
        	
			// All valid keys go into one editor with a single commit, so the removals land
			// together; null or empty keys are skipped.
			for (String key : keys)
        	{
        		if(isValidKey(key))
        		{
        			DebugLogger.logInfo("ClientProperties", "REM - " + key);
					edit.remove(key);
        		}
        	}
        	
        	edit.commit();
		}
	}
	
	
	/** This function will remove the key from properties
	 */
	public static void removeKey(String key)
	{
		if ((context != null) && isValidKey(key))
		{
			DebugLogger.logInfo("ClientProperties", "REM - " + key);		
			SharedPreferences.Editor edit = ClientProperties.editor();
			edit.remove(key);
			edit.commit();
		}
	}
	
	
	public static Map <String,?> getAll2()
	{
		if (context != null)
		{
			DebugLogger.logDebug("ClientProperties", "getAll()");
			// Returns every stored entry, with encrypted ones still in their stored ciphertext
			// form.
			return ClientProperties.prefs().getAll();
		}
		
		return null;
	}


	/** Writes the default properties unless they have been written before.
	 */
	private static boolean ensureDefaults(boolean attempt)
	{
		return ClientProperties.setupDefaults(attempt);
	}
	
	
	private static boolean setupDefaults(boolean attempt)
	{
		boolean ok = true;
	
		if (context != null)
		{
			StringBuilder defaults = new StringBuilder();
		
	     	// The timestamp entry is a written-once marker: if it is present and non-empty,
	     	// nothing is rewritten and true is returned, so later changes to these settings
	     	// survive each init.
	     	if (ClientProperties.readStringInto("ClientPropertiesTimestamp", defaults, null))
	     	{
				return ok;
	     	}
			
			// With attempt false nothing is written and false is returned; init always passes
			// true.
			if (attempt)
			{
				// Only the timestamp write is checked and can stop the setup; the results of the
				// setters that follow are ignored.
				ok = setString	   (	"ClientPropertiesTimestamp", 
										(new SimpleDateFormat("MM.dd.yyyy hh:mm", Locale.US)).format(new java.util.Date()));

				if (!ok)
				{	//
					//Save was not successful, return now.
					return ok;
				}

				// save the client guid to encrypted properties section
				ClientProperties.setEncryptedString("ClientGUID", "{" + getDeviceUuid().toString() + "}");
				// These defaults are plain ints, so they are read with getInt or getIntMin;
				// getIntOrDefault would not find them, because it expects encrypted strings.
				ClientProperties.setInt		   (	"use_win_type_strings", 	0);
			
				ClientProperties.setInt		   (	"push_host_as_domain",   	0);
			
				ClientProperties.setInt		   (	"transport_read_timeout",	1000000);
				ClientProperties.setInt		   (	"transport_read_bufsize",   131072);
				ClientProperties.setInt 	   ( 	"transport_read_emptybufsize",  8192); 
				ClientProperties.setInt		   (	"pconfig_param_windowsize", 4);
				ClientProperties.setInt		   (	"pconfig_param_packetsize", 16384);
				ClientProperties.setInt		   (	"pconfig_param_minpacketsize", 4096);
				ClientProperties.setInt		   (	"pconfig_param_sessiontimeout", 120);
				ClientProperties.setInt		   (	"pconfig_param_retransmisssiontimeout", 60);

				ClientProperties.setString	   (	"default_user", "");

				ClientProperties.setInt 	   (  	"debug_mode", 0);
				ClientProperties.setInt 	   (  	"debug_mode_verbose", 0);
				ClientProperties.setInt 	   (  	"debug_mode_very_verbose", 0);
				ClientProperties.setInt 	   (  	"debug_mode_net", 0);
				ClientProperties.setInt 	   (  	"debug_mode_packets", 0);
				ClientProperties.setInt 	   (  	"debug_mode_security", 0);
				ClientProperties.setInt 	   (  	"connect_retry_count", 2);
				ClientProperties.setInt 	   (  	"connect_retry_delay", 1000);
				ClientProperties.setInt 	   (  	"NitrodeskStatus", 0);
			
				try
				{
					// If the package lookup throws, UpgradeClientVersion is simply not written and
					// the setup still returns true.
					int clientVersionNumber = context.getPackageManager()
							.getPackageInfo(context.getPackageName(), 0).versionCode; 
					ClientProperties.setInt("UpgradeClientVersion",clientVersionNumber);
				}
				catch(Exception e)
				{
					DebugLogger.logError("ClientProperties", "Current client version could not be determined.");
				}
			}
			else
			{
				ok = false;
			}
		}
		else
		{
			ok = false;
		}
		
		return ok;
	}


	/** This method returns a UUID for the device.  Typically, this is going to end
	 * up being the Device ID.  If that fails for some reason, it will go with the 
	 * Serial Number.
	 * 
	 * @return UUID for the client device
	 */
	@SuppressLint("HardwareIds")
	private static UUID getDeviceUuid()
	{
		// Tries three sources in turn: a telephony identifier, read only when READ_PHONE_STATE is
		// granted, then the device serial, then a fixed UUID, so a UUID is always returned.
		TelephonyManager tmgr = (TelephonyManager)context.getSystemService(Context.TELEPHONY_SERVICE);
		UUID uuid = null;
		
		if(	(tmgr != null) && 
			(ContextCompat.checkSelfPermission(context, Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED))
		{
			String key=null;
			// Below API 26 getDeviceId is used; from 26 to 28 the IMEI is used, with the MEID as
			// fallback. From 29 on neither is read, key stays null and a random UUID string is
			// hashed, so with the permission granted this branch always yields a UUID and the
			// serial path is skipped.
			if(android.os.Build.VERSION.SDK_INT < 26)
			{
				key = tmgr.getDeviceId();
			}
			else if(android.os.Build.VERSION.SDK_INT < 29)
			{
				key=tmgr.getImei();
				if(key==null) key=tmgr.getMeid();
			}
			uuid = hashToUuid((key==null)?UUID.randomUUID().toString():key);
			if(uuid == null)
			{
				uuid = null;
			}
		}
		
		if(uuid == null)
		{
			String key = null;
			try
			{
				DeviceSettings ds = new DeviceSettings();
				key = ds.getSerialNumber();
				
				// When the serial equals this fixed string, the gsm.serial system property is read
				// by reflection instead.
				if(key.equals("0123456789ABCDEF"))
				{
					Class<?> d = Class.forName("android.os.SystemProperties");
					Method get = d.getMethod("get", String.class, String.class);
					key = (String)get.invoke(d, "gsm.serial", null);
				}
			} 
			//
			//Hardware ids may not be accessible; log and go on with what we have
			catch(Exception e)
			{
				DebugLogger.logError("ClientProperties", "Exception: " + e.getMessage());
			}

			// A null or empty key makes hashToUuid return null, which leaves uuid null for the
			// final fallback.
			UUID hashedUuid = hashToUuid(key);
			if(hashedUuid != null)
			{
				uuid = hashedUuid;
			}
		}
		
		//
		//If this happens, use a known "null" UUID that the server side can check for.
		if (uuid == null)
		{
			uuid = UUID.fromString("00000000-0000-0000-C000-000000000046");
		}
		
		return uuid;
	}
	
	
	/** This method takes the MD5 hash of a string and reshapes it into a UUID.
	 * 
	 * @param in string to be used to derive a UUID
	 * @return UUID which is built from a hash of the input string
	 */
	private static UUID hashToUuid(String in)
	{
		// UUID.nameUUIDFromBytes makes a version 3, MD5-based UUID, so the same string always maps
		// to the same UUID; null or empty input returns null.
		if(in != null)
		{
			byte[] arr = in.getBytes();
			if(arr != null)
			{
				if(arr.length > 0)
				{
					UUID result = null;
					result = UUID.nameUUIDFromBytes(arr);
					if(result != null)
					{
						return result;
					}
				}
			}
		}
		
		return null;
	}


	// HELPER
	//
	private static int readInt(String key, boolean decrypt)
	{
		StringBuilder temp = new StringBuilder();
		
		// Reads with "-9999" as the default, so a missing key produces the marker text itself.
		if(decrypt)
		{
			readDecryptedInto(key, temp, "-9999");
		}
		else
		{
			readStringInto (key, temp, "-9999");
		}
		
		String sint = temp.toString();
		int value = -9999;
		
		// isValidKey serves here only as a non-empty check on the text that was read. Example: a
		// stored encrypted "42" gives 42, while "abc" fails to parse and gives -9999.
		if(ClientProperties.isValidKey(sint))
		{
			try
			{
				value = Integer.parseInt(sint);				
			}
			catch(NumberFormatException nfe)
			{
				return -9999;
			}
		}

		return value;
	}

	
	private static SharedPreferences prefs()
	{
		// Each accessor reopens the same named file in MODE_PRIVATE; the platform hands back one
		// shared instance per name, so setters and getters see the same data.
		return context.getSharedPreferences("ClientProperties", Context.MODE_PRIVATE);
	}


	private static SharedPreferences.Editor editor()
	{
		return context.getSharedPreferences("ClientProperties",
											Context.MODE_PRIVATE).edit();
	}

	
	private static boolean isValidKey(String key)
	{
		// Null and empty keys are both rejected, which makes every accessor a no-op for them.
		return ((key != null) && (key.length() > 0));
	}

}
