package android.app.enterprise;

import com.samsung.android.knox.StandInPolicy;

/**
 * Stand-in for Samsung's RestrictionPolicy (Samsung SDK, not served by any registry): keeps each restriction it is told and answers from it (all allowed on a fresh device).
 */
public class RestrictionPolicy extends StandInPolicy
{
	public boolean setBluetoothTethering(boolean enable) { return put("bluetoothTethering", enable); }
	public boolean isBluetoothTetheringEnabled() { return bool("bluetoothTethering", true); }
	public boolean setUsbKiesAvailability(boolean enable) { return put("usbKies", enable); }
	public boolean isUsbKiesAvailable(boolean showMsg) { return bool("usbKies", true); }
	public boolean allowFactoryReset(boolean enable) { return put("factoryReset", enable); }
	public boolean isFactoryResetAllowed() { return bool("factoryReset", true); }
	public boolean allowOTAUpgrade(boolean enable) { return put("otaUpgrade", enable); }
	public boolean isOTAUpgradeAllowed() { return bool("otaUpgrade", true); }
	public boolean allowSDCardWrite(boolean enable) { return put("sdCardWrite", enable); }
	public boolean isSDCardWriteAllowed() { return bool("sdCardWrite", true); }
	public boolean setBluetoothState(boolean enable) { return put("bluetooth", enable); }
	public boolean allowBluetooth(boolean enable) { return put("bluetooth", enable); }
	public boolean setSdCardState(boolean enable) { return put("sdCard", enable); }
	public boolean isSdCardEnabled() { return bool("sdCard", true); }
	public boolean setCameraState(boolean enable) { return put("camera", enable); }
	public boolean isCameraEnabled(boolean showMsg) { return bool("camera", true); }
	public boolean setMicrophoneState(boolean enable) { return put("microphone", enable); }
	public boolean isMicrophoneEnabled(boolean showMsg) { return bool("microphone", true); }
	public boolean setWiFiState(boolean enable) { return put("wifi", enable); }
	public boolean allowWiFi(boolean enable) { return put("wifi", enable); }
	public boolean setUsbTethering(boolean enable) { return put("usbTethering", enable); }
	public boolean isUsbTetheringEnabled() { return bool("usbTethering", true); }
	public boolean setWifiTethering(boolean enable) { return put("wifiTethering", enable); }
	public boolean isWifiTetheringEnabled() { return bool("wifiTethering", true); }
	public boolean setScreenCapture(boolean enable) { return put("screenCapture", enable); }
	public boolean isScreenCaptureEnabled(boolean showMsg) { return bool("screenCapture", true); }
	public boolean setEnableNFC(boolean enable) { return put("nfc", enable); }
	public boolean isNFCEnabled() { return bool("nfc", true); }
	public boolean setBackup(boolean enable) { return put("backup", enable); }
	public boolean isBackupAllowed(boolean showMsg) { return bool("backup", true); }
	public boolean setClipboardEnabled(boolean enable) { return put("clipboard", enable); }
	public boolean isClipboardAllowed(boolean showMsg) { return bool("clipboard", true); }
	public boolean setAllowNonMarketApps(boolean enable) { return put("nonMarketApps", enable); }
	public boolean isNonMarketAppAllowed() { return bool("nonMarketApps", true); }
	public boolean allowSettingsChanges(boolean enable) { return put("settingsChanges", enable); }
	public boolean isSettingsChangesAllowed(boolean showMsg) { return bool("settingsChanges", true); }
	public boolean setBackgroundData(boolean enable) { return put("backgroundData", enable); }
	public boolean isBackgroundDataEnabled() { return bool("backgroundData", true); }
	public boolean setUsbDebuggingEnabled(boolean enable) { return put("usbDebugging", enable); }
	public boolean isUsbDebuggingEnabled() { return bool("usbDebugging", true); }
	public boolean setUsbMediaPlayerAvailability(boolean enable) { return put("usbMediaPlayer", enable); }
	public boolean isUsbMediaPlayerAvailable(boolean showMsg) { return bool("usbMediaPlayer", true); }
}
