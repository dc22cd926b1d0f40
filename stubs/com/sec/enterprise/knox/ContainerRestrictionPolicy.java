package com.sec.enterprise.knox;

import com.samsung.android.knox.StandInPolicy;

/**
 * Stand-in for Samsung's ContainerRestrictionPolicy (Knox container SDK, not served by any
 * registry): keeps the share-list, camera and secure-keypad settings it is told.
 */
public class ContainerRestrictionPolicy extends StandInPolicy
{
	public boolean allowShareList(boolean allow) { return put("shareList", allow); }
	public boolean isShareListAllowed() { return bool("shareList", true); }
	public boolean setCameraState(boolean enable) { return put("camera", enable); }
	public boolean isCameraEnabled(boolean showMsg) { return bool("camera", true); }
	public boolean setUseSecureKeypad(boolean enable) { return put("secureKeypad", enable); }
	public boolean isUseSecureKeypadEnabled() { return bool("secureKeypad", false); }
}
