/*
 * Mirrors one Knox APN settings object (android.app.enterprise.ApnSettings) as plain public
 * fields, and keeps the real object in the inherited policyObject so getApnSettings can hand it
 * back. The no-argument constructor creates a blank platform object by reflection, while the
 * one-argument constructor passes an existing object to the base class. handleField copies one
 * reflected field of that object into the matching public field. Each setter writes both the
 * public field and the same-named field of policyObject, and populateFromArray drives those
 * setters from a positional string array, so the two copies stay in step.
 */
package com.Android.Afaria.knoxstandard;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.util.Objects;

import com.Android.Afaria.tools.DebugLogger;
import com.Android.Afaria.tools.ReflectionUtils;

public class ApnInfo extends SamsungInfoBase
{
	public int authType;
	public long apnId;
	public String name;
	public String apn;
	public String mmsc;
	public String mcc;
	public String mnc;
	public String proxy;
	public String type;
	public String user;
	public String password;
	public String server;
	public String mmsProxy;
	public String mmsPort;
	public int port;


	/**
	 * Only looks up the platform class and returns null, after logging, when the class is absent,
	 * so callers must check the result before using it.
	 */
	public static Class<?> applyFields()
	{
		Class<?> c = null;
		try
		{
			c = Class.forName("android.app.enterprise.ApnSettings");
		}
		catch (ClassNotFoundException e)
		{
			DebugLogger.logError("Samsung", "ClassNotFoundException: " + e.getMessage());
		}
		return c;
	}

	/**
	 * Every String field starts as "", so two fresh objects compare equal under equals; the int
	 * and long fields keep Java's default of 0. If any reflective step below fails, the error is
	 * logged and this constructor does not assign policyObject, while the public fields still hold
	 * these blanks.
	 */
	public ApnInfo()
	{
		name = "";
		apn = "";
		mcc = "";
		mnc = "";
		user = "";
		server = "";
		password = "";
		proxy = "";
		mmsProxy = "";
		mmsPort = "";
		mmsc = "";
		type = "";

		try
		{
			Class<?> appClass = Class.forName("android.app.enterprise.ApnSettings");

			Constructor<?> c;

			// A null parameter-type array selects the public no-argument constructor, and a null
			// argument array invokes it with no arguments.
			c = appClass.getConstructor((Class<?>[]) null);
			policyObject = c.newInstance((Object[]) null);
		}
		catch (ClassNotFoundException e)
		{
			DebugLogger.logError("Samsung", "ClassNotFoundException: " + e.getMessage());
		}
		catch (NullPointerException e)
		{
			DebugLogger.logError("Samsung", "NullPointerException: " + e.getMessage());
		}
		catch (SecurityException e)
		{
			DebugLogger.logError("Samsung", "SecurityException: " + e.getMessage());
		}
		catch (NoSuchMethodException e)
		{
			DebugLogger.logError("Samsung", "NoSuchMethodException: " + e.getMessage());
		}
		catch (IllegalArgumentException e)
		{
			DebugLogger.logError("Samsung", "IllegalArgumentException: " + e.getMessage());
		}
		catch (InstantiationException e)
		{
			DebugLogger.logError("Samsung", "InstantiationException: " + e.getMessage());
		}
		catch (IllegalAccessException e)
		{
			DebugLogger.logError("Samsung", "IllegalAccessException: " + e.getMessage());
		}
		catch (InvocationTargetException e)
		{
			DebugLogger.logError("Samsung", "InvocationTargetException: " + e.getMessage());
		}
	}

	/**
	 * Unlike the no-argument constructor, this one presets no String field to "", so any field the
	 * base constructor leaves untouched stays null.
	 */
	public ApnInfo(Object obj)
	{
		super(obj, "android.app.enterprise.ApnSettings");
	}

