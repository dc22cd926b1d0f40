package com.sec.enterprise.knox.auditlog;

import android.content.Context;

import com.samsung.android.knox.SamsungDeviceStandIn;
import com.samsung.android.knox.StandInPolicy;

/**
 * Stand-in for Samsung's Knox AuditLog (Knox SDK, not served by any registry): keeps whether audit
 * and iptables logging are on and the log sizes it is told. Absent device: getInstance throws.
 */
public class AuditLog extends StandInPolicy
{
	public static AuditLog getInstance(Context context) { return SamsungDeviceStandIn.get(AuditLog.class); }

	public boolean setCriticalLogSize(int percent) { return put("criticalSize", percent); }
	public boolean setMaximumLogSize(int percent) { return put("maxSize", percent); }
	public boolean enableAuditLog() { return put("audit", true); }
	public boolean disableAuditLog() { return put("audit", false); }
	public boolean enableIPTablesLogging() { return put("iptables", true); }
	public boolean disableIPTablesLogging() { return put("iptables", false); }
}
