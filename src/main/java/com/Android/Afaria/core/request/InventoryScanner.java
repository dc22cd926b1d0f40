package com.Android.Afaria.core.request;

import android.app.ActivityManager;
import android.app.KeyguardManager;
import android.app.admin.DevicePolicyManager;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Environment;
import android.os.StatFs;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;

import com.Android.Afaria.AfariaMain;
import com.Android.Afaria.core.ProductInfo;
import com.Android.Afaria.tools.DebugLogger;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.Charset;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.EnumSet;
import java.util.List;
import java.util.Locale;
import java.util.Vector;

/**
 * Base of the device inventory scanners. It writes the requested classes of inventory as an XML
 * document; vendor scanners add their values through the hooks (add*Info, add*Properties,
 * checkApplication, getCustomInventoryNames) and the group/value writers. The scan is made of
 * sections (skipHeader, collectDeviceInfo, skipSetup, skipServices, skipCertificates, skipFiles,
 * skipPackages) that a scanner may override, down to writing only the device info.
 */
public class InventoryScanner {

	/** The kind of scan the server asks for; the int form is what the settings store. */
	public enum InventoryScanType {
		Invalid, Hardware, Software, Both, FriendlyName;

		public int toInt() {
			return ordinal() - 1;
		}

		public static InventoryScanType fromInt(int value) {
			for (InventoryScanType type : values()) {
				if (type.toInt() == value) {
					return type;
				}
			}
			return Invalid;
		}
	}

	/** The classes of inventory a scan may hold. */
	public enum ClassType {
		Client, Device, Android, APN_Info, Bluetooth, Certificate, Display, Firewall, Knox,
		Knox_Certificate_Auth, Knox_VPN, Memory, Phone, Restrictions, Security, Wifi, Wifi_SSID_Info,
		Software, Managed_Software, App_Black_List, App_White_List, Knox_App_Data
	}

	private static final String TAG = "Inventory";

	protected Context context = AfariaMain.getAppContext();

	/** The time format of the FileTime values. */
	protected final SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy MM dd HH:mm:ss", Locale.US);

	/** The mark in the source directory of the apps installed in a Knox container. */
	protected static final String CONTAINER_PACKAGE = "sec_container_1";

	private EnumSet<ClassType> classTypes = EnumSet.noneOf(ClassType.class);
	private String resultName;
	private boolean upload;
	private StringBuilder out = new StringBuilder();

	public boolean initialize(EnumSet<ClassType> classes, String name, boolean upload) {
		if (classes == null) {
			return false;
		}
		this.classTypes = EnumSet.copyOf(classes);
		this.resultName = name;
		this.upload = upload;
		this.out = new StringBuilder();
		return true;
	}

	public boolean shouldScan() {
		return !classTypes.isEmpty();
	}

	/** Runs the whole scan: the document start, the requested classes and the extended part. */
	public boolean scanClasses() {
		startScan();
		boolean result = collectInventory();
		result &= scanExtended();
		return result;
	}

	/** The requested classes of the inventory; a scanner adds its own sections after them. */
	public boolean collectInventory() {
		return scan();
	}

	public boolean scan() {
		scanHardware();
		scanSoftware();
		scanCustom();
		return true;
	}

	/** Management (MDM) values; vendors add theirs through addMdmInfo / addExtraInventory. */
	public boolean scanExtended() {
		beginGroup("MDM");
		addMdmInfo();
		if (isClassRequested(ClassType.Restrictions)) {
			addRestrictionProperties();
		}
		endGroup("MDM");
		return true;
	}

