package com.Android.Afaria.policy.schedule;

import android.content.Intent;

import com.Android.Afaria.AfariaCronService;
import com.Android.Afaria.AfariaMain;
import com.Android.Afaria.core.ClientProperties;
import com.Android.Afaria.policy.PolicyHandler;
import com.Android.Afaria.policy.PolicyProcessor;
import com.Android.Afaria.progressbar.ProgressBroadcastReceiver;
import com.Android.Afaria.remediation.RemediationService;
import com.Android.Afaria.tools.DebugLogger;

import java.io.IOException;

import org.w3c.dom.Element;

import unnamed.ScheduleDatabase;
import unnamed.XmlUtils;

public class ScheduleProcessor extends PolicyProcessor {

	public ScheduleProcessor() {
		// Setting the policy name to Schedule
		super("Schedule", PolicyHandler.PolicyFlag.Schedule);
	}

	/**
	 * Processes the schedule policy.
	 * 
	 * @param version
	 *            version of the incoming schedule policy
	 * @param element
	 *            DOM element with all the configuration XML
	 * @throws IOException
	 */
	@Override
	public void applyPolicy(String version, Element element) throws IOException {
		
		SchedulePolicy schedule = null;
		
		DebugLogger.logInfo("Schedule", "ScheduleProcessor.ProcessPolicy: Start");	
		
		// A null element skips all processing; only the start and end are logged.
		if(element != null)
		{
			// Broadcast a status message to the UI for the management tool
			ProgressBroadcastReceiver.sendProgress("ProgressProcessSchedule", "EXECUTING");
			
			// Parse the schedule policy into an object
			schedule = SchedulePolicyFactory.getPolicy(version);
			// For SchedulePolicyV1, parse errors are thrown as an IOException, so a malformed
			// schedule is not applied.
			schedule.parse(XmlUtils.asReader(element));
			
			// Disable the management schedule service
			ClientProperties.setBoolean("cronEnabled", false);
			// Turned off before the comparison. Nothing in this method turns them back on when the
			// incoming schedule matches the stored one.
			AfariaCronService.cancelHeartbeat(AfariaMain.getAppContext());
			
			// Saving and rerunning happen only when the version or hash differs from the last
			// stored schedule.
			if(!schedule.equalsStored(AfariaMain.getAppContext()))
			{
				// Schedules are different, so save new one and run it
				schedule.save(AfariaMain.getAppContext());
				// Clear all of the existing variables in the scheduler
				Scheduler.clearVariables();
				// The scheduler runs the policy read back from storage, not the freshly parsed
				// object.
				schedule = SchedulePolicyFactory.getStoredPolicy(AfariaMain.getAppContext());
				Scheduler scheduler = new Scheduler(AfariaMain.getAppContext(), schedule);
				// Record the time the schedule was processed
				scheduler.setScheduleProcessedTime();
				// Run the stored schedule
				scheduler.runSchedule(false);
			}

			// Start the remediation service
			Intent intent = new Intent(AfariaMain.getAppContext(), RemediationService.class);
			// The remediation service is queued after every processed policy, whether or not the
			// schedule changed.
			intent.setAction("com.Android.Afaria.action.REMEDIATION_SERVICE");
			RemediationService.enqueueIntent(AfariaMain.getAppContext(), intent);
		}
		
		DebugLogger.logInfo("Schedule", "ScheduleProcessor.ProcessPolicy: Done");
	}

	@Override
	public void clearPolicy() {
		removePolicy();
	}

	/**
	 * Removes schedule policy from the device.
	 */
	public void removePolicy() {
		
		DebugLogger.logInfo("Schedule", "ScheduleProcessor.removePolicy: Start");

		// Cancel all of the pending schedules
		Scheduler.cancelSchedule();
		
		// Clear all of the stored schedules 
		ScheduleDatabase db = new ScheduleDatabase();
		// Stored schedules are removed after pending ones are cancelled. equalsStored then finds
		// nothing, so the next policy counts as new.
		db.clearSchedules();
		
		// Clear out current variables and static values in scheduler class
		Scheduler.clearVariables();
		
		DebugLogger.logInfo("Schedule", "ScheduleProcessor.removePolicy: Done");
	}
	
}
