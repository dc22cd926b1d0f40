package android.app.enterprise.multiuser;

import android.content.Context;

import com.samsung.android.knox.SamsungDeviceStandIn;
import com.samsung.android.knox.StandInPolicy;

/**
 * Stand-in for Samsung's MultiUserManager (Samsung SDK, not served by any registry): whether the
 * device supports several users (a test may put false under "supported") and whether user creation
 * is allowed. Absent device: getInstance throws.
 */
public class MultiUserManager extends StandInPolicy
{
	public static MultiUserManager getInstance(Context context)
	{
		return SamsungDeviceStandIn.get(MultiUserManager.class);
	}

	public boolean multipleUsersSupported() { return bool("supported", true); }
	public boolean allowUserCreation(boolean allow) { return multipleUsersSupported() && put("userCreation", allow); }
}
