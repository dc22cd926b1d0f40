/*
 * Applies the audit-log part of a Knox configuration. apply reads up to four keys from configMap
 * in a fixed order: audit log on or off, iptables logging on or off, critical log size and maximum
 * log size. For each key present, it calls the matching AuditLogHelper setter with the key's first
 * value, logs the result and hands the key to removeAndMark. It then returns isMarked(). The
 * helper is fetched once in the constructor from the base policy.
 */
package com.Android.Afaria.samsung.knox;

import android.content.Context;

import com.Android.Afaria.tools.DebugLogger;

import java.util.ArrayList;

public class AuditLogPolicy extends KnoxConfigBase {

	private static String auditLogEnabledKey = "Knox.KnoxAuditLogPolicy.AuditLogEnabled";
	private static String iptablesLogEnabledKey = "Knox.KnoxAuditLogPolicy.IPTablesLogEnabled";
	private static String criticalLogSizeKey = "Knox.KnoxAuditLogPolicy.CriticalLogSize";
	private static String maxLogSizeKey = "Knox.KnoxAuditLogPolicy.MaxLogSize";
	
	private final AuditLogHelper auditLogHelper;

	public AuditLogPolicy(KnoxPolicyBase base, Context context) {
		super(base);
		auditLogHelper = base.getAuditLogHelper(context);
	}

	@Override
	protected boolean apply() throws KnoxContainerNotReadyException {

		if (configMap.containsKey(auditLogEnabledKey)) {
			ArrayList<String> values = getValues(auditLogEnabledKey, configMap);
			boolean enabled = isTrueValue(values.get(0).trim());
			// A container that isn't ready throws out of apply, so the remaining keys are skipped.
			boolean results = auditLogHelper.setAuditLogEnabled(enabled);
			DebugLogger.logDebug("Knox", "Calling setAuditLog with: " + enabled + " returned " +  results);
			removeAndMark(auditLogEnabledKey);
		}
		if (configMap.containsKey(iptablesLogEnabledKey)) {
			ArrayList<String> values = getValues(iptablesLogEnabledKey, configMap);
			boolean enabled = isTrueValue(values.get(0).trim());
			boolean results = auditLogHelper.setIPTablesLogEnabled(enabled);
			DebugLogger.logDebug("Knox", "Calling setIPTablesLog with: " + enabled + " returned " +  results);
			removeAndMark(iptablesLogEnabledKey);
		}
		if (configMap.containsKey(criticalLogSizeKey)) {
			ArrayList<String> values = getValues(criticalLogSizeKey, configMap);
			// Integer.parseInt throws NumberFormatException on a non-numeric value, which stops
			// apply before the maximum log size key is read.
			int criticalLogSize = Integer.parseInt(values.get(0).trim());
			boolean results = auditLogHelper.setCriticalLogSize2(criticalLogSize);
			DebugLogger.logDebug("Knox", "Calling setCriticalLogSize with: " + criticalLogSize + " returned " +  results);
			removeAndMark(criticalLogSizeKey);
		}
		if (configMap.containsKey(maxLogSizeKey)) {
			ArrayList<String> values = getValues(maxLogSizeKey, configMap);
			int maxLogSize = Integer.parseInt(values.get(0).trim());
			boolean results = auditLogHelper.setMaximumLogSize2(maxLogSize);
			DebugLogger.logDebug("Knox", "Calling setMaximumLogSize with: " + maxLogSize + " returned " +  results);
			removeAndMark(maxLogSizeKey);
		}
		return isMarked();
	}
}
