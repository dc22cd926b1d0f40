package unnamed;

import android.content.Context;
import android.util.Base64;
import android.util.Base64OutputStream;

import com.Android.Afaria.AfariaMain;
import com.Android.Afaria.ContainerType;
import com.Android.Afaria.R;
import com.Android.Afaria.core.ClientProperties;
import com.Android.Afaria.core.SessionController;
import com.Android.Afaria.core.request.DeviceSettings;
import com.Android.Afaria.core.request.TemSettings;
import com.Android.Afaria.core.storage.AuthTokenST;
import com.Android.Afaria.core.storage.CprsST;
import com.Android.Afaria.core.xecInfo;
import com.Android.Afaria.security.Credentials;
import com.Android.Afaria.security.KST;
import com.Android.Afaria.security.KeyCipher;
import com.Android.Afaria.security.PasswordCrypto;
import com.Android.Afaria.security.SrvrToken;
import com.Android.Afaria.tools.DebugLogger;
import com.Android.Afaria.tools.HexDumper;
import com.Android.Afaria.tools.SessionLog;
import com.Android.Afaria.tools.StringResolver;
import com.Android.Afaria.tools.SystemUtils;
import com.Android.Afaria.tools.TenantIdUtil;
import com.Android.Afaria.transport.ExposedByteArrayOutputStream;

import java.io.ByteArrayOutputStream;
import java.io.DataOutput;
import java.io.IOException;
import java.security.MessageDigest;

import org.jsoup.helper.StringUtil;

public class HelloPacket extends AbstractDataIo
{
	public final int FLAG_32 = 32;
	public final int FLAG_1 = 1;
	public final int FLAG_2 = 2;
	public final int FLAG_4 = 4;
	public final int FLAG_8 = 8;
	public final int FLAG_16 = 16;
	public final int FLAG_32_ALT = 32;
	public final int FLAG_64 = 64;
	public final int FLAG_256 = 256;
	public final int FLAG_512 = 512;
	public final int FLAG_1024 = 1024;
	public final int FLAG_2048 = 2048;
	public final int FLAG_4096 = 4096;
	public final int FLAG_8192 = 8192;
	public final int FLAG_16384 = 16384;
	public final int FLAG_32768 = 32768;
	public final int FLAG_65536 = 65536;
	public final int FLAG_67108864 = 67108864;
	public final int FLAG_268435456 = 268435456;
	public final int FLAG_536870912 = 536870912;
	public final int PROTOCOL_VERSION_4 = 4;
	public final int PROTOCOL_VERSION_10 = 10;
	
	private final HeaderRecord packetHeader;
	
	public HelloPacket()
	{
	   super();
	   packetHeader = new HeaderRecord(); 
	}
	
	// Writes the string as exactly 9 bytes, padded with zeros
	private void writePaddedString(String value, DataOutput w) throws IOException
	{
		for(int i=0; i < 9 ; i++)
		{
			if(i < value.length()) {
				w.writeByte(value.charAt(i));
			}
			else {
				w.writeByte(0);
			}
		}
    }
	
