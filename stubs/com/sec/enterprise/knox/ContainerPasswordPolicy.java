package com.sec.enterprise.knox;

import android.content.ComponentName;

import com.samsung.android.knox.StandInPolicy;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for Samsung's ContainerPasswordPolicy (Knox container SDK, not served by any registry):
 * keeps the container password rules it is told, counts enforced changes and resets. Whether the
 * container's current password meets the rules is device state: true unless a test puts false
 * under "activePasswordSufficient".
 */
public class ContainerPasswordPolicy extends StandInPolicy
{
	public int getPasswordHistory(ComponentName admin) { return integer("history", 0); }
	public void setPasswordHistory(ComponentName admin, int count) { put("history", count); }
	public List<String> getForbiddenStrings(boolean allAdmins) { return new ArrayList<String>(this.<String>list("forbidden")); }
	public boolean setForbiddenStrings(List<String> strings) { list("forbidden").clear(); return strings == null || addAll("forbidden", strings); }
	public boolean enforcePwdChange() { return put("enforcedChanges", integer("enforcedChanges", 0) + 1); }
	public boolean resetPassword() { return put("resets", integer("resets", 0) + 1); }
	public boolean isActivePasswordSufficient() { return bool("activePasswordSufficient", true); }
	public boolean setMaximumCharacterOccurrences(int count) { return put("maxCharOccurrences", count); }
	public int getMaximumCharacterOccurences() { return integer("maxCharOccurrences", 0); }
	public boolean setMaximumCharacterSequenceLength(int length) { return put("maxCharSequence", length); }
	public int getMaximumCharacterSequenceLength() { return integer("maxCharSequence", 0); }
	public boolean setMaximumFailedPasswordsForDeviceDisable(ComponentName admin, int count) { return put("maxFailed", count); }
	public int getMaximumFailedPasswordsForDeviceDisable(ComponentName admin) { return integer("maxFailed", 0); }
	public boolean setMaximumNumericSequenceLength(int length) { return put("maxNumSequence", length); }
	public int getMaximumNumericSequenceLength() { return integer("maxNumSequence", 0); }
	public boolean setMaximumTimeToLock(ComponentName admin, int time) { return put("maxTimeToLock", time); }
	public int getMaximumTimeToLock(ComponentName admin) { return integer("maxTimeToLock", 0); }
	public void setMinPasswordComplexChars(ComponentName admin, int count) { put("minComplexChars", count); }
	public int getMinPasswordComplexChars(ComponentName admin) { return integer("minComplexChars", 0); }
	public boolean setMinimumCharacterChangeLength(int length) { return put("minCharChange", length); }
	public int getMinimumCharacterChangeLength() { return integer("minCharChange", 0); }
	public void setPasswordExpires(ComponentName admin, int days) { put("expires", days); }
	public int getPasswordExpires(ComponentName admin) { return integer("expires", 0); }
	public void setPasswordMinimumLength(ComponentName admin, int length) { put("minLength", length); }
	public int getPasswordMinimumLength(ComponentName admin) { return integer("minLength", 0); }
	public void setPasswordQuality(ComponentName admin, int quality) { put("quality", quality); }
	public int getPasswordQuality(ComponentName admin) { return integer("quality", 0); }
	public boolean setPasswordVisibilityEnabled(boolean enable) { return put("visible", enable); }
	public boolean isPasswordVisibilityEnabled() { return bool("visible", true); }
}
