package android.app.enterprise;

import com.samsung.android.knox.StandInPolicy;

/**
 * Stand-in for Samsung's PhoneRestrictionPolicy (Samsung SDK, not served by any registry): keeps the emergency-calls-only setting it is told and answers from it.
 */
public class PhoneRestrictionPolicy extends StandInPolicy
{
	public boolean setEmergencyCallOnly(boolean enable) { return put("emergencyOnly", enable); }
	public boolean getEmergencyCallOnly(boolean showMsg) { return bool("emergencyOnly", false); }
}
