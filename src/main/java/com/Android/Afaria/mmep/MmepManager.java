/*
 * Manages a companion package, com.Android.SamsungMMEP, that older-platform devices may need.
 * isMmepRequired decides from the build, a cached property and a signature type whether it is
 * needed, and the answer is cached in ClientProperties. initializeMmep then creates or deletes
 * mmep.ini, which holds the ENABLED flag and the companion's package name and version; all writes
 * and deletes on that file share one static lock. Calls into the companion go through an
 * MmepSession bind, then MmepSession.getService, then unbind. Upgrades export settings and give up
 * device-admin rights before passing an APK copy to the companion, and initialize imports those
 * settings back unless a config dump name is set.
 */
package com.Android.Afaria.mmep;

import android.annotation.SuppressLint;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.RemoteException;

import com.Android.Afaria.AfariaMain;
import com.Android.Afaria.core.ClientProperties;
import com.Android.Afaria.samsung.AppControlManager;
import com.Android.Afaria.samsung.SamsungPolicyHelper;
import com.Android.Afaria.security.DeviceAdminController;
import com.Android.Afaria.tools.DebugLogger;
import com.Android.Afaria.tools.IniFile;
import com.Android.Afaria.tools.os.OSFile;
import com.Android.SamsungMMEP.SamsungMMEP.MmepApnService;
import com.Android.SamsungMMEP.SamsungMMEP.MmepSession;

import java.io.File;
import java.util.List;
import java.util.Locale;

import unnamed.SignatureChecker;

@SuppressLint("DefaultLocale")
public class MmepManager {

	private static final String manufacturer = Build.MANUFACTURER;
	private static final String PACKAGE_NAME = "com.Android.SamsungMMEP";
	private static final String TAG = "MMEP";
	/**
	 * Filled by uninstallMmep from the companion's service, then passed back to it with each
	 * removeActiveAdmin call; stays 0 when the remote call fails.
	 */
	private static int installedVersion = 0;
	/**
	 * When non-empty, initialize returns at once, skipping the settings import and initializeMmep.
	 */
	private static String configDump;
	/**
	 * Source APK path read by checkForUpgrade2; null or empty means no upgrade is attempted.
	 */
	private static String upgradeFile;
	/**
	 * Set only on the computing path of isMmepRequired, then upper-cased into the ini TARGET key
	 * by initializeMmep; on the cached path it keeps an earlier value from this process or
	 * UNKNOWN.
	 */
	private static String samsungTarget = "UNKNOWN";



	/**
	 * Runs only on API 17 (JELLY_BEAN_MR1) or lower. It asks the companion to activate its admin
	 * only when it reports inactive. Any exception, including a null service, is logged, so unbind
	 * is still reached.
	 */
	public static void enableAdmin2(Context context) {
		if (Build.VERSION.SDK_INT > Build.VERSION_CODES.JELLY_BEAN_MR1) {
			return;
		}

		if (isMmepInstalled(context)) {
			DebugLogger.logInfo(TAG, "enableAdmin() binding");
			MmepSession session = new MmepSession(context);
			session.bind();
			try {
				MmepApnService service = MmepSession.getService();
				if (!service.isAdminActive()) {
					service.activateAdmin();
				}
			} catch (Exception e) {
				DebugLogger.logError(TAG, "enableAdmin: ", e);
			}
			session.unbind();
		}
	}

	/**
	 * Serializes ini writes and deletes within this process; reads through IniFile.getValue take
	 * no lock.
	 */
	private static final Object lock = new Object();

	/**
	 * Writes only into an ini that already exists, so it never creates the file; a null context or
	 * blank name or version does nothing.
	 */
	public static void setPackageInfo(Context context, String name,
			String version) {
		if (context == null) {
			return;
		}
		if (isBlank(name) || isBlank(version)) {
			return;
		}
		try {
			final String iniPath = getIniPath(context);
			if (!(new File(iniPath)).exists()) {
				return;
			}
			final IniFile ini = new IniFile(iniPath);
			synchronized (lock) {
				ini.writeEntry(TAG, "PACKAGE", name);
				ini.writeEntry(TAG, "VERSION", version);
			}
		} catch (Exception ex) {
			DebugLogger.logError(TAG, "MMEP SetPackageInfo: ", ex);
		}
	}

