/*
 * Obtains client certificates from the enrollment service and turns failures into user-facing
 * policies. retrieveCertificate picks the path: with no data it requests a user certificate;
 * otherwise it decodes the '$'-delimited parameter string with parseParameters and requests a SCEP
 * certificate. Both paths generate a fresh 2048-bit RSA key pair, derive an AES key from the MD5
 * digest of generatePassword's result, fetch the server IV, request the certificate and attach the
 * private key. signCert signs a credentials XML block with such a certificate's key and wraps it
 * in a DER structure, while the notify and report helpers submit notification and authentication
 * policies through PolicyManager.
 */
package com.Android.Afaria.certificates;

import android.content.Context;
import android.util.Xml;

import com.Android.Afaria.AfariaMain;
import com.Android.Afaria.R;
import com.Android.Afaria.UserPrompt.PromptFormatter;
import com.Android.Afaria.core.ClientProperties;
import com.Android.Afaria.core.ConfigFileReader;
import com.Android.Afaria.core.SessionController;
import com.Android.Afaria.enrollment.EnrollmentAPI;
import com.Android.Afaria.enrollment.EnrollmentAPI.CertContext;
import com.Android.Afaria.exception.AfariaException;
import com.Android.Afaria.policy.PolicyBundle;
import com.Android.Afaria.policy.PolicyManager;
import com.Android.Afaria.policy.PolicyType;
import com.Android.Afaria.security.AuthenticationUI;
import com.Android.Afaria.security.Credentials;
import com.Android.Afaria.tools.DebugLogger;
import com.Android.Afaria.tools.SystemUtils;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.security.GeneralSecurityException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.security.PrivateKey;
import java.security.SecureRandom;
import java.security.cert.X509Certificate;
import java.security.interfaces.RSAPrivateKey;
import java.security.interfaces.RSAPublicKey;
import java.util.Date;
import java.util.HashMap;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.xmlpull.v1.XmlPullParser;

import unnamed.PayloadEncoder;

/**
 * Retrieval, signing and notification helpers for certificates.
 *
 */
public final class CertificatesAPI {
	/*-[ Enums ]--------------------------------------------------------------*/
	
	public enum CertificateType {
		/**
		 * retrieveCertificate records which kind it was requesting so reportAuthFailure can pick a
		 * failure cause; None maps to the unknown cause.
		 */
		None,
		Certificate,
		UserCertificate
	}
	
	/*-[ Public Functions ]---------------------------------------------------*/
	
	public static PkcsCertificate getSsoCertificate() {
		// Passing null selects the user certificate path, where the context argument is not used.
		return retrieveCertificate(null, CertContext.SSO);
	}

	public static PkcsCertificate retrieveCertificate(String certificateData, CertContext certificateContext) {
	    PkcsCertificate myPkcsObj = null;
	    // Set before each request so the catch block knows which request failed.
	    CertificateType certificateType = CertificateType.None;
	    try {
	    	if (certificateData == null) {
	    		certificateType = CertificateType.UserCertificate;
	    		myPkcsObj = retrieveUserCertificate();
	    	} else {
	    		certificateType = CertificateType.Certificate;
	    		myPkcsObj = retrieveScepCertificate(certificateData, certificateContext);
	    	}
		} catch (AfariaException afariaException) {
			// Every AfariaException ends in a null return, and only error 1 on the user path and
			// error 110 trigger anything more. Other exceptions arrive here as code 101, because
			// both retrieval methods wrap them, so they only yield null.
			switch (afariaException.getErrorCode()) {
				case 1: {
					if (certificateType == CertificateType.UserCertificate) {
						Context context = AfariaMain.getAppContext();
						String rejectedMessageString = context.getString(R.string.IDS_CERTIFICATE_GENERATION_FAILURE);
						PolicyBundle policyBundle = new PolicyBundle(rejectedMessageString.hashCode(), PolicyType.Notification);
						policyBundle.put("NotifyMsg", rejectedMessageString);
						PolicyManager.submitPolicy(AfariaMain.getAppContext(), policyBundle);
					}
					break;
				}
				case 110: {
					// Sub-code 1110 is only logged; any other 110 failure is reported as an
					// authentication failure with status 403.
					if (afariaException.getSubErrorCode() == 1110) {
						DebugLogger.logDebug("CertificatesAPI", "Certificate Authentication failure...");
					} else {
						reportAuthFailure(certificateType, 403);
					}
					break;
				}
			}
		}
	    
		return myPkcsObj;
	}

