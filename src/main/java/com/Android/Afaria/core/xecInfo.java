/*
 * Parses a .xew launch description into the settings needed to connect to a server and run one or
 * more channels, and carries those settings between Android components as a Parcelable. The string
 * constructor loads the text as java.util.Properties and hands it to parseProperties, which
 * decodes three numbered key families: B for a binary header, C for channel records and T for text
 * fields. setAddress splits a server address into protocol, host and port and is used by both the
 * parser and updateRunInfo. The Parcel constructor and writeToParcel must read and write fields in
 * exactly the same order.
 */
package com.Android.Afaria.core;

import android.os.Parcel;
import android.os.Parcelable;

import com.Android.Afaria.R;
import com.Android.Afaria.security.AfariaAes.AesStore;
import com.Android.Afaria.security.Credentials;
import com.Android.Afaria.tools.DebugLogger;
import com.Android.Afaria.tools.SessionLog;
import com.Android.Afaria.tools.StringResolver;
import com.Android.Afaria.tools.SystemUtils;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.Serializable;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.Locale;
import java.util.Properties;
import java.util.StringTokenizer;

/**
 * A xecInfo instance contains the information in the given .xew file.
 */

public class xecInfo implements Parcelable, Serializable, Cloneable {

	/**
	 * Serialization covers every non-transient field, so the decoded settings persist but the
	 * input stream does not.
	 */
	static final long serialVersionUID = 1L;

	/**
	 * Character 32 is a space, so decoded text fields end up as whitespace-separated tokens for
	 * the StringTokenizer in parseProperties.
	 */
	static final char		XEC_TEXT_SEP		= 32;
	/**
	 * Placeholder token emitted for an empty text field, so that the fields after it keep their
	 * positions when tokenized.
	 */
	static final String XEC_NULL_STR	= "(null)";
	static final char 		XEC_CHANNELS		= 'C';
	static final char 		XEC_TEXT				= 'T';
	static final char 		XEC_BINARY			= 'B';


	/**
	 * Required by the Parcelable contract; unpacking delegates to the Parcel constructor.
	 */
	public static final Parcelable.Creator<xecInfo>	CREATOR		=
		new Parcelable.Creator<xecInfo>() {
		public xecInfo createFromParcel(Parcel in) {return new xecInfo(in);}
		public xecInfo[] newArray(int size) {return new xecInfo[size];}
	};


	// -------------------- flags --------------------
	public final static int AUTO_EXIT						= 1 << 5;
	public final static int DELETE_FILE 					= 1 << 6;
	public final static int PERSIST						= 1 << 4;
	public final static int LAUNCHED_FROM_VIEWER		= 1 << 3;

	/**
	 * The values below are single bits of m_iFlags, tested with the mask-equals-mask pattern in
	 * the is... methods; the UI bits have inverted meaning, so a set bit hides or disables.
	 */
	public final static int UI_HIDE                     = 1 << 0;
	public final static int UI_COLLAPSE_MSGS            = 1 << 1;
	public final static int UI_MSGS_BTN_DISABLED        = 1 << 2;
	public final static int INVISIBLE                   = 1 << 7;
	public final static int SAVE_RESTORE_POS            = 1 << 8;

	/**
	 * Besides coming from the file, this bit is added by parseProperties to version 2 records that
	 * have LAUNCHED_FROM_VIEWER set.
	 */
	public final static int NEED_STATUS_MSGS		= 1 << 9;
	public final static int LAUNCHED_FROM_API		= 1 << 10;
	public final static int USER_AUTHENTICATION 	= 1 << 11;
	public final static int USER_ASSIGNMENTS		= 1 << 12;
	public final static int QUICK_CONNECT			= 1 << 13;



	// -------------------- channel id constants --------------------
	public static final int	INVALID_CHANNELID_VALUE			= 0;
	/**
	 * Special channel IDs; INVALID_CHANNELID_VALUE (0) also marks a slot whose ID has been moved
	 * to lOriginalID.
	 */
	public static final int	CHANNEL_LISTINGSID_VALUE		= -3;
	public static final int	CHANNEL_SOFTWAREUPDATEID_VALUE	= -4;
	public static final int	CHANNEL_WORKPROFILEPOLICIESID_VALUE	= -17;
	public static final int	CHANNEL_TEMID_VALUE			= -21;
	public static final int	CHANNEL_REMEDIATION		= -23;
	// --------------------

	// -------------------- default server ports --------------------
	public final static int HTTP_DEFAULT_PORT_SERVER 			= 80;
	/**
	 * setAddress picks one of these four ports from the protocol prefix before any explicit port
	 * in the address overrides it.
	 */
	public final static int TCPIP_DEFAULT_PORT_SERVER 			= 3007;
	public final static int SECURE_HTTP_DEFAULT_PORT_SERVER 	= 443;
	public final static int SECURE_TCPIP_DEFAULT_PORT_SERVER 	= 3008;
	// --------------------

	private XecChannelInfo[] m_Channels = null;

