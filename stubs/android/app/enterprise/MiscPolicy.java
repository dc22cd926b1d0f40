package android.app.enterprise;

import com.samsung.android.knox.StandInPolicy;

/**
 * Stand-in for Samsung's MiscPolicy (Samsung SDK, not served by any registry): keeps the device states, media and certificates it is told and answers from them.
 */
public class MiscPolicy extends StandInPolicy
{
	public boolean setBluetoothState(boolean enable) { return put("bluetooth", enable); }
	public boolean setWiFiState(boolean enable) { return put("wifi", enable); }
	public boolean setCameraState(boolean enable) { return put("camera", enable); }
	public boolean isCameraEnabled(boolean showMsg) { return bool("camera", true); }
	public boolean setMicrophoneState(boolean enable) { return put("microphone", enable); }
	public boolean isMicrophoneEnabled(boolean showMsg) { return bool("microphone", true); }
	public boolean setInternalStorageEncryption(boolean enable) { return put("internalEncryption", enable); }
	public boolean setExternalStorageEncryption(boolean enable) { return put("externalEncryption", enable); }
	public boolean installCertificateWithType(String type, byte[] data) { map("certificates").put(type, data); return true; }
	public boolean setDefaultBackgroundBytes(byte[] data) { return put("wallpaper", data); }
	public boolean setRingerBytes(byte[] data, String name) { put("ringerName", name); return put("ringer", data); }
}
