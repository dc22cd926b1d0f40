/*
 * Applies a parsed configuration to an LG device by turning keyed values into calls on a set of
 * policy objects. The base class is given the file path, and setConfiguration reads single values
 * from hashMap and lists of values from hashCombo. It checks each known key in a fixed order and
 * passes the converted value to the matching policy object; these objects are built once in the
 * constructor from the same Context. Most single values count as enabled only when they equal "1",
 * and each list entry is a comma-separated record split into fields. A failure inside a list entry
 * is logged and that entry skipped, while other failures end the whole pass.
 */
package com.Android.Afaria.LG;

import android.content.Context;

import com.Android.Afaria.core.ClientProperties;
import com.Android.Afaria.core.ReadConfigFile;
import com.Android.Afaria.tools.ALog;

import java.io.File;
import java.io.FileInputStream;
import java.util.ArrayList;

public class LGConfig extends ReadConfigFile
{
	private static final String TAG = "LG";
	private Context mContext = null;
	/**
	 * Picks which application list setConfiguration applies: true applies only LGWhiteListPolicy
	 * entries, false only LGBlackListPolicy entries. It starts true and is changed only by
	 * ApplicationInstallationMode, which is read before either list. A file without that key
	 * therefore uses the whitelist, or keeps whatever mode an earlier call left.
	 */
	private boolean bUseWhiteList = true;
	/**
	 * Policy objects created by the constructor and reused by every call to setConfiguration, so
	 * each call drives the same instances.
	 */
	private LGDevicePolicy LGDP = null;
	private LGRestrictionPolicy LGRP = null;
	private LGApplicationPolicy LGAP = null;
	private LGEmailPolicy LGEP = null;
	private LGVPNPolicy LGVPNP = null;
	private LGCertificatePolicy LGCP = null;
	private LGLocationPolicy LGLP = null;
	
	public LGConfig(String filePath, Context context)
	{
		super( filePath );
		mContext = context;
		LGDP = new LGDevicePolicy(mContext);
		LGRP = new LGRestrictionPolicy(mContext);
		LGAP = new LGApplicationPolicy(mContext);
		LGEP = new LGEmailPolicy(mContext);
		LGVPNP = new LGVPNPolicy(mContext);
		LGCP = new LGCertificatePolicy(mContext);
		LGLP = new LGLocationPolicy(mContext);
	}

	public void postParseProcessing()
	{
		
	}
	
	/**
	 * Maps a textual switch to a boolean, ignoring case: "enabled", "yes" and "true" give true;
	 * "disabled", "no" and "false" give false. Any other text, such as "1" or "on", throws an
	 * Exception naming the value, and a null value fails on the first equalsIgnoreCase call.
	 */
	public static boolean parseBoolean(String value)
		throws Exception
	{
		boolean res;

		if ( value.equalsIgnoreCase("enabled") ||
			 value.equalsIgnoreCase("yes") )
		{
			res = true;
		}
		else
		if ( value.equalsIgnoreCase("disabled") ||
			 value.equalsIgnoreCase("no") )
		{
			res = false;
		}
		else
		if ( value.equalsIgnoreCase("true") ||
			 value.equalsIgnoreCase("false") )
		{
			// Only "true" or "false" in some letter case get here, and Boolean.parseBoolean also
			// ignores case, so "FALSE" gives false and "True" gives true.
			res = Boolean.parseBoolean( value );
		}
		else
		{
			throw new Exception("Cannot convert to boolean:"+value);
		}

		return res;
	}