	/**
	 * Kept equal to m_Channels.length by parseProperties and setChannelIDs; getChannelCount
	 * reports this value, not the array length.
	 */
	private int		m_lChannelCount		= 0;
	private int		m_iFlags				= 0;

	private int		m_iVersion			= 0;
	/**
	 * Combined from two 16-bit header words in parseProperties; setPassword only resets it to 0.
	 */
	private long		m_lPasswordEncrypted= 0;

	private String	m_sChannelName		= "";
	private String	m_sContentGUID		= "";
	private String	m_sTransmitterId	= "";
	/**
	 * Held in its AesStore-encrypted form; getPswdStr decrypts on each call and setPswdStr
	 * encrypts on each store.
	 */
	private String	m_strEncPassword	= null;
	private String	m_strUsername		= null;
	private String	m_strDomain			= null;
	private String	m_sTransmitterName	= "";
	/**
	 * Set only when the info was loaded from a file path; it is not parceled, so a copy unpacked
	 * from a Parcel has it null.
	 */
	String			m_xecFilename 		= null;
	/**
	 * Transient because a stream cannot be serialized; it is used only while the string
	 * constructor runs.
	 */
	transient InputStream		inStream;

	private boolean	m_xecInfoIsValid	= false;

	private String 	m_errmsg			= " ";

	private String	m_sFarmID			= "";
	private String	m_sRSPrefix			= "";

	private String  m_sTransmitterAddress = "";
	/**
	 * Stays 0 until setAddress or setSrvrPort stores a positive value.
	 */
	private int 	m_iSrvrPort 		= 0;

	private boolean m_Secure 			= false;
	private boolean m_HTTP				= false;
	/**
	 * setAddress sets this to true for an address with no protocol prefix and never clears it.
	 */
	private boolean m_Retry				= false;

	/**
	 * Set once a host name lookup has failed, so that the failure is reported
	 * to the session log only once.
	 */
	private boolean host_exception_thrown 	= false;

    public xecInfo()
	{
        // A default-built info counts as valid even though it has no channels and an empty
        // address.
        super();

		m_xecInfoIsValid = true;

		m_xecFilename	= null;
    }


    public xecInfo(Parcel in) // Constructor that takes a Parcel and gives you an object populated with it's values
	{
		super();

		// Entries that are not XecChannelInfo stay null in m_Channels, so later index-based
		// getters can hit a null slot.
		Parcelable[] parcelableArray = in.readParcelableArray(XecChannelInfo.class.getClassLoader());

		m_Channels          = new XecChannelInfo[parcelableArray.length];

		for (int i = 0; i < parcelableArray.length; i++)
		{
			if (parcelableArray[i] instanceof XecChannelInfo)
			{
				m_Channels[i] = (XecChannelInfo) parcelableArray[i];
			}
		}


		// The order of reads below must match writeToParcel field for field; swapping two reads of
		// the same type would silently put values in the wrong fields.
		m_lChannelCount           = in.readInt();
		m_iFlags                  = in.readInt();
        m_sTransmitterName        = in.readString();
		m_lPasswordEncrypted      = in.readLong();
		m_iVersion                = in.readInt();
		m_sChannelName            = in.readString();
		m_sContentGUID            = in.readString();
		m_sTransmitterId          = in.readString();
		// The Parcel carries the password as plain text (writeToParcel decrypts it), so it is
		// encrypted again here before being stored.
		m_strEncPassword          = AesStore.getInstance().encryptString(in.readString());
        m_strUsername             = in.readString();
        m_strDomain               = in.readString();
		// Booleans travel as boxed values through writeValue/readValue, hence the casts back to
		// Boolean.
		m_xecInfoIsValid          = (Boolean)in.readValue(boolean.class.getClassLoader());
		m_errmsg                  = in.readString();
        m_sFarmID                 = in.readString();
        m_sRSPrefix               = in.readString();
		m_sTransmitterAddress     = in.readString();
		m_iSrvrPort               = in.readInt();
		m_Secure                  = (Boolean)in.readValue(boolean.class.getClassLoader());
		m_HTTP                    = (Boolean)in.readValue(boolean.class.getClassLoader());
		m_Retry                   = (Boolean)in.readValue(boolean.class.getClassLoader());
		host_exception_thrown     = (Boolean)in.readValue(boolean.class.getClassLoader());
	}

