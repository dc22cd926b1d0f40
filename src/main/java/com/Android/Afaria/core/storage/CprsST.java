/*
 * Models a session entry identified by a transmitter ID and channel ID. Constructors either parse
 * a "transmitter:channel" string or fall back to the transmitter and channel 0 from
 * SessionController's xec data. initSession then normalizes the values and resets the server
 * session ID to the invalid-connection placeholder until setSrvrSessId stores a real one. Equality
 * is tested on the toString key, and entries expire 60 days after creation.
 */
package com.Android.Afaria.core.storage;

import com.Android.Afaria.core.SessionController;
import com.Android.Afaria.core.xecInfo;
import com.Android.Afaria.tools.DebugLogger;

import java.util.StringTokenizer;

public class CprsST extends SessStoreBase
{
	private static final long serialVersionUID = 5891722419582L;
	public static final String CPRS_SEPERATOR = ":";
	public static String m_strInvalidConnectionID = "{00000000-0000-0000-0000-000000000000}";

	private long 	m_lChannelId;
	private String	m_strTransmitter;
	private String	m_strSrvrSessId;

	/**
	 * Example: "host:42" gives transmitter "host" and channel 42. A null value or one without a
	 * second token, such as "host", uses the xec defaults. StringTokenizer skips empty tokens, so
	 * ":42" yields only "42" and also falls back to the defaults.
	 */
	public CprsST(String assnValue)
	{
		boolean m_defaultSession = true;
		
		if( assnValue != null )
		{
			String strTran = null;
			long channelId = 0;
	
			StringTokenizer token = new StringTokenizer(assnValue, CPRS_SEPERATOR, false);
			if (token.hasMoreTokens())
			{
				strTran = token.nextToken();
				if (token.hasMoreTokens())
				{
					// Parsed as long, so a non-numeric channel throws.
					channelId = Long.parseLong(token.nextToken());
					m_defaultSession = false;
				}
			}

			if (!m_defaultSession)
			{
				initSession(strTran, channelId);
			}
		}

		if(m_defaultSession)
		{
			xecInfo xecData = null;
			xecData = SessionController.getXecData();

			initSession( xecData.getTransId(), xecData.getChannelID( 0 ) );
		}
	}	

	/**
	 * Standard Constructor
	 */
	public CprsST()
	{
		xecInfo xecData = null;
		xecData = SessionController.getXecData();

		initSession( xecData.getTransId(), xecData.getChannelID( 0 ) );
	}

	//
	//- Private Functions
	// 
	
	/**
	 * Initializes a default session token to the supplied values
	 */
	private void initSession(String transmitterId, long channelVersion)
	{
		// A null transmitter or negative channel becomes a single-space transmitter with channel
		// -1, so toString gives " :-1".
		if( transmitterId == null || 0 > channelVersion )
		{
			m_strTransmitter = " ";
			m_lChannelId = -1;
		}
		else
		{
  			m_strTransmitter = new String(transmitterId);
	  		m_lChannelId = channelVersion;
		}

		// Runs on every construction, so any server session ID must be set after the object is
		// built.
		m_strSrvrSessId = m_strInvalidConnectionID;
	}

	//
	//- Public Functions
	//
	
	/**
	 * Helper function for debugging which dumps the session token
	 */
	@Override
	public void dump()
	{
		DebugLogger.logDebug("Session", "\t--CprsST Object Dump");
		DebugLogger.logDebug("Session", "\t--Type: " + type());
		DebugLogger.logDebug("Session", "\t--Transmitter: " + m_strTransmitter);
		DebugLogger.logDebug("Session", "\t--Channel Version ID: " + m_lChannelId);
		DebugLogger.logDebug("Session", "\t--Session ID: " + m_strSrvrSessId);
	}
	
	public String getSrvrSessId()
	{
		return m_strSrvrSessId;
	}

	
	public boolean isEqual(CprsST obj)
	{
		return (this.toString().compareTo( obj.toString() ) == 0);
	}

	
	@Override
	public boolean isEqual(String str)
	{
		return (this.toString().compareTo(str) == 0);
	}
	
	@Override
	public boolean isExpired()
	{
		long lCurrentTimeStamp = System.currentTimeMillis();
		long lCprsTimeStamp = getCreateTimeStamp();
 		// cutoff is 60 days in millisecs
		long lCutOffTimestamp = lCurrentTimeStamp - 5184000000L;

		if(lCutOffTimestamp > lCprsTimeStamp)
		{
			return true;
		}

		return false;
	}

	public void setSrvrSessId( String srvrSessId )
	{
  		m_strSrvrSessId = srvrSessId;
	}

	@Override
	public String toString()
	{
		// The session ID is not part of this key, so isEqual treats entries with the same
		// transmitter and channel as equal even if their session IDs differ.
		return (m_strTransmitter + CPRS_SEPERATOR + m_lChannelId);
	}
		
	@Override
	public int type()
	{
		// AuthTokenST returns 2, so this value tells the two session-store kinds apart.
		return 1;
	}
	

}
