package com.Android.Afaria.security;

import android.content.Context;

import com.Android.Afaria.certificates.AfariaCertificate;
import com.Android.Afaria.certificates.CertificateKeyStore;
import com.Android.Afaria.certificates.CertificateWithData;
import com.Android.Afaria.certificates.CertificatesAPI;
import com.Android.Afaria.certificates.PkcsCertificate;
import com.Android.Afaria.core.ClientProperties;
import com.Android.Afaria.core.ConfigFileReader;
import com.Android.Afaria.exception.AfariaException;
import com.Android.Afaria.security.AfariaAes.AesStore;

/**
 * The credentials the client presents to its servers: user name, password and domain (kept
 * encrypted in the client properties), the single sign-on token, and the identity certificate kept
 * in the local key store under the alias "Identity".
 */
public class Credentials
{
    /** How a request authenticates: user name and password, or the identity certificate. */
    public enum CredentialType
    {
        AfariaManaged_Credentials,
        AfariaManaged_Certificate
    }

    private static final String USERNAME_KEY = "serverUsername";
    private static final String PASSWORD_KEY = "serverPassword";
    private static final String DOMAIN_KEY = "serverDomain";
    private static final String TOKEN_KEY = "AfariaToken";
    private static final String IDENTITY_ALIAS = "Identity";

    private static String read(String key)
    {
        String value = ClientProperties.getDecryptedString(key, "");
        return value == null ? "" : value;
    }

    /** The settings screen keeps the user name KST-encrypted with the "(MASKED)" suffix. */
    public static String getUserName()
    {
        String stored = ClientProperties.get(USERNAME_KEY, "");
        if (stored != null && stored.endsWith("(MASKED)"))
            return ConfigFileReader.decryptMasked(stored);
        return read(USERNAME_KEY);
    }

    public static String getUsername()
    {
        return getUserName();
    }

    /** The user name set by seed data, a prompt or the user; empty when none is set. */
    public static String getConfiguredUserName()
    {
        return getUserName();
    }

    /** The user name a session uses when its own settings name none. */
    public static String getDefaultUserName()
    {
        return getUserName();
    }

    public static String getPassword()
    {
        return read(PASSWORD_KEY);
    }

    /** The password in the encrypted store's format. */
    public static String getEncryptedPassword()
    {
        return AesStore.getInstance().encryptString(getPassword());
    }

    public static String getDomain()
    {
        return read(DOMAIN_KEY);
    }

    /** The single sign-on token sent as the AfariaToken header; null when there is none. */
    public static String getAfariaToken()
    {
        String token = read(TOKEN_KEY);
        return token.isEmpty() ? null : token;
    }

    public static boolean hasCredentials()
    {
        return !getUserName().isEmpty() && !getPassword().isEmpty();
    }

    public static boolean isSsoEnabled()
    {
        return getAfariaToken() != null;
    }

    /**
     * The identity certificate with its signed credential block (the data sent as the identity
     * credential); null when no identity certificate is stored.
     */
    public static CertificateWithData getIdentityCertificate() throws AfariaException
    {
        AfariaCertificate cert = CertificateKeyStore.loadCertFromKeyStore(IDENTITY_ALIAS);
        if (!(cert instanceof PkcsCertificate) || ((PkcsCertificate) cert).getPrivateKey() == null)
        {
            return null;
        }
        PkcsCertificate pkcs = (PkcsCertificate) cert;
        return new CertificateWithData(pkcs, CertificatesAPI.signCert(pkcs));
    }

    /** Stores the user name; "DOMAIN\\user" also sets the domain. */
    public static void setUserName(Context context, String userName)
    {
        String user = userName == null ? "" : userName;
        int slash = user.indexOf('\\');
        if (slash >= 0)
        {
            ClientProperties.setEncryptedString(DOMAIN_KEY, user.substring(0, slash));
            user = user.substring(slash + 1);
        }
        ClientProperties.setEncryptedString(USERNAME_KEY, user);
    }

    public static void setUsername(Context context, String userName)
    {
        setUserName(context, userName);
    }

    public static void setPassword(Context context, String password)
    {
        ClientProperties.setEncryptedString(PASSWORD_KEY, password == null ? "" : password);
    }

    /** Stores the single sign-on token; an empty one clears it. */
    public static void setCredential(Context context, String credential)
    {
        if (credential == null || credential.isEmpty())
        {
            ClientProperties.remove(TOKEN_KEY);
        }
        else
        {
            ClientProperties.setEncryptedString(TOKEN_KEY, credential);
        }
    }

    public static void clear()
    {
        ClientProperties.remove(USERNAME_KEY, PASSWORD_KEY, DOMAIN_KEY, TOKEN_KEY);
        CertificateKeyStore.deleteCertFromKeyStore(IDENTITY_ALIAS);
    }
}