    public xecInfo(String pathOrText, boolean isFile)
	{
		// If isFile = true, pathOrText is a String path that contains the
		// name (drive :\ path \ filename.ext) of the .xew file we will read.
		// If isFile = false,pathOrText is a buffer that contains the .xew file
		// bytes to read into props!

		try
		{
			File			 xecFileDesc;
			Properties	 props = new Properties();

			m_xecFilename        = null;
			// With isFile false, the text is turned into bytes with the platform default charset,
			// and Properties.load then reads those bytes as ISO-8859-1.
			if(isFile)
			{
			xecFileDesc   = new File(pathOrText);
			m_xecFilename = pathOrText;
			inStream      = new FileInputStream(xecFileDesc);
			}
			else
			{
			inStream = new ByteArrayInputStream(pathOrText.getBytes());
			}
			props.load(inStream);
			DebugLogger.logDebug("Core", "Loaded: xecfile prop size="+props.size());
			// Throws IllegalArgumentException on malformed content, which the catch below turns
			// into an invalid info with the cause's message in m_errmsg.
			parseProperties(props);
			inStream.close();
			// Any exception from opening, loading or parsing skips this line, so isValid reports
			// false and getErrMsg returns the exception message.
			m_xecInfoIsValid = true;
		}
		catch (Exception e)
		{
			m_errmsg 		 = e.getMessage();
			m_xecInfoIsValid = false;
		}
		finally
		{
			// Closes the stream on failure paths; on success it was already closed above, and a
			// second close of these stream types has no effect.
			if (inStream != null)
			{
				try { inStream.close(); } catch (Exception ignored) { }
			}
		}

	}