	/**
	 * PACKAGE and VERSION are reset to the placeholders MMEP and 0.0.0 until isMmepInstalled finds
	 * the package and overwrites them. A blank maker or target leaves any earlier key untouched.
	 */
	public static void createIni(Context context, boolean enabled,
			String maker, String target) {
		DebugLogger
				.logInfo(
						TAG,
						enabled ? "Initializing MMEP for: " + maker
								+ " Target:" + target : "MMEP disabled.");
		try {
			final String iniPath = getIniPath(context);
			DebugLogger.logDebug(TAG, "MMEP ini: " + iniPath);
			final IniFile ini = new IniFile(iniPath);
			synchronized (lock) {
				ini.writeEntry(TAG, "ENABLED", enabled ? "YES" : "NO");
				if (!isBlank(target)) {
					ini.writeEntry(TAG, "TARGET", target);
				}
				if (!isBlank(maker)) {
					ini.writeEntry(TAG, "MAKER", maker);
				}
				ini.writeEntry(TAG, "PACKAGE", "MMEP");
				ini.writeEntry(TAG, "VERSION", "0.0.0");
				// The ternary binds looser than &&, so YES needs both enabled and a lower-cased
				// own package name containing "samsung"; for example, enabled=false gives NO
				// whatever the name.
				ini.writeEntry(
						TAG,
						"UNIFIEDUPDATE",
						context.getPackageName().toLowerCase(Locale.US)
								.contains("samsung") && enabled ? "YES" : "NO");

			}
		} catch (Exception ex) {
			DebugLogger.logError(TAG, "MMEP CreateIni: ", ex);
		}
	}

	public static void setUpgradeFile(String fname) {
		upgradeFile = fname;
	}

	public static void setConfigDump(String filename) {
		configDump = filename;
	}

	/**
	 * Returns true only when requestUpgrade returns without throwing. The order is: export
	 * settings, copy the APK, set the removable flag, drop this app's device admin, then request
	 * the upgrade. Any exception from the service lookup onward ends the sequence with result
	 * false.
	 */
	public static boolean checkForUpgrade2(Context context) {

		boolean result = false;
		if (upgradeFile != null && upgradeFile.length() > 0) {
			if (isMmepInstalled(context)) {
				DebugLogger.logInfo(TAG, "checkForUpgrade() binding");
				MmepSession session = new MmepSession(context);
				session.bind();
				DebugLogger.logInfo(TAG, "Performing AfariaMain upgrade with: "
						+ upgradeFile);
				File srcFile = new File(upgradeFile);
				// The destination is the sdcard directory plus MMEPUPGRADE plus the name
				// OSFile.parseFname takes from the source path.
				String destFile = OSFile.sdcardDirectoryPath() + File.separator
						+ "MMEPUPGRADE" + File.separator
						+ OSFile.parseFname(srcFile.getAbsolutePath());
				// The paths are compared case-insensitively; if the source already is the
				// destination, nothing is copied or requested and false is returned.
				if (!srcFile.getAbsolutePath().toLowerCase().equals(destFile
						.toLowerCase())) {
					try {
						MmepApnService service = MmepSession.getService();
						try {
							DebugLogger
									.logInfo(TAG,
											"checkForUpgrade: Dumping configuration data.");
							// A failed export is only logged, and the upgrade continues with the
							// copy.
							MmepMigrator migrator = new MmepMigrator();
							migrator.exportSettings(AfariaMain.getAppContext());
							migrator.exportUpgradeFiles();
							migrator.exportPolicies(AfariaMain.getAppContext());
						} catch (Exception e) {
							DebugLogger.logError(TAG,
									"Failed to write preference data: ", e);
						}

						DebugLogger.logInfo(TAG, "Copying upgrade APK to: "
								+ destFile);
						OSFile.copyFile(srcFile.getAbsolutePath(), destFile,
								false);
						try {
							DebugLogger
									.logInfo(
											TAG,
											"checkForUpgrade: Checking for admin removable.");
							SamsungPolicyHelper samsungPolicyHelper = new SamsungPolicyHelper();
							// The removable flag is set only when AES is reported as supported; a
							// failure here is logged and does not stop the upgrade.
							if (samsungPolicyHelper.isAesSupported()) {
								DebugLogger
										.logInfo(TAG,
												"checkForUpgrade: Removing admin removable.");
								samsungPolicyHelper.setFeatureEnabled(true);
							}
						} catch (Exception e1) {

							DebugLogger.logError(TAG,
									"checkForUpgrade: ", e1);
						}
						DebugLogger
								.logInfo(TAG,
										"checkForUpgrade: releasing admin rights.");
						ComponentName componentName = new ComponentName(
								context, DeviceAdminController.class);
						DevicePolicyManager mDPM = (DevicePolicyManager) context
								.getSystemService(Context.DEVICE_POLICY_SERVICE);
						mDPM.removeActiveAdmin(componentName);
						DebugLogger.logInfo(TAG, "Requesting Upgrade");
						service.requestUpgrade(destFile, context.getPackageName());
						result = true;
					} catch (Exception e) {
						DebugLogger.logError(TAG, "checkForUpgrade: ", e);
					}
				}
				// Reached whether or not the upgrade ran, because every exception inside is
				// caught.
				session.unbind();
			} else {
				// Reached when the companion package is not installed; no bind was attempted.
				DebugLogger.logInfo(TAG,
						"checkForUpgrade: failed to bind RPC ");
			}
		}
		return result;
	}

