package android.app.enterprise;

import com.samsung.android.knox.StandInPolicy;

/**
 * Stand-in for Samsung's BluetoothPolicy (Samsung SDK, not served by any registry): keeps each Bluetooth setting it is told and answers from it.
 */
public class BluetoothPolicy extends StandInPolicy
{
	public boolean allowOutgoingCalls(boolean enable) { return put("outgoingCalls", enable); }
	public boolean isOutgoingCallsAllowed() { return bool("outgoingCalls", true); }
	public boolean setPairingState(boolean enable) { return put("pairing", enable); }
	public boolean isPairingEnabled() { return bool("pairing", true); }
	public boolean setLimitedDiscoverableState(boolean enable) { return put("limitedDiscoverable", enable); }
	public boolean isLimitedDiscoverableEnabled() { return bool("limitedDiscoverable", true); }
	public boolean setDesktopConnectivityState(boolean enable) { return put("desktopConnectivity", enable); }
	public boolean isDesktopConnectivityEnabled() { return bool("desktopConnectivity", true); }
	public boolean setRequiredPasswordForDiscovery(boolean enable) { return put("passwordForDiscovery", enable); }
	public boolean setRequiredPasswordForEnable(boolean enable) { return put("passwordForEnable", enable); }
	public boolean setDiscoverableState(boolean enable) { return put("discoverable", enable); }
	public boolean isDiscoverableEnabled() { return bool("discoverable", true); }
	public boolean setProfileState(boolean enable, int profile) { return put("profile" + profile, enable); }
	public boolean isProfileEnabled(int profile) { return bool("profile" + profile, true); }
}