	//function to parse properties from key value pairs
	private void parseProperties(Properties props)
	{

		// Decodes three sections in turn: the B header, the C channel records and the T text
		// fields. Each section is the concatenation of values under keys such as B1, B2, ... up to
		// the first missing index.
		try {

			long 			lXecId = 0;
			int				index = 1;
			String 		buffer = "";
			String		value;
			String		key;
			StringTokenizer tokenizer;

			// Read the data from the properties file and append it to buffer
			key = ""+XEC_BINARY+index;
			// Stops at the first gap, so with B1, B2 and B4 present, B4 is ignored.
			while ((value = props.getProperty(key)) != null)
			{
				buffer = buffer + value;
				index++;
				key = ""+XEC_BINARY+index;
			}

			// Decode the binary header: version, first channel ID, flags, password and channel count
			long[] data = new long[buffer.length()/4];

			// Each 8 hex characters hold two 16-bit words, and the pair is stored swapped: the
			// first 4 characters go to data[tmppos+1] and the next 4 to data[tmppos], each XORed
			// with a fixed 16-bit mask.
			int pos = 0;
			int tmppos = 0;
			while (pos < buffer.length())
			{
				data[tmppos+1] = Long.valueOf(buffer.substring(pos, pos+4).toUpperCase(Locale.US), 16) ^ 0x0000ADF9L;
				pos += 4;
				data[tmppos] = Long.valueOf(buffer.substring(pos, pos+4), 16) ^ 0x0000E723L;
				pos += 4;
				tmppos += 2;
			}

			// Header layout after decoding: word 0 is the version, words 1 and 2 the low and high
			// halves of the first channel ID, word 3 the flags, words 4 and 5 the password, and
			// for version above 1 words 6 and 7 the channel count.
			m_iVersion = (int)data[0];	// Version info
			// The high word is shifted left 16 and added, so words 0x0001 and 0x0002 give
			// 0x00020001.
			lXecId            = data[1] + (data[2] << 16);	// first channel ID
			m_iFlags          = (int)data[3];	// flags
			m_lPasswordEncrypted  = data[4]  + (data[5] << 16);	// password
			if (m_iVersion > 1)
			{
				m_lChannelCount = (int)(data[6] + (data[7] << 16));	// channel count - only for version > 1
				// Version 2 records that are flagged as "launched from viewer"
				// also request status messages
				if (2 == m_iVersion && (m_iFlags & LAUNCHED_FROM_VIEWER) == LAUNCHED_FROM_VIEWER)
				{
					m_iFlags = m_iFlags | NEED_STATUS_MSGS;
				}
			}
			else
			{
				// Version 1 headers carry no count field and always describe exactly one channel.
				m_lChannelCount = 1;
			}

			// Every slot is filled before use, because the C section may supply IDs and
			// original-ID records for each of them.
			m_Channels        = new XecChannelInfo[m_lChannelCount];

			for(int i=0; i<m_lChannelCount; i++)
			{
				m_Channels[i] = new XecChannelInfo();
			}

			// Channel 0 takes its ID from the header; channels 1 and up take theirs from the C
			// section.
			m_Channels[0].lID = (int)lXecId;


			index = 1;
			buffer = "";
			key = ""+XEC_CHANNELS+index;
			while ((value = props.getProperty(key)) != null)
			{
				buffer = buffer + value;

				index++;
				key = ""+XEC_CHANNELS+index;
			}

			// Each 8 hex characters of the C section form one 32-bit value, XORed with a fixed
			// 32-bit mask.
			data = new long[buffer.length()/8];

			pos = 0;
			tmppos = 0;
			int i;

			// get the channel IDs
			while (pos < buffer.length())
			{
				data[tmppos] = Long.valueOf(buffer.substring(pos, pos+8).toUpperCase(), 16) ^ 0xADF9E723L;
				pos += 8;
				tmppos += 1;
			}

			// The first count minus 1 values are the IDs of channels 1 onward, so with three
			// channels data[0] and data[1] become the IDs of channels 1 and 2.
			for (i=1; i<m_lChannelCount; i++)
			{
				m_Channels[i].lID = (int)data[i-1];
			}


			// The same C buffer is decoded again and unpacked into bytes, low byte first, so that
			// the original-ID records after the ID words can be read byte by byte.
			byte[] tmpdata = new byte[buffer.length()/2];
			pos = 0;
			tmppos = 0;

			// get the original channel IDs and transmitter IDs
			while (pos < buffer.length())
			{
				long tmpval = Long.valueOf(buffer.substring(pos, pos+8).toUpperCase(), 16) ^ 0xADF9E723L;
				pos += 8;

				tmpdata[tmppos++] = (byte)(tmpval & 0xFFL);
				tmpdata[tmppos++] = (byte)((tmpval & 0xFF00L) >> 8);
				tmpdata[tmppos++] = (byte)((tmpval & 0xFF0000L) >> 16);
				tmpdata[tmppos++] = (byte)((tmpval & 0xFF000000L) >> 24);
			}

			// Skips the 4-byte ID words; with three channels the original-ID records start at byte
			// 8.
			tmppos = (m_lChannelCount - 1) * 4;

			for (i=0; i<m_lChannelCount; i++)
			{
				// Each record is a 4-byte little-endian original channel ID followed by a
				// zero-terminated string of single-byte characters holding the original
				// transmitter ID.
				long tmpval = ((tmpdata[tmppos]) & 0xFFL) + ((tmpdata[tmppos+1] << 8) & 0xFF00L) + ((tmpdata[tmppos+2] << 16) & 0xFF0000L) + ((tmpdata[tmppos+3] << 24) & 0xFF000000L);

				m_Channels[i].lOriginalID = (int)tmpval;
				tmppos += 4;

				String tmpStr = "";

				while (tmpdata[tmppos] != 0)
				{
					tmpStr = tmpStr + (char)(tmpdata[tmppos]);
					tmppos++;
				}

				// Moves past the terminating zero plus one further byte before the next record
				// begins.
				tmppos += 2; // increment past the NULL char
				m_Channels[i].pszOriginalTID = tmpStr;
			}

			DebugLogger.logDebug("Core", "\txecFile - Channel Count - " + m_lChannelCount);
			for (i=0; i<m_lChannelCount; i++)
			{
				DebugLogger.logDebug("Core", "\txecFile - Channel # - " + m_Channels[i].lID + " (" + m_Channels[i].lOriginalID + ")" + "[" + m_Channels[i].pszOriginalTID + "]");
			}

			index = 1;
			buffer = "";
			key = ""+XEC_TEXT+index;

			while ((value = props.getProperty(key)) != null)
			{
				buffer = buffer + value;

				index++;
				key = ""+XEC_TEXT+index;
			}

			data = new long[buffer.length()/8];

			pos = 0;
			tmppos = 0;

			// decode the text fields; two NULL chars in a row mark an empty field
			boolean iOdd = false;
			String tmpBuf = "";

			// Each 32-bit text value contributes two characters, taken from bits 0-7 and bits
			// 16-23; bits 8-15 and 24-31 are discarded.
			while (pos < buffer.length())
			{
				long c1 = 0;
				long c2 = 0;

				long tmpval = Long.valueOf(buffer.substring(pos, pos+8).toUpperCase(), 16) ^ 0xADF9E723L;
				pos += 8;

				c1 = (tmpval & 0xFF);
				c2 = ((tmpval & 0xFF0000) >> 16);

				// add the first byte
				if (c1 > 0)
				{
					tmpBuf = tmpBuf + (char)c1;
				}
				else
				{
					// A zero byte right after a zero in the previous value marks an empty field,
					// so "(null)" is inserted to keep a token in that field's place.
					if (iOdd)
					{
						tmpBuf = tmpBuf + XEC_NULL_STR;
					}

					c1 = 0;

					// replace the null with a space
					tmpBuf = tmpBuf + XEC_TEXT_SEP;
				}

				// add the second byte
				if (c2 > 0)
				{
					tmpBuf = tmpBuf + (char)c2;
				}
				else
				{
					// Two zero characters in one value mean an empty field between them; for
					// example c1 = 'A', c2 = 0, then c1 = 0 in the next value gives "A (null) ".
					if (c1 == 0)
					{
						tmpBuf = tmpBuf + XEC_NULL_STR;
					}

					c2 = 0;

					// replace the null with a space
					tmpBuf = tmpBuf + XEC_TEXT_SEP;
				}

				// remember whether the last char was a separator
				iOdd = (c2 == 0);
			}

			// Parse token data
			tokenizer = new StringTokenizer(tmpBuf);
			// Tokens are taken in fixed order: server address, transmitter name, channel name,
			// transmitter ID, content GUID, three unused fields and the farm ID. An empty field
			// arrives as the literal "(null)" and is stored as such.
			String tmpStr = tokenizer.nextToken();
			if (tmpStr != null)
			{
				DebugLogger.logDebug("Core", "\txecFile - SrvrInfo - " + tmpStr);
				DebugLogger.logDebug("Core", "\txecFile - SrvrIp:SrvrPort - " + m_sTransmitterAddress + ":" + m_iSrvrPort);

				// Port 0 means no fallback port, so an address without an explicit port keeps the
				// default that setAddress picks from its protocol.
				setAddress (tmpStr, 0);
			}

			tmpStr = tokenizer.nextToken();
			if (tmpStr != null)
			{
				m_sTransmitterName = tmpStr;
				DebugLogger.logDebug("Core", "\txecFile - TransmitterName - " + tmpStr);
			}

			tmpStr = tokenizer.nextToken();
			if (tmpStr != null)
			{
				m_sChannelName = tmpStr;
				DebugLogger.logDebug("Core", "\txecFile - ChannelName - " + tmpStr);
			}

			tmpStr = tokenizer.nextToken();
			if (tmpStr != null)
			{
				m_sTransmitterId = tmpStr;
				DebugLogger.logDebug("Core", "\txecFile - TransmitterId - " + tmpStr);
			}

			tmpStr = tokenizer.nextToken();
			if (tmpStr != null)
			{
				m_sContentGUID = tmpStr;
				DebugLogger.logDebug("Core", "\txecFile - ContentGUID - " + tmpStr);
			}

			// skip strings we don't use or have
			tmpStr = tokenizer.nextToken();
			// These reads keep the tokenizer aligned so that the farm ID is taken from the ninth
			// token.
			tmpStr = tokenizer.nextToken();
			tmpStr = tokenizer.nextToken();


			tmpStr = tokenizer.nextToken();
			if (tmpStr != null)
			{
				m_sFarmID = tmpStr;
				DebugLogger.logDebug("Core", "\txecFile - RSFarmID - " + tmpStr);
			}
		}
		catch(Exception e)
		{
			// Any decoding error, such as a non-hex character or an index past the end of the
			// decoded data, is rethrown as IllegalArgumentException for the string constructor to
			// catch.
			DebugLogger.logError("Core", e.getMessage());
			// a malformed file leaves the constructor's info invalid
			throw new IllegalArgumentException(e);
		}
		finally
		{
			DebugLogger.logDebug("Core", "XECFile completed file processing: " + props.toString());
		}
	}

