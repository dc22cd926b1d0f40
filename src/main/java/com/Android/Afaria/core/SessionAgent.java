/*
 * Runs a normal session as a callback agent. execute() starts an AfariaSessionThread for the
 * current session info, waits for it and stores its result, and handleResponse() then reports
 * success only when that stored result equals 1. prepare() and handleAfariaException() do nothing.
 */
package com.Android.Afaria.core;

import android.content.Context;

import com.Android.Afaria.AfariaMain;
import com.Android.Afaria.AfariaSessionThread;
import com.Android.Afaria.SeedData;
import com.Android.Afaria.enrollment.callback.CallbackAgent;
import com.Android.Afaria.exception.AfariaException;
import com.Android.Afaria.tools.DebugLogger;
import com.Android.Afaria.transport.httpconnection.HttpResponse;

/**
 * Initiates a normal session.
 */
public class SessionAgent extends CallbackAgent
{

  /** Log tag. */
  private final static String TAG = "Enrollment";

  /**
   * Result of the last session thread; it stays 0 until execute() runs, so handleResponse()
   * returns false if called earlier.
   */
  private int m_SessionStatus = 0;

  /**
   * Constructor.
   * 
   * @param p_Context
   *          The context.
   * @param p_Payload
   *          The payload passed on to the callback agent.
   */
  public SessionAgent ( Context p_Context, String p_Payload )
  {
    super( p_Context, p_Payload );
  }

  @Override
  protected void handleAfariaException ( AfariaException e )
  {
  }

  @Override
  protected void prepare ()
  {
  }

  @Override
  public boolean execute ()
  {
    try
    {

      SeedData.setSeedDataFlag( true );
      DebugLogger.logInfo( TAG, "Executing: " + toString() );
      xecInfo inf = SessionController.getCurrentXecInfo();

      // Run the session on its own thread and wait for its result
      AfariaSessionThread sessionThread = new AfariaSessionThread( AfariaMain.getAppContext(), AfariaSessionThread.Reason.SessionAgent, inf );
      sessionThread.start();
      try
      {
        // join blocks until the session thread ends, so the result read below is final; if the
        // join throws, the result is still read, possibly while the thread is still running.
        sessionThread.join();
      }
      catch ( Exception e )
      {
        DebugLogger.logError( TAG, "SessionAgent.execute()#JOIN: " + e.getMessage() );
      }
      m_SessionStatus = sessionThread.getResult();
      DebugLogger.logInfo( TAG, "SessionAgent.execute(): " + m_SessionStatus );
    }
    catch ( Exception e )
    {
      DebugLogger.logError( TAG, "SessionAgent.execute(): ", e );
    }
    // Returns true even when the session failed or threw; the outcome only reaches the caller
    // through handleResponse().
    return true;
  }

  @Override
  protected boolean handleResponse ( HttpResponse response )
  {
    // Only a status of exactly 1 counts as success; 0 (not run) or any other value yields false.
    return m_SessionStatus == 1;
  }

  @Override
  protected String getDescription ()
  {
    return "SessionAgent";
  }

}