	@Override
	protected void handleField(Field field) throws UnknownFieldException, IllegalAccessException
	{
		// Names are compared without regard to case, so a platform field called "ID" or "Id" also
		// maps to apnId.
		String curFieldName = field.getName();

		if (curFieldName.equalsIgnoreCase("id"))    // long:
		{
			// getLong widens an int, short, byte or char field to long, and throws
			// IllegalArgumentException if the field has any other type.
			apnId = field.getLong(policyObject);
		}
		else if (curFieldName.equalsIgnoreCase("name"))    // String:
		{
			name = getStringValue(field);
		}
		else if (curFieldName.equalsIgnoreCase("apn"))    // String:
		{
			apn = getStringValue(field);
		}
		else if (curFieldName.equalsIgnoreCase("mcc"))    // String:
		{
			mcc = getStringValue(field);
		}
		else if (curFieldName.equalsIgnoreCase("mnc"))    // String:
		{
			mnc = getStringValue(field);
		}
		else if (curFieldName.equalsIgnoreCase("user"))    // String:
		{
			user = getStringValue(field);
		}
		else if (curFieldName.equalsIgnoreCase("server"))    // String:
		{
			server = getStringValue(field);
		}
		else if (curFieldName.equalsIgnoreCase("password"))    // String:
		{
			password = getStringValue(field);
		}
		else if (curFieldName.equalsIgnoreCase("proxy"))    // String:
		{
			proxy = getStringValue(field);
		}
		else if (curFieldName.equalsIgnoreCase("port"))    // int:
		{
			// getInt likewise throws IllegalArgumentException when the platform field is a long or
			// not numeric.
			port = field.getInt(policyObject);
		}
		else if (curFieldName.equalsIgnoreCase("mmsProxy"))    // String: The MMS proxy IP address in the APN.
		{
			mmsProxy = getStringValue(field);
		}
		else if (curFieldName.equalsIgnoreCase("mmsPort"))    // String: The MMS proxy port in the APN.
		{
			mmsPort = getStringValue(field);
		}
		else if (curFieldName.equalsIgnoreCase("mmsc"))    // String: The MMSC for the APN.
		{
			mmsc = getStringValue(field);
		}
		else if (curFieldName.equalsIgnoreCase("type"))    // String:
		{
			type = getStringValue(field);
		}
		else if (curFieldName.equalsIgnoreCase("authType")) // int: The authentication type.
		{
			authType = field.getInt(policyObject);
		}
		else if (curFieldName.equalsIgnoreCase("CREATOR"))
		{
		}
		else
		{
			// Any other field name aborts with this exception, so a platform class that gains a
			// new field fails here until a branch is added above.
			throw new UnknownFieldException("Unknown field encountered in SamsungAppInfo.  Name: " + field.getName());
		}
	}

	public void setId(long apnId)
	{
		// The platform object's field is named id, while the local copy is apnId; both receive the
		// same value.
		this.apnId = apnId;
		ReflectionUtils.setFieldValue(policyObject, "id", apnId);
	}

	public void setName(String name)
	{
		this.name = name;
		ReflectionUtils.setFieldValue(policyObject, "name", name);
	}

	public void setApn(String apn)
	{
		this.apn = apn;
		ReflectionUtils.setFieldValue(policyObject, "apn", apn);
	}

	public void setMcc(String mcc)
	{
		this.mcc = mcc;
		ReflectionUtils.setFieldValue(policyObject, "mcc", mcc);
	}

	public void setMnc(String mnc)
	{
		this.mnc = mnc;
		ReflectionUtils.setFieldValue(policyObject, "mnc", mnc);
	}

	public void setUser(String userName)
	{
		// Both the user field here and the wrapped object receive the user name.
		this.user = userName;
		ReflectionUtils.setFieldValue(policyObject, "user", userName);
	}

	public void setServer(String server)
	{
		this.server = server;
		ReflectionUtils.setFieldValue(policyObject, "server", server);
	}

	public void setPassword(String password)
	{
		// Both the password field here and the wrapped object receive the password.
		this.password = password;
		ReflectionUtils.setFieldValue(policyObject, "password", password);
	}

	public void setProxy(String proxy)
	{
		this.proxy = proxy;
		ReflectionUtils.setFieldValue(policyObject, "proxy", proxy);
	}

	public void setPort(int port)
	{
		this.port = port;
		ReflectionUtils.setFieldValue(policyObject, "port", port);
	}

	public void setMmsProxy(String mmsProxy)
	{
		this.mmsProxy = mmsProxy;
		ReflectionUtils.setFieldValue(policyObject, "mmsProxy", mmsProxy);
	}

	public void setMmsPort(String mmsPort)
	{
		this.mmsPort = mmsPort;
		ReflectionUtils.setFieldValue(policyObject, "mmsPort", mmsPort);
	}