	public String ChannelName()
	{
		return m_sChannelName;
	}

	public String FarmID()
	{
		return m_sFarmID;
	}

	public String RSPrefix()
	{
		return m_sRSPrefix;
	}

	@Override
	public Object clone() throws CloneNotSupportedException {
		return super.clone();
	}

	public int describeContents() {
		return 0;
	}

	public String getAuthName()
	{
	     // Calls getUserName, so a blank user name is replaced by the default one as a side
	     // effect.
	     return m_sTransmitterAddress + ":" + getUserName();
	}

	public int getChannelCount()
	{
	     return m_lChannelCount;
	}

	public int getChannelID(int idx)
	{
		// Returns the invalid ID only when no channel array exists; otherwise idx must be below
		// the array length.
		return m_Channels == null ? INVALID_CHANNELID_VALUE : m_Channels[idx].lID;
	}

	public String getCprsName()
	{
	     // Needs at least one channel; it uses channel 0's current ID, which
	     // setOriginalTransmitterID may have reset to 0.
	     return m_sTransmitterId + ":" + m_Channels[0].lID;
	}

	public String getDomain()
	{
		String domain = null;
		// A null, empty or all-blank domain is reported as null.
		if ((m_strDomain != null) && (m_strDomain.trim().length() != 0))
		{
			domain = m_strDomain;
		}

		return domain;
	}

	public String getErrMsg()
	{
	     return new String(m_errmsg);
	}

	public boolean getHTTP()
	{
	     return m_HTTP;
	}


	/**
	 * Gets the host name
	 *
	 * @return host name
	 */
	public String getHostName() {
		// The name is a fixed value, so the failure branch below is not reached by the code shown
		// here.
		String hostName;
		try {
			hostName = "AndroidWIP";
			host_exception_thrown = false;

		} catch (Exception e) {
			hostName = "Unknown Host";
			DebugLogger.logError("Core", "Unable to get host name. Error - " + e);
			if (!host_exception_thrown)
			{
				SessionLog.logError(StringResolver.getString2(R.string.IDS_ERROR_UNKNOWN_HOST));
			}
			host_exception_thrown= true;
		}
		return hostName;
	}

	/**
	 * Gets the host name
	 *
	 * @return whether an ID was retrieved
	 */
	public boolean getHostName(StringBuilder hostName)
	{
		boolean bResult = false;

		if (hostName == null)
		{
			bResult = false;
		}
		else
		{
			// The builder is cleared first, so on return it holds only the value read from
			// DeviceSettings or the fallback text.
			hostName.setLength(0);
			try
			{
				bResult = new com.Android.Afaria.core.request.DeviceSettings().readAndroidId(hostName);
			}
			catch (Exception e)
			{
				DebugLogger.logError("Core", "Unable to get host name. Error - " + e);
				// The session-log entry is written only for the first failure; later failures
				// still go to the debug log.
				if (!host_exception_thrown)
				{
					SessionLog.logError(StringResolver.getString2(R.string.IDS_ERROR_UNKNOWN_ANDROID));
				}
				host_exception_thrown= true;
				hostName.append("Unknown Android");
				bResult = false;
			}
		}

		return bResult;
	}

