package com.Android.Afaria;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.os.PowerManager;

import com.Android.Afaria.tools.DebugLogger;

/**
 * An IntentService started from an alarm. The receiver takes a wake lock with
 * {@link #acquireStaticLock(Context)} before it starts the service, so the device stays awake until
 * the service has handled the intent; each handled intent gives one hold back.
 */
public abstract class CronIntentService extends IntentService
{
	private static PowerManager.WakeLock lockStatic = null;

	public CronIntentService(String name)
	{
		super(name);
	}

	synchronized private static PowerManager.WakeLock getLock(Context context)
	{
		if (lockStatic == null)
		{
			PowerManager pm = (PowerManager) context.getApplicationContext().getSystemService(Context.POWER_SERVICE);
			lockStatic = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "com.Android.Afaria.CronIntentService");
			lockStatic.setReferenceCounted(true);
		}
		return lockStatic;
	}

	/**
	 * Called by the alarm receiver before it starts the service.
	 */
	public static void acquireStaticLock(Context context)
	{
		getLock(context).acquire();
	}

	/**
	 * Gives back one hold, if one is taken.
	 */
	public static void releaseStaticLock(Context context)
	{
		PowerManager.WakeLock lock = getLock(context);
		if (lock.isHeld())
			lock.release();
	}

	/**
	 * Gives back the hold taken for this intent, if the receiver took one.
	 */
	@Override
	protected void onHandleIntent(Intent intent)
	{
		releaseStaticLock(this);
	}

	/**
	 * Gives back every hold still taken, when the service ends.
	 */
	void cleanUp(Context context)
	{
		PowerManager.WakeLock lock = getLock(context);
		while (lock.isHeld())
			lock.release();
		DebugLogger.logDebug("Heartbeat", "CronIntentService.cleanUp");
	}
}