	public void setMmsc(String mmsc)
	{
		this.mmsc = mmsc;
		ReflectionUtils.setFieldValue(policyObject, "mmsc", mmsc);
	}

	public void setType(String type)
	{
		this.type = type;
		ReflectionUtils.setFieldValue(policyObject, "type", type);
	}

	public void setAuthType(int authType)
	{
		this.authType = authType;
		ReflectionUtils.setFieldValue(policyObject, "authType", authType);
	}

	/**
	 * Reads fixed positions. Index 0 is never used, and indices 1 to 13 must exist, so an array
	 * shorter than 14 throws ArrayIndexOutOfBoundsException. An empty string leaves the current
	 * value as it is rather than clearing it. Example: {"x","Work","internet","","8080",...} sets
	 * name and apn, skips proxy and sets port to 8080.
	 */
	public void populateFromArray(String[] fields)
	{
		if (!"".equals(fields[1]))    // ApnName
		{
			this.setName(fields[1]);
		}
		if (!"".equals(fields[2]))    // APNAddress
		{
			this.setApn(fields[2]);
		}
		if (!"".equals(fields[3]))    // ProxyAddress
		{
			this.setProxy(fields[3]);
		}
		if (!"".equals(fields[4]))    // ProxyPort
		{
			// Integer.parseInt throws NumberFormatException for non-numeric text such as "80a";
			// nothing catches it here, so the setters already applied above stay applied.
			this.setPort(Integer.parseInt(fields[4]));
		}
		if (!"".equals(fields[5]))    // UserName
		{
			this.setUser(fields[5]);
		}
		if (!"".equals(fields[6]))    // Password
		{
			this.setPassword(fields[6]);
		}
		if (!"".equals(fields[7]))    // ServerName
		{
			this.setServer(fields[7]);
		}
		if (!"".equals(fields[8]))    // MMSC
		{
			this.setMmsc(fields[8]);
		}
		if (!"".equals(fields[9]))    // MMSProxy
		{
			this.setMmsProxy(fields[9]);
		}
		if (!"".equals(fields[10]))    // MMSPort
		{
			this.setMmsPort(fields[10]);
		}
		if (!"".equals(fields[11]))    // MCC
		{
			this.setMcc(fields[11]);
		}
		if (!"".equals(fields[12]))    // MNC
		{
			this.setMnc(fields[12]);
		}
		if (!"".equals(fields[13]))    // AuthenticationType
		{
			this.setAuthType(Integer.parseInt(fields[13]));
		}
		// The type is set only when exactly 15 entries arrive, and then even an empty string is
		// written, unlike the fields above; 14 entries, or 16 or more, keep the current type.
		if (fields.length == 15)
		{
			this.setType(fields[14]);
		}
	}

	/**
	 * Two APNs are equal when every readable field is. User and password are readable both on a
	 * copy read from the device and on one built from a configuration, since the setters keep them
	 * here.
	 */
	@Override
	public boolean equals(Object other)
	{
		if (!(other instanceof ApnInfo))
		{
			return false;
		}
		ApnInfo o = (ApnInfo) other;
		return apnId == o.apnId && authType == o.authType && port == o.port && Objects.equals(name, o.name)
				&& Objects.equals(apn, o.apn) && Objects.equals(mmsc, o.mmsc) && Objects.equals(mcc, o.mcc)
				&& Objects.equals(mnc, o.mnc) && Objects.equals(proxy, o.proxy) && Objects.equals(type, o.type)
				&& Objects.equals(user, o.user) && Objects.equals(password, o.password)
				&& Objects.equals(server, o.server) && Objects.equals(mmsProxy, o.mmsProxy)
				&& Objects.equals(mmsPort, o.mmsPort);
	}

	/**
	 * Hashes five of the fields that equals compares, so equal objects always hash equally; two
	 * APNs that differ only in, say, port or password share a hash.
	 */
	@Override
	public int hashCode()
	{
		return Objects.hash(apnId, name, apn, mcc, mnc);
	}

	/**
	 * Returns the wrapped platform object itself, which carries every value written by the
	 * setters.
	 */
	public Object getApnSettings()
	{
		return policyObject;
	}
}