	public int getOriginalChannelID(int idx)
	{
		return m_Channels[idx].lOriginalID;
	}

	public String getOriginalTransmitterID(int idx)
	{
		return m_Channels[idx].pszOriginalTID;
	}

	public long	getPassword()
	{
		return m_lPasswordEncrypted;
	}

	public String getPswdStr()
	{
		return (AesStore.getInstance().decrypt(m_strEncPassword));
	}

	public boolean getRetry()
	{
		 return m_Retry;
	}

	public boolean getSecure()
	{
		 return m_Secure;
	}

	public String getSrvrIPAddr()
	{
		return m_sTransmitterAddress;
	}

	public String getSrvrName()
	{
	     if(m_sTransmitterName != null){
			 return m_sTransmitterName;
		 } else {
			 return "Unknown";
		 }
	}

	public int getSrvrPort()
	{
		return m_iSrvrPort;
	}


	/**
	 * Returns a tick count derived from the current day of month and time of day.
	 * @return int - tick count in milliseconds
	 */

	public int getTickCount()
	{
		int nRetVal;
		GregorianCalendar CurrentTime = new GregorianCalendar();
		try
		{
			// Counts from the day of the month, hour, minute and millisecond. For example, day 5
			// at 14:30 with 250 ms gives 18,000,000 + 840,000 + 30,000 + 250 = 18,870,250.
			nRetVal = 3600000 * CurrentTime.get(Calendar.DATE) +
					60000 * CurrentTime.get(Calendar.HOUR_OF_DAY) +
					1000 * CurrentTime.get(Calendar.MINUTE);
			if (CurrentTime.isSet(Calendar.MILLISECOND))
			{
				nRetVal += CurrentTime.get(Calendar.MILLISECOND);
			}
		}
		catch (Exception e) {
			// A fixed value is returned if reading the calendar fails.
			nRetVal = 22582;
		}
		return nRetVal;
	}


	public String getTransAddrStr()
	{
	     return m_sTransmitterAddress + ":" + m_iSrvrPort;
	}

	public String getTransId()
	{
	     return m_sTransmitterId;
	}

	public String getUserName()
	{
		// A null or blank name is replaced by Credentials.getDefaultUserName() and stored, so
		// later calls return that stored default.
		if ((null == m_strUsername) || (m_strUsername.trim().length() == 0))
		{
			m_strUsername = Credentials.getDefaultUserName();
		}

		return m_strUsername;
	}

	public String getXecFilename()
	{
		if (m_xecFilename != null)
		{
			return new String(m_xecFilename);
		}

		return (null);
	}

	public boolean isAuthenticationRequested()
	{
		return ((m_iFlags & USER_AUTHENTICATION) == USER_AUTHENTICATION);
	}

	public boolean isAutoExitRequested()
	{
		return ((m_iFlags & AUTO_EXIT) == AUTO_EXIT);
	}

	public boolean isConnectionPersistent()
	{
		return ((m_iFlags &  PERSIST) == PERSIST );
	}

	public boolean isEventMsgsVisible()
	{
	     // Visible unless the collapse bit is set; for example flags 0x2 make this false.
	     return ((m_iFlags & UI_COLLAPSE_MSGS) != UI_COLLAPSE_MSGS);
	}

	public boolean isLaunchedFromAPI()
	{
		return ((m_iFlags & LAUNCHED_FROM_API) == LAUNCHED_FROM_API);
	}

	public boolean isLaunchedFromViewer()
	{
		return ((m_iFlags & LAUNCHED_FROM_VIEWER) == LAUNCHED_FROM_VIEWER);
	}

	public boolean isMsgsBtnEnabled()
	{
	     return ((m_iFlags & UI_MSGS_BTN_DISABLED) != UI_MSGS_BTN_DISABLED);
	}

	public boolean isStatusMsgsRequested()
	{
		return ((m_iFlags & NEED_STATUS_MSGS) == NEED_STATUS_MSGS);
	}

	public boolean isUsrAssignRequested()
	{
	     return ((m_iFlags & USER_ASSIGNMENTS) == USER_ASSIGNMENTS);
	}

	public boolean isValid()
	{
		return (m_xecInfoIsValid);
	}

	public boolean isVisible()
	{
	     return ((m_iFlags & UI_HIDE) != UI_HIDE);
	}