	// Each entry is a one-character name followed by its value and terminated by '$'; "$$" stands for a literal '$'
	public static HashMap<String, String> parseParameters(String certHash) {
		HashMap<String, String> params = new HashMap<String, String>();
		// Works on a mutable copy because each escaped "$$" is collapsed in place, shifting later
		// indexes. Trace of "Nfoo$Pa$$b$": N gets "foo" (terminator at index 4). For P, the '$' at
		// 7 is followed by another '$', so it is deleted and the search resumes at 8, finding the
		// terminator at 9, so P gets "a$b".
		StringBuffer encoded = new StringBuffer(certHash);
		if (encoded.length() != 0) {
			for (int i = 0; i < encoded.length(); i = i + 1) {
				String name = encoded.substring(i, i + 1);
				int valueStart = i + 1;
				int start = valueStart;
				int end = 0;
				boolean endFound = false;
				while (!endFound) {
					// Every value must end with a '$' not followed by another '$'; if none is
					// left, end is -1 and the substring call below throws.
					end = encoded.indexOf("$", start);
					if (end != -1 && end + 1 < encoded.length() && encoded.charAt(end + 1) == '$') {
						encoded.deleteCharAt(end);
						start = end + 1;
					} else {
						endFound = true;
					}
				}
				String value = encoded.substring(valueStart, end);

				// The name is always one character, so in effect only entries with an empty value
				// are skipped.
				if (!name.equalsIgnoreCase("") && !value.equalsIgnoreCase("")) {
					// Masked values are unmasked before they are stored.
					if (ConfigFileReader.isMasked(value))
						value = ConfigFileReader.decryptMasked(value);

					PromptFormatter formatter = null;
					String newValue = formatter.format(value);
					params.put(name, newValue);
				}
				// Jumps to the terminator; the loop increment then moves onto the next entry's
				// name character.
				i = end;
			}
		}
		return params;
	}
	
	public static void checkRejected(Context context) {
		notifyRejected(context);
		// The rejected notice is always submitted; pending policies are processed right away only
		// when no session is active.
		if(!SessionController.isSessionActive())
			PolicyManager.processPendingPolicies(context);
	}
	
	/*-[ Private Functions ]--------------------------------------------------*/
	
	private static void reportAuthFailure(CertificateType certificateType, int responseCode) {
		PolicyBundle policyBundle;
		// Each request kind maps to its own failure cause, whose ID becomes the bundle ID.
		switch (certificateType) {
		case None:
		default:
			policyBundle = new PolicyBundle(AuthenticationUI.AuthFailureCause.Unknown.getID(), PolicyType.Authentication);
			break;
		case Certificate:
			policyBundle = new PolicyBundle(AuthenticationUI.AuthFailureCause.SCEPRequest.getID(), PolicyType.Authentication);
			break;
		case UserCertificate:
			policyBundle = new PolicyBundle(AuthenticationUI.AuthFailureCause.IdentityRequest.getID(), PolicyType.Authentication);
			break;
		}
		policyBundle.put("StatusCode", responseCode);
		// Records whether the app was in the foreground when the failure happened.
		policyBundle.put("SessionType", AfariaMain.isAppForeground() ? "FGType" : "BGType");
		PolicyManager.submitPolicy(AfariaMain.getAppContext(), policyBundle);
	}
	
	// ASN.1 DER length encoding
	private static byte[] encodeLength(int length) {
		// Short form: a single byte holding the length itself, so 5 gives 05.
		if (length < 128) {
			return new byte[]{(byte)length};
		}
		// Long form: a first byte of 0x80 ORed with the count of length bytes, then the length
		// big-endian. For 300 (0x012C) the count is 2, giving 82 01 2C.
		int shiftedLength = length;
		int lengthByteLength = 0;
		// Expects a non-negative length; counts the bytes needed to hold the value.
		while (shiftedLength != 0) {
			lengthByteLength++;
			shiftedLength = shiftedLength >> 8;
		}
		int index = lengthByteLength;
		byte[] buffer = new byte[index + 1];
		buffer[0] = (byte)((0x80) | (lengthByteLength & 0x7F));
		while (length != 0) {
			// Fills from the last byte backwards so the most significant byte lands right after
			// the count byte.
			buffer[index--] = (byte)(length & 0xff);
			length = length >> 8;
		}
		return buffer;
	}
	
