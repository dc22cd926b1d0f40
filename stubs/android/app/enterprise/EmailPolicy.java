package android.app.enterprise;

import com.samsung.android.knox.StandInPolicy;

/**
 * Stand-in for Samsung's EmailPolicy (Samsung SDK, not served by any registry): keeps the account
 * addition, forwarding and HTML settings it is told.
 */
public class EmailPolicy extends StandInPolicy
{
	public boolean allowAccountAddition(boolean allow) { return put("accountAddition", allow); }
	public boolean setAllowEmailForwarding(String account, boolean allow) { return put("forwarding:" + account, allow); }
	public boolean setAllowHtmlEmail(String account, boolean allow) { return put("html:" + account, allow); }
}