	/**
	 * The names the session controller uses: isInstalled is isMmepInstalled, disable removes the
	 * companion (uninstallMmep), isBindingRequired is verifyInstallation, and isUpgradePending
	 * starts an upgrade that a session downloaded (checkForUpgrade2).
	 */
	public static boolean isInstalled(Context context) {
		return isMmepInstalled(context);
	}

	public static void disable(Context context) {
		uninstallMmep(context);
	}

	public static boolean isBindingRequired(Context context) {
		return verifyInstallation(context);
	}

	public static boolean isUpgradePending(Context context) {
		return checkForUpgrade2(context);
	}

	/**
	 * Waits up to 10 s, after a bind, for the companion's service to come up; returns at once when
	 * the companion is not installed.
	 */
	public static boolean waitForService(Context context) {
		// Twenty polls of 500 ms make the 10 s bound. The loop stops early once a service appears
		// or the package disappears, and an interrupt ends it at once.
		for (int i = 0; i < 20 && MmepSession.getService() == null && isMmepInstalled(context); i++) {
			try {
				Thread.sleep(500);
			} catch (InterruptedException e) {
				break;
			}
		}
		return MmepSession.getService() != null;
	}

	/**
	 * Returns the installed state only when the ini says enabled, and false otherwise.
	 */
	public static boolean verifyInstallation(Context context) {
		if (isMmepEnabled(context)) {
			boolean isInstalled = isMmepInstalled(context);

			if (!isInstalled) {
				int serverSupport = ClientProperties.getInt("ServerSupportMMEP", 0);
				StringBuilder version = new StringBuilder();
				ClientProperties.readStringInto("platform_listing_rev",
						version, "0");
				// Stored revision "0", or any nonzero ServerSupportMMEP, resets the revision to 0
				// and writes placeholder package info. Revision "5" with support 0 writes nothing.
				// A non-numeric stored revision makes parseInt throw out of this method.
				if (Integer.parseInt(version.toString()) == 0
						|| serverSupport != 0) {
					ClientProperties.setString("platform_listing_rev",
							Integer.toString(0));
					setPackageInfo(context, "MMEP", "0.0.0");
				}
			}
			return isInstalled;
		}
		return false;
	}

	/**
	 * True for null, empty or whitespace-only strings, e.g. "  ".
	 */
	private static boolean isBlank(String value) {
		if (value == null) {
			return true;
		}
		if (value.length() == 0 || value.trim().equals("")) {
			return true;
		}
		return false;
	}