	// Builds a DER sequence of the encoded credentials XML, its signature and the integer 1
	public static byte[] signCert(PkcsCertificate pkcsObj) {
		byte[] result = null;
		
		if (pkcsObj != null) {
			try {
				RSAPrivateKey rsaPK = pkcsObj.getPrivateKey();
				String userId = Credentials.getUserName();
				String uIdentifier = ClientProperties.getDecryptedString("ClientGUID", null);
				String uid = "<u>" + userId + "</u>";
				String uIfr = "<i>" + uIdentifier + "</i>";
				String udomain = "<d>" + Credentials.getDomain() + "</d>";
				// User name, ClientGUID and domain are inserted as plain text between the tags.
				String xmlBlock = "<?xml version=\"1.0\" encoding=\"utf-8\"?>" + "<cred>" + uid + uIfr + udomain + "</cred>";
				// The encoded string, not the raw XML, is what gets signed and embedded.
				xmlBlock = PayloadEncoder.encode(xmlBlock.getBytes());
				byte[] signedData = signData(rsaPK, xmlBlock.getBytes());
				ByteArrayOutputStream bos = new ByteArrayOutputStream();
				byte[] xmlByteLen = encodeLength(xmlBlock.length());
				byte[] sigByteLen = encodeLength(signedData.length);
				// Content length counts the tag byte, length bytes and value of the XML octet
				// string and of the signature octet string, plus 3 bytes for the integer (tag,
				// length 1, value 1).
				byte[] totalContentsLen = encodeLength(xmlByteLen.length + 1 + xmlBlock.getBytes().length
						+ 1 + sigByteLen.length + signedData.length + 1 + 2);
				// 48 (0x30) is the SEQUENCE tag and 4 the OCTET STRING tag.
				bos.write(48);
				bos.write(totalContentsLen);
				bos.write(4);
				bos.write(xmlByteLen);
				bos.write(xmlBlock.getBytes());
				bos.write(4);
				bos.write(sigByteLen);
				bos.write(signedData);
				// INTEGER tag 2, length 1, value 1.
				bos.write(2);
				bos.write(1);
				bos.write(1);
				result = bos.toByteArray();
			} catch (Exception exception) {
				// Any failure, including a null signature from signData, is only logged and leaves
				// the result null.
				DebugLogger.logError("CertificatesAPI", "CertificatesAPI.signCert:", exception);
			}
		}
		return result;
	}

	private static byte[] signData(PrivateKey key, byte[] dataToSign) {
		byte[] result = null;
		try {
			// Only RSA keys are handled; any other key returns null.
			if (key.getAlgorithm().equals("RSA")) {
				MessageDigest messageDigest = MessageDigest.getInstance("SHA1");
				messageDigest.update(dataToSign, 0, dataToSign.length);
				byte[] digest = messageDigest.digest();
				// The raw 20-byte SHA-1 digest, without a DigestInfo prefix, is padded and run
				// through the private key, so a verifier must recover it with the public key and
				// compare digests directly.
				Cipher rsaCipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
				rsaCipher.init(Cipher.ENCRYPT_MODE, key);
				result = rsaCipher.doFinal(digest); // Encrypt and get result
			}
		} catch (GeneralSecurityException generalSecurityException) {
			// Security failures are logged and yield null.
			DebugLogger.logError("CertificatesAPI", "CertificatesAPI.signData:", generalSecurityException);
		}
		return result;
	}

