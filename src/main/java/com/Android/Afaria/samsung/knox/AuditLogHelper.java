/*
 * Gives access to the Knox audit log and switches its settings. Each setter fetches the AuditLog
 * through getAuditLog, which checks container readiness with createIfMissing true, and returns the
 * boolean result of the Knox call to its caller.
 */
package com.Android.Afaria.samsung.knox;

import android.content.Context;

import com.sec.enterprise.knox.auditlog.AuditLog;

public class AuditLogHelper extends KnoxPolicyBase {
	
	Context context;

	protected AuditLogHelper (Context context, KnoxContainerCallback callback) {
		super(callback);
		this.context = context;
	}
	
	public AuditLog getAuditLog() throws KnoxContainerNotReadyException {
		return getAuditLogPolicy(true);
	}
	
	public boolean setCriticalLogSize2(int criticalLogSize) throws KnoxContainerNotReadyException {
		AuditLog auditLog = getAuditLog();
		return auditLog.setCriticalLogSize(criticalLogSize);
	}
	
	public boolean setAuditLogEnabled(boolean enabled) throws KnoxContainerNotReadyException {
		AuditLog auditLog = getAuditLog();
		// True enables the log and false disables it; the result is whatever the Knox call
		// returns.
		if (enabled) {
			return auditLog.enableAuditLog();
		}
		else {
			return auditLog.disableAuditLog();
		}
	}
	
	public boolean setMaximumLogSize2(int maxLogFileSize) throws KnoxContainerNotReadyException {
		AuditLog auditLog = getAuditLog();
		return auditLog.setMaximumLogSize(maxLogFileSize);
	}
	
	public boolean setIPTablesLogEnabled(boolean enabled) throws KnoxContainerNotReadyException {
		AuditLog auditLog = getAuditLog();
		if (enabled) {
			return auditLog.enableIPTablesLogging();
		}
		else {
			return auditLog.disableIPTablesLogging();
		}
	}

	/**
	 * The AuditLog comes from the context, not the container id. A not-ready error is rethrown
	 * with a prefixed message, the original cause and its container status.
	 */
	public AuditLog getAuditLogPolicy(boolean createIfMissing) throws KnoxContainerNotReadyException {
		try {
			// Only checks that the container is ready
			getContainerIdChecked(createIfMissing);
			return AuditLog.getInstance(context);
		}
		catch (KnoxContainerNotReadyException ex) {
			throw new KnoxContainerNotReadyException("getAuditLogPolicy: " + ex.getMessage(), ex, ex.getContainerStatus());
		}
	}
}
