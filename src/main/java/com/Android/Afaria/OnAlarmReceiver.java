package com.Android.Afaria;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.Android.Afaria.core.SessionController;
import com.Android.Afaria.policy.PolicyManager;
import com.Android.Afaria.policy.schedule.SchedulePolicy;
import com.Android.Afaria.policy.schedule.SchedulePolicyFactory;
import com.Android.Afaria.policy.schedule.Scheduler;
import com.Android.Afaria.remediation.RemediationService;
import com.Android.Afaria.tools.DebugLogger;

/**
 * Receives every alarm of the client: the heartbeat (no action, no extras), the schedule (extra
 * name "onSchedule") and the remediation alarm (action REMEDIATION_SERVICE); and the device start
 * and clock changes, after which the schedule and the boot-time policies are taken up again.
 */
public class OnAlarmReceiver extends BroadcastReceiver
{
	private static final String REMEDIATION_ACTION = "com.Android.Afaria.action.REMEDIATION_SERVICE";

	@Override
	public void onReceive(Context context, Intent intent)
	{
		AfariaMain.initSubsystems(context);
		final Context appContext = context.getApplicationContext();
		String action = intent.getAction();

		if (REMEDIATION_ACTION.equals(action))
		{
			DebugLogger.logInfo("Alarm", "OnAlarmReceiver: remediation alarm");
			RemediationService.enqueueRemediation(appContext);
		}
		else if (Intent.ACTION_BOOT_COMPLETED.equals(action))
		{
			DebugLogger.logInfo("Alarm", "OnAlarmReceiver: boot completed");
			PolicyManager.startPolicyManager(appContext, true);
			runInBackground(appContext, new Runnable()
			{
				@Override
				public void run()
				{
					Scheduler.initializeScheduler("boot");
				}
			});
		}
		else if (Intent.ACTION_TIME_CHANGED.equals(action) || Intent.ACTION_DATE_CHANGED.equals(action)
				|| Intent.ACTION_TIMEZONE_CHANGED.equals(action))
		{
			SchedulePolicy policy = SchedulePolicyFactory.getSchedulePolicy(appContext);
			if (policy != null)
				new Scheduler(appContext, policy).checkTimeChange(action);
		}
		else if ("onSchedule".equals(intent.getStringExtra("name")))
		{
			DebugLogger.logInfo("Schedule", "OnAlarmReceiver: schedule alarm, cause: " + intent.getStringExtra("cause"));
			runInBackground(appContext, new Runnable()
			{
				@Override
				public void run()
				{
					runScheduledSession(appContext);
				}
			});
		}
		else
		{
			DebugLogger.logInfo("Heartbeat", "OnAlarmReceiver: heartbeat alarm");
			CronIntentService.acquireStaticLock(appContext);
			appContext.startService(new Intent(appContext, AfariaCronService.class));
		}
	}

	/**
	 * Runs the session of a schedule event, then sets the next event, a retry, or, when Doze cut
	 * the session, the same event again.
	 */
	private static void runScheduledSession(Context context)
	{
		int status = SessionController.executeSession(AfariaSessionThread.Reason.Schedule, 0);
		DebugLogger.logInfo("Schedule", "OnAlarmReceiver: scheduled session status: " + status);
		SchedulePolicy policy = SchedulePolicyFactory.getSchedulePolicy(context);
		if (policy == null)
		{
			DebugLogger.logDebug("Schedule", "OnAlarmReceiver: no schedule policy");
			return;
		}
		Scheduler scheduler = new Scheduler(context, policy);
		switch (status)
		{
		// The results the heartbeat also takes as done (AfariaCronService.runHeartbeatSession)
		case 1:
		case 26:
		case 27:
		case 28:
		case 29:
		case 30:
		case 39:
			scheduler.runSchedule(false);
			break;
		case 4000:
			scheduler.runRetryAfterDoze();
			break;
		default:
			scheduler.runRetryNow();
			break;
		}
	}

	/**
	 * Sessions and the network checks of the scheduler block and may outlast a broadcast, so they
	 * run on their own thread while a wake lock keeps the device awake.
	 */
	private static void runInBackground(final Context context, final Runnable work)
	{
		CronIntentService.acquireStaticLock(context);
		new Thread(new Runnable()
		{
			@Override
			public void run()
			{
				try
				{
					android.os.Looper.prepare(); // a session makes Handlers (PolicyHandler), as on AfariaSessionThread
					work.run();
				}
				catch (Exception e)
				{
					DebugLogger.logError("Alarm", "OnAlarmReceiver: ", e);
				}
				finally
				{
					CronIntentService.releaseStaticLock(context);
				}
			}
		}, "OnAlarmReceiver").start();
	}
}