	public static PkcsCertificate retrieveUserCertificate() throws AfariaException {
    	// Requests and returns the user certificate.
		AfariaException savedException;
    	String infoMessage;
		PkcsCertificate myPkcsObj = null;
		String subject = "";
		String challengePassword = "";
		String serverPassword = "";
		String certificateSubject = "";
		KeyPairGenerator keyGen;
		
		// Names the current stage, which goes into the failure log if a later step throws.
		String status = "Begin retrieval of user certificate.";
		try {
			// Generate the 2048-bit RSA Keys
			keyGen = KeyPairGenerator.getInstance("RSA");
			keyGen.initialize(2048);
			KeyPair kp = keyGen.generateKeyPair();
			RSAPublicKey rsaPublic = (RSAPublicKey) kp.getPublic();
			RSAPrivateKey rsaPrivate = (RSAPrivateKey) kp.getPrivate();
			// Get AES Key
			serverPassword = generatePassword();
			MessageDigest md5 = MessageDigest.getInstance("MD5");
			// MD5 yields 16 bytes, so this is an AES-128 key; the enrollment request later gets
			// both this key and the password it came from.
			byte[] key = md5.digest(serverPassword.getBytes());
			SecretKeySpec aesKey = new SecretKeySpec(key, "AES");
			// Get Information from enrollment engine
			status = "Get serverIV for user certificate.";
			IvParameterSpec serverIV = EnrollmentAPI.getServerIV(rsaPublic, rsaPrivate);
			// Get the Subject for the Certificate
			status = "Get certificate subject for user certificate.";
			// The subject request passes no AES key or IV.
			InputStream subjectStream = EnrollmentAPI.getCertificateSubject((SecretKeySpec) null, (IvParameterSpec) null);

			// Parse the Subject XML
			status = "Parse certificate subject for user certificate.";
			XmlPullParser parser = Xml.newPullParser();
			parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
			parser.setInput(subjectStream, null);
			String text = null;
			String property = null;
			String purpose = "";
			String trusted = null;
			// Walks the whole document and keeps only the text of challengePassword and subject
			// elements, the last occurrence winning; text of other elements is ignored.
			while (parser.getEventType() != XmlPullParser.END_DOCUMENT) {
				if (parser.getEventType() != XmlPullParser.START_TAG) {
					parser.next();
					continue;
				}
				String name = parser.getName(); 
				if (name == null) {
					parser.next();
					continue;						
				}
				// Moves past the start tag; if the next event is not text, such as a nested start
				// tag, the loop handles that event without advancing again.
				int eventType = parser.next();
				if (eventType != XmlPullParser.TEXT) {
					continue;
				}
				text = parser.getText();
				switch (name) {
					case "challengePassword":
						challengePassword = text;
						break;
					case "subject":
						subject = text;
						break;
				}
			}
			certificateSubject = subject;

			//Retrieve the User Certificate
	    	status = "Retrieve user certificate.";
			// purpose stays empty and trusted and property stay null, since the parse loop never
			// sets them; the request always uses the SSO context.
			myPkcsObj = EnrollmentAPI.getUserCertificate(aesKey, serverPassword, serverIV,
					rsaPublic, rsaPrivate, certificateSubject, purpose, challengePassword, CertContext.SSO, 
					trusted, property);
			// Set the Private Key
			myPkcsObj.setPrivateKey(rsaPrivate);

			infoMessage = "Retrieval of user certificate successful.";
			DebugLogger.logDebug("CertificatesAPI", infoMessage);

		} catch (AfariaException exception) {
			// AfariaExceptions are rethrown unchanged so retrieveCertificate can read their codes;
			// any other exception becomes code 101 carrying the original message.
			savedException = exception;
			infoMessage = "Retrieval of user certificate failed.  Failed on: " + status;
			DebugLogger.logDebug("CertificatesAPI", infoMessage);
			throw savedException;

		} catch (Exception exception) {
			savedException = new AfariaException(exception.getMessage(), 101);
			infoMessage = "Retrieval of user certificate failed.  Failed on: " + status;
			DebugLogger.logDebug("CertificatesAPI", infoMessage);
			throw savedException;
		}
		return myPkcsObj;
	}

