package com.Android.Afaria.enrollment;

import android.util.Base64;
import android.util.Xml;

import com.Android.Afaria.androidwork.AndroidWorkHelper;
import com.Android.Afaria.certificates.PkcsCertificate;
import com.Android.Afaria.core.ClientProperties;
import com.Android.Afaria.exception.AfariaException;
import com.Android.Afaria.security.AesUtil;
import com.Android.Afaria.security.RsaDecryptor;
import com.Android.Afaria.tools.DebugLogger;
import com.Android.Afaria.tools.TenantIdUtil;
import com.Android.Afaria.transport.httpconnection.GetRequest;
import com.Android.Afaria.transport.httpconnection.HttpRequest;
import com.Android.Afaria.transport.httpconnection.HttpResponse;
import com.Android.Afaria.transport.httpconnection.PostRequest;
import com.Android.Afaria.transport.httpconnection.ServerType;

import org.xmlpull.v1.XmlSerializer;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.StringWriter;
import java.nio.file.Files;
import java.security.KeyStore;
import java.security.Signature;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.security.interfaces.RSAPrivateKey;
import java.security.interfaces.RSAPublicKey;
import java.util.Collection;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Requests to the enrollment server outside the callback chain: key and IV exchange, certificates
 * (the server acts as the registration authority), policies, licence keys, inventory and log
 * upload, attestation. Each call is one request to the stored Enrollment_Url; bodies are encrypted
 * with the SecurityKey, and the transport decrypts the replies.
 */
public class EnrollmentAPI
{
    private static final String TAG = "Enrollment";

    /** What a requested certificate is for. */
    public enum CertContext
    {
        SSO, Keychain, Exchange, Wifi, VPN, Nitrodesk
    }

    /** Stores the enrollment server address; request paths are appended to it. */
    public static void setEnrollmentUrl(String url)
    {
        if (url == null || url.trim().isEmpty())
        {
            return;
        }
        String base = url.trim();
        if (!base.endsWith("/"))
        {
            base = base + "/";
        }
        ClientProperties.setEncryptedString("Enrollment_Url", base);
    }

    private static HttpResponse send(HttpRequest request) throws AfariaException
    {
        HttpResponse response = new HttpResponse(request);
        if (!response.execute())
        {
            throw new AfariaException("No response from the enrollment server", AfariaException.E_COULD_NOT_CONTACT_SERVER);
        }
        return response;
    }

    private static PostRequest post(String path) throws AfariaException
    {
        try
        {
            return new PostRequest(ServerType.Enrollment, path);
        }
        catch (Exception e)
        {
            throw new AfariaException("Enrollment server address is not valid: " + e.getMessage(), AfariaException.E_COULD_NOT_CONTACT_SERVER);
        }
    }

    private static GetRequest get(String path) throws AfariaException
    {
        try
        {
            return new GetRequest(ServerType.Enrollment, path);
        }
        catch (Exception e)
        {
            throw new AfariaException("Enrollment server address is not valid: " + e.getMessage(), AfariaException.E_COULD_NOT_CONTACT_SERVER);
        }
    }

    /** The reply text; a reply without a body is an error. */
    private static String bodyOf(HttpResponse response, String what) throws AfariaException
    {
        String text = response.hasBody() ? response.getResponseString() : null;
        if (text == null || text.isEmpty())
        {
            throw new AfariaException("No " + what + " received from the enrollment server", AfariaException.E_NO_DATA_AVAILABLE);
        }
        return text;
    }

    private static String securityKey()
    {
        return ClientProperties.getDecryptedString("SecurityKey", null);
    }

    /**
     * Sends the public key and returns the secret the server wraps for it: plain base64 for KeyType
     * "P", else RSA encrypted base64 text ("name::" first for "B").
     */
    private static byte[] exchange(String path, RSAPublicKey publicKey, RSAPrivateKey privateKey, int keyBits)
            throws AfariaException
    {
        PostRequest request = post(path);
        request.setHeader("TenantID", Integer.toString(TenantIdUtil.getTenantId()));
        if (keyBits > 0)
        {
            request.setHeader("KeySize", Integer.toString(keyBits));
        }
        request.setStringData("-----BEGIN RSA PUBLIC KEY-----\n"
                + Base64.encodeToString(publicKey.getEncoded(), Base64.DEFAULT)
                + "-----END RSA PUBLIC KEY-----\n");
        HttpResponse response = send(request);
        String text = bodyOf(response, "key");
        String type = response.getHeader("KeyType") != null ? response.getHeader("KeyType").get(0) : "P";
        try
        {
            if (type.equalsIgnoreCase("P"))
            {
                return Base64.decode(text, Base64.DEFAULT);
            }
            if (type.equalsIgnoreCase("B"))
            {
                text = text.substring(text.indexOf("::") + 2);
            }
            byte[] wrapped = RsaDecryptor.decryptWithPrivateKey(Base64.decode(text, Base64.DEFAULT), privateKey);
            return Base64.decode(wrapped, Base64.DEFAULT);
        }
        catch (Exception e)
        {
            throw new AfariaException(e.getMessage(), AfariaException.E_UNKNOWN);
        }
    }

