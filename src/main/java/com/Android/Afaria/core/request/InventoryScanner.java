package com.Android.Afaria.core.request;

import android.app.KeyguardManager;
import android.app.admin.DevicePolicyManager;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.pm.PackageInfo;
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

import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;

/**
 * Base of the device inventory scanners. It writes the requested classes of inventory as an XML
 * document; vendor scanners add their values through the hooks (add*Info, add*Properties,
 * checkApplication, getCustomInventoryNames) and the group/value writers.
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
		boolean result = scan();
		result &= scanExtended();
		return result;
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
		if (isClassRequested(ClassType.Client)) {
			beginGroup("Client");
			addValue("ProductName", ProductInfo.productName);
			addValue("ClientVersion", ProductInfo.versionNumber);
			endGroup("Client");
		}
		if (isClassRequested(ClassType.Device) || isClassRequested(ClassType.Android)) {
			beginGroup("Device");
			addValue("Manufacturer", Build.MANUFACTURER);
			addValue("Model", Build.MODEL);
			addValue("OSVersion", Build.VERSION.RELEASE);
			addValue("SdkLevel", Integer.toString(Build.VERSION.SDK_INT));
			addValue("BuildId", Build.ID);
			DeviceSettings settings = new DeviceSettings(context);
			addValue("SerialNumber", settings.getSerialNumber());
			addValue("AndroidID", settings.getAndroidId());
			addDeviceInfo();
			endGroup("Device");
		}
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
		if (!isClassRequested(ClassType.Software)) {
			return;
		}
		PackageManager pm = context.getPackageManager();
		List<PackageInfo> packages = pm.getInstalledPackages(0);
		for (PackageInfo info : packages) {
			beginGroup("Application");
			if (checkApplication(info.packageName)) {
				addValue("Name", info.packageName);
				addValue("Version", info.versionName);
				addValue("VersionCode", Integer.toString(info.versionCode));
			}
			endGroup("Application");
		}
		addSoftwareProperties();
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

	/** Called for each installed package before its values; false leaves the package out. */
	protected boolean checkApplication(String packageName) {
		return true;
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
		return value.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}
}