	// Retrieves SCEP certificate.
	// @param certData Certificate data string.
	// @return PkcsCertificate Certificate object with subject and private key set, or null if the name or password is missing.
	private static PkcsCertificate retrieveScepCertificate(String certData, CertContext certificateContext) throws AfariaException {
		DebugLogger.logDebug("CertificatesAPI", "retrieveSCEPCertificate: Start");
		PkcsCertificate pkcsCertificate = null;

		try {
			HashMap<String, String> certParams = parseParameters(certData);
			String certName = certParams.get("N"); // Name
			String groupName = certParams.get("G"); // Group
			String importPwd = certParams.get("P"); // Pwd
			String identifier = certParams.get("I"); // Id
			String templateId = certParams.get("T"); // Template Id
			String validity = certParams.get("V"); // Validity
			// Store the enrollment URL if none is set yet
			String saveUrl = ClientProperties.getDecryptedString("Enrollment_Url", null);
			if (saveUrl == null) {
				// An existing enrollment URL is never overwritten; otherwise the U value is saved,
				// even when the parameters lack it and the lookup yields null.
				saveUrl = certParams.get("U");
				ClientProperties.setEncryptedString("Enrollment_Url", saveUrl);
			}
				
			// A missing or empty name or password returns null before any key generation or server
			// request, so retrieveCertificate also returns null with no notification.
			boolean foundName = certName != null && !certName.equals("");
			if (!foundName) {
				DebugLogger.logError("CertificatesAPI", "retrieveSCEPCertificate: No common name detected. Please provide common name.");
				return null;
			} else {
				boolean foundPW = importPwd != null && !importPwd.equals("");
				if (!foundPW) {
					DebugLogger.logError("CertificatesAPI", "retrieveSCEPCertificate: No password detected. Please provide password.");
					return null;
				}
			}
				
			// Generate the 2048-bit RSA Keys
			KeyPairGenerator keyGen = KeyPairGenerator.getInstance("RSA");
			keyGen.initialize(2048);
			KeyPair kp = keyGen.generateKeyPair();
			RSAPublicKey rsaPublic = (RSAPublicKey) kp.getPublic();
			RSAPrivateKey rsaPrivate = (RSAPrivateKey) kp.getPrivate();
			
			// Get AES Key
			String serverPassword = generatePassword();
			MessageDigest md5 = MessageDigest.getInstance("MD5");
			byte[] key = md5.digest(serverPassword.getBytes());
			SecretKeySpec aesKey = new SecretKeySpec(key, "AES");
			// Get Information from enrollment engine
			IvParameterSpec serverIV = EnrollmentAPI.getServerIV(rsaPublic, rsaPrivate);

			pkcsCertificate = EnrollmentAPI.getCertificate(aesKey, serverPassword, serverIV, rsaPublic, rsaPrivate, certName, groupName, importPwd, 
					certificateContext, templateId, validity, identifier);
			
			pkcsCertificate.setPrivateKey(rsaPrivate);		

			DebugLogger.logDebug("CertificatesAPI", "retrieveSCEPCertificate: Cert retrieved.");
	    	
	    	// Save the expiration information of the certificate
			try {
		        X509Certificate x509Cert = (X509Certificate) pkcsCertificate.getCertificate();
		        Date expDate = x509Cert.getNotAfter();
				CertExpirationStore certExpirationStore = CertExpirationStore.getInstance(AfariaMain.getAppContext());
				certExpirationStore.saveCertExpirationInfo(identifier, expDate, certData);
        	} catch (Exception exception) {
    			DebugLogger.logWarning("CertificatesAPI", "retrieveSCEPCertificate: Failed to save expiration info: " + exception);
        	}

		} catch (AfariaException e) {
			// Same rule as retrieveUserCertificate: AfariaExceptions pass through and other
			// exceptions become code 101.
			DebugLogger.logError("CertificatesAPI", "retrieveSCEPCertificate: Failed: " + e.getMessage());
			throw e;
			
		} catch (Exception e) {
			DebugLogger.logError("CertificatesAPI", "retrieveSCEPCertificate: Failed: " + e.getMessage());
			throw new AfariaException(e.getMessage(), 101);
		}
			
		DebugLogger.logDebug("CertificatesAPI", "retrieveSCEPCertificate: Done");

		return pkcsCertificate;
	}

    // Show the certificate rejected notification
    public static void notifyRejected(Context context) {
		String rejectedMessageString = context.getString(R.string.IDS_CERTIFICATE_REJECTED);
		String rejectedTitleString = context.getString(R.string.IDS_CERTIFICATE_REJECTED_TITLE);
		// The notification ID is the message text's hashCode, so every rejected notice carries the
		// same ID.
		PolicyBundle policyBundle = new PolicyBundle(rejectedMessageString.hashCode(), PolicyType.Notification);
		policyBundle.put("NotifyMsg", rejectedMessageString);
		policyBundle.put("NotifyTitle", rejectedTitleString);
	    PolicyManager.submitPolicy(context, policyBundle);
    }
    
    // Notifies the user about rejected certificates.
    public static void checkCertificates() {
		checkRejected(AfariaMain.getAppContext());
    }
	
    // Generate a password for certificates
	private static String generatePassword() {
		String serverPassword = null;

		String serverVersion = ClientProperties.getString("ServerVersion", "");
		if (SystemUtils.parseVersionCode(serverVersion) <= SystemUtils.parseVersionCode("7.0.14360.0")) {
			// Older servers use a fixed password.
			serverPassword = "LEGACY_AES_PASSWORD_PLACEHOLDER";
			// But if the server version IS GREATER, use a randomly generated password.
		} else {
			SecureRandom random = new SecureRandom();
			int bytes = 100 + random.nextInt(900);
			// Create a random password with bytes length between 100 and 999
			StringBuilder b = new StringBuilder();
			for (int i = 0; i < bytes; i++) {
				// Convert a random number to a lower case character
				int n = random.nextInt(25);
				int a = (int) 'a';
				int z = a + n;
				char letter = (char) z;
				b.append(letter);
			}
			serverPassword = b.toString();
		}
		// Callers both send this password to the enrollment service and hash it with MD5 into the
		// AES key.
		return serverPassword;
	}

}
