package com.Android.Afaria.security;

import android.content.Context;
import android.util.Base64;

import com.Android.Afaria.certificates.CertificateWithData;
import com.Android.Afaria.core.SessionController;
import com.Android.Afaria.core.xecInfo;
import com.Android.Afaria.security.AfariaAes.AesStore;
import com.Android.Afaria.tools.ByteConverter;
import com.Android.Afaria.tools.DebugLogger;
import com.Android.Afaria.tools.HexDumper;
import com.Android.Afaria.tools.SystemUtils;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;

import unnamed.LittleEndianInput;
import unnamed.LittleEndianOutput;

/**
 * The SrvrToken represents a server token extracted from a message
 * (one sourced from the server) or to be placed into a message (one that
 * will be validated by the server). Token properties sourced from a message
 * can be retrieved with the various "getProp" methods and token properties
 * to be added to a token that will be be placed into a message can be added
 * with the various "addProp" methods. When a token is sourced from a message,
 * the server expiration time and server baked time are also extracted; together
 * with the received time they are used by the getExpiredTime method. The
 * encrypted token data is built by the getToken method.
 * 
 */
public class SrvrToken extends Hashtable<String, PropertyValue> implements
        TokenSource {

    public static final String PROP_AUTHTRANSMITTER = "T";
    public static final String PROP_BAKEDTIME = "B";
    public static final String PROP_COOKIEFILLING = "SF";
    public static final String PROP_COOKIETYPE = "C";
    public static final String PROP_EXPIRETIME = "E";
    public static final String PROP_IDENTITYCERT = "IC";
    public static final String PROP_JARRCVTIME = "L";
    public static final String PROP_PWENCRYPTMODE = "M";
    public static final String PROP_RENEWTIME = "R";
    public static final String PROP_UNKNOWN_INFO = "I";
    public static final String PROP_UNKNOWN_SHARE = "SI";
    public static final String PROP_USERACCOUNT = "U";
    public static final String PROP_USERDOMAIN = "D";
    public static final String PROP_USERPASSWORD = "P";
    public static final String PROP_USERPROPS = "USR";

    static final int PROP_BYTE = 2;

    static final int PROP_INT = 3;

    static final int PROP_LONG = 4;

    static final int PROP_STRING = 1;

    private static final long serialVersionUID = 1L;

    private long m_tokSrvrExpireTime = 0;
    private long m_tokSrvrBakeTime = 0;
    private long m_tokSrvrRcvTime = 0;

    public SrvrToken() {
    }

    /**
     * Server Token, build with token raw data.
     * @param tok token raw data to build this instance upon.
     * @throws TokenError
     */
    public SrvrToken(byte[] tok) throws TokenError, IOException {
        KST key = new KST();
        parseToken(tok, key);
    }

    private SrvrToken(byte[] tok, String securityContext) throws TokenError, IOException{
        KPB key = new KPB(securityContext);
        TokenCipher cipher = new TokenCipher();
        cipher.setKey(key);
        cipher.decrypt(tok, tok.length);
        HexDumper myHexDumper = new HexDumper(16, true, true);
        myHexDumper.dump("Authentication", tok, 0, tok.length, "\tFirst pass decrypted Cookie Filling :");
        KST tokenKey = new KST();
        parseToken(tok, tokenKey);
    }

    private void putProperty(String prop, PropertyValue value) {
    	put(new String(prop), value);
    }
    
    /**
     * Decrypt client password encrypted with the transaction ID.
     * 
     * @param pwBuffer
     *                client password
     */
    private void decryptPassword( byte[] pwBuffer )
    {
        final String pwKey = SessionController.getXecData().getTransId();
        KPB key = new KPB( pwKey );
        TokenCipher cipher = new TokenCipher();
        cipher.setKey( key );
        cipher.decrypt( pwBuffer, pwBuffer.length );
        DebugLogger.logDebug("Authentication",
                "Decrypted Password (masked) : " + "********** ");
    }

    private void parseToken(byte[] dataBuffer, SecKey key) throws TokenError, IOException{
        HexDumper myHexDumper = new HexDumper(32, false, false);
        myHexDumper.dump("Authentication", dataBuffer, 0, dataBuffer.length, "\tdecypher - Encrypted Cookie :");

        CipherCallback cipher = new TokenCipher();
        cipher.setKey( key );
        cipher.decrypt( dataBuffer, dataBuffer.length );
        myHexDumper.dump("Authentication", dataBuffer, 0, dataBuffer.length, "\tdecipher - Decrypted Cookie :");

        ByteArrayInputStream byteStream = new ByteArrayInputStream(dataBuffer);
        LittleEndianInput input = new LittleEndianInput(byteStream);

        // Header: cookie size (int) followed by token version (short).
        int cookieSize = input.readInt();
        short tokenVersion = input.readShort();
        if (tokenVersion != 0) {
            DebugLogger.logWarning("Authentication",
                    "Invalid token version: " + tokenVersion);
        }
        // Check if the cookie is sufficient
        if (cookieSize > dataBuffer.length) {
            throw new TokenError("Size mismatch: extracted size=" + cookieSize
                    + " > buffer length=" + dataBuffer.length);
        }

        DebugLogger.logDebug("Authentication", "Cookie Size: " + cookieSize);

        int remSize = cookieSize - 6;
        this.clear();
        String securityContext = null;
        HexDumper myPropHexDumper = new HexDumper(16, true, true);
        while (remSize > 0) {
            // read prop value
            int valueSize = input.readShort();
        	byte [] tempBuffer = new byte[valueSize];
            input.readFully(tempBuffer, 0, valueSize);

            // read prop name
            String propName = new String();
            char ch = input.readChar();
            remSize -= 2;
            remSize -= (valueSize + 2);
            while (ch != 0) {
				propName = propName + ch;
				ch = input.readChar();
				remSize -= 2;
            }

            if (propName.length() == 0) {
                throw new TokenError("Invalid property types extracted!");
            }

            addProp(propName, tempBuffer);
    		if(propName.equalsIgnoreCase(SrvrToken.PROP_AUTHTRANSMITTER)){
    			securityContext = this.getPropAsString(SrvrToken.PROP_AUTHTRANSMITTER);
    		}
            DebugLogger.logVerbose("Authentication", "\tpname,rem size - " + propName + " : " + remSize);
            myPropHexDumper.dump("Authentication", tempBuffer, 0, tempBuffer.length, "prop value :");
            
            if(propName.equalsIgnoreCase(SrvrToken.PROP_USERPASSWORD)){
            	decryptPassword(tempBuffer);
            }
        }

    	byte[] cf = getProp(SrvrToken.PROP_COOKIEFILLING);
    	if(cf != null && cf.length>0 && securityContext!=null){
    		byte[] CponentTok = new byte[cf.length];
    		System.arraycopy(cf, 0, CponentTok, 0, cf.length);
    		SrvrToken cfToken = new SrvrToken(CponentTok, securityContext);
    		cfToken.hasPassword();
    		m_tokSrvrBakeTime = cfToken.m_tokSrvrBakeTime;
    		m_tokSrvrExpireTime = cfToken.m_tokSrvrExpireTime;
    	}else{
    		byte[] prop = getProp(SrvrToken.PROP_BAKEDTIME);
    		m_tokSrvrBakeTime = (prop != null ) ? ByteConverter.readUnsignedLong(prop, 0) : 0;
    		
    		prop = getProp(SrvrToken.PROP_EXPIRETIME);
    		m_tokSrvrExpireTime = (prop != null ) ? ByteConverter.readUnsignedLong(prop, 0) : 0;
    	}
    }

    /**
     * Outgoing client password is encrypted with
     * the security context in the server token. 
     * @param pw
     *            password
     * @return encrypted client password.
     */
    @Deprecated
    private byte[] encryptPassword(final String pw) {
        byte[] pwBuff = null;
        if ( pw != null ) {
            final String secContext = getPropAsString(SrvrToken.PROP_AUTHTRANSMITTER);
            KPB key = new KPB(secContext);
            TokenCipher cipher = new TokenCipher();
            final int pwSize = 30;
            pwBuff = convertToByteArray(pw, pwSize);
            cipher.setKey(key);
            cipher.encrypt(pwBuff, pwBuff.length);
        }
        return pwBuff;
    }

    /**
     * Convert String to byte array
     * @param value to be converted
     * @param size of String to be taken
     * @return converted 
     */
    static byte[] convertToByteArray(String value, int size) {
        byte[] tempByteArray = null;
        try {
            final ByteArrayOutputStream osTemp = new ByteArrayOutputStream(size);
            LittleEndianOutput outStream = new LittleEndianOutput(osTemp);
            int i = 0;
            for (i = 0; i < value.length(); i++) {
                outStream.writeChar(value.charAt(i));
            }

            for (; i < size; i++) {
                outStream.writeChar(0);
            }

            osTemp.close();
            tempByteArray = osTemp.toByteArray();
        } catch (Exception ex) {
            tempByteArray = null;
        }
        return tempByteArray;
    }

    /**
     * 
     * @param passwd
     *            base64 encoded, encrypted password
     * @return decrypted password, or null
     */
    public static String decryptPasswordWithKST(final String passwd) {
        String decryptedPasswd = null;

        try {
            if (passwd != null) {
                KST kstKey = new KST();
                TokenCipher cipher = new TokenCipher();
                byte[] decBuffer = Base64.decode(passwd, Base64.NO_WRAP);
                cipher.setKey(kstKey);
                cipher.decrypt(decBuffer, decBuffer.length);
                decryptedPasswd = new String(decBuffer).trim();
            }
        } catch (Exception ex) {
            DebugLogger.logError("Authentication", "Exception: "
                    + ex.getMessage());
        }
        return decryptedPasswd;
    }

    /**
     * The inverse of decryptPasswordWithKST: the text KST-encrypted and Base64 encoded.
     */
    public static String encryptPasswordWithKST(Context context, final String text) {
        if (text == null)
            return null;
        byte[] buffer = text.getBytes();
        TokenCipher cipher = new TokenCipher();
        cipher.setKey(new KST());
        cipher.encrypt(buffer, buffer.length);
        return Base64.encodeToString(buffer, Base64.NO_WRAP);
    }

    /**
     * The server password as the client properties keep it, in the AES store's format that
     * Credentials reads.
     */
    public static String encryptPassword(Context context, final String password) {
        return password == null ? null : AesStore.getInstance().encryptString(password);
    }

    public static String decryptPassword(Context context, final String encrypted) {
        return encrypted == null ? null : AesStore.getInstance().decrypt(encrypted);
    }

    public void DumpTokenContents(byte[] tokenData, boolean fromServer) {
        if (fromServer) {
            DebugLogger.logVerbose("Authentication", "<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<");
            DebugLogger.logVerbose("Authentication", "BEGIN -- TOKEN DUMP FROM SERVER TO CLIENT");
        } else {
			DebugLogger
					.logVerbose(
							"Authentication",
							">>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>");
			DebugLogger.logVerbose("Authentication",
					"BEGIN -- TOKEN DUMP FROM CLIENT TO SERVER");
		}
	
		try {
			Enumeration<String> enumProps = this.keys();
			while ( enumProps.hasMoreElements() )
			{
				String propName = enumProps.nextElement();
				boolean isHiddenProp = false;
				String description = "Unknown:" + propName; 
				
				if (propName.equalsIgnoreCase( SrvrToken.PROP_AUTHTRANSMITTER )) {
					description = "Transmitter";
				} else
					if (propName
							.equalsIgnoreCase(SrvrToken.PROP_USERACCOUNT)) {
					description = "User ID";
				} else if (propName
						.equalsIgnoreCase( SrvrToken.PROP_USERPASSWORD )) {
					isHiddenProp = true;
					description = "Password";
				} else if (propName
						.equalsIgnoreCase(SrvrToken.PROP_PWENCRYPTMODE)) {
					description = "Encryption mode";
				} else if (propName
						.equalsIgnoreCase( SrvrToken.PROP_USERDOMAIN )) {
					description = "Domain";
				} else if (propName
						.equalsIgnoreCase(SrvrToken.PROP_BAKEDTIME)) {
					description = "Baked time";
				} else if (propName
						.equalsIgnoreCase(SrvrToken.PROP_EXPIRETIME)) {
					description = "Expire time";
				} else if (propName
						.equalsIgnoreCase(SrvrToken.PROP_COOKIETYPE)){
					description = "Cookie type";
				} else if (propName
						.equalsIgnoreCase(SrvrToken.PROP_JARRCVTIME)){
					description = "Jar receive time";
				} else if (propName.equalsIgnoreCase(SrvrToken.PROP_COOKIEFILLING)){
					description = "Cookie filling?";
				}

				DebugLogger
						.logVerbose(
								"Authentication",
								"Property: "
										+ description);
		            
				String propValue = getPropAsString( propName );
				if( isHiddenProp )
				{
					propValue = "***HASHED or ENCRYPTED***";
				}
	    		
				DebugLogger.logVerbose("Authentication",(propValue != null)?"Value: "+propValue:"Value: null");
			}
		} catch (Exception ex)
		{
			DebugLogger.logException("Authentication","Exception: ",ex);
		}
		
		
		if(fromServer){
			DebugLogger.logVerbose("Authentication","END -- TOKEN DUMP FROM SERVER TO CLIENT");
			DebugLogger.logVerbose("Authentication","<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<");
		}else{
			DebugLogger.logVerbose("Authentication","END -- TOKEN DUMP FROM CLIENT TO SERVER");
			DebugLogger.logVerbose("Authentication",">>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>");			
		}
	
	}

    /**
     * Add int property to the token.
     *
     * @param name
     *                name of new property
     * @param value
     *                value of new property
     */
    public void addProp(String name, int value) {
        putProperty(name, new PropertyValue(value));
    }

    /**
     * Add long property to the token.
     *
     * @param name
     *                name of new property
     * @param value
     *                value of new property
     */
    public void addProp(String name, long value) {
        putProperty(name, new PropertyValue(value));
    }

    /**
     * Add String property to the token.
     *
     * @param name
     *                name of new property
     * @param value
     *                value of new property
     */
    public void addProp(String name, String value) {
        putProperty(name, new PropertyValue(value));
    }

    /**
     * Add byte array property to the token.
     *
     * @param name
     *                name of new property
     * @param value
     *                value of new property
     */
    public void addProp(String name, byte[] value) {
        putProperty(name, new PropertyValue(value));
    }

    @Override
    public long getExpiredTime() {
        long returnExpiredTime = 0;
        // 100ns intervals between 1601-01-01 and 1970-01-01
        long serverExpireTime = 116444736000000000l;
        long serverExpireTime1970 = 0;
        long serverBakeTime1970 = 0;
        long serverRcvTime1970 = 0;

        if (m_tokSrvrExpireTime != 0) {
            serverExpireTime1970 = (m_tokSrvrExpireTime - serverExpireTime) / 10000;
        }

        if (m_tokSrvrBakeTime != 0) {
            serverBakeTime1970 = (m_tokSrvrBakeTime - serverExpireTime) / 10000;
        }

        serverRcvTime1970 = m_tokSrvrRcvTime;

        DebugLogger.logDebug("Authentication",
                "Server Expire Time:   " + SystemUtils.formatTimestamp(serverExpireTime1970)+" ("+serverExpireTime1970+")");
        DebugLogger.logDebug("Authentication",
                "Server Bake Time:     " + SystemUtils.formatTimestamp(serverBakeTime1970)+" ("+serverBakeTime1970+")");
        DebugLogger.logDebug("Authentication",
                "Server Receive Time:  " + SystemUtils.formatTimestamp(serverRcvTime1970)+" ("+serverRcvTime1970+")");

        if (m_tokSrvrExpireTime == m_tokSrvrBakeTime) // +ve not expire
        {
            returnExpiredTime = -1;

            DebugLogger.logDebug("Authentication",
                    "getExpiredTime = " + returnExpiredTime);

        } else {
            long lifeTime = serverExpireTime1970 - serverBakeTime1970;
            returnExpiredTime = serverRcvTime1970 + lifeTime;

            DebugLogger.logDebug("Authentication",
                    "getExpiredTime:       " + SystemUtils.formatTimestamp(returnExpiredTime)+" ("+returnExpiredTime+")");
        }
        return returnExpiredTime;
    }

    public byte[] getProp(String name) {
        PropertyValue value = get(name);
        byte[] valueBytes = null;
        if (value != null && PROP_BYTE == value.getKind())
            valueBytes = value.getBytes();
        return valueBytes;
    }

    public int getPropAsInt(String name) {
        PropertyValue value = get(name);
        int intValue = 0;
        if (value != null && PROP_INT == value.getKind())
            intValue = value.getInt();
        return intValue;
    }

    public String getPropAsString(String name) {
        PropertyValue value = get(name);
        return (value != null) ? value.getString() : null;
    }

    @Override
    public long getReceivedTime() {
        return m_tokSrvrRcvTime;
    }

    @Override
    public byte[] getToken() throws IOException {
        int tokenSize = getTokenSize();
        byte[] tokenData = null;
        if (tokenSize != 0) {
            final ByteArrayOutputStream osTemp = new ByteArrayOutputStream(tokenSize);
            LittleEndianOutput tempLittleEndianOut = new LittleEndianOutput(
                    osTemp);

            // First, write the size of the token without encription and encoding
            tempLittleEndianOut.writeInt(tokenSize);

            // Write the version of the token.
            tempLittleEndianOut.writeShort(0);

            int remSize = tokenSize - 6;

            Enumeration<String> enumProps = keys();
            while (enumProps.hasMoreElements() && remSize > 0) {
                // write content of the token
                final String propName = enumProps.nextElement();
                final PropertyValue myPropVal = get(propName);
                final short valueSize = (short) myPropVal.getSize();
                remSize -= ((propName.length() + 1) * 2);
                remSize -= valueSize;
                remSize -= 2;

                // write the value size of this property
                tempLittleEndianOut.writeShort(valueSize);
                // write the value of this property
                myPropVal.writeTo(tempLittleEndianOut);
                // write the name of this property
                tempLittleEndianOut.writeChars(propName);
                // write the null character as terminator
                tempLittleEndianOut.writeShort(0);
            }
            tokenData = osTemp.toByteArray();
            HexDumper myHexDumper = new HexDumper(32, false, false);
            myHexDumper.dump("Authentication", tokenData, 0, tokenData.length,
			"\tgetToken - Before Encrypting :");

            // now do the encryption of the token data
            CipherCallback cipher = new TokenCipher();
            KST key = new KST();
            cipher.setKey(key);
            cipher.encrypt(tokenData, tokenData.length);
            myHexDumper.dump("Authentication", tokenData, 0, tokenData.length,
			"\tgetToken - After Encrypting :");
        }

        return tokenData;
    }

    @Override
    public int getTokenSize() {
        int tokenSize = 0;

        Enumeration<String> enumProps = this.keys();
        while (enumProps.hasMoreElements()) {
            final String propName = enumProps.nextElement();
            final PropertyValue myPropVal = get(propName);

            tokenSize += ((propName.length() + 1) * 2);
            tokenSize += myPropVal.getSize();
            tokenSize += 2;
        }
        if (tokenSize > 0) {
            tokenSize += 6;
        }

        return tokenSize;
    }

    /**
     * Tells whether a token contains a password/share or not. The hasPassword
     * method will examine the token as needed to determine if a password or
     * share is present.
     *
     * @return true if a password or share is registered in the token, false if
     *         not.
     */
    public boolean hasPassword() {
        byte[] prop = getProp(SrvrToken.PROP_USERPASSWORD);
        byte[] cf = getProp(SrvrToken.PROP_COOKIEFILLING);
        boolean hasPasswordFlag = false;

        if (prop != null) {
            hasPasswordFlag = true;
        } else if ((prop == null) && (cf != null)) {
            try {
                final String transmitter = getPropAsString(SrvrToken.PROP_AUTHTRANSMITTER);
                SrvrToken CompToken = new SrvrToken(cf, transmitter);
                hasPasswordFlag = CompToken.hasPassword();

            } catch (Exception e) {
            	DebugLogger.logError("Authentication","\tShared Token access failed with exception - "+e.getMessage());
            }
        }
        return hasPasswordFlag;
    }

    @Override
    public boolean isEncrypted() {
        return true;
    }

    /**
     * Tells whether this token and the input token
     * are of the same owner or not.
     * We compare the password or cookiefilling of these 2 tokens.
     * 
     * @param tok
     *                server token
     * @return true for same owner, otherwise false
     */
    public boolean isSameOwner(byte[] tok) {
    	boolean isOwner = false; 
        try{
	        SrvrToken sToken = new SrvrToken(tok);
	        byte[] srvrTokenPass = getProp(SrvrToken.PROP_USERPASSWORD);
	        byte[] srvrCookieFilling = getProp(SrvrToken.PROP_COOKIEFILLING);
	        byte[] inSrvrTokenPass = sToken.getProp(SrvrToken.PROP_USERPASSWORD);
	        byte[] inSrvrCookieFilling = sToken.getProp(SrvrToken.PROP_COOKIEFILLING);
	        if((srvrTokenPass == null) && (srvrCookieFilling != null)){
	            final String transmitter = getPropAsString(SrvrToken.PROP_AUTHTRANSMITTER);
	            SrvrToken CompToken = new SrvrToken(srvrCookieFilling,transmitter);
	            srvrTokenPass = CompToken.getProp(SrvrToken.PROP_USERPASSWORD);
	        }
	        
	        if((inSrvrTokenPass == null) && (inSrvrCookieFilling != null)){
	            byte[] inTemptokshare = new byte[inSrvrCookieFilling.length];
	            System.arraycopy(inSrvrCookieFilling, 0, inTemptokshare, 0, inSrvrCookieFilling.length);
	                
	            // remove the 8 byte prefix to the cookieFilling and thus get the password part of the token
	            byte[] inTemptokshare_pwd = new byte[inTemptokshare.length - 8];
	            System.arraycopy(inTemptokshare, 8, inTemptokshare_pwd, 0, inTemptokshare.length - 8);
	            
	            if(srvrTokenPass != null){
	            	inSrvrTokenPass = new byte[srvrTokenPass.length];
	                if(inTemptokshare_pwd.length < srvrTokenPass.length){
	                	inSrvrTokenPass = null;
	                }else{
	                	// take only the length of the password stored in previous token
	                    System.arraycopy(inTemptokshare_pwd, 0, inSrvrTokenPass, 0, srvrTokenPass.length);
	                }

	            }
	        }
	        
	            //compare passwords passed in cookie
	        if( (srvrTokenPass != null) && (inSrvrTokenPass != null) && (srvrTokenPass.length == inSrvrTokenPass.length) ){
	        	isOwner = true;
	            for(int index = 0; index < srvrTokenPass.length; index++){
	                if(srvrTokenPass[index] != inSrvrTokenPass[index]){
		            	isOwner = false;
		                break;
		            }
	            }
	        }
        }catch(Exception e){
        	DebugLogger.logError("Authentication","\tOwnership comparison failed with exception - "+e.getMessage());            
        }
        return isOwner;
    }

    public void removeProp(String name) {
        remove(name);
    }

    /**
     * Set User account info in Server token.
     * @param user  user name
     * @param pass  password
     * @param domain domain
     */
    public void setUsrInfo(String user, String pass, String domain) {
        
        int encryptMechanism = 1;
        try
        {
            final String userName = SystemUtils.getFileName(user); 
            
            xecInfo m_xecInfo = SessionController.getXecData();
        
            this.removeProp(PROP_USERACCOUNT);
            this.removeProp(PROP_USERPASSWORD);
            this.removeProp(PROP_USERDOMAIN);        
             
            this.addProp(PROP_AUTHTRANSMITTER,m_xecInfo.getTransId());
            this.addProp(PROP_USERACCOUNT,userName);            
            this.addProp(PROP_PWENCRYPTMODE,encryptMechanism);
            
            if(domain!=null)
                this.addProp(PROP_USERDOMAIN,domain);            
    	
            byte newpassword[] = null;
            String propertyToUse = PROP_USERPASSWORD;
        	CertificateWithData cert = Credentials.getIdentityCertificate();
        	boolean success = true;
    	
        	if (cert!=null){
	    			propertyToUse = PROP_IDENTITYCERT;
	    			newpassword = cert.getData();
	    		}else{
	    		newpassword = encryptPassword(pass);
	    		if(newpassword == null)
	    		    success = false;
	    			else{
	            	HexDumper myHexDumper = new HexDumper(32, false, false);
	            	myHexDumper.dumpFrom("Authentication",newpassword,0, "\tAfter Password Encryption");
	    		}
    		}
    		if(success){
	    		this.addProp( propertyToUse ,newpassword);
	    	}
    	
    	}catch(Exception ex)
    	{
	    	DebugLogger.logError("Authentication", "SetUserInfo Exception: " + ex.getMessage());
    	}
        
    }
    /**
     * Get current time and add this to token properties.
     * @return boolean whether time stamped or not.
     */
    public boolean timeStampToken() {
        boolean success = true;
        try{
            m_tokSrvrRcvTime = System.currentTimeMillis();
            addProp(PROP_JARRCVTIME, m_tokSrvrRcvTime);
            DebugLogger.logDebug("Authentication", "timeStampToken():     "
                    + SystemUtils.formatTimestamp(m_tokSrvrRcvTime)+" ("+m_tokSrvrRcvTime+")");
        }catch(Exception e)
        {
            success = false;
            DebugLogger.logException("Authentication", "timeStampToken: ", e);
        }
        return success;
    }
}