	@Override
	public void setConfiguration()
	{
		String errMsg;

		// Single-value keys have no try of their own. An exception there, for example a
		// NumberFormatException from a non-numeric AllowBluetooth value, jumps to the final catch
		// and skips every key checked after it. List entries are each wrapped in their own try, so
		// one bad entry does not stop the rest.
		try
		{
			if ( hashMap.containsKey("LG.LGApplicationCategory.ApplicationInstallationMode") )
			{
				String value = pullFromHash("LG.LGApplicationCategory.ApplicationInstallationMode");
				// Any value other than "block", in any letter case, selects blacklist mode and
				// allows installs; this includes an empty string or a misspelling.
				if ( value.equalsIgnoreCase("block") )
				{
					bUseWhiteList = true;
					LGAP.setAllowInstallApplication(false);
				}
				else
				{
					bUseWhiteList = false;
					LGAP.setAllowInstallApplication(true);
				}
				ALog.i(TAG, "ApplicationInstallationMode value: " + value);
			}
			if ( hashCombo.containsKey("LG.LGApplicationCategory.LGWipeInstallPolicy") )
			{
				ArrayList<String> valList = pullFromCombo("LG.LGApplicationCategory.LGWipeInstallPolicy");
				for( int j=0; j<valList.size(); ++j )
				{
					String value = valList.get(j);
					try
					{
						// Fields are action, package name, path. When the name field is empty the
						// path is used, so "wipeappdata,,/sdcard/a.apk" acts on "/sdcard/a.apk"
						// and "installapp,com.x.y" acts on "com.x.y". Because split drops trailing
						// empty strings, "installapp," yields one field and index 1 throws, which
						// is caught and logged below.
						String[] wipeInstallPolicy = value.split(",");
						String whatToDo = wipeInstallPolicy[0];
						String packageNameOrPath;
						if (wipeInstallPolicy[1].length() != 0) {
							packageNameOrPath = wipeInstallPolicy[1];
						} else {
							packageNameOrPath = wipeInstallPolicy[2];
						}
						// An action matching none of these names does nothing for that entry and
						// logs nothing.
						if ( whatToDo.equalsIgnoreCase("wipeappdata") ) {
							LGAP.wipeApplicationData(packageNameOrPath);
						} else if ( whatToDo.equalsIgnoreCase("wipeappcache") ) {
							LGAP.wipeApplicationCache(packageNameOrPath);
						} else if ( whatToDo.equalsIgnoreCase("wipeappdefault") ) {
							LGAP.wipeApplicationDefault(packageNameOrPath);
						} else if ( whatToDo.equalsIgnoreCase("installapp") ) {
							LGAP.installApplication(packageNameOrPath);
						} else if ( whatToDo.equalsIgnoreCase("uninstallapp") ) {
							LGAP.uninstallApplication(packageNameOrPath);
						}
					}
					catch( ArrayIndexOutOfBoundsException e )
					{
						errMsg = "Exception: " + e.getMessage();
						ALog.e(TAG, errMsg);
					}
					catch( Exception e )
					{
						errMsg = "Exception: " + e.getMessage();
						ALog.e(TAG, errMsg);
					}
				}
			}
			if ( hashCombo.containsKey("LG.LGApplicationCategory.LGAppPermissionsPolicy") )
			{
				ArrayList<String> valList = pullFromCombo("LG.LGApplicationCategory.LGAppPermissionsPolicy");
				for( int j=0; j<valList.size(); ++j )
				{
					String value = valList.get(j);
					try
					{
						// Fields are package, an unread second field, uninstall permission and run
						// permission. All four must be present, so "com.x,,Allow,Disallow" works.
						// "com.x,,Allow," loses its trailing empty field in split and throws at
						// index 3; the entry is skipped and neither permission is set.
						String[] appPermissionsPolicy = value.split(",");
						String packageName = appPermissionsPolicy[0];
						String uninstallPermissionText = appPermissionsPolicy[2];
						String runPermissionText = appPermissionsPolicy[3];
						int uninstallPermission = 0;
						int runPermission = 0;
						// Text maps to 0 for Default, 1 for Allow and 2 for Disallow, in any
						// letter case. Unrecognised text keeps the initial 0, so it is treated the
						// same as Default.
						if ( uninstallPermissionText.equalsIgnoreCase("Default") ) {
							uninstallPermission = 0;
						} else if ( uninstallPermissionText.equalsIgnoreCase("Allow") ) {
							uninstallPermission = 1;
						} else if ( uninstallPermissionText.equalsIgnoreCase("Disallow") ) {
							uninstallPermission = 2;
						}
						if ( runPermissionText.equalsIgnoreCase("Default") ) {
							runPermission = 0;
						} else if ( runPermissionText.equalsIgnoreCase("Allow") ) {
							runPermission = 1;
						} else if ( runPermissionText.equalsIgnoreCase("Disallow") ) {
							runPermission = 2;
						}
						LGAP.setAllowUninstallSpecificApplication(packageName, uninstallPermission);
						LGAP.setAllowRunSpecificApplication(packageName, runPermission);
					}
					catch( ArrayIndexOutOfBoundsException e )
					{
						errMsg = "Exception: " + e.getMessage();
						ALog.e(TAG, errMsg);
					}
					catch( Exception e )
					{
						errMsg = "Exception: " + e.getMessage();
						ALog.e(TAG, errMsg);
					}
				}
			}
			if ( hashCombo.containsKey("LG.LGApplicationCategory.LGBlackListPolicy") )
			{
				// In whitelist mode these entries are not read at all and nothing is logged about
				// them.
				if ( !bUseWhiteList ) {
					ArrayList<String> valList = pullFromCombo("LG.LGApplicationCategory.LGBlackListPolicy");
					for( int j=0; j<valList.size(); ++j )
					{
						String value = valList.get(j);
						try
						{
							String[] installRemoveBlackListPolicy = value.split(",");
							String whatToDo = installRemoveBlackListPolicy[0];
							String packageName = installRemoveBlackListPolicy[1];
							// Each entry is "add,package" or "delete,package"; any other action is
							// ignored without logging.
							if ( whatToDo.equalsIgnoreCase("add") ) {
								LGAP.addOrRemoveFromBlacklist(packageName, true);
							} else if ( whatToDo.equalsIgnoreCase("delete") ) {
								LGAP.addOrRemoveFromBlacklist(packageName, false);
							}
						}
						catch( ArrayIndexOutOfBoundsException e )
						{
							errMsg = "Exception: " + e.getMessage();
							ALog.e(TAG, errMsg);
						}
						catch( Exception e )
						{
							errMsg = "Exception: " + e.getMessage();
							ALog.e(TAG, errMsg);
						}
					}
				}
			}
			if ( hashCombo.containsKey("LG.LGApplicationCategory.LGWhiteListPolicy") )
			{
				if ( bUseWhiteList ) {
					ArrayList<String> valList = pullFromCombo("LG.LGApplicationCategory.LGWhiteListPolicy");
					for( int j=0; j<valList.size(); ++j )
					{
						String value = valList.get(j);
						try
						{
							String[] installRemoveWhiteListPolicy = value.split(",");
							String whatToDo = installRemoveWhiteListPolicy[0];
							String packageName = installRemoveWhiteListPolicy[1];
							if ( whatToDo.equalsIgnoreCase("add") ) {
								LGAP.addOrRemoveFromWhitelist(packageName, true);
							} else if ( whatToDo.equalsIgnoreCase("delete") ) {
								LGAP.addOrRemoveFromWhitelist(packageName, false);
							}
						}
						catch( ArrayIndexOutOfBoundsException e )
						{
							errMsg = "Exception: " + e.getMessage();
							ALog.e(TAG, errMsg);
						}
						catch( Exception e )
						{
							errMsg = "Exception: " + e.getMessage();
							ALog.e(TAG, errMsg);
						}
					}
				}
			}
			// This key is read after ApplicationInstallationMode. When both are present, this
			// value is the last one handed to setAllowInstallApplication, though the list mode
			// chosen above stays as it was.
			if ( hashMap.containsKey("LG.LGApplicationCategory.AllowInstallApplication") )
			{
				String value = pullFromHash("LG.LGApplicationCategory.AllowInstallApplication");
				// Only the exact string "1" counts as allowed; "true", " 1" or "01" all give
				// false. The same test is used for the single-value switches below.
				boolean flag = value.equals("1");
				ALog.i(TAG, "Allow install of applications: " + flag );
				LGAP.setAllowInstallApplication(flag);
			}
			if ( hashMap.containsKey("LG.LGBluetoothCategory.AllowBluetooth") )
			{
				String value = pullFromHash("LG.LGBluetoothCategory.AllowBluetooth");
				ALog.i(TAG, "Setting allow Bluetooth: " + value);
				// Unlike the other switches, the text is passed on as an integer. "0" passes 0,
				// and "yes" throws NumberFormatException, which ends the whole pass in the outer
				// catch.
				LGRP.setAllowBluetooth(Integer.parseInt(value));
			}
			if ( hashMap.containsKey("LG.LGLocationCategory.AllowGPS") )
			{
				String value = pullFromHash("LG.LGLocationCategory.AllowGPS");
				ALog.i(TAG, "Setting allow GPS: " + value);
				boolean flag = value.equals("1");
				LGLP.setAllowGPS(flag);
			}
			if ( hashMap.containsKey("LG.LGLocationCategory.AllowLocationByWireless") )
			{
				String value = pullFromHash("LG.LGLocationCategory.AllowLocationByWireless");
				ALog.i(TAG, "Setting allow location by wireless: " + value);
				boolean flag = value.equals("1");
				LGLP.setAllowWireless(flag);
			}
			if ( hashMap.containsKey("LG.LGRestrictionCategory.AllowTethering") )
			{
				String value = pullFromHash("LG.LGRestrictionCategory.AllowTethering");
				LGRP.setAllowTethering(value.equals("1"));
			}
			if ( hashMap.containsKey("LG.LGRestrictionCategory.AllowSDCard") )
			{
				String value = pullFromHash("LG.LGRestrictionCategory.AllowSDCard");
				ALog.i(TAG, "Setting allow SD card: " + value);
				boolean flag = value.equals("1");
				LGRP.setAllowExternalMemorySlot(flag);
			}
			if ( hashMap.containsKey("LG.LGRestrictionCategory.AllowUSB") )
			{
				String value = pullFromHash("LG.LGRestrictionCategory.AllowUSB");
				ALog.i(TAG, "Setting allow USB: " + value);
				boolean flag = value.equals("1");
				LGRP.setAllowUSB(flag);
			}
			if ( hashMap.containsKey("LG.LGRestrictionCategory.AllowBrowser") )
			{
				String value = pullFromHash("LG.LGRestrictionCategory.AllowBrowser");
				ALog.i(TAG, "Setting allow browser: " + value);
				LGRP.setAllowBrowser(value.equals("1"));
			}
			if ( hashMap.containsKey("LG.LGRestrictionCategory.AllowScreenCapture") )
			{
				String value = pullFromHash("LG.LGRestrictionCategory.AllowScreenCapture");
				ALog.i(TAG, "Setting allow screen capture: " + value);
				boolean flag = value.equals("1");
				LGRP.setAllowScreenCapture(flag);
			}
			if ( hashMap.containsKey("LG.LGRestrictionCategory.AllowSendingSMS") )
			{
				String value = pullFromHash("LG.LGRestrictionCategory.AllowSendingSMS");
				ALog.i(TAG, "Setting allow sending SMS: " + value);
				boolean flag = value.equals("1");
				LGRP.setAllowSendingSMS(flag);
			}
			if ( hashMap.containsKey("LG.LGRestrictionCategory.AllowMobileNetwork") )
			{
				String value = pullFromHash("LG.LGRestrictionCategory.AllowMobileNetwork");
				ALog.i(TAG, "Setting allow mobile network: " + value);
				boolean flag = value.equals("1");
				LGRP.setAllowMobileNetwork(flag);
			}
			if ( hashMap.containsKey("LG.LGRestrictionCategory.AllowRemoveDeviceAdmin") )
			{
				String value = pullFromHash("LG.LGRestrictionCategory.AllowRemoveDeviceAdmin");
				ALog.i(TAG, "Allow remove device admin: " + value);
				boolean flag = value.equals("1");
				LGRP.setAllowRemoveDeviceAdmin(flag);
			}
			if ( hashMap.containsKey("LG.LGRestrictionCategory.AllowFactoryReset") )
			{
				String value = pullFromHash("LG.LGRestrictionCategory.AllowFactoryReset");
				ALog.i(TAG, "Allow factory reset: " + value);
				boolean flag = value.equals("1");
				LGRP.setAllowFactoryReset(flag);
			}
			if ( hashMap.containsKey("LG.LGRestrictionCategory.AllowWifi") )
			{
				String value = pullFromHash("LG.LGRestrictionCategory.AllowWifi");
				ALog.i(TAG, "Allow Wifi: " + value);
				boolean flag = value.equals("1");
				LGRP.setAllowWifi(flag);
			}
			if ( hashMap.containsKey("LG.LGRestrictionCategory.AllowPOPIMAPEmail") )
			{
				String value = pullFromHash("LG.LGRestrictionCategory.AllowPOPIMAPEmail");
				ALog.i(TAG, "Allow POPIMAP Email: " + value);
				boolean flag = value.equals("1");
				LGRP.setAllowPOPIMAPEmail(flag);
			}
			if ( hashMap.containsKey("LG.LGRestrictionCategory.AllowUnknownSourceInstall") )
			{
				String value = pullFromHash("LG.LGRestrictionCategory.AllowUnknownSourceInstall");
				boolean flag = value.equals("1");
				ALog.i(TAG, "Allow unknown source install: " + flag);
				LGAP.setUnknownSourceInstallationPolicy(flag);
			}
			
			if ( hashMap.containsKey("LG.LGRestrictionCategory.AllowUninstallApplication") )
			{
				String value = pullFromHash("LG.LGRestrictionCategory.AllowUninstallApplication");
				boolean flag = value.equals("1");
				ALog.i(TAG, "Allow uninstall of applications: " + flag);
				LGAP.setAllowUninstallApplication(flag);
			}
			if ( hashMap.containsKey("LG.LGRestrictionCategory.AllowUnknownSourceRun") )
			{
				String value = pullFromHash("LG.LGRestrictionCategory.AllowUnknownSourceRun");
				boolean flag = value.equals("1");
				ALog.i(TAG, "Allow running of unsigned applications: " + flag);
				LGAP.setAllowUnsignedApplication(flag);
			}
			if ( hashMap.containsKey("LG.LGPasswordCategory.GeneratePasswordRecoveryKey") )
			{
				String value = pullFromHash("LG.LGPasswordCategory.GeneratePasswordRecoveryKey");
				ALog.i(TAG, "Generate password recovery key: " + value);
				boolean flag = value.equals("1");
				// This switch is not applied to a policy object here; it is stored as a client
				// property under LG_GEN_TRP_FLAG.
				ClientProperties.set("LG_GEN_TRP_FLAG", flag);
			}
			if ( hashMap.containsKey("LG.LGPasswordCategory.AllowSimplePassword") )
			{
				String value = pullFromHash("LG.LGPasswordCategory.AllowSimplePassword");
				ALog.i(TAG, "Setting allow simple password: " + value);
				boolean flag = value.equals("1");
				LGDP.setAllowSimplePassword(flag);
			}
			if ( hashMap.containsKey("LG.LGPasswordCategory.EnforcePasswordChange") )
			{
				String value = pullFromHash("LG.LGPasswordCategory.EnforcePasswordChange");
				ALog.i(TAG, "Setting enforce password change: " + value);
				boolean flag = value.equals("1");
				LGDP.setEnforcePasswordChange(flag);
			}
			if ( hashCombo.containsKey("LG.LGSecurityPolicy.LGEncryption") )
			{
				ArrayList<String> valList = pullFromCombo("LG.LGSecurityPolicy.LGEncryption");
				// Only a list with exactly one value is acted on. An empty list or one holding two
				// or more values is ignored without logging.
				if ( valList.size() == 1 ) {
					String value = valList.get(0);
					ALog.i(TAG, "Encryption: " + value);
					int intVal = 0;
					// "Disabled" maps to 0, "Device" to 1 and "None" to 4, in any letter case. Any
					// other text keeps 0, the same as "Disabled".
					if ( value.equalsIgnoreCase("Disabled") ) {
						intVal = 0;
					} else if ( value.equalsIgnoreCase("Device") ) {
						intVal = 1;
					} else if ( value.equalsIgnoreCase("None") ) {
						intVal = 4;
					}
					LGDP.setEncryptionPolicy(intVal);
				}
			}
			if ( hashCombo.containsKey("LG.LGSecurityPolicy.LGResetCredentials") )
			{
				ArrayList<String> valList = pullFromCombo("LG.LGSecurityPolicy.LGResetCredentials");
				if ( valList.size() == 1 ) {
					String value = valList.get(0);
					ALog.i(TAG, "Resetting certificate credentials: " + value);
					boolean flag = value.equals("1");
					// Only a single value of exactly "1" resets credentials; any other value is
					// logged and nothing else happens.
					if (flag == true) LGCP.resetCredentials();
				}
			}
			if ( hashCombo.containsKey("LG.LGSecurityPolicy.LGInitializationPassword") )
			{
				ArrayList<String> valList = pullFromCombo("LG.LGSecurityPolicy.LGInitializationPassword");
				if ( valList.size() == 1 ) {
					String value = valList.get(0);
					// The value is passed unchanged and is not logged; only the returned result is
					// written to the log.
					boolean result = LGCP.initialize(value);
					ALog.i(TAG, "Initializing certificate keystore.  Result: " + result );
				}
			}
			if ( hashCombo.containsKey("LG.LGSecurityPolicy.LGCertificateInstallPolicy") )
			{
				ArrayList<String> valList = pullFromCombo("LG.LGSecurityPolicy.LGCertificateInstallPolicy");
				for( int j=0; j<valList.size(); ++j )
				{
					String value = valList.get(j);
					try
					{
						// Fields are certificate file path, certificate ID and password, and the
						// ID or the password must be non-empty. With a non-empty ID the file bytes
						// are sent; without one the path and password go straight to LGCP. For
						// example "/sdcard/c.p12,,pw" takes the path-and-password call.
						// "/sdcard/c.p12" alone has no second field, so index 1 throws and the
						// entry is caught and logged.
						String[] xConfig = value.split(",");
						String path = xConfig[0];
						String errorStr = null;

						if ( path != null &&
							 path.length() != 0 )
						{
							{
								File f = new File( path );
								// xConfig.length is checked before reading index 2, because split
								// drops trailing empty fields and "path,id" yields only two.
								if ( xConfig[1] != null && xConfig[1].length() > 0 ) {
									if ( (xConfig.length > 2) && (xConfig[2] != null) && (xConfig[2].length() > 0) ) {
										int errorID = LGCP.installCert(readFile(f), xConfig[2], xConfig[1]);	// xConfig[2] is password
										errorStr = LGCP.getErrorString(errorID);
									} else {
										int errorID = LGCP.installCert(readFile(f), xConfig[1]);	// xConfig[1] is the certificate ID
										errorStr = LGCP.getErrorString(errorID);
									}
								} else {
									if ( (xConfig.length > 2) && (xConfig[2] != null) && (xConfig[2].length() > 0) ) {
										int errorID = LGCP.installCert(path, xConfig[2]);
										errorStr = LGCP.getErrorString(errorID);
									} else {
										// With neither an ID nor a password nothing is installed,
										// and this text becomes the logged error.
										errorStr = "Neither Cert. ID nor Password has a valid value";
									}
								}
							}
						}

						// If the path field is empty no install is tried and errorStr is still
						// null, so the log shows "error: null".
						ALog.i(TAG, "Installing certificate.  Path: " + path + " error: " + errorStr );
					}
					catch( ArrayIndexOutOfBoundsException e )
					{
						errMsg = "Exception: " + e.getMessage();
						ALog.e(TAG, errMsg);
					}
					catch( Exception e )
					{
						errMsg = "Exception: " + e.getMessage();
						ALog.e(TAG, errMsg);
					}
				}
			}
			if ( hashCombo.containsKey("LG.LGSecurityPolicy.LGCertificateUnInstallPolicy") )
			{
				ArrayList<String> valList = pullFromCombo("LG.LGSecurityPolicy.LGCertificateUnInstallPolicy");
				for( int j=0; j<valList.size(); ++j )
				{
					String value = valList.get(j);
					boolean result = false;
					try
					{
						String[] xConfig = value.split(",");
						// Only the first field, the name given to uninstallCert, is read; with an
						// empty first field no uninstall is tried and the log reports result
						// false.
						if ( xConfig[0] != null &&
							 xConfig[0].length() != 0 )
						{
							result = LGCP.uninstallCert(xConfig[0]);
						}

						ALog.i(TAG, "Uninstalling certificate: " + xConfig[0] + " result: " + result );
					}
					catch( ArrayIndexOutOfBoundsException e )
					{
						errMsg = "Exception: " + e.getMessage();
						ALog.e(TAG, errMsg);
					}
					catch( Exception e )
					{
						errMsg = "Exception: " + e.getMessage();
						ALog.e(TAG, errMsg);
					}
				}
			}
			if ( hashCombo.containsKey("LG.LGSecurityPolicy.LGWipe") )
			{
				ArrayList<String> valList = pullFromCombo("LG.LGSecurityPolicy.LGWipe");
				// As with the other single-value security keys, only a one-value list is acted on.
				if ( valList.size() == 1 ) {
					String value = valList.get(0);
					ALog.i(TAG, "LG wipe: " + value);
					int intVal = 0;
					// "0", "1" and "2" pass through as numbers. Any other value, such as "3" or
					// "yes", leaves intVal at 0, so wipeDevice is still called, with 0.
					if ( value.equalsIgnoreCase("0") ) {
						intVal = 0;
					} else if ( value.equalsIgnoreCase("1") ) {
						intVal = 1;
					} else if ( value.equalsIgnoreCase("2") ) {
						intVal = 2;
					}
					LGDP.wipeDevice(intVal);
				}
			}
			if ( hashMap.containsKey("LG.LGRoamingPolicy.AllowManualSyncWhenRoaming") )
			{
				String value = pullFromHash("LG.LGRoamingPolicy.AllowManualSyncWhenRoaming");
				ALog.i(TAG, "Allow manual sync when roaming: " + value);
				boolean flag = value.equals("1");
				// The flag is negated before it is passed, so "1" calls
				// setManualSyncWhenRoaming(false) and any other value calls it with true.
				LGEP.setManualSyncWhenRoaming(!flag);
			}
			if ( hashMap.containsKey("LG.LGRoamingPolicy.AllowDataRoaming") )
			{
				String value = pullFromHash("LG.LGRoamingPolicy.AllowDataRoaming");
				ALog.i(TAG, "Setting allow data roaming: " + value);
				boolean flag = value.equals("1");
				LGDP.setAllowDataRoaming(flag);
			}
			// VPN configuration values can carry credentials, so they are not written to the log
			if ( hashCombo.containsKey("LG.LGVPNCategory.LGPPTPVPN") )
			{
				ArrayList<String> valList = pullFromCombo("LG.LGVPNCategory.LGPPTPVPN");
				for( int j=0; j<valList.size(); ++j )
				{
					String value = valList.get(j);
					ALog.i(TAG, "PPTP Value received");
					LGVPNP.parsePPTP_VPN(value);
				}
			}
			if ( hashCombo.containsKey("LG.LGVPNCategory.LGL2TPIPSECVPN") )
			{
				ArrayList<String> valList = pullFromCombo("LG.LGVPNCategory.LGL2TPIPSECVPN");
				for( int j=0; j<valList.size(); ++j )
				{
					String value = valList.get(j);
					ALog.i(TAG, "L2TP-IPSEC Value received");
					LGVPNP.parseL2TP_IPSEC_VPN(value);
				}
			}
			if ( hashCombo.containsKey("LG.LGVPNCategory.LGL2TPIPSECPSKVPN") )
			{
				ArrayList<String> valList = pullFromCombo("LG.LGVPNCategory.LGL2TPIPSECPSKVPN");
				for( int j=0; j<valList.size(); ++j )
				{
					String value = valList.get(j);
					ALog.i(TAG, "L2TP-IPSEC-PSK Value received");
					LGVPNP.parseL2TP_IPSEC_PSK_VPN(value);
				}
			}
			if ( hashCombo.containsKey("LG.LGVPNCategory.LGIPSECCRTVPN") )
			{
				ArrayList<String> valList = pullFromCombo("LG.LGVPNCategory.LGIPSECCRTVPN");
				for( int j=0; j<valList.size(); ++j )
				{
					String value = valList.get(j);
					ALog.i(TAG, "IPSEC-CRT Value received");
					LGVPNP.parseIPSEC_CRT_VPN(value);
				}
			}
			if ( hashCombo.containsKey("LG.LGVPNCategory.LGIPSECPSKVPN") )
			{
				ArrayList<String> valList = pullFromCombo("LG.LGVPNCategory.LGIPSECPSKVPN");
				for( int j=0; j<valList.size(); ++j )
				{
					String value = valList.get(j);
					ALog.i(TAG, "IPSEC-PSK Value received");
					LGVPNP.parseIPSEC_PSK_VPN(value);
				}
			}
			if ( hashCombo.containsKey("LG.LGVPNCategory.LGIPSECEAPVPN") )
			{
				ArrayList<String> valList = pullFromCombo("LG.LGVPNCategory.LGIPSECEAPVPN");
				for( int j=0; j<valList.size(); ++j )
				{
					String value = valList.get(j);
					ALog.i(TAG, "IPSEC-EAP Value received");
					LGVPNP.parseIPSEC_EAP_VPN(value);
				}
			}
			if ( hashCombo.containsKey("LG.LGVPNCategory.LGIPECHYBRIDRSAVPN") )
			{
				ArrayList<String> valList = pullFromCombo("LG.LGVPNCategory.LGIPECHYBRIDRSAVPN");
				for( int j=0; j<valList.size(); ++j )
				{
					String value = valList.get(j);
					ALog.i(TAG, "IPSEC-HYBRID-RSA Value received");
					LGVPNP.parseIPSEC_HYBRID_RSA_VPN(value);
				}
			}
			if ( hashCombo.containsKey("LG.LGEmailCategory.LGPOPPolicy") )
			{
				ArrayList<String> valList = pullFromCombo("LG.LGEmailCategory.LGPOPPolicy");
				for( int j=0; j<valList.size(); ++j )
				{
					String value = valList.get(j);
					// A new helper is built for every entry. These loops have no per-entry try, so
					// an exception thrown while parsing one account reaches the outer catch and
					// skips the remaining entries.
					LGEmailAccountHelper LGEmailAH = new LGEmailAccountHelper(mContext);
					LGEmailAH.parseEmailAccount(value);
				}
			}
			if ( hashCombo.containsKey("LG.LGExchangeCategory.LGExchangePolicy") )
			{
				ArrayList<String> valList = pullFromCombo("LG.LGExchangeCategory.LGExchangePolicy");
				for( int j=0; j<valList.size(); ++j )
				{
					String value = valList.get(j);
					LGEASAccountHelper LGEASAH = new LGEASAccountHelper(mContext);
					LGEASAH.parseEASAccount(value);
				}
			}  
		}
		catch( Exception e )
		{
			errMsg = "Exception: " + e.getMessage();
			ALog.e(TAG, errMsg);
		}
	}
	
	/**
	 * Reads the whole file into a buffer sized to the file's length with a single read call. Any
	 * exception, such as a missing file, is logged at debug level and null is returned. The caller
	 * passes that result straight to installCert without checking it.
	 */
	private byte[] readFile(File file) {
		byte[] buffer = null;
		try {
			// The length is cast to int to size the array, so the file must be smaller than
			// Integer.MAX_VALUE bytes to fit in one buffer.
			buffer = new byte[(int) file.length()];
			FileInputStream fi = new FileInputStream(file);
			fi.read(buffer);
			fi.close();
		} catch(Exception ex) {
			ALog.d(TAG, "cert file read error: " + ex);
			buffer = null;
		}
		return buffer;
	}
}