    public static byte[] getServerKey(RSAPublicKey publicKey, RSAPrivateKey privateKey, int keyBits) throws AfariaException
    {
        return exchange("key", publicKey, privateKey, keyBits);
    }

    public static IvParameterSpec getServerIV(RSAPublicKey publicKey, RSAPrivateKey privateKey) throws AfariaException
    {
        return new IvParameterSpec(exchange("iv", publicKey, privateKey, 0));
    }

    private static byte[] decryptWith(String base64, SecretKeySpec aesKey, IvParameterSpec iv) throws AfariaException
    {
        try
        {
            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            cipher.init(Cipher.DECRYPT_MODE, aesKey, iv);
            return cipher.doFinal(Base64.decode(base64, Base64.DEFAULT));
        }
        catch (Exception e)
        {
            throw new AfariaException("Could not decrypt the enrollment server reply: " + e.getMessage(), AfariaException.E_UNKNOWN);
        }
    }

    /** The subject XML (subject, challengePassword); decrypted with the key and IV when given. */
    public static InputStream getCertificateSubject(SecretKeySpec aesKey, IvParameterSpec iv) throws AfariaException
    {
        String text = bodyOf(send(get("certificate/subject")), "certificate subject");
        byte[] data = (aesKey != null && iv != null) ? decryptWith(text, aesKey, iv) : text.getBytes();
        return new ByteArrayInputStream(data);
    }

    /**
     * Asks the server to issue a certificate for the public key: the request carries the key, a
     * signature over it made with the private key, and the password whose MD5 (aesKey) encrypts the
     * reply. The certificates that come back are joined with the private key into a PKCS#12
     * protected by storePassword.
     */
    private static PkcsCertificate requestCertificate(String path, String[] fields, SecretKeySpec aesKey,
            String serverPassword, IvParameterSpec iv, RSAPublicKey publicKey, RSAPrivateKey privateKey,
            String storePassword) throws AfariaException
    {
        try
        {
            Signature signer = Signature.getInstance("SHA256withRSA");
            signer.initSign(privateKey);
            signer.update(publicKey.getEncoded());

            XmlSerializer serializer = Xml.newSerializer();
            StringWriter writer = new StringWriter();
            serializer.setOutput(writer);
            serializer.startDocument("UTF-8", true);
            serializer.startTag(null, "CertificateRequest");
            addTag(serializer, "PublicKey", Base64.encodeToString(publicKey.getEncoded(), Base64.NO_WRAP));
            addTag(serializer, "Signature", Base64.encodeToString(signer.sign(), Base64.NO_WRAP));
            addTag(serializer, "Password", serverPassword);
            for (int i = 0; i + 1 < fields.length; i += 2)
            {
                addTag(serializer, fields[i], fields[i + 1]);
            }
            serializer.endTag(null, "CertificateRequest");
            serializer.endDocument();

            PostRequest request = post(path);
            request.setStringData(AesUtil.encryptString(writer.toString(), securityKey()));
            byte[] der = decryptWith(bodyOf(send(request), "certificate"), aesKey, iv);

            Collection<? extends Certificate> chain = CertificateFactory.getInstance("X.509")
                    .generateCertificates(new ByteArrayInputStream(der));
            KeyStore p12 = KeyStore.getInstance("PKCS12");
            p12.load(null, null);
            p12.setKeyEntry("certificate", privateKey, storePassword.toCharArray(), chain.toArray(new Certificate[0]));
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            p12.store(out, storePassword.toCharArray());
            return new PkcsCertificate(out.toByteArray(), storePassword);
        }
        catch (AfariaException e)
        {
            throw e;
        }
        catch (Exception e)
        {
            throw new AfariaException("Certificate request failed: " + e.getMessage(), AfariaException.E_UNKNOWN);
        }
    }

    private static void addTag(XmlSerializer serializer, String name, String value) throws Exception
    {
        if (value != null)
        {
            serializer.startTag(null, name);
            serializer.text(value);
            serializer.endTag(null, name);
        }
    }

