package com.Android.Afaria;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;

import com.Android.Afaria.core.ClientProperties;
import com.Android.Afaria.core.SessionController;
import com.Android.Afaria.tools.DebugLogger;

import java.util.Calendar;
import java.util.Date;

/**
 * The Afaria Cron Service is responsible for taking the Heartbeat, which performs a session
 */
public class AfariaCronService extends CronIntentService
{
	public static String LOG_FILE_NAME = "AfariaCronLog.txt";

	/**
	 * @return the # of milliseconds we want to fire the Cron next
	 */
	public static int getInterval()
	{
		// Debug category "Heartbeat_5min" picks 300000 ms (5 min); otherwise 1800000 ms (30 min).
		int nInterval = ( DebugLogger.isCategoryEnabled("Heartbeat_5min")) ? 1000 * 60 * 5 : 1000 * 60 * 30; //5min or 30min
		DebugLogger.logInfo("Heartbeat","getInterval: " + nInterval + " ms");
		return nInterval;
	}

	/**
	 * @param nInterval # of milliseconds to fire the next alarm
	 */
	private void scheduleAlarm(int nInterval)
	{
		// Store the interval, cancel any existing heartbeat alarm and register a new one whose
		// first firing is one full interval from now.
		Context context = getApplication().getApplicationContext();
		if(context != null)
		{
			ClientProperties.setInt("cronInterval", nInterval);
			AfariaCronService.logHeartbeat(context, "AfariaCronService.ChangeHBInterval");
			//cancelled
			final Intent intent = new Intent(context, OnAlarmReceiver.class);
			// FLAG_NO_CREATE returns null when no matching alarm intent exists, so cancel only
			// runs on a real one. Start, reschedule and cancel all match on this intent and
			// request code 0.
			PendingIntent sender = PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_NO_CREATE);
			AlarmManager am = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
			if(sender != null)
				am.cancel(sender);
			//register the coming again
			sender = PendingIntent.getBroadcast(context, 0, intent, 0);
			// Example: elapsedRealtime 1000000 plus 1800000 gives a first firing at 2800000, then
			// every 1800000 ms.
			long firstTime = SystemClock.elapsedRealtime();
			firstTime += nInterval;
			am.setRepeating(AlarmManager.ELAPSED_REALTIME_WAKEUP, firstTime, nInterval, sender);
		}
	}

	/**
	 * Kicks off or reschedules the recurring Heartbeat Cron
	 * @param context - the current context to operate from
	 */
	public static void startHeartbeat(Context context)
	{
		// Always replaces the alarm. The first firing is immediate, not one interval away.
		if(context != null)
		{
			logHeartbeat(context, "AfariaCronService.kickOffHB");
			final Intent intent = new Intent(context, OnAlarmReceiver.class);
			int nInterval = getInterval();
			ClientProperties.setInt("cronInterval", nInterval);
			PendingIntent sender = PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_NO_CREATE);
			AlarmManager am = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
			if(sender != null)
				am.cancel(sender);

			sender = PendingIntent.getBroadcast(context, 0, intent, 0);
			long firstTime = SystemClock.elapsedRealtime();
			am.setRepeating(AlarmManager.ELAPSED_REALTIME_WAKEUP, firstTime, nInterval, sender);
		}
	}

	/**
	 * Starts the recurring Heartbeat Cron only if it is not already scheduled
	 * @param context - the current context to operate from
	 */
	public static void startHeartbeatIfNeeded(Context context)
	{
		if(context != null)
		{
			logHeartbeat(context, "AfariaCronService.kickOffHB");
			final Intent intent = new Intent(context, OnAlarmReceiver.class);
			int nInterval = getInterval();
			ClientProperties.setInt("cronInterval", nInterval);
			PendingIntent sender = PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_NO_CREATE);
			AlarmManager am = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
			// An existing alarm is left with its old period, even though cronInterval has just
			// been overwritten.
			if(sender == null)
			{
				sender = PendingIntent.getBroadcast(context, 0, intent, 0);
				am.setRepeating(AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime(), nInterval, sender);
			}
			DebugLogger.logDebug("Heartbeat","Heartbeat Alarm Started.");
		}
	}

	/**
	 * @return true if the number of retries left differs from the configured number of retries
	 */
	public static boolean retriesPending()
	{
		boolean bResult = false;
		try
		{
			// Both default to 1, so unset values mean no retry cycle is in progress. Any exception
			// also yields false.
			if(ClientProperties.getInt("cronRetries",1) != ClientProperties.getInt("cronRetriesLeft",1))
				bResult = true;
		}
		catch(Exception e)
		{
			DebugLogger.logException("Heartbeat", "Exception: ", e);
		}
		return bResult;
	}

	/**
	 * 
	 * @param context
	 * @param sAction
	 * @return true if success
	 */
	public static boolean logHeartbeat(Context context, String sAction)
	{
		boolean bReturn = false;
		if(context != null)
		{
			ClientProperties.init(context);
			StringBuilder startString = new StringBuilder();
			appendTimestamp(startString);
			// cronStartup is overwritten on every call, including each reschedule.
			ClientProperties.setString("cronStartup", startString.toString());
			String sMessage;
			if(isNotEmpty(sAction))
				sMessage = sAction + "\t-\t" + startString.toString();
			else
				sMessage = "Heartbeat\t-\t" + startString.toString();
			DebugLogger.logInfo("Heartbeat", sMessage);
			bReturn = true;
		}
		else
		{
			bReturn = false;
			DebugLogger.logError("Heartbeat", "Context null ret: " + bReturn);
		}
		return bReturn;
	}

	/**
	 * @param st to validate
	 * @return true if st is non-null and has greater than 0 length
	 */
	private static boolean isNotEmpty(String st)
	{
		if(st != null)
		{
			if(st.length() > 0)
				return true;
		}
		return false;
	}

	/**
	 * dates as M/d/y/DOY@Hr:Min
	 * @param srcString to accept formatted timestamp
	 * @return true if formatted, false on error
	 */
	private static boolean appendTimestamp(StringBuilder srcString)
	{
		// Example: MONTH 2, day 5, day of year 65, 14:07 gives "3/5/<year>/65@14:7". Hours and
		// minutes are not zero-padded.
		final String M_D_Y_DOY_H_M = "%d/%d/%d/%d@%d:%d";
		boolean bResult = false;
		if(srcString != null)
		{
			// The builder is cleared first, so earlier content is replaced.
			srcString.setLength(0);
			Calendar c = Calendar.getInstance();
			int nHour = c.get(Calendar.HOUR_OF_DAY);
			int nMin = c.get(Calendar.MINUTE);
			int month = c.get(Calendar.MONTH); //0 == Jan, 11 == Dec
			month = (month == 12) ? month : month+1;
			int day = c.get(Calendar.DAY_OF_MONTH);
			int doy = c.get(Calendar.DAY_OF_YEAR);
			int year = c.get(Calendar.YEAR);
			srcString.append( String.format(M_D_Y_DOY_H_M,month,day,year,doy,nHour,nMin));
			if(srcString.length() > 0)
				bResult = true;
		}
		return bResult;
	}
	
	/**
	 * Parses the day of year from a string formated: "%d/%d/%d/%d@%d:%d";
	 * M/d/y/DOY@Hr:Min
	 * @param st to parse
	 * @return returns -1 on error, or the DOY on success
	 */
	private static int parseDayOfYear(String st)
	{
		final int INVALID_PARSE_VALUE = -1;
		int nResult = INVALID_PARSE_VALUE;
		if(AfariaCronService.isNotEmpty(st) == true)
		{
			// Needs exactly one '@' and four '/'-separated date fields. Anything else returns -1.
			String strSplit[] = st.split("@");
			if(strSplit != null && strSplit.length == 2)
			{
				String strDate[] = strSplit[0].split("/");
				if(strDate != null && strDate.length == 4 )
				{
					int nYearLast = parseIntSafe(strDate[2]);
					DebugLogger.logInfo("Heartbeat", "YearThen: " + nYearLast);
					if(nYearLast != -1)
					{
						Calendar c = Calendar.getInstance();
						int nYearThen = c.get(Calendar.YEAR);
						DebugLogger.logInfo("Heartbeat", "YearNow: " + nYearThen);
						// A stamp from an earlier year returns -1, which makes checkHeartbeat run
						// the checkup.
						if(nYearThen <= nYearLast)
						{
							// parseIntSafe may itself return -1 here.
							nResult = parseIntSafe(strDate[3]);
							DebugLogger.logInfo("Heartbeat", "DoyThen: " + nResult);
						}
					}
				}
			}
		}
		return nResult;
	}

	public AfariaCronService() {
		super("AfariaCronService");
	}

	/**
	 * Starts the session for and handles post-session auto connect failure logic
	 */
	private void runHeartbeatSession()
	{
		DebugLogger.logInfo("Heartbeat", "run session");		
		// Outside a retry cycle, clear the connect-on-connectivity flag and the failure count so
		// counting starts fresh.
		if(retriesPending() == false)
		{
			ClientProperties.setBoolean("cronConnectOnConnectivity", false);
			ClientProperties.setInt("cronConnectivityFailures", 0);
		}
		int nConnectivityFailures = ClientProperties.getInt("cronConnectivityFailures", 0);
		int nRetriesLeft = ClientProperties.getInt("cronRetriesLeft",1);
		if(nRetriesLeft >= 0)
		{
			final int result = SessionController.executeSession(AfariaSessionThread.Reason.Heartbeat, 0);
			switch(result)
			{
			// These results count as success: mark the heartbeat, restore the full retry count and
			// go back to the normal interval.
			case 26:
			case 27:
			case 28:
			case 29:
			case 30:
			case 39:
			case 1:
				{
					recordHeartbeat(this); //reset the timer here
					ClientProperties.setInt("cronRetriesLeft", ClientProperties.getInt("cronRetries",1)); //reset the # retries
					int nInterval = getInterval();
					scheduleAlarm(nInterval);
				}
				break;
			default:
				{
					// A retry is consumed on any other result.
					nRetriesLeft--;
					//connectivity failure: count it
					if(result == 38)
					{
						nConnectivityFailures++;
					}
					if(nRetriesLeft == -1)
					{
						//will cause this cycle to be processed as a schedule run and mark the Heartbeat
					}
					else
					{
						//Change the alarm to the retry interval
						ClientProperties.setInt("cronRetriesLeft",nRetriesLeft);
						ClientProperties.setInt("cronConnectivityFailures", nConnectivityFailures);
						// Falls back to the normal interval when no retry interval is stored.
						int nInterval = ClientProperties.getInt("cronRetriesInterval", getInterval());
						scheduleAlarm(nInterval);
					}
				}
				break;
			}
		}
		// Reached once retries run out. The heartbeat is still recorded, so the same day is not
		// tried again.
		if(nRetriesLeft < 0)
			{
				recordHeartbeat(this);									
				int nRetries = ClientProperties.getInt("cronRetries",1);
				ClientProperties.setInt("cronRetriesLeft", nRetries); //reset the # retries	
				int nInterval = getInterval();
				scheduleAlarm(nInterval);
				// Set only when every attempt failed on connectivity. Example: cronRetries 2 gives
				// 3 attempts, and 3 failures sets the flag.
				if(nConnectivityFailures == nRetries + 1)
				{
					ClientProperties.setBoolean("cronConnectOnConnectivity", true);
				}
			}
	}

	/**
	 * Cancels the recurring Heartbeat cron
	 * @param context to pass to the cancel flag
	 */
	public static void cancelHeartbeat(Context context)
	{
		DebugLogger.logInfo("Heartbeat","cancelHB: Start");
		final Intent intent = new Intent(context, OnAlarmReceiver.class);
		PendingIntent sender = PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_NO_CREATE);
		AlarmManager am = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
		if(sender != null)
		{
			am.cancel(sender);
			// The PendingIntent goes too: startHeartbeatIfNeeded takes one that exists for an armed alarm.
			sender.cancel();
			DebugLogger.logDebug("Heartbeat","Heartbeat Alarm Cancelled.");
		}
		DebugLogger.logInfo("Heartbeat","cancelHB: Done");
	}
	/**
	 * Returns a boolean of whether the cron is enabled or not
	 * @param context
	 * @return - true if cron is enabled, false if cron is not enabled
	 */
	@SuppressWarnings("boxing")
	private boolean isCronEnabled(Context context) 
	{		
		boolean bResult = false;
		if(context != null)
		{
			ClientProperties.init(context);	
			bResult = ClientProperties.getBoolean("cronEnabled",false);
			DebugLogger.logInfo("Heartbeat","getCronEnabled: " + bResult);	
		}
		else
		{
			bResult = false;
			DebugLogger.logError("Heartbeat","Context null ret: " + bResult);
		}
		return bResult;
	}

	/**
	 * handles checking the current system time against the beat times
	 * @param context to pass along
	 * @return true on success
	 */
	@SuppressWarnings("boxing")
	private boolean checkHeartbeat(Context context) 
	{		
		boolean bResult = false;
		if(context != null)
		{
			//get the current time
			Calendar c = Calendar.getInstance();
			int nDoyNow = c.get(Calendar.DAY_OF_YEAR);
			int nHrNow = c.get(Calendar.HOUR_OF_DAY);
			//get the heartbeat
			int nHbHr = getHeartbeatHour(context);
			String strHb = getLastHeartbeatTaken(context);
			int nLastHbDoy = parseDayOfYear(strHb);
			StringBuilder strDebug = new StringBuilder();
			strDebug.append("heartbeatHour: ");
			strDebug.append(nHbHr);
			strDebug.append("\ttoday - doy: [ ");
			strDebug.append(nDoyNow);
			strDebug.append("] @ ");
			strDebug.append(nHrNow);
			strDebug.append("\tlastHeartbeatDoy: ");
			strDebug.append(nLastHbDoy);
			DebugLogger.logInfo("Heartbeat",strDebug.toString());
			DebugLogger.logInfo("Heartbeat","checkHeartbeat() " + strDebug.toString());			
			final int INVALID_PARSE_VALUE = -1;
			// An unreadable or old last stamp forces a checkup at once.
			if(nLastHbDoy == INVALID_PARSE_VALUE)
			{
				 DebugLogger.logInfo("Heartbeat","checkHeartbeat() nLastHbDoy == INVALID_PARSE_VALUE, calling performHeartbeatCheckup()");
			}
			else
			{
				boolean bIgnoreHeartbeatDoy = ClientProperties.getBoolean("cronIgnoreDays", false);
				// Runs once the configured hour is reached on a day other than the last
				// heartbeat's, or on any day when cronIgnoreDays is set. Example: hour 2, now
				// 14:00 on day 65, last day 64 means run.
				if( nHrNow >= nHbHr && (bIgnoreHeartbeatDoy == true || nDoyNow != nLastHbDoy))
				{
					DebugLogger.logInfo("Heartbeat","checkHeartbeat() (nHrNow >= nHbHr) && (nDoyNow != nLastHbDoy) calling performHeartbeatCheckup()");
				}				
				else
				{
					DebugLogger.logInfo("Heartbeat","heartbeat check is current");
					return true;
				}					
			}			
			bResult = performHeartbeatCheckup(context);
		}
		return bResult;
	}

	/**
	 * returns the parsed value of cronHeartbeatHour, or 2 if there was an error (supports 24-hr only)
	 * @param context to pass along through to client props
	 * @return the parsed value of cronHeartbeatHour, or 2 if there was an error (supports 24-hr only)
	 */
	@SuppressWarnings("boxing")
	private int getHeartbeatHour(Context context)
	{
		int nResult = 2;
		if(context != null)
		{
			ClientProperties.init(context);
			// A missing or non-numeric value falls back to hour 2, and "2" is written back.
			String strHbHr = ClientProperties.getString("cronHeartbeatHour","");
			int nTest = parseIntSafe(strHbHr);
			if(nTest != -1)
				nResult = nTest;
			else
				ClientProperties.setString("cronHeartbeatHour", "2");
			DebugLogger.logInfo("Heartbeat","getHeartbeatHour: " + nResult);
		}
		else
		{
			nResult = 2;
			DebugLogger.logError("Heartbeat","Context null ret: " + nResult);
		}
		return nResult;
	}
	/**
	 * Returns the client properties value of cronHeartbeatTaken
	 * @param context to pass to the call
	 * @return the client properties value of cronHeartbeatTaken
	 */
	@SuppressWarnings("boxing")
	private String getLastHeartbeatTaken(Context context) 
	{		
		String strResult = "";
		if(context != null)
		{
			ClientProperties.init(context);	
			strResult = ClientProperties.getString("cronHeartbeatTaken","");
			DebugLogger.logInfo("Heartbeat","getHeartbeatCheckup: " + strResult);	
			
		}
		else
		{
			strResult = "";
			DebugLogger.logError("Heartbeat","Context null ret: " + strResult);
		}
		return strResult;
	}

	/**
	 * Tries to perform the parse to integer: str = [+|-]digits*, returns -1 otherwise
	 * @param st - the string to parse
	 * @return the parsed value from the string passed in, or returns -1 if there was an error
	 */
	private static int parseIntSafe(final String st)
	{
		// -1 marks failure but is also what "-1" parses to, so callers cannot tell the two apart.
		int nResult = -1;
		if(isNotEmpty(st))
		{
			try
			{
				nResult = Integer.parseInt(st);
			}
			catch(NumberFormatException nfe)
			{
				DebugLogger.logError("AfariaCronService.parse","NumberFormatException: " + nfe.getMessage());
			}
		}
		return nResult;
	}

	/**
	 * writes the current timestamp to cronHeartbeatTaken to mark heartbeat completion
	 * @param context to pass along through to client props
	 * @return true on success, false on error
	 */
	@SuppressWarnings("boxing")
	private boolean recordHeartbeat(Context context)	
	{
		boolean bResult = true;
		if(context != null)
		{
			ClientProperties.init(context);
			StringBuilder strDebug = new StringBuilder();
			appendTimestamp(strDebug);
			// parseDayOfYear reads this stamp on the next check.
			ClientProperties.setString("cronHeartbeatTaken", strDebug.toString());
			DebugLogger.logInfo("Heartbeat", String.format("%s\t@ %s","Heartbeat", new Date().toString()));
			DebugLogger.logInfo("Heartbeat"," @ " + strDebug.toString() + " ret: " + bResult);
		}
		else
		{
			bResult = false;
			DebugLogger.logError("Heartbeat","Context null ret: " + bResult);
		}
		return bResult;
	}

	private boolean performHeartbeatCheckup(Context context)
	{
		boolean bResult = false;
		if(context != null)
		{
			final boolean isEnabled = isCronEnabled(context);
			if(isEnabled == true)
			{
				runHeartbeatSession();
			}
			else
			{
				DebugLogger.logError("Heartbeat","Heartbeat not enabled: " + isEnabled);
			}
		}
		else
		{
			DebugLogger.logError("Heartbeat","Context null ret: " + bResult);
		}
		return bResult;
	}
	
	@Override
	public void onCreate()
	{
		super.onCreate();
		DebugLogger.logInfo("Heartbeat","onCreate");
		// The wake lock is held for the service's lifetime. onDestroy releases it along with the
		// wifi lock.
		WakeLockHelper.acquireWakeLock(this);
	}

	@Override
	public void onDestroy()
	{
		super.onDestroy();
		DebugLogger.logInfo("Heartbeat","onDestroy");
		cleanUp(this);
		WakeLockHelper.releaseWakeLock(this);
		WakeLockHelper.releaseWifiLock(this);
	}

	@Override
	protected void onHandleIntent(Intent intent)
	{
		if(intent != null)
		{
			// Subsystems must be set up before cronEnabled is read.
			AfariaMain.initSubsystems( getApplicationContext() );
			boolean bEnabled = ClientProperties.getBoolean("cronEnabled", false);
			if(bEnabled)
			{
				StringBuilder strDebug = new StringBuilder();
				appendTimestamp(strDebug);
				DebugLogger.logInfo("Heartbeat",strDebug.toString());
				// A connectivity-gain intent runs a session at once, skipping the hour/day check
				// and retry bookkeeping.
				if( intent.getBooleanExtra("startSessionExtra", false) )
				{
					DebugLogger.logDebug("Heartbeat", "Cron Service starting session due to connectivity gain...");

					final int result = SessionController.executeSession( AfariaSessionThread.Reason.Heartbeat, 0 );

					DebugLogger.logDebug("Heartbeat", "Connectivity Gain Session COMPLETE: " + result );
				}
				else
					checkHeartbeat(getApplication().getApplicationContext());
			}
		}
		// Runs for every intent, including null and disabled cases.
		super.onHandleIntent(intent);
	}	
}