	public void setAddress (String address, int iSrvrPortNum)
	{

		// The address may carry a protocol prefix and a port.
		// xnet and port 3007 are the defaults; http uses port 80,
		// https port 443 and xnets port 3008.

		m_sTransmitterAddress = address;
		// Defaults are applied first, so an address with neither prefix nor port ends up as plain
		// TCP/IP on port 3007.
		setHTTP(false);
		setSrvrPort(TCPIP_DEFAULT_PORT_SERVER);
		setSecure(false);

		// The protocol prefix includes "://" and is compared case-insensitively; an unknown prefix
		// throws IllegalArgumentException, and during parsing that makes the whole info invalid.
		int tmpIndex = m_sTransmitterAddress.indexOf("://");

		if (-1 != tmpIndex)
		{
			int protocolLen = tmpIndex + 3;
			String protocol = m_sTransmitterAddress.substring(0, protocolLen);
			m_sTransmitterAddress = m_sTransmitterAddress.substring(protocolLen);

			if	("http://".equalsIgnoreCase(protocol))
			{
				setHTTP(true);
				setSecure(false);
				setSrvrPort(HTTP_DEFAULT_PORT_SERVER);
			}
			else if ("xnet://".equalsIgnoreCase(protocol))
			{
				setHTTP(false);
				setSecure(false);
				setSrvrPort(TCPIP_DEFAULT_PORT_SERVER);
			}
			else if ("https://".equalsIgnoreCase(protocol))
			{
				setHTTP(true);
				setSecure(true);
				setSrvrPort(SECURE_HTTP_DEFAULT_PORT_SERVER);
			}
			else if ("xnets://".equalsIgnoreCase(protocol))
			{
				setHTTP(false);
				setSecure(true);
				setSrvrPort(SECURE_TCPIP_DEFAULT_PORT_SERVER);
			}
			else
			{
				throw new IllegalArgumentException("Invalid protocol '" + protocol + "' in address");
			}
		}
		else
		{
			m_Retry = true;
		}

		tmpIndex = m_sTransmitterAddress.lastIndexOf(":");

		if (-1 != tmpIndex)
		{
			String portStr = m_sTransmitterAddress.substring(tmpIndex + 1);

			try
			{
				// A non-numeric port throws, while a non-positive number is ignored by setSrvrPort
				// and the protocol default stays.
				int port = Integer.parseInt(portStr);
				setSrvrPort(port);
			}
			catch (NumberFormatException nfe)
			{
				throw new IllegalArgumentException("Invalid port '" + portStr + "' in address");
			}

			m_sTransmitterAddress = m_sTransmitterAddress.substring(0, tmpIndex);
		}
		else
		{
			// use default portnumber if this is passed in...
			if (iSrvrPortNum > 0 )
			{
				setSrvrPort(iSrvrPortNum);
			}
		}
	}

	public void setChannelIDs(int [] pArrayOfIDs, int arraySize)
	{
		// Replaces the whole channel array; only lID is set, so original IDs start at 0 and
		// original transmitter IDs start as null.
		m_Channels          = new XecChannelInfo[arraySize];
		m_lChannelCount        = arraySize;

		for(int i=0; i<arraySize; i++)
		{
			m_Channels[i] = new XecChannelInfo();
			m_Channels[i].lID = pArrayOfIDs[i];
		}
	}

	public void setChannelIDs(XecChannelInfo[] pArrayOfIDs, int arraySize)
	{
		// Copies the three fields into new objects rather than sharing the caller's entries; only
		// the first arraySize entries are read, so a longer source array is cut short.
		m_Channels          = new XecChannelInfo[arraySize];
		m_lChannelCount        = arraySize;

		for(int i=0; i<arraySize; i++)
		{
			m_Channels[i] = new XecChannelInfo();
			m_Channels[i].lID = pArrayOfIDs[i].lID;
			m_Channels[i].lOriginalID = pArrayOfIDs[i].lOriginalID;
			m_Channels[i].pszOriginalTID = pArrayOfIDs[i].pszOriginalTID;
		}
	}


	public void setChannelName(String name)
	{
		m_sChannelName = name;
	}

	public void setDomain(String sDomain)
	{
		m_strDomain = sDomain;
	}

	public void setEncPswdStr(String strEncPassword)
	{
		m_strEncPassword = strEncPassword;
	}

	public void setFarmID(String szFarmID)
	{
		if(szFarmID != null && szFarmID.length()>0)
		{
			m_sFarmID = szFarmID;
		}
	}

	public void setFlags(int flags)
	{
		m_iFlags = flags;
	}

	public void setHTTP(boolean value)
	{
		m_HTTP = value;
	}

	public void setOriginalTransmitterID(int idx, String szOriginalTID)
	{
		if(m_Channels != null)
		{
			if(m_Channels[idx] != null)
			{
				// The current ID moves to lOriginalID and lID becomes the invalid value, so
				// calling this twice on one slot leaves both IDs 0.
				m_Channels[idx].pszOriginalTID = szOriginalTID;
				m_Channels[idx].lOriginalID = m_Channels[idx].lID;
				m_Channels[idx].lID = INVALID_CHANNELID_VALUE;
			}
		}
	}

	public void setPassword(String	pswd)
	{
	     // The argument is not read; the stored value is always reset to 0.
	     m_lPasswordEncrypted	= 0;
	}

	public void setPswdStr(String value)
	{
		m_strEncPassword = AesStore.getInstance().encryptString(value);
	}

