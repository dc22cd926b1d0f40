package android.app.enterprise;

import android.content.ComponentName;

import com.samsung.android.knox.StandInPolicy;

/**
 * Stand-in for Samsung's PasswordPolicy (Samsung SDK, not served by any registry): keeps the
 * password settings it is told, counts enforced password changes and records reboot requests.
 */
public class PasswordPolicy extends StandInPolicy
{
	public int getPasswordChangeTimeout() { return integer("changeTimeout", 0); }
	public boolean setPasswordChangeTimeout(int timeout) { return put("changeTimeout", timeout); }
	public void setMinPasswordComplexChars(ComponentName admin, int count) { put("minComplexChars", count); }
	public void setPasswordHistory(ComponentName admin, int count) { put("history", count); }
	public boolean enforcePwdChange() { return put("enforcedChanges", integer("enforcedChanges", 0) + 1); }
	public void reboot(String reason) { list("reboots").add(reason); }
}
