/*
 * Runs one SessionController session on its own thread for a given Reason and can report the
 * integer result to a parent Handler. The constructor decides the input: either an xecInfo, or a
 * session id with an optional logical transmitter string. run counts the thread in the shared
 * activeCount, holds a wake lock while the session runs, and then releases the wake lock and the
 * Wi-Fi lock. getResult returns 0 until runSessionRequest has stored a result.
 */
package com.Android.Afaria;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.Android.Afaria.core.SessionController;
import com.Android.Afaria.core.xecInfo;
import com.Android.Afaria.security.RootDetector;
import com.Android.Afaria.tools.DebugLogger;

public class AfariaSessionThread extends Thread
{
	/**
	 * Each Reason carries a readable description, which runSessionRequest logs before it starts
	 * the session.
	 */
	public enum Reason
	{
		ManualConnection("Manual Connection"),
		AutoConnect("Auto Connect"),
		GcmRegistrationId("Update GCM Registration ID"),
		RemediationCompliant("Remediation - In Compliance"),
		RemediationIncompliant("Remediation - Out of Compliance"),
		Authentication("Authentication"),
		Outbound("Outbound Request"),
		PolicyRestrictions("Policy Restrictions Satisfied"),
		MMEP("MMEP Upgrade/Install Complete"),
		TemEnrollment("TEM Enrollment"),
		NitrodeskASID("Nitrodesk Active Sync ID Update"),
		NewAESKey("New AES Key"),
		OldBlowfishServer("Old Server, falling back to Blowfish"),
		ClientAPI("Client API"),
		Schedule("Schedule Trigger"),
		Heartbeat("Legacy Heartbeat"),
		SessionAgent( "Session Agent Callback" ),
		GmailAsid( "Android for Work Gmail Active Sync ID Update" );

		private String m_Description;

		private Reason(final String description)
		{
			m_Description = description;
		}

		public String getDescription()
		{
			return m_Description;
		}
	}
	
	/**
	 * A static lock shared by every instance, so changes to activeCount from different threads do
	 * not interleave.
	 */
	private static final Object lock = new Object();
	/**
	 * Goes up at the start of run and down at its end, always under lock, so it counts the threads
	 * inside run.
	 */
	public static int activeCount = 0;

	private Context context = null;
	/**
	 * Stays -1 when one of the xecInfo constructors is used, because they never set it.
	 */
	private int sessionId = -1;
	private String extra = null;
	private Handler handler = null;
	private xecInfo xecInfo = null;
	private int result = 0;
	private Reason reason = Reason.ManualConnection;

	// Convenience constructor without Handler and String parameters
	public AfariaSessionThread(Context context, Reason reasonToRunSession, int sessionId)
	{
		this.reason = reasonToRunSession;
		this.context = context;
		this.handler = null;
		this.sessionId = sessionId;
		this.extra = null;
	}

	// Convenience constructor without Handler parameter
	public AfariaSessionThread(Context context, Reason reasonToRunSession, int sessionId, String logicalTransmitter)
	{
		this.reason = reasonToRunSession;
		this.context = context;
		this.handler = null;
		this.sessionId = sessionId;
		this.extra = logicalTransmitter;
	}

	public AfariaSessionThread(Context context, Reason reasonToRunSession, Handler parentHandler, int sessionId)
	{
		this.reason = reasonToRunSession;
		this.context = context;
		this.handler = parentHandler;
		this.sessionId = sessionId;
		this.extra = null;
	}

	public AfariaSessionThread(Context context, Reason reasonToRunSession, Handler parentHandler, int sessionId, String logicalTransmitter)
	{
		this.reason = reasonToRunSession;
		this.context = context;
		this.handler = parentHandler;
		this.sessionId = sessionId;
		this.extra = logicalTransmitter;
	}
	
	/**
	 * The xecInfo constructors leave sessionId and extra unset; runSessionRequest uses xecInfo
	 * whenever it is non-null.
	 */
	public AfariaSessionThread(Context context, Reason reasonToRunSession, Handler parentHandler, xecInfo xecInfo)
	{
		this.reason = reasonToRunSession;
		this.context = context;
		this.xecInfo = xecInfo;
		this.handler = parentHandler;
		this.extra = null;
	}
	
	public AfariaSessionThread(Context context, Reason reasonToRunSession, xecInfo xecInfo )
	{
		this.reason = reasonToRunSession;
		this.context = context;
		this.xecInfo = xecInfo;
		this.handler = null;
		this.extra = null;
	}
	
	/**
	 * The result is sent as the what code of an empty message, so the parent handler reads the
	 * session result from msg.what.
	 */
	private void runSessionRequest()
	{
		final String strReason = reason.getDescription();
		DebugLogger.logInfo("Session", "AfariaSessionThread received request to run session. Reason for running session: " + strReason);

		// This check only logs a warning; the request below goes ahead anyway.
		if(SessionController.isSessionActive())
			DebugLogger.logWarning("Session", "AfariaSessionThread detected another active session in progress. Must wait to run session: " + strReason);

		if(xecInfo != null)
			{
				result = SessionController.executeSessionWithXecInfo( reason, xecInfo );
			}
		else
		{
			result = SessionController.executeSessionWithTransmitter(reason,sessionId,extra);
		}

		// If a parent handler was found, send the result.
		if(handler != null){	handler.sendEmptyMessage(result); }
	}

	public int getResult() 
	{ 
		return result;
	}

	@Override
	public void run()
	{
		synchronized(lock)
		{
			DebugLogger.logInfo("Session", "Starting AfariaSessionThread: " + this.getId()); 
			// An Exception in the session is caught below, so the decrement at the end of run
			// still follows this increment.
			activeCount++;
			DebugLogger.logDebug("Session", "AfariaSessionThread count: " + activeCount);
		}
		boolean wakeLockAcquired = false;
		try
		{                        
			RootDetector.isDeviceRooted(context); // Check if device is rooted
			WakeLockHelper.acquireWakeLock(context);
			// Set only after acquireWakeLock returns, so if RootDetector or the acquire throws,
			// finally releases nothing.
			wakeLockAcquired = true;
			//set up this thread as a Looper
			Looper.prepare();
			// Runs after Looper.prepare, so code in the session can create Handlers bound to this
			// thread; Looper.loop is never called here.
			runSessionRequest();
		}
		catch(Exception e)
		{
			DebugLogger.logError("Session", "AfariaSessionThread.run, Exception: " + e.getMessage());
		}
		finally
		{
			if(wakeLockAcquired)
			{
				// Both locks are released whenever the wake lock was taken, including after a
				// caught exception.
				WakeLockHelper.releaseWifiLock(context);
				WakeLockHelper.releaseWakeLock(context);
			}
		}
		synchronized(lock)
		{
			DebugLogger.logInfo("Session", "Ending AfariaSessionThread: " + this.getId());
			activeCount--; 
			DebugLogger.logDebug("Session", "AfariaSessionThread count: " + activeCount);
		}
	}
}
