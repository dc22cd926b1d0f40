package com.Android.Afaria.core.storage;

import com.Android.Afaria.core.ClientProperties;
import com.Android.Afaria.core.SessionController;
import com.Android.Afaria.core.xecInfo;
import com.Android.Afaria.security.TokenSource;
import com.Android.Afaria.tools.DebugLogger;
import com.Android.Afaria.tools.SystemUtils;

/**
 * Session token that pairs a transmitter address and user name with the authentication
 * tokens received from the server.
 */
public class AuthTokenST extends SessStoreBase
{
	/**
	 * Pairs a transmitter address and user name, in the form "address:user", with the token bytes
	 * from the server. The address and user form the identity that isEqual compares.
	 */
	private static final long serialVersionUID = 4891722419582L;
	public static final String AUTH_STANDARD_TOKEN = "ALLTRANS:DEFAULT";
	public static final String AUTH_SEPERATOR = ":";
	
	private long 		m_tokenExpTime;		/**< Expire time of token */
	private long		m_tokenRcvTime;
	private int			m_platformRevision;	/**< Current platform list revision */

	private boolean 	m_fHasToks;			/**< Does this object hold tokens */
	private boolean		m_fTe;				/**< Is the token encrypted */

	private String 		m_transAddress;		/**< Transmitter IP address */
	private String 		m_username;			/**< user name */
	private byte[] 		m_t;				/**< authentication tokens */
	
	/**
	 * Takes address and user from the current session data. An expire time of -1 marks a token
	 * that isExpired never reports as expired.
	 */
	public AuthTokenST()
	{
		xecInfo xec = null;
		
		xec = SessionController.getXecData();
		
		m_transAddress = xec.getSrvrIPAddr();
		m_username = xec.getUserName();
		
		m_fHasToks = false;
		m_tokenExpTime = -1;
		m_platformRevision = 0;
	}

	/**
	* Parameterized Constructor (defaults token)
	*/
	public AuthTokenST(String strTkn)
	{
		boolean fUseDefaults = true;
		int		stIdx;
		int 	stLen;
		
		// Split up assigned token elements into its parts
		stIdx = strTkn.indexOf(AUTH_SEPERATOR);
		String address = null;
		String username = null;
		if (stIdx > 0)
		{
			// we have token element seperators so assign them to there proper values
			// from the assigned string token
			address = strTkn.substring(0, stIdx);
			stLen = AUTH_SEPERATOR.length();
			username = strTkn.substring(stIdx + stLen, strTkn.length());
			fUseDefaults = false;
		}
	
		if (!fUseDefaults)
		{
			m_transAddress = address;
		}
		else
		{
			xecInfo xec = null;
			
			xec = SessionController.getXecData();
			
			username = xec.getUserName();
			m_transAddress = xec.getSrvrIPAddr();
		}
		m_username = username;
		// m_tokenExpTime is not set here and stays 0, so isExpired reports true until
		// processSrvToken stores an expire time.
		m_fHasToks = false;
	}

	//
	//- Public Functions
	//
	
	/**
	 * Helper function for debugging which dumps the contents of the session token
	 */
	@Override
	public void dump()
	{
		DebugLogger.logVerbose("Authentication", "\t--AuthTokenST Object Dump");
		DebugLogger.logVerbose("Authentication", "\t--Type: " + type());
		DebugLogger.logVerbose("Authentication", "\t--TransmitterIP: " + this.m_transAddress);
		DebugLogger.logVerbose("Authentication", "\t--Username: " + this.m_username);
		if(this.m_t != null)
		{
			DebugLogger.logVerbose("Authentication", "\t--Token Size: " + this.m_t.length);
		}
		else
		{
			DebugLogger.logVerbose("Authentication", "\t--Token Size: 0");
		}
		DebugLogger.logVerbose("Authentication", "\t--Token Expire Time: " + this.m_tokenExpTime + " = " + SystemUtils.formatTimestamp(this.m_tokenExpTime / 10000));
		DebugLogger.logVerbose("Authentication", "\t--Server Platform Revision: " +this.m_platformRevision);
	}
	
	public int getPlatformRevision()
	{
		StringBuilder string = new StringBuilder();
		// Reads the persisted value, not m_platformRevision. The default is "0", and a non-numeric
		// stored value makes parseInt throw.
		ClientProperties.readStringInto("platform_listing_rev", string, "0");
		return Integer.parseInt(string.toString());
	}
	
	public byte[] getToken()
	{
		if (m_fHasToks)
		{
			// Returns a copy, so callers cannot change the stored token bytes.
			byte[] buf = new byte[m_t.length];
			System.arraycopy(m_t, 0, buf, 0, m_t.length);
			return buf;	
		}

		return null;
	}