    public void writeTo(DataOutput w) throws IOException
    {

		ExposedByteArrayOutputStream typedBytesBaos = new ExposedByteArrayOutputStream();
		LittleEndianOutput typedBytes = new LittleEndianOutput(typedBytesBaos);

		Context context = AfariaMain.getAppContext();
		ClientProperties.init(context);
		StringBuilder sb = new StringBuilder();
		
		xecInfo xecInfo = SessionController.getCurrentXecInfo();
		boolean isNewServer = ClientProperties.getBoolean("IsNewServer", true);
		SessionLog.logSuccess("NewServer: " + isNewServer); 
		
		String password = ClientProperties.getDecryptedString("SecurityKey", null);

		if (password != null && isNewServer) 
		{
			try
			{
				MessageDigest sha256 = MessageDigest.getInstance("SHA256");
				sha256.update(password.getBytes());

				ByteArrayOutputStream outStr = new ByteArrayOutputStream();
				Base64OutputStream bos = new Base64OutputStream(outStr, Base64.NO_WRAP);

				bos.write(sha256.digest());

				bos.close();

				String KeyHash_string = outStr.toString();

				SessionLog.logSuccess("KeyHash: [" + KeyHash_string.length() + "]");

				// 0x37: SHA-256 hash of the security key
				typedBytes.writeByte(0x37);
				DataIoUtils.writeStringNul(typedBytes, KeyHash_string,  KeyHash_string.length());
			}
			catch(Exception e)
			{
				DebugLogger.logError("Session",
				        "Error calculating SHA256 Hash:", e);
			}
		}

		String encryptionAlg = Integer.toString(4);
		
		// 0x36: encryption algorithm
		typedBytes.writeByte(0x36);
		SessionLog.logSuccess("EncryptionAlg:" + encryptionAlg);
		DataIoUtils.writeStringNul(typedBytes, encryptionAlg,  encryptionAlg.length());
		
		// 0x0C: OS version, prefixed with "-" for a new server
		typedBytes.writeByte(0x0C);

		String OsVer = (isNewServer ? "-" : "") + SystemUtils.getOsVersion();
		DataIoUtils.writeStringNul(typedBytes, OsVer,  OsVer.length());
		
		//0x04: OS name
		typedBytes.writeByte(0x04);
		String OsName = SystemUtils.getOsName();
		DataIoUtils.writeStringNul(typedBytes, OsName,  OsName.length());
		
		//0x14: OS architecture
		typedBytes.writeByte(0x14);
		String osArch = SystemUtils.getOsArch();
		DataIoUtils.writeStringNul(typedBytes, osArch,  osArch.length());
		
		//0x01: user name
		typedBytes.writeByte(0x01);
		String userId =  xecInfo.getUserName();
		DataIoUtils.writeStringNul(typedBytes, userId,  userId.length());
		
		//0x02: host name
		typedBytes.writeByte(0x02);
		StringBuilder hostBuilder = new StringBuilder();
		xecInfo.getHostName(hostBuilder);
		String hostName = hostBuilder.toString();
		DataIoUtils.writeStringNul(typedBytes, hostName,  hostName.length());
		
		//0x07: temp directory
		typedBytes.writeByte(0x07);
		String tempDir = SessionController.getTempDir();
		DataIoUtils.writeStringNul(typedBytes, tempDir, tempDir.length());

		// write makekitGUID and makekitCode if found
		ClientProperties.readStringInto("makekitGUID", sb, "");
		String makeKitGUID = sb.toString();
		if( null != makeKitGUID && 0 != makeKitGUID.length() && !makeKitGUID.equals("{00000000-0000-0000-0000-000000000000}") )
		{
			//0x28: makekit GUID followed by makekit code
			typedBytes.writeByte(0x28);

			ClientProperties.readStringInto("makekitCode", sb, "");
			String makekit = makeKitGUID + sb.toString();

			DataIoUtils.writeStringNul(typedBytes, makekit, makekit.length());
		}
		
		//0x0E: data directory
		typedBytes.writeByte(0x0E);
		String installPath = SessionController.getDataDir();
		DataIoUtils.writeStringNul(typedBytes, installPath, installPath.length());
		
		
		if (SessionController.usesWinTypeStrings())
		{
			//0x08, 0x09, 0x05 and 0x06 all carry the data directory
			typedBytes.writeByte(0x08);
			installPath = SessionController.getDataDir();
			String regHive = installPath;
			DataIoUtils.writeStringNul(typedBytes, regHive, regHive.length());
	
			typedBytes.writeByte(0x09);
			DataIoUtils.writeStringNul(typedBytes, regHive, regHive.length());
		
			typedBytes.writeByte(0x05);
			DataIoUtils.writeStringNul(typedBytes, regHive, regHive.length());
		
			typedBytes.writeByte(0x06);
			DataIoUtils.writeStringNul(typedBytes, regHive, regHive.length());
		}

		if (SessionController.usesPushHostAsDomain())
		{
			// 0x0D: host name as domain
			String transport_id_str = hostName;
			typedBytes.writeByte(0x0D);
			DataIoUtils.writeStringNul(typedBytes, transport_id_str, transport_id_str.length());
		}

		if (SessionController.isDeviceAdminCompliant()) {
			//0x27: device admin compliant
			typedBytes.writeByte(0x27);
			DataIoUtils.writeStringNul(typedBytes, "1",  "1".length());

			if (SessionController.isPasswordStrengthSufficient()) {

				// 0x2D: password strength sufficient
				typedBytes.writeByte(0x2D);
				DataIoUtils.writeStringNul(typedBytes, "1",  "1".length());
			}
		}

		//  Add the Remediation_Cause
		String remediationCuase = ClientProperties.getString("Remediation_Cause", "");
		if(remediationCuase.length() > 0)
		{
			//0x30: remediation cause
			typedBytes.writeByte(0x30);
			DataIoUtils.writeStringNul(typedBytes, remediationCuase,  remediationCuase.length());
			// reset once reported as compliant
			if( remediationCuase.equalsIgnoreCase("InCompliance") )
				ClientProperties.setString("Remediation_Cause", "");
		}

		// Get ActiveSync id
		String deviceId = new DeviceSettings(context).getActiveSyncId();  
		if (!StringUtil.isBlank(deviceId)) {
			//0x25: ActiveSync id
			typedBytes.writeByte(0x25);
			DataIoUtils.writeStringNul(typedBytes, deviceId,  deviceId.length());
		}

		// Exchange Username for ActiveSync authentication
		String exchangeUserName = ClientProperties.getDecryptedString("exchangeUserName", "");
		if (exchangeUserName.length() > 0)
		{
			//0x26: Exchange user name
			typedBytes.writeByte(0x26);
			DataIoUtils.writeStringNul(typedBytes, exchangeUserName,  exchangeUserName.length());
		}

		if (0 == xecInfo.getChannelID(0))
		{
			{

				String channelName = xecInfo.ChannelName();
				if (null != channelName)
				{
					// 0x10 == XA_STRPKT_CHANNEL
					typedBytes.writeByte(0x10);
					DataIoUtils.writeStringNul(typedBytes, channelName,  channelName.length());
					DebugLogger.logDebug("Session", "\tHelloPkt XA_STRPKT_CHANNEL: " + channelName);
				}
			}
		}

		// Add the Device groups to the Hello packet
		// 0x1C: device groups
		ClientProperties.readStringInto("deviceGroups", sb, "");
		String deviceGroups = sb.toString();
        if (deviceGroups.length() > 0) {
            typedBytes.writeByte(0x1C);
            DataIoUtils.writeStringNul(typedBytes, deviceGroups, deviceGroups.length());
        }
        
		DebugLogger.logDebug("Session", "\tHelloPkt deviceGroups : " + deviceGroups);

		//Adding the tenant id to the hello packet.
		String strTenantId = TenantIdUtil.getQualifiedTenantId();  
		String message;
		if (StringUtil.isBlank(strTenantId)) 
		{
			message = "HelloPkt.exportObject(): The TenantId is not set.";
		}
		else
		{
			//0x2C: tenant id
			typedBytes.writeByte (0x2C);
			DataIoUtils.writeStringNul(typedBytes, strTenantId, strTenantId.length());
			message = "HelloPkt.exportObject(): Sending TenantId (" + strTenantId + ") to XComms.";
		}
		DebugLogger.logDebug("Session", message);
		DebugLogger.logDebug("Session", "\tHelloPkt tenantID : " + strTenantId);
		
		// Add RegisteredUserName entry to the hello packet
		// 0x2E: registered user name
		ClientProperties.readStringInto("RegisteredUserName", sb, "");
		String registeredUserName = sb.toString();
        if (registeredUserName.length() > 0) {
            typedBytes.writeByte(0x2E);
            DataIoUtils.writeStringNul(typedBytes, registeredUserName, registeredUserName.length());
        }
        
		DebugLogger.logDebug("Session", "\tHelloPkt RegisteredUserName : " + registeredUserName);

	    // add ActiveContainer entry
		// XA_STRPKT_ACTIVE_CONTAINER == 0x3A
		String container = ContainerType.getActiveContainer().name();
		typedBytes.writeByte(0x3A);
		DataIoUtils.writeStringNul(typedBytes, container, container.length());
        DebugLogger.logDebug("Session", "\tHelloPkt XA_STRPKT_ACTIVE_CONTAINER: " + container);

		int length = typedBytesBaos.size();
		byte[] ba = typedBytesBaos.getBuffer();
		HexDumper typeDataDump = new HexDumper(16,true,true);
		typeDataDump.dump("Session", ba, 0, length, "\tHelloPkt: TypedString Dump:");

		String AuthenticationName = xecInfo.getAuthName();
		DebugLogger.logDebug("Session", "\tauth name=" + AuthenticationName);
		AuthTokenST p_auth_data;
        if (xecInfo.isAuthenticationRequested())
        {
        	p_auth_data = (AuthTokenST)SessionController.getSessionObject(
        			AuthenticationName,
					2);
        }
        else 
        {
        	p_auth_data = (AuthTokenST)SessionController.getSessionObject(
        			"ALLTRANS:DEFAULT",
        			2);
        	SessionController.addSessionObject(p_auth_data);
        }

		// Dump Token contents
		if (p_auth_data.getToken() != null)
		{
			byte[] tokenNeeds2Bdeleted = new byte[p_auth_data.getTokenSize()];
            System.arraycopy(p_auth_data.getToken(), 0, tokenNeeds2Bdeleted, 0, p_auth_data.getTokenSize());
            try
            {
                SrvrToken st = new SrvrToken(tokenNeeds2Bdeleted); 
                st.DumpTokenContents(p_auth_data.getToken(), false);
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }
		}
		else
		{
			DebugLogger.logDebug("Session", "No Token...");
		}
		byte[] token = p_auth_data.getToken();
		
		if(password != null && isNewServer && token != null)
		{
			byte[] nullTerminatedToken = new byte[token.length + 1];
			for(int i = 0; i < token.length; i++)
			{
				nullTerminatedToken[i] = token[i];
			}
			nullTerminatedToken[token.length] = 0;
			token = PasswordCrypto.encryptToken(nullTerminatedToken, password);
		}
			
		byte[] uuid = null;
		if( (SessionController.getClientGuidInto(sb)) && 
			0 < sb.length() ) 
		{
			String GUID = sb.toString();
			uuid = SystemUtils.parseUuid(GUID);
		}
	
		// User names and prompt answers are sent as "key\rvalue\n" lines
		boolean bNeedUserPrompts = ClientProperties.getBoolean("NeedUserPrompts", false);

		int userPromptCount = ClientProperties.getInt("userPromptCount", 0);
		
		String sProperty = "exchangeUserName";
		String sExchangeUserName = ClientProperties.getDecryptedString(sProperty, "");
		String sAfariaSvrUserName = Credentials.getUserName();
		String sAuthCmdPlainText = "";
		
		String szTerminator = "\r";
        char charTerminator = '\n';
		
		sAuthCmdPlainText += "ExchangeUser" + szTerminator;
		if (sExchangeUserName.length() > 0) 
		{
			sAuthCmdPlainText += sExchangeUserName;
		}
		sAuthCmdPlainText += charTerminator;

		
		sAuthCmdPlainText += "UserName" + szTerminator;
		if (sAfariaSvrUserName != null &&  sAfariaSvrUserName.length() > 0) 
		{
			sAuthCmdPlainText += sAfariaSvrUserName;
		} 
		
		sAuthCmdPlainText += charTerminator;

        
		for (int i = 0; i < userPromptCount; ++i) 
		{
			sProperty = String.format("UserPrompt%s_Key", i);
			String sKey = ClientProperties.getString(sProperty, "");
			sProperty = String.format("UserPrompt%s_Val", i);
			String sValue = ClientProperties.getDecryptedString(sProperty, "");
			sProperty = String.format("UserPrompt%s_Mod", i);
			boolean bMod = ClientProperties.getBoolean(sProperty, true);
			
			if (bMod) 
			{
				sAuthCmdPlainText += sKey;
				sAuthCmdPlainText += szTerminator;
				sAuthCmdPlainText += sValue;
				sAuthCmdPlainText += charTerminator;
			}
		}
			
		byte[] authCmdEncrypted = null;
	    try
	    {
	    	if (password != null && isNewServer)
	    	{
	        	authCmdEncrypted = PasswordCrypto.encryptText(sAuthCmdPlainText + "\u0000", password);
	        }
	    	else if (isNewServer)
	    	{
	    		authCmdEncrypted = null;
	    	}
	    	else
	    	{
				KeyCipher fs = new KeyCipher();
				fs.initKey(new KST());
				byte[] sAuthCmdPlainTextBytes = sAuthCmdPlainText.getBytes();
				authCmdEncrypted = sAuthCmdPlainTextBytes;
				// a failure here keeps the bytes already prepared
				try
				{
					fs.writeBytes(sAuthCmdPlainTextBytes, sAuthCmdPlainTextBytes.length);
					ClientProperties.setBoolean("SentUserPrompts", true);
				}
				catch(Exception e)
				{
					DebugLogger.logError("Session", "Exception: " + e.getMessage());
				}
	    	}
	    }
	    catch(Exception e)
	    {
	    	authCmdEncrypted = null;	
	    	DebugLogger.logError("Session", "Exception: " + e.getMessage());
	    }

		DebugLogger.logDebug("Session", "\tHelloPkt NeedUserPrompts : " + bNeedUserPrompts);
		DebugLogger.logDebug("Session", "\tHelloPkt SentUserPrompts : " +
                ClientProperties.getBoolean("SentUserPrompts", true));
		DebugLogger.logDebug("Session", "\tHelloPkt userPromptCount : " + userPromptCount);
		int recordId = 3;


		// A GUID or a requested authentication uses record type 259.
		if ((uuid != null && uuid.length > 0) || xecInfo.isAuthenticationRequested())
		{
			recordId = 259;

		}

		// get any TEM settings
		int timeStampValue = TemSettings.getTimestamp(context);
		boolean dataCollectPacket = TemSettings.hasConnLog(context);
		packetHeader.setRecordId(recordId);
		packetHeader.setTypeCode((short)length);
		packetHeader.setChannel((short)80);
		packetHeader.setPriority((short)0);
		packetHeader.setMode((short)0);
		packetHeader.setTimeout(2000);
		packetHeader.writeFields(w);
		
		CprsST cprsData = (CprsST)SessionController.getSessionObject(xecInfo.getCprsName(), 1);
		int sessionParams = FLAG_268435456 | FLAG_65536;

		if (xecInfo.getSecure()) 
		{
			sessionParams |= FLAG_64;
		} 
		if (dataCollectPacket) 
		{
			sessionParams |= FLAG_67108864;
		}

		if( null != password )
		{
			
			sessionParams |= FLAG_536870912;
		}
		w.writeInt(sessionParams);
		w.writeByte(0);
		w.writeByte(10);

		StringBuilder builder = new StringBuilder();
		ClientProperties.readStringInto("channel_listing_rev", builder, "0");
		int channelListingRev = Short.parseShort(builder.toString());
		w.writeShort((short)channelListingRev);
		int versionCode = SessionController.getVersionCode();
		w.writeInt(versionCode);
		w.writeInt(-1);
		w.writeShort(16384);
		w.writeShort(4);
		w.writeShort(120);
		
		// With the state flag set, zero is sent instead of the platform revision.
		if (!SessionController.isStateFlag())
		{
			w.writeShort(p_auth_data.getPlatformRevision());
		}
		else {
			w.writeShort(0);
		}
		
		w.writeInt(xecInfo.getChannelID(0));
		SessionController.addSessionObject(cprsData);
		SessionLog.logSuccess("-- [sid: "+cprsData.getSrvrSessId()+"]");
		// masked with a fixed XOR value
		int port = (int)xecInfo.getPassword();
		port = port ^ 0xFFFFF82F;
		w.writeInt(port);
		w.writeShort(64);
		byte[] authType = new byte[2];
		w.write(authType);
		int originalChannel = xecInfo.getOriginalChannelID(0);
		w.writeInt(originalChannel);
		String TransID =  xecInfo.getOriginalTransmitterID(0);

		writePaddedString(TransID, w);
		byte[] beallpad = new byte[3];
		w.write(beallpad);
		w.writeInt(timeStampValue);
		byte[] authChallengeData = new byte[8];
		w.write(authChallengeData);
		w.write(ba,0, length);
		if (uuid != null && uuid.length > 0)
	    {
			// UUID record
			w.writeInt(uuid.length + 8);
			w.writeInt(4475203);
			w.write(uuid, 0, uuid.length);
		}
		if (authCmdEncrypted != null && authCmdEncrypted.length > 0)
		{
			// user prompts record
			w.writeInt(authCmdEncrypted.length + 8);
			w.writeInt(5591890);
			w.write(authCmdEncrypted, 0, authCmdEncrypted.length);
		}
		if (token != null && token.length > 0) 
		{		
			// token record
			w.writeInt(token.length + 8);
			w.writeInt(5851971);
			w.write(token,0, token.length);

			SessionLog.logSuccess(StringResolver.getString2(R.string.UI_DBG_SENDTOKEN) +
					" [" + token.length + "]");
		}

    }

}