    public static PkcsCertificate getUserCertificate(SecretKeySpec aesKey, String serverPassword, IvParameterSpec iv,
            RSAPublicKey publicKey, RSAPrivateKey privateKey, String subject, String purpose, String challengePassword,
            CertContext context, String trusted, String property) throws AfariaException
    {
        String[] fields = {"Subject", subject, "Purpose", purpose, "ChallengePassword", challengePassword,
                "Context", context.name(), "Trusted", trusted, "Property", property};
        return requestCertificate("certificate/user", fields, aesKey, serverPassword, iv, publicKey, privateKey,
                serverPassword);
    }

    public static PkcsCertificate getCertificate(SecretKeySpec aesKey, String serverPassword, IvParameterSpec iv,
            RSAPublicKey publicKey, RSAPrivateKey privateKey, String certName, String groupName, String importPwd,
            CertContext context, String templateId, String validity, String identifier) throws AfariaException
    {
        String[] fields = {"Name", certName, "Group", groupName, "Context", context.name(), "Template", templateId,
                "Validity", validity, "Identifier", identifier};
        return requestCertificate("certificate/scep", fields, aesKey, serverPassword, iv, publicKey, privateKey,
                importPwd);
    }

    /** The certificate renewal windows ("caGuid:days" lines), or null when the server has none. */
    public static String getRenewalWindowsString()
    {
        try
        {
            HttpResponse response = send(get("certificate/renewal"));
            return response.hasBody() ? response.getResponseString() : null;
        }
        catch (Exception e)
        {
            DebugLogger.logError(TAG, "EnrollmentAPI.getRenewalWindowsString: ", e);
            return null;
        }
    }

    public static String getPolicies() throws AfariaException
    {
        PostRequest request = post("policy/android/getPolicies");
        request.setHeader("Version", "1.0");
        if (AndroidWorkHelper.isDeviceAdminForPackage())
        {
            request.setHeader("IsAfwDevice", "1");
        }
        request.setStringData("HashData");
        return bodyOf(send(request), "policies");
    }

    private static byte[] getLicense(String path, String type, String version) throws AfariaException
    {
        PostRequest request = post(path);
        request.setHeader("LicenseType", type);
        request.setHeader("Version", version);
        request.setStringData(AesUtil.encryptString(type + "::" + version, securityKey()));
        return bodyOf(send(request), "licence key").getBytes();
    }

    public static byte[] getElmLicense(String type, String version) throws AfariaException
    {
        return getLicense("license/elm", type, version);
    }

    public static byte[] getSamsungLicense(String type, String version) throws AfariaException
    {
        return getLicense("license/samsung", type, version);
    }

    /** Uploads inventory kept as bytes or as text. */
    public static void uploadInventory(Object inventory) throws AfariaException
    {
        if (inventory instanceof byte[])
        {
            sendInventory((byte[]) inventory);
        }
        else if (inventory != null)
        {
            sendInventory(inventory.toString().getBytes());
        }
        else
        {
            throw new AfariaException("No inventory to upload", AfariaException.E_NO_DATA_AVAILABLE);
        }
    }

    public static void sendInventory(byte[] data) throws AfariaException
    {
        PostRequest request = post("inventory");
        request.setHeader("Operation", "Inventory");
        request.setHeader("clientType", "-10");
        request.setByteData(data);
        send(request);
    }

    /** Uploads a compressed log file. */
    public static void sendLog(String gzFilePath) throws AfariaException
    {
        File file = new File(gzFilePath);
        byte[] data;
        try
        {
            data = Files.readAllBytes(file.toPath());
        }
        catch (Exception e)
        {
            throw new AfariaException("Cannot read the log file " + gzFilePath + ": " + e.getMessage(), AfariaException.E_UNKNOWN);
        }
        PostRequest request = post("log");
        request.setHeader("FileName", file.getName());
        request.setByteData(data);
        send(request);
    }

    public static String getAttestationNonce() throws AfariaException
    {
        return bodyOf(send(get("attestation/nonce")), "attestation nonce");
    }

    public static String attestationGetNonce() throws AfariaException
    {
        return getAttestationNonce();
    }

    /** Sends an attestation blob with its nonce; returns the attestation status (2 on error). */
    public static int verifyAttestationBlob(byte[] blob, String nonce, boolean followEMMstate) throws AfariaException
    {
        PostRequest request = post("attestation/verify");
        request.setHeader("Nonce", AesUtil.encryptString(nonce, securityKey()));
        request.setHeader("FollowEMMState", followEMMstate ? "1" : "0");
        request.setByteData(blob);
        try
        {
            return Integer.parseInt(bodyOf(send(request), "attestation result").trim());
        }
        catch (NumberFormatException e)
        {
            return 2;
        }
    }
}
