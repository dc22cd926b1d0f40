package android.app.enterprise;

import com.samsung.android.knox.StandInPolicy;

/**
 * Stand-in for Samsung's RoamingPolicy (Samsung SDK, not served by any registry): keeps the roaming settings it is told and answers from them.
 */
public class RoamingPolicy extends StandInPolicy
{
	public boolean setRoamingData(boolean enable) { return put("data", enable); }
	public boolean isRoamingDataEnabled() { return bool("data", true); }
	public boolean setRoamingSync(boolean enable) { return put("sync", enable); }
	public boolean isRoamingSyncEnabled() { return bool("sync", true); }
	public boolean setRoamingPush(boolean enable) { return put("push", enable); }
	public boolean isRoamingPushEnabled() { return bool("push", true); }
}