	/**
	 * Synchronized on the class, so two uninstalls cannot overlap. With no service after bind, it
	 * only binds and unbinds.
	 */
	public synchronized static void uninstallMmep(Context context) {

		MmepSession session = new MmepSession(context);
		session.bind();

		MmepApnService service = MmepSession.getService();

		if (service != null) {
			try {
				installedVersion = service.getInstalledVersion();
			} catch (RemoteException e) {
				DebugLogger.logErrorMessage(TAG, "RemoteException: " + e.getMessage());
			}
			SamsungPolicyHelper samsungPolicyHelper = new SamsungPolicyHelper();
			AppControlManager appControl = samsungPolicyHelper
					.getAdminWrapper();
			DevicePolicyManager mDPM = (DevicePolicyManager) context
					.getSystemService(Context.DEVICE_POLICY_SERVICE);
			List<ComponentName> activeAdmins = mDPM.getActiveAdmins();
			if (mDPM.getActiveAdmins() != null
					&& !mDPM.getActiveAdmins().isEmpty()) {
				// Each listed admin whose package name contains SamsungMMEP has the removable flag
				// set under the companion's tag and is then removed through the companion's
				// service.
				for (int i = 0; i < activeAdmins.size(); i++) {
					if (activeAdmins.get(i).getPackageName()
							.contains("SamsungMMEP")) {
						try {
							samsungPolicyHelper.setFeatureEnabledWithTag(true, PACKAGE_NAME);
							service.removeActiveAdmin(installedVersion, activeAdmins.get(i));
						} catch (RemoteException e) {
							DebugLogger.logErrorMessage(TAG,
									"RemoteException: " + e.getMessage());
						}
					}
				}
			}
			// Wait until the MMEP package no longer holds device admin rights
			for (int i=0; i<50; i++) {
				boolean mmepGone = true;
				List<ComponentName> currentAdmins = mDPM.getActiveAdmins();
				if (currentAdmins != null) {
					for (ComponentName admin : currentAdmins) {
						if (admin.getPackageName().contains("SamsungMMEP")) {
							DebugLogger.logDebug(TAG, "We found the MMEP as an admin, wait a little longer");
							mmepGone = false;
							break;
						}
					}
				}
	            if (mmepGone) {
	            	DebugLogger.logDebug(TAG, "We did not find the MMEP as an admin, let's try to uninstall.");
	            	break;
	            }
	            try {
					Thread.sleep(1000);
				} catch(Exception e) {
					DebugLogger.logWarning(TAG, "Failed to sleep while waiting for MMEP uninstallment");
				}
			}
			
			appControl.setPackageHidden(PACKAGE_NAME, false);
			// If the package is still present after the wait, DeleteTheMmep is stored so the
			// removal can be handled later.
			if (isMmepInstalled(context)) {
				appControl.setPackageHidden(PACKAGE_NAME, false);
				if (isMmepInstalled(context)) {
					ClientProperties.setBoolean("DeleteTheMmep", true);
				}
			}
		}
		session.unbind();
	}

	/**
	 * Each successful lookup also writes the package name and versionName into the ini, if it
	 * exists. A missing package gives false without logging; other exceptions are logged and also
	 * give false.
	 */
	public static boolean isMmepInstalled(Context context) {
		boolean result = false;
		try {
			final PackageManager mgr = context.getPackageManager();
			if (mgr != null) {
				try {
					PackageInfo pack = mgr.getPackageInfo(PACKAGE_NAME,
							PackageManager.GET_ACTIVITIES);
					setPackageInfo(context, pack.packageName, pack.versionName);
					result = true;
				} catch (final PackageManager.NameNotFoundException ex) {
				}
			}
		} catch (Exception ex) {
			DebugLogger.logError(TAG, "MMEP getInstalledStatus: ", ex);
		}
		return result;
	}

	/**
	 * Calls initializeMmep first, which may create or delete the ini, and then reads ENABLED. Any
	 * non-blank value other than NO, such as YES, counts as enabled.
	 */
	public static boolean isMmepEnabled(Context context) {
		boolean result = false;
		try {
			initializeMmep(context);
			final String iniPath = getIniPath(context);
			if ((new File(iniPath)).exists()) {
				final IniFile ini = new IniFile(iniPath);
				final String iniResult = ini.getValue(TAG, "ENABLED", "");
				if (!isBlank(iniResult) && !"NO".equals(iniResult)) {
					result = true;
				}
			}
		} catch (Exception ex) {
			DebugLogger.logError(TAG, "MMEP getEnabled: ", ex);
		}
		return result;
	}