	protected void startScan() {
		out.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<Inventory Upload=\"")
				.append(upload).append("\">\n");
	}

	protected boolean finishScan() {
		out.append("</Inventory>\n");
		return true;
	}

	public boolean storeNamedResult() {
		FileOutputStream file = null;
		try {
			file = new FileOutputStream(resultName);
			file.write(getResultData());
			return true;
		} catch (IOException e) {
			DebugLogger.logError(TAG, "InventoryScanner.storeNamedResult: " + resultName + " " + e);
			return false;
		} finally {
			if (file != null) {
				try {
					file.close();
				} catch (IOException e) {
					DebugLogger.logError(TAG, "InventoryScanner.storeNamedResult: close " + e);
				}
			}
		}
	}

	public byte[] getResultData() {
		return out.toString().getBytes(Charset.forName("UTF-8"));
	}

	protected void scanHardware() {
		skipHeader();
		beginGroup("Device");
		collectDeviceInfo();
		endGroup("Device");
		skipSetup();
		skipServices();
		skipCertificates();
	}

	/** The Client group: the product and the client version. */
	protected void skipHeader() {
		if (isClassRequested(ClassType.Client)) {
			beginGroup("Client");
			addValue("ProductName", ProductInfo.productName);
			addValue("ClientVersion", ProductInfo.versionNumber);
			endGroup("Client");
		}
	}

	/**
	 * The values of the Device group: the device itself when the Device or Android class was
	 * requested, then the vendor's device values.
	 */
	public boolean collectDeviceInfo() {
		if (isClassRequested(ClassType.Device) || isClassRequested(ClassType.Android)) {
			addValue("Manufacturer", Build.MANUFACTURER);
			addValue("Model", Build.MODEL);
			addValue("OSVersion", Build.VERSION.RELEASE);
			addValue("SdkLevel", Integer.toString(Build.VERSION.SDK_INT));
			addValue("BuildId", Build.ID);
			DeviceSettings settings = new DeviceSettings(context);
			addValue("SerialNumber", settings.getSerialNumber());
			addValue("AndroidID", settings.getAndroidId());
		}
		addDeviceInfo();
		return true;
	}

	/** The device's set-up: the Hardware group (display) and the Storage group (memory). */
	protected void skipSetup() {
		beginGroup("Hardware");
		if (isClassRequested(ClassType.Display)) {
			DisplayMetrics metrics = context.getResources().getDisplayMetrics();
			addValue("DisplayWidth", Integer.toString(metrics.widthPixels));
			addValue("DisplayHeight", Integer.toString(metrics.heightPixels));
			addValue("DisplayDensity", Integer.toString(metrics.densityDpi));
		}
		addHardwareInfo();
		addHardwareProperties();
		endGroup("Hardware");
		if (isClassRequested(ClassType.Memory)) {
			beginGroup("Storage");
			StatFs stat = new StatFs(Environment.getDataDirectory().getPath());
			addValue("InternalTotal", Long.toString(stat.getTotalBytes()));
			addValue("InternalFree", Long.toString(stat.getAvailableBytes()));
			addValue("MemoryTotal", Long.toString(Runtime.getRuntime().maxMemory()));
			addStorageInfo();
			endGroup("Storage");
		}
	}

	/** The device's services: the Network group (phone, Wi-Fi) and the Bluetooth group. */
	protected void skipServices() {
		beginGroup("Network");
		if (isClassRequested(ClassType.Phone)) {
			TelephonyManager phone = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
			if (phone != null) {
				addValue("PhoneType", Integer.toString(phone.getPhoneType()));
				addValue("NetworkOperator", phone.getNetworkOperatorName());
				addValue("SimOperator", phone.getSimOperatorName());
				addValue("Roaming", formatState(phone.isNetworkRoaming()));
			}
		}
		if (isClassRequested(ClassType.Wifi) || isClassRequested(ClassType.Wifi_SSID_Info)) {
			WifiManager wifi = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
			if (wifi != null) {
				addValue("WifiEnabled", formatState(wifi.isWifiEnabled()));
				WifiInfo info = wifi.getConnectionInfo();
				if (info != null && isClassRequested(ClassType.Wifi_SSID_Info)) {
					addValue("WifiSSID", info.getSSID());
				}
			}
		}
		addNetworkInfo();
		addNetworkProperties();
		endGroup("Network");
		if (isClassRequested(ClassType.Bluetooth)) {
			beginGroup("Bluetooth");
			BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
			addValue("BluetoothPresent", formatState(adapter != null));
			addValue("BluetoothEnabled", formatState(adapter != null && adapter.isEnabled()));
			addBluetoothProperties();
			endGroup("Bluetooth");
		}
	}

	/** The Security group: screen lock and storage encryption, with the vendor's values. */
	public void skipCertificates() {
		if (isClassRequested(ClassType.Security)) {
			beginGroup("Security");
			KeyguardManager keyguard = (KeyguardManager) context.getSystemService(Context.KEYGUARD_SERVICE);
			if (keyguard != null) {
				addValue("PasswordSet", formatState(keyguard.isKeyguardSecure()));
			}
			DevicePolicyManager dpm = (DevicePolicyManager) context.getSystemService(Context.DEVICE_POLICY_SERVICE);
			if (dpm != null) {
				addValue("StorageEncryptionStatus", Integer.toString(dpm.getStorageEncryptionStatus()));
			}
			addSecurityInfo();
			addSecurityProperties();
			endGroup("Security");
		}
	}

	protected void scanSoftware() {
		skipFiles();
		skipPackages();
	}

	/** The installed apps, as File entries of the Software group. */
	protected void skipFiles() {
		addSoftwareFiles(context.getPackageManager().getInstalledApplications(0), CONTAINER_PACKAGE);
	}

	/** The vendor's values about the installed packages. */
	protected void skipPackages() {
		if (isClassRequested(ClassType.Software)) {
			addSoftwareProperties();
		}
	}

	/**
	 * The standard software scan: every app of the list in one Software group. A vendor scanner
	 * may report the apps whose source directory holds containerPackage apart.
	 *
	 * @return whether any app was added, or true when no software was requested
	 */
	protected boolean addSoftwareFiles(List<ApplicationInfo> appList, String containerPackage) {
		if (!isRequested(ClassType.Software)) {
			return true;
		}
		return addApplicationInfoComp(new Vector<ApplicationInfo>(appList), "Software", null);
	}

	/**
	 * Reports the given apps from the package manager in the named group: name, running state,
	 * UID, size, version and time of the package file, and valueContainer (when not null) as
	 * KnoxContainerApp.
	 *
	 * @return whether any app was added
	 */
	protected boolean addApplicationInfoComp(Vector<ApplicationInfo> fileList, String group, String valueContainer) {
		if ((null == fileList) || !isValidName(group) || fileList.isEmpty()) {
			return false;
		}
		PackageManager pm = context.getPackageManager();
		beginFileGroup(group);
		ArrayList<String> running = getRunningPackages();
		int added = 0;
		for (ApplicationInfo appInfo : fileList) {
			if ((null == appInfo) || !isValidName(appInfo.packageName)) {
				continue;
			}
			openTag("File");
			addValue("Name", appInfo.packageName);
			if (!addRunningAppInfo(appInfo.packageName)) {
				addValue("AppRunning", Boolean.toString(running.contains(appInfo.packageName)));
			}
			addValue("UID", Integer.toString(appInfo.uid));
			File apk = appInfo.sourceDir == null ? null : new File(appInfo.sourceDir);
			addValue("Size", String.format(Locale.US, "%d", apk == null ? 0L : apk.length()));
			String version = "";
			try {
				version = pm.getPackageInfo(appInfo.packageName, 0).versionName;
			} catch (PackageManager.NameNotFoundException e) {
				DebugLogger.logDebug(TAG, "InventoryScanner: no package info for " + appInfo.packageName);
			}
			addValue("Version", version);
			addValue("FileTime", dateFormat.format(new Date(apk == null ? 0L : apk.lastModified())));
			if (valueContainer != null) {
				addValue("KnoxContainerApp", valueContainer);
			}
			closeTag("File");
			added++;
		}
		endFileGroup(group);
		DebugLogger.logDebug(TAG, String.format(Locale.US, "InventoryScan.addApplicationInfoComp: %s added [%d/%d]", group, added, fileList.size()));
		return added > 0;
	}

	/** Opens the group of a list of apps. */
	protected void beginFileGroup(String group) {
		openTag(group);
	}

	/** Closes the group of a list of apps. */
	protected void endFileGroup(String group) {
		closeTag(group);
	}

	/**
	 * Adds whether the package is running when the vendor's check can tell (checkApplication);
	 * false lets the caller report it from the running processes.
	 */
	protected boolean addRunningAppInfo(String packageName) {
		return checkApplication(packageName);
	}

	/** Packages of the processes running now. */
	protected ArrayList<String> getRunningPackages() {
		ArrayList<String> running = new ArrayList<String>();
		ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
		List<ActivityManager.RunningAppProcessInfo> processes = (am == null) ? null : am.getRunningAppProcesses();
		if (processes != null) {
			for (ActivityManager.RunningAppProcessInfo process : processes) {
				if (process.pkgList != null) {
					running.addAll(Arrays.asList(process.pkgList));
				}
			}
		}
		return running;
	}

	protected static boolean isValidName(String name) {
		return (name != null) && (name.length() > 0);
	}

	protected void scanCustom() {
		for (String name : getCustomInventoryNames()) {
			addValue("CustomInventory", name);
		}
	}

	/** The names of custom inventory items to report; none by default. */
	protected ArrayList<String> getCustomInventoryNames() {
		return new ArrayList<String>();
	}

	/**
	 * The vendor's check of an installed app, which adds its values (such as AppRunning); true
	 * when the vendor handled the app. The base has no such check.
	 */
	protected boolean checkApplication(String packageName) {
		return false;
	}

	// vendor hooks, empty in the base
	protected void addDeviceInfo() {}
	protected void addHardwareInfo() {}
	protected void addNetworkInfo() {}
	protected void addStorageInfo() {}
	protected void addSecurityInfo() {}
	protected void addMdmInfo() {}
	protected void addHardwareProperties() {}
	protected void addNetworkProperties() {}
	protected void addSoftwareProperties() {}
	protected void addBluetoothProperties() {}
	protected void addSecurityProperties() {}
	protected void addRestrictionProperties() {}

	public boolean isClassRequested(ClassType type) {
		return classTypes.contains(type);
	}

	protected boolean isRequested(ClassType type) {
		return isClassRequested(type);
	}

	protected boolean isClassEnabled(ClassType type) {
		return isClassRequested(type);
	}

	/** A full scan holds every class (hardware and software). */
	protected boolean isFullScan() {
		return classTypes.containsAll(EnumSet.allOf(ClassType.class));
	}

	protected void beginGroup(String name) {
		out.append('<').append(name).append(">\n");
	}

	protected void endGroup(String name) {
		out.append("</").append(name).append(">\n");
	}

	protected void openTag(String name) {
		beginGroup(name);
	}

	protected void closeTag(String name) {
		endGroup(name);
	}

	protected void addValue(String name, String value) {
		out.append('<').append(name).append('>').append(escape(value)).append("</").append(name).append(">\n");
	}

	protected void addProperty(String name, String value) {
		addValue(name, value);
	}

	/** A comma separated list, written as one Item per entry. */
	protected void addListProperty(String name, String list) {
		beginGroup(name);
		for (String item : list.split(",")) {
			addValue("Item", item.trim());
		}
		endGroup(name);
	}

	protected String formatState(int state) {
		return state != 0 ? "Yes" : "No";
	}

	protected String formatState(boolean state) {
		return state ? "Yes" : "No";
	}

	private static String escape(String value) {
		if (value == null) {
			return "";
		}
		// A character reference, such as the blank placeholder "&#032;", is written as it is.
		return value.replaceAll("&(?!#\\d+;)", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}
}