	public void setRSPrefix(String szRSPrefix)
	{
		if(szRSPrefix!=null && szRSPrefix.length()>0)
		{
		  m_sRSPrefix = szRSPrefix;
		}
	}

	public void setSecure(boolean value)
	{
		 m_Secure = value;
	}

	public void setSrvrPort(int lSrvrPortNum)
	{
		// Zero and negative ports are logged and ignored, leaving the previous port in place.
		if (lSrvrPortNum > 0)
			m_iSrvrPort = lSrvrPortNum;
		else
			DebugLogger.logDebug("Core", "Invalid port: " + lSrvrPortNum);
	}

	public void setTransId(String szTransId)
	{
	     m_sTransmitterId = szTransId;
	}

	public void setUserName(String szUserName)
	{
		// Stores the result of SystemUtils.getFileName applied to the given name, not the name
		// itself.
		m_strUsername = SystemUtils.getFileName(szUserName);
	}

	public boolean updateRunInfo(xecInfo newInfo)
	{
		// Copies address, channels, farm ID, prefix and credentials from newInfo, but only when
		// newInfo is valid; returns false and changes nothing otherwise.
		String strAddress;
	    boolean bRet = false;

	    // Set the xecInfo members that have correct information.

	    if(newInfo.isValid() == true)
	    {
	    	bRet = true;

	    	strAddress = "";

	    	if (newInfo.getHTTP()) {
	    		strAddress += "http";
	    	} else {
	    		strAddress += "xnet";
	    	}

	    	if (newInfo.getSecure()) {
	    		strAddress += "s";
	    	}

	    	strAddress += "://";

	    	strAddress += newInfo.getSrvrIPAddr();

			setAddress(strAddress, newInfo.getSrvrPort());
			setChannelName(newInfo.ChannelName());

			// Init the Channel IDs
			if (newInfo.getChannelCount() > 0)
			{
				int chCount = newInfo.getChannelCount();
				// The extra entry at the end is filled but not passed on, because setChannelIDs
				// copies only chCount entries.
				XecChannelInfo chIDList[] = new XecChannelInfo[chCount+1]; // extra empty entry at the end

		    	for (int i=0; i < chCount; i++) {
		    		chIDList[i] = new XecChannelInfo();
		    		chIDList[i].lID = newInfo.getChannelID(i);
		    		chIDList[i].lOriginalID = newInfo.getOriginalChannelID(i);
		    		chIDList[i].pszOriginalTID = newInfo.getOriginalTransmitterID(i);

		    	}

	    		chIDList[chCount] = new XecChannelInfo();
	    		chIDList[chCount].lID = INVALID_CHANNELID_VALUE;
	    		chIDList[chCount].lOriginalID = INVALID_CHANNELID_VALUE;
	    		chIDList[chCount].pszOriginalTID = "";

				setChannelIDs(chIDList, chCount);
			}

			// Copies the original transmitter IDs from newInfo by index again, going from the last
			// channel to the first; newInfo must have at least as many channels as this info.
			for(int i=getChannelCount();i > 0;i--)
			{
				String tmp = newInfo.m_Channels[i-1].pszOriginalTID;

				m_Channels[i-1].pszOriginalTID = tmp;
			}

	    	setFarmID(newInfo.FarmID());
	    	setRSPrefix(newInfo.RSPrefix());
	    	// getUserName on newInfo may fill in the default user name before it is copied.
	    	setUserName(newInfo.getUserName());
	    	// The password is decrypted from newInfo and encrypted again for this info.
	    	setPswdStr(newInfo.getPswdStr());
	    }

	    return(bRet);
	}



	public void writeToParcel(Parcel out, int flags)

	{
		//Following the same order when reading from the Parcel

		out.writeParcelableArray(m_Channels, flags);

		// Field order must stay identical to the Parcel constructor, which reads the values back
		// in this sequence.
		out.writeInt(m_lChannelCount);
		out.writeInt(m_iFlags);

		out.writeString(m_sTransmitterName);
		out.writeLong(m_lPasswordEncrypted);
		out.writeInt(m_iVersion);
		out.writeString(m_sChannelName);
		out.writeString(m_sContentGUID);
		out.writeString(m_sTransmitterId);
		// The password is written as plain text and the Parcel constructor encrypts it again.
		out.writeString(AesStore.getInstance().decrypt(m_strEncPassword));
		out.writeString(m_strUsername);
		out.writeString(m_strDomain);
		out.writeValue(Boolean.valueOf(m_xecInfoIsValid));
		out.writeString(m_errmsg);
		out.writeString(m_sFarmID);
		out.writeString(m_sRSPrefix);
		out.writeString(m_sTransmitterAddress);

		out.writeInt(m_iSrvrPort);

		out.writeValue(Boolean.valueOf(m_Secure));
		out.writeValue(Boolean.valueOf(m_HTTP));
		out.writeValue(Boolean.valueOf(m_Retry));

		out.writeValue(Boolean.valueOf(host_exception_thrown));
	}

}