	@SuppressLint("DefaultLocale")
	public static boolean isMmepRequired(Context context) {
		if (Build.VERSION.SDK_INT > Build.VERSION_CODES.JELLY_BEAN_MR1) {
			return false;
		}
		boolean mmepRequired = false;
		ClientProperties.init(context);
		String mmepProperty = ClientProperties.getString("MmepRequired",
				"UNSET");
		if (!"UNSET".equalsIgnoreCase(mmepProperty)) {
			return Boolean.parseBoolean(mmepProperty);
		}
		if (manufacturer.toLowerCase().contains("samsung")) {
			if (ClientProperties.getInt("SamsungKeyType", -1) == -1) {
				final int keyType = SignatureChecker.getSignatureType();
				// Key type 65 makes the companion not required; 66 and every other value make it
				// required. Each case picks its own target string, and both target and key type
				// are stored so later calls take the else branch.
				switch (keyType) {
				case 65:
					mmepRequired = false;
					samsungTarget = "Samsung";
					break;
				case 66:
					mmepRequired = true;
					samsungTarget = "Samsung2";
					break;
				default:
					mmepRequired = true;
					samsungTarget = "SamsungEng";
					break;
				}
				ClientProperties.setString("SamsungTarget", samsungTarget);
				ClientProperties.setInt("SamsungKeyType", keyType);
			} else {
				// Once a key type is stored, this branch reports required whatever that type was.
				// The target falls back to the second target string when none is stored.
				mmepRequired = true;
				samsungTarget = ClientProperties.getString("SamsungTarget",
						null) != null ? ClientProperties.getString(
						"SamsungTarget", null) : "Samsung2";
			}
			// The Samsung enterprise API must be present on the device
			try {
				String enterpriseDeviceManager = "android.app.enterprise.EnterpriseDeviceManager";
				Class<?> EDM = Class.forName(enterpriseDeviceManager);
				Object EDMInstance = EDM.getConstructor(
						new Class<?>[] { Context.class }).newInstance(
						new Object[] { context });
				if (EDMInstance == null) {
					DebugLogger.logInfo(TAG, "Samsung API not found.");
					mmepRequired = false;
				}
			} catch (Exception ex) {
				DebugLogger.logInfo(TAG, "Samsung API not found.");
				mmepRequired = false;
			}
		}
		ClientProperties.setString("MmepRequired",
				String.valueOf(mmepRequired));
		return mmepRequired;
	}

	/**
	 * When required and no ini exists, it creates an enabled ini before calling
	 * verifyInstallation. That order lets the nested initializeMmep reached through isMmepEnabled
	 * find the file and not create it again. An existing ini is left as is, and when the companion
	 * is not required the ini is deleted so isMmepEnabled reads false.
	 */
	public static void initializeMmep(Context context) {
		try {
			if (isMmepRequired(context)) {
				if (!iniExists(context)) {
					deleteIni(context);
					createIni(context, true, manufacturer.toUpperCase(),
							samsungTarget.toUpperCase());
					verifyInstallation(context);
				}

			} else {
				deleteIni(context);
			}
		} catch (Exception ex) {
			DebugLogger.logError(TAG, "MMEP Initialize: ", ex);
		}
	}

	/**
	 * A failed import is logged and initializeMmep still runs.
	 */
	public static void initialize(Context context) {
		if (configDump != null && configDump.length() > 0) {
			return;
		}
		try {
			MmepMigrator migrator = new MmepMigrator();
			migrator.importSettings(context);
			migrator.importUpgradeFiles();
		} catch (Exception e) {
			DebugLogger.logError(TAG, "Initialize: ", e);
		}
		initializeMmep(context);
	}

	/**
	 * Returns "" when the ini or its VERSION key is missing, and 0.0.0 while the createIni
	 * placeholder is still in place.
	 */
	public static String getPackageVersion(Context context) {
		String version = "";
		try {
			final String iniPath = getIniPath(context);
			if (!(new File(iniPath)).exists()) {
				return "";
			}
			final IniFile ini = new IniFile(iniPath);
			version = ini.getValue(TAG, "VERSION", "");
		} catch (Exception ex) {
			DebugLogger.logError(TAG, "MMEP GetPackageVersion: ", ex);
		}
		return version;
	}

	/**
	 * Returns null for a null context or a blank files directory; otherwise the path is mmep.ini
	 * under the app's files directory.
	 */
	private static String getIniPath(Context context) {
		if (context == null) {
			return null;
		}
		final String path = context.getFilesDir().getAbsolutePath();
		if (isBlank(path)) {
			return null;
		}
		return path + "/mmep.ini";
	}

	private static boolean iniExists(Context context) {
		final String iniPath = getIniPath(context);
		DebugLogger.logDebug(TAG, "MMEP ini: " + iniPath);
		return (new File(iniPath)).exists();
	}

	/**
	 * Holds the same lock as the writers so a delete cannot interleave with a write; the result of
	 * delete is not checked.
	 */
	private static void deleteIni(Context context) {
		synchronized (lock) {
			File file = new File(getIniPath(context));
			if (file.exists()) {
				file.delete();
			}
		}
	}

	@SuppressWarnings("unused")
	private static final MmepApnService mmepService = null;
}