	public int getTokenSize()
	{
		if (m_fHasToks)
		{
			return m_t.length;
		}
	
		return 0;
	}

	public boolean hasToken()
	{
		return m_fHasToks;
	}

	public boolean isEqual(AuthTokenST obj)
	{
		// Compares the "address:user" forms, so token bytes and times play no part. A null
		// argument throws.
		return (this.toString().compareTo(obj.toString()) == 0);
	}

	@Override
	public boolean isEqual(String str)
	{
		return (this.toString().compareTo(str) == 0);
	}

	/**
	 * Returns if the current Auth Token is expired by comparing the current timestamp
	 * to the token's expire time.
	 *  
	 * @return 	<b>True</b> token is expired or out of sync range.<br>
	 * 			<b>False</b> if the token is still valid.
	 */
	@Override
	public boolean isExpired() 
	{
		long lExpTime = m_tokenExpTime;
		long rcvTime = m_tokenRcvTime;
		boolean expired = false;
		long lCurTime = System.currentTimeMillis();
		//-- TOKEN IS VALID CHECK
		// If we never retrieved a valid token (-1) then the token is not expired (defaults are used)
		if (m_tokenExpTime != -1)
		{
			// If the current time is greater than the expire time for the token then its expired
			//  Likewise if the receive time is GREATER than the current time then we are out of sync
			//  so we assume the token is expired.
			if ((lCurTime > lExpTime) || (rcvTime > lCurTime))
			{
				expired = true;
			}
		}
	
		DebugLogger.logDebug("Authentication", "Current Time: " + SystemUtils.formatTimestamp(lCurTime) + " (" + lCurTime + ")");
		DebugLogger.logDebug("Authentication", "Expire Time:  " + SystemUtils.formatTimestamp(lExpTime) + " (" + lExpTime + ")");
		DebugLogger.logDebug("Authentication", "Receive Time: " + SystemUtils.formatTimestamp(rcvTime) + " (" + rcvTime + ")");
		DebugLogger.logDebug("Authentication", "IsExpired:    " + expired);
	
		return expired;
	}

	/**
	 * Processes returned authentication tokens provided by the server and then updates this 
	 * session token to match the received token response.  
	 * 
	 * @param tokens	Authentication tokens and server info received
	 * @return 			
	 * 			<b>True</b> if a token was received and stored.<br>
	 * 			<b>False</b> otherwise, the default token logic must be used
	 */
	public boolean processSrvToken(TokenSource tokens)
	{
		try
		{
			if(tokens.getTokenSize() > 0)
			{
				try
				{
					// If reading the bytes fails, the earlier m_t stays while the flags and times
					// below are still updated.
					m_t = tokens.getToken();
				}
				catch(Exception ex)
				{
					// Ignored; the current token is kept.
				}
			
				m_fTe = tokens.isEncrypted();
				m_fHasToks = true;
				
				m_tokenExpTime = tokens.getExpiredTime();
				m_tokenRcvTime = tokens.getReceivedTime();
			}
			else
			{
				m_fTe = false;
				m_fHasToks = false;
			}
		}
		catch(Exception e)
		{
			// Any failure from the source clears the token, so the result reports that no token is
			// held.
			m_fHasToks = false;
			m_t = null;
			m_fTe = false;
			DebugLogger.logError("Authentication", "Exception: " + e.getMessage());
		}
		
		return m_fHasToks;
	}
	
	/**
	 * Sets the current platform revision in the current session token and persists it.
	 * 
	 * @param val		Current platform revision value
	 * @return 			Old platform revision value
	 */
	public int setPlatformRevision(int val)
	{
		int oldVal = m_platformRevision;
		m_platformRevision = val;
		// Persists under the same key that getPlatformRevision reads.
		ClientProperties.setString("platform_listing_rev", Integer.toString(m_platformRevision));
		return oldVal;
	}

	public void setUsr(String strUser) 
	{ 
		m_username = SystemUtils.getFileName(strUser);
	}
	
	/**
	 * Helper function for setting user and transmitter IP information
	 */
	public void setUsrInfo(String strTran, String strUser)
	{
		this.setUsr(strUser);
		this.m_transAddress = strTran;
	}

	@Override
	public String toString()
	{
		// Same "address:user" form that the string constructor parses and isEqual compares.
		return (m_transAddress + AUTH_SEPERATOR + m_username);
	}
	
	@Override
	public int type()
	{
		return 2;
	}
	
}
